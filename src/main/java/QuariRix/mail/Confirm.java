/*
 * Records and reads the send history of a user's mail in a per-user SQLite file, history.db, table
 * tbl_history, and lets a sender cancel a message the receiver has not opened yet. Each static
 * method opens its own connection, runs its statements and closes the connection in finally, so no
 * database state lasts between calls; the only shared state is the Env singleton, whose debug mode
 * prints each SQL string. Parent rows carry f_pidx=-1, and child rows point to a parent's f_idx;
 * setRead and cancelSending add child rows with status 3 and 4. Rows become ConfirmItem objects,
 * whose constructor throws on an unknown status.
 */
package QuariRix.mail;

import QuariRix.lib.Env;
import QuariRix.lib.User;
import QuariRix.lib.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Confirm
{
	public enum EOrder
	{
		TIME, IP, SENDER, RECVER, SUBJECT, STAT
	}
	
	static Env env = Env.getInstance();

	/**
	 * Deletes every history row with this message id, parent and child rows alike; an unknown id
	 * just affects no rows.
	 */
	public static void remove(User user, String strMID) throws Exception
	{
		Connection connection = null;
		
		try
		{
			// Loading the driver class lets DriverManager resolve the jdbc:sqlite URL; the file
			// name is appended straight to user.getPath(), so that path has to end with a
			// separator.
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
		
			String strQry = "delete from tbl_history where f_mid=?";
			if( env.debugMode() )
				System.out.println(strQry);
			
			PreparedStatement statement = connection.prepareStatement(strQry);
			statement.setQueryTimeout(10);
			statement.setString(1, strMID);
	    	statement.executeUpdate();
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * Deletes row nIdx and its children: for nIdx 7 that is row 7 plus every row whose f_pidx is
	 * 7.
	 */
	public static void remove(User user, int nIdx) throws Exception
	{
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
		
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
		
			String strQry = "delete from tbl_history where f_pidx=" + nIdx + " or f_idx=" + nIdx;
			if( env.debugMode() )
				System.out.println(strQry);
	    	statement.executeUpdate(strQry);
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * Returns one item per type-1 row of record nIdx and its children. The first row fetched
	 * supplies mail time, message id, IP, sender, receiver, receiver type and subject for every
	 * item, while each item keeps its own f_idx, f_date, status and status text. The query has no
	 * order by, so the first row is whichever SQLite yields first. The receiver count is always 1.
	 */
	public static List< ConfirmItem > getListIdx(User user, int nIdx) throws Exception
	{
		List< ConfirmItem > listConfirm = new ArrayList< ConfirmItem >();
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
		
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
		
			String strQry = "select f_idx, f_date, f_mid, f_ip, f_sender, f_rcvr, f_rcvr_type, f_subject, f_status, f_status_desc from tbl_history where f_type = 1 and (f_idx=" + nIdx + " or f_pidx=" + nIdx + ")";
			if( env.debugMode() )
				System.out.println(strQry);
	    	ResultSet rs = statement.executeQuery(strQry);
	    	if( !rs.next() )
	    		return listConfirm;
	    	
	    	int mailTime = rs.getInt(2);
			String mid = rs.getString(3);
			String ip = rs.getString(4);
			String sender = rs.getString(5);
			String recver = rs.getString(6);
			int recvType = rs.getInt(7);
			String subject = rs.getString(8);
			// The first row's f_date serves both as the mail time and as this item's own time.
			listConfirm.add( new ConfirmItem(rs.getInt(1), mailTime, mid, ip, sender, recver, recvType, 1, subject, rs.getInt(2), rs.getInt(9), rs.getString(10)) );
	    	while( rs.next() )
	    		listConfirm.add( new ConfirmItem(rs.getInt(1), mailTime, mid, ip, sender, recver, recvType, 1, subject, rs.getInt(2), rs.getInt(9), rs.getString(10)) );
	    	
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
		
		return listConfirm;
	}
	
	/**
	 * Lists the parent rows (f_pidx=-1, f_service=0, type 1) for one message id, each with
	 * receiver count 1. Final date is the f_date of the highest-f_idx row sharing type and message
	 * id; final status and text come from the highest-f_idx row among the parent and its own
	 * children, so a parent with status 1 plus a child with status 3 from setRead yields READ.
	 */
	public static List< ConfirmItem > getListMID(User user, String strMID) throws Exception
	{
		List< ConfirmItem > listConfirm = new ArrayList< ConfirmItem >();
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
		
			String strQry = 
				"select f_idx, f_date, f_ip, f_sender, f_rcvr, f_rcvr_type, f_subject, " + 
					"(select f_date from tbl_history c where p.f_type=c.f_type and p.f_mid=c.f_mid order by f_idx desc) f_final_date, " + 
					"(select f_status from tbl_history c where p.f_idx=c.f_idx or p.f_idx=c.f_pidx order by f_idx desc) f_final_status, " + 
					"(select f_status_desc from tbl_history c where p.f_idx=c.f_idx or p.f_idx=c.f_pidx order by f_idx desc) f_final_status_desc " + 
						"from tbl_history p where f_pidx=-1 and f_service=0 and f_type = 1 and f_mid=?";
			
			if( env.debugMode() )
				System.out.println(strQry);
			
			PreparedStatement statement = connection.prepareStatement(strQry);
			statement.setQueryTimeout(10);
			statement.setString(1, strMID);
			ResultSet rs = statement.executeQuery();
	    	while( rs.next() )
	    		listConfirm.add( new ConfirmItem(rs.getInt(1), rs.getInt(2), strMID, rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6), 1, rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getString(10)) );
	    	
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
		
		return listConfirm;
	}
	
	/**
	 * Groups parent rows by f_mid, so the per-receiver rows of one message become one item counted
	 * by count(f_rcvr); final date, status and text come from the highest-f_idx row sharing type
	 * and message id. A negative page size becomes 0, giving limit 0 and an empty list, and a page
	 * index below 1 becomes 1.
	 */
	public static List< ConfirmItem > getList(User user, int nPageSize, int nPageIdx, EOrder order, boolean bAscending) throws Exception
	{
		if( nPageSize < 0 )
			nPageSize = 0;
		
		if( nPageIdx < 1 )
			nPageIdx = 1;
		
		List< ConfirmItem > listConfirm = new ArrayList< ConfirmItem >();
		Connection connection = null;
	
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
		
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
		
			String strQry = 	"select f_idx, f_date, f_mid, f_ip, f_sender, f_rcvr, f_rcvr_type, count(f_rcvr), f_subject, " +
					  			"(select f_date from tbl_history c where p.f_type=c.f_type and p.f_mid=c.f_mid order by f_idx desc) f_final_date, " + 
								"(select f_status from tbl_history c where p.f_type=c.f_type and p.f_mid=c.f_mid order by f_idx desc) f_final_status, " + 
								"(select f_status_desc from tbl_history c where p.f_type=c.f_type and p.f_mid=c.f_mid order by f_idx desc) f_final_status_desc " + 
							"from tbl_history p where f_pidx=-1 and f_service=0 and f_type = 1 group by f_mid";
			switch( order )
			{
			case TIME:
				strQry += " order by f_date";
				break;
				
			case IP:
				strQry += " order by f_ip";
				break;
				
			case SENDER:
				strQry += " order by f_sender";
				break;
				
			case RECVER:
				strQry += " order by f_rcvr";
				break;
				
			case SUBJECT:
				strQry += " order by f_subject";
				break;
				
			case STAT:
				strQry += " order by f_final_status";
				break;
			}
			
			if( !bAscending )
				strQry += " desc";
			// desc follows the order by column only when descending. Offset is (page - 1) times
			// size: size 20, page 3 gives limit 20 offset 40.
			strQry += " limit " + nPageSize + " offset " + (nPageIdx-1) * nPageSize;
			
			if( env.debugMode() )
				System.out.println(strQry);
			ResultSet rs = statement.executeQuery(strQry);
	    	while( rs.next() )
	    		listConfirm.add( new ConfirmItem(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getInt(7), rs.getInt(8), rs.getString(9), rs.getInt(10), rs.getInt(11), rs.getString(12)) );
	    	
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
		
		return listConfirm;
	}

	/**
	 * Groups type-1 rows with f_service 0 by f_mid and counts the groups, so a message sent to
	 * many receivers counts once; it returns 0 if no row comes back.
	 */
	public static int getCount(User user) throws Exception
	{
		Connection connection = null;
	
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
		
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			String strQry = "select count(f_idx) from (select f_idx from tbl_history where f_service=0 and f_type = 1 group by f_mid)"; 
			if( env.debugMode() )
				System.out.println(strQry);
			ResultSet rs = statement.executeQuery(strQry);
	    	if( !rs.next() )
	    		return 0;
	    	
	    	return rs.getInt(1);
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * Records a read once per parent: only when parent strIdx has no child with status 3 yet is a
	 * child inserted that copies the parent's f_mid and stores status 3 with the reading IP as
	 * status text. Repeated calls add nothing, and a strIdx matching no row makes the
	 * insert-select insert nothing.
	 */
	public static void setRead(User user, String strIdx, String strReadIP) throws Exception
	{
		Connection connection = null;
	
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "history.db");
			
			String strQry = "select f_idx from tbl_history where f_pidx=? and f_status=3"; 
			if( env.debugMode() )
				System.out.println(strQry);
			
			PreparedStatement statement = connection.prepareStatement(strQry);
			statement.setQueryTimeout(10);
			statement.setString(1, strIdx);
			ResultSet rs = statement.executeQuery();
	    	if( !rs.next() ) // no data?
	    	{
	    		PreparedStatement insert = connection.prepareStatement(
						"insert into tbl_history (" +
							"f_pidx, f_type, f_mid, f_status, f_status_desc) " +
							"select f_idx, 1, f_mid, 3, ? from tbl_history where f_idx=?"
				);
	    		insert.setQueryTimeout(10);
	    		insert.setString(1, strReadIP);
	    		insert.setString(2, strIdx);
	    		insert.executeUpdate();
	    	}
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * The receiver's mailinfo.db must hold the message id with the NEW flag set, else an exception
	 * is thrown before anything changes. Then the mailinfo row and the message file are deleted,
	 * and a status 4 (SEND_CANCEL) child under parent nIdx goes into the sender's history.db. The
	 * receiver side changes first, so if the history insert fails the message is already gone.
	 */
	public static void cancelSending(User sender, User recver, int nIdx, String strMID) throws Exception
	{
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + recver.getPath() + "mailinfo.db");
		
			String strQry = "select f_flag, f_path from tbl_mailinfo where f_mid=?";
			if( env.debugMode() )
				System.out.println(strQry);
			
			PreparedStatement statement = connection.prepareStatement(strQry);
			statement.setQueryTimeout(10);
			statement.setString(1, strMID);
	    	ResultSet rs = statement.executeQuery();
	    	if( !rs.next() )
	    		throw new Exception("Not found msg in receiver's mailbox");
	    	
	    	// without the NEW flag the receiver has already opened the message
	    	if( (rs.getInt(1) & MailInfo.NEW) != MailInfo.NEW )
	    		throw new Exception("Msg is opened by receiver");
	    		
	    	// f_path is stored relative to the receiver's directory, so it is joined to that path
	    	// here and passed through Util.fixFileSeparator.
	    	String strPath = Util.fixFileSeparator(recver.getPath() + rs.getString(2));
		
	    	strQry = "delete from tbl_mailinfo where f_mid=?";
			if( env.debugMode() )
				System.out.println(strQry);
			
			statement = connection.prepareStatement(strQry);
			statement.setQueryTimeout(10);
			statement.setString(1, strMID);
	    	statement.executeUpdate();
	    	
	    	File file = new File(strPath);
	    	file.delete();
	    	
	    	// The connection variable is reused for the sender's database next, and the finally
	    	// block only closes whichever connection was assigned last, so the receiver's must be
	    	// closed here.
	    	connection.close();//once delete
			
	    	//update tbl_history

			connection = DriverManager.getConnection("jdbc:sqlite:" + sender.getPath() + "history.db");
		
			strQry = "insert into tbl_history (f_pidx, f_type, f_mid, f_status) values (" + nIdx + ", 1, ?, 4)";
			if( env.debugMode() )
				System.out.println(strQry);
			
			statement = connection.prepareStatement(strQry);
			statement.setQueryTimeout(10);
			statement.setString(1, strMID);
	    	statement.executeUpdate();
	    	
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
}
