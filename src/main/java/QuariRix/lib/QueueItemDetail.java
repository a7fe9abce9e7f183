/*
 * Loads the details of one queued message from SQLite by reading the name/value rows of tbl_q.
 * Each row's f_name decides whether it sets the receive time, the peer address or the envelope
 * sender, or adds one recipient entry. Fields with no row fall back to defaults after the
 * connection is closed.
 */
package QuariRix.lib;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class QueueItemDetail
{
	public final String path;
	public final String name;
	public final long recvTime;
	public final String ip;
	public final String sender;
	public final List<QueueSendInfo> sendInfo;

	public QueueItemDetail(String _path) throws Exception
	{
		File eml = new File(_path);
		name = eml.getName();
		path = _path;

		sendInfo = new ArrayList<QueueSendInfo>();

		int    	     tmpRecvTime = -1;
		String        tmpIP   = null;
		String        tmpSender  = null;
		
		Connection conn = null;
		try
		{	
			Class.forName("org.sqlite.JDBC");
			// The path passed in has no extension: .db is appended here, while name is the path's
			// last component.
			conn = DriverManager.getConnection("jdbc:sqlite:" + _path + ".db");
			Statement s = conn.createStatement();
			s.setQueryTimeout(10);
			String sql = "select f_name, f_value, f_domain, f_retry, f_desc from tbl_q";
			ResultSet rs = s.executeQuery(sql);
			while (rs.next())
			{
				String name = rs.getString(1);
				if (name.equals("recv_date"))
				{
					tmpRecvTime = rs.getInt(2);
				}
				else if (name.equals("peer_ip"))
				{
					tmpIP = rs.getString(2);
				}
				else if (name.equals("env_from"))
				{
					tmpSender = rs.getString(2) + "@" + rs.getString(3);
					// Only when both the local part and the domain are empty strings is the sender
					// shown as <>.
					if (tmpSender.equals("@"))
					{
						tmpSender = "<>" ;
					}
				}
				else if (name.equals("env_to"))
				{
					String receiver = rs.getString(2) + "@" + rs.getString(3);

					if (receiver.equals("@"))
					{
						throw new Exception("Invalid env_to");
					}

					int retry   = rs.getInt(4);
					// A retry count of -1 marks the recipient as sent.
					sendInfo.add(new QueueSendInfo(receiver, (retry==-1)?true:false,retry,rs.getString(5)));
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try 
			{
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
				throw e;
			}
		}

		// The stored value is multiplied by 1000, so 60 becomes 60000; with no recv_date row the
		// -1 default gives -1000.
		recvTime = (long)tmpRecvTime * 1000;
		ip = (tmpIP != null)?tmpIP:"";
		sender = (tmpSender != null)?tmpSender:"<>";
	}
}
