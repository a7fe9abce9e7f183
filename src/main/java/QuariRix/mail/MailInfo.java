/*
 * Reads and updates a mail's stored metadata in a per-user SQLite file, mailinfo.db, under the
 * user's path. getMailInfo selects one row by message ID and builds an instance from its fifteen
 * columns. setFlag writes a new flag bitmask to the row with this instance's idx, then updates the
 * field in memory. Each call opens its own connection and closes it in finally.
 */
package QuariRix.mail;

import QuariRix.lib.Env;
import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MailInfo
{
	public static Env env = Env.getInstance();
	
	/**
	 * Flag bits are distinct powers of two combined with OR; for example, HAS_ATTACH | SEEN is
	 * 0x0005.
	 */
	public static final int HAS_ATTACH = 0x0001;
	public static final int NEW        = 0x0002;
	public static final int SEEN       = 0x0004;
	public static final int FLAGGED    = 0x0008;
	public static final int DELETED    = 0x0010;
	public static final int ANSWERED   = 0x0020;
	public static final int FORWARDED  = 0x0040;
	public static final int DRAFT      = 0x0080;
	public static final int LINKMAIL   = 0x0100;
	public static final int HIGH       = 0x0200;
	public static final int LOW        = 0x0400;
	
	public int idx;
	public String mid;
	public String emlPath;
	public int mboxIdx;
	public String hdrSubject;
	public String hdrFrom;
	public String hdrTo;
	public String hdrCc;
	public String hdrBcc;
	public String mimeInfo;
	public int flag;
	public int size;
	public int sentTime;
	public int recvTime;
	public String attachList;
	
	/**
	 * Only the first matching row is used, and no row throws. The select's column order must match
	 * the constructor's argument order; for example, f_msginfo goes into mimeInfo.
	 */
	public static MailInfo getMailInfo(User user, String mid) throws Exception
	{
		MailInfo mailInfo;
		Connection conn = null;
		
		try
		{
			// Loads the SQLite JDBC driver class so DriverManager can find it for the URL below.
			Class.forName("org.sqlite.JDBC");
	
		    // user.getPath() is joined to the file name with no separator added.
		    conn = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
		    PreparedStatement stat = conn.prepareStatement("select f_idx, f_mid, f_path, f_mbox_idx, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size, f_date_sent, f_date_recv, f_attach from tbl_mailinfo where f_mid=?");
		    // JDBC query timeouts are in seconds, so this allows ten seconds.
		    stat.setQueryTimeout(10);
		    stat.setString(1, mid);
		      
		    ResultSet rs = stat.executeQuery();
		    if(rs.next())
		    {
		    	mailInfo = new MailInfo(
		    			rs.getInt(1),
		    			rs.getString(2),
		    			rs.getString(3),
		    			rs.getInt(4),
		    			rs.getString(5),
		    			rs.getString(6),
		    			rs.getString(7),
		    			rs.getString(8),
		    			rs.getString(9),
		    			rs.getString(10),
		    			rs.getInt(11),
		    			rs.getInt(12),
		    			rs.getInt(13),
		    			rs.getInt(14),
		    			rs.getString(15)
		    			);
		    }
		    else
		    	throw new Exception("No such mid[" + mid + "]");
		    
		    return mailInfo;
		}
		catch(Exception e)
		{
			// Rethrown unchanged; finally still closes the connection.
			throw e;
		}
		finally
		{
			try
			{
			  if(conn != null)
			    conn.close();
			}
			catch(SQLException e)
			{
				// An exception thrown from finally replaces any exception already leaving the try
				// block.
				throw e;
			}
		}
	}

	public MailInfo(
		int idx,
		String mid,
		String emlPath,
		int mboxIdx,
		String hdrSubject,
		String hdrFrom,
		String hdrTo,
		String hdrCc,
		String hdrBcc,
		String mimeInfo,
		int flag,
		int size,
		int sentTime,
		int recvTime,
		String attachList
		)
	{
		this.idx = idx;
		this.mid = mid;
		this.emlPath = emlPath;
		this.mboxIdx = mboxIdx;
		this.hdrSubject = hdrSubject;
		this.hdrFrom = hdrFrom;
		this.hdrTo = hdrTo;
		this.hdrCc = hdrCc;
		this.hdrBcc = hdrBcc;
		this.mimeInfo = mimeInfo;
		this.flag = flag;
		this.size = size;
		this.sentTime = sentTime;
		this.recvTime = recvTime;
		this.attachList = attachList;
	}

	/**
	 * Replaces the whole bitmask instead of OR-ing bits in. If the value equals the current one,
	 * it returns without opening the database.
	 */
	public void setFlag(User user, int flag) throws Exception
	{
		if(flag == this.flag)
			return;
		
		Connection conn = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
	
		    conn = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
		    Statement stat = conn.createStatement();
		    stat.setQueryTimeout(10);
		      
		    // Both values are ints placed straight into the SQL text. For example, flag 6 and idx
		    // 42 give "update tbl_mailinfo set f_flag=6 where f_idx=42".
		    String sql = "update tbl_mailinfo set f_flag=" + flag + " where f_idx=" + idx;
		    if(env.debugMode())
		    	System.out.println(sql);
		    
		    stat.executeUpdate(sql);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
			  if(conn != null)
			    conn.close();
			}
			catch(SQLException e)
			{
				throw e;
			}
		}

		// Reached only if the update and close did not throw; otherwise this.flag keeps its old
		// value. The count of updated rows is not checked.
		this.flag = flag;
	}
}
