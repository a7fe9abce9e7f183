/*
 * Manages the mail users of one domain. Static methods add and remove accounts by running the
 * adduser tool under the install path, or by changing a User's right or status. Instance methods
 * read the domain's SQLite database data/<m_strName>.db, table tbl_user, and only use rows whose
 * f_real_idx is -1. Queries need m_strName set first, and user lists need m_strPath to resolve
 * relative mailbox paths. Each query opens and closes its own connection.
 */
package QuariRix.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Domain {
	
	/**
	 * Fetched once at class load; every method takes the install path from it.
	 */
	static Env env = Env.getInstance();
	public int m_nIdx = -1;
	/**
	 * Domain name, also used as the database file name, so every query throws while it is null.
	 */
	public String m_strName = null;
	/**
	 * Base directory that replaces the leading '#' of relative f_path values.
	 */
	public String m_strPath = null;
	public boolean m_bDefault = false;
	public long m_nQuota = 0;
	public boolean m_bIDCaseIgnore = true;
	public boolean m_bUse = true; 
	public long m_Time = 0;

	
	public static void addGroupUser(String strEmail, String strPW) throws Exception
	{
		Domain.addUser(strEmail, strPW);
		// Runs only after addUser succeeded, since a failed add throws first; the new account is
		// then given the GROUP right.
		User user = new User(strEmail);
		user.setRight(User.ERight.GROUP);
	}
	public static void addUser(String strEmail, String strPW) throws Exception
	{
		String strError = new String();
		// Anything the tool prints on standard output counts as failure: the lines are joined
		// without separators and thrown as the message, so no output means success. Standard error
		// is not read.
		Process p = Runtime.getRuntime().exec(new String[] { env.getInstallPath() + "/tools/adduser", "--mode=add", "--id=" + strEmail, "--pw=" + strPW });
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

		String line;
		while ((line = in.readLine()) != null)
			strError += line;
		in.close();

		if(strError.length() > 0) {
			throw new Exception(strError);
		}
	}
	public static void delGoupUser(String strEmail, boolean bDelPerm) throws Exception
	{
		// Group users are removed exactly like ordinary users.
		delUser(strEmail, bDelPerm);
	}
	public static void delUser(String strEmail, boolean bDelPerm) throws Exception
	{
		// With bDelPerm the tool's delete mode runs; otherwise the account stays and only its
		// status is set to DELETED.
		if(bDelPerm)
		{
			String strError = new String();
			Process p = Runtime.getRuntime().exec(new String[] { env.getInstallPath() + "/tools/adduser", "--mode=del", "--id=" + strEmail });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;
			while ((line = in.readLine()) != null)
				strError += line;
			in.close();

			if(strError.length() > 0) {
				throw new Exception(strError);
			}
		}
		else
		{
			User user = new User(strEmail);
			user.setStatus(User.EStatus.DELETED);
		}
	}
	public int getUserCount() throws Exception {
		if(m_strName == null) throw new Exception("Set domain info by Env");
		
		int nCount = 0;
		Connection connection = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			// The install path and "data/" are joined directly, so the install path must end with
			// a separator: "/opt/q/" with name "mail.test" gives /opt/q/data/mail.test.db.
			connection = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/" + m_strName + ".db");
			Statement statement = connection.createStatement();
			// The query gives up after 10 seconds.
			statement.setQueryTimeout(10);
			ResultSet rs = statement.executeQuery("select count(f_id) from tbl_user where f_real_idx=-1");
			// count always yields one row, so this exception covers only an unexpected empty
			// result.
			if(rs.next()) nCount = rs.getInt(1);
			else throw new Exception("Fail to get user count");
			rs.close();
			statement.close();
			// Closed here on success and again in finally, which covers the exception paths.
			connection.close();
		}
		catch (Exception e) { throw e; }
		finally
		{
			try { if(connection != null) connection.close(); }
			catch(SQLException e) { throw e; }
		}
		return nCount;
	}
	public List<String> getUserList() throws Exception
	{
		if(m_strName == null) throw new Exception("Set domain info by Env");

		List<String> listUser = new ArrayList<String>();

		Connection connection = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/" + m_strName + ".db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			ResultSet rs = statement.executeQuery("select f_id from tbl_user where f_real_idx=-1 order by f_id");
			while(rs.next()) listUser.add(rs.getString(1));
			rs.close();
			statement.close();
			connection.close();
		}
		catch (Exception e) { throw e; }
		finally
		{
			try { if(connection != null) connection.close(); }
			catch(SQLException e) { throw e; }
		}
		return listUser;
	}
	public List<User> getUserPageList(int nPageSize, int nPageIdx, boolean bAscending) throws Exception
	{
		if(m_strName == null) throw new Exception("Set domain info by Env");

		// Negative sizes become 0 and indexes below 1 become 1; the offset is
		// (nPageIdx-1)*nPageSize, e.g. size 20 and page 3 give limit 20 offset 40, rows 41 to 60,
		// while size 0 gives an empty list.
		if(nPageSize < 0) nPageSize = 0;
		if(nPageIdx < 1) nPageIdx = 1;

		List<User> listUser = new ArrayList<User>();

		Connection connection = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/" + m_strName + ".db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			
			ResultSet rs;
			if(bAscending)
				rs = statement.executeQuery("select f_idx, f_id, f_path from tbl_user where f_real_idx=-1 order by f_id limit " + nPageSize + " offset " + ((nPageIdx - 1) * nPageSize));
			else
				rs = statement.executeQuery("select f_idx, f_id, f_path from tbl_user where f_real_idx=-1 order by f_id desc limit " + nPageSize + " offset " + ((nPageIdx - 1) * nPageSize));
			while(rs.next()) {
				String strUserID = rs.getString(2);
				String strUserPath = rs.getString(3);
				// A leading '#' marks a path relative to m_strPath: "#" with m_strPath
				// "/var/mail/d1" and id "alice" becomes "/var/mail/d1/alice/" before separator
				// fixing; other paths are used as stored. An empty f_path makes charAt throw and
				// ends the whole call.
				if(strUserPath.charAt(0) == '#')
				{
					strUserPath = m_strPath + strUserPath.substring(1);
					strUserPath += "/" + strUserID + "/";
				}
				strUserPath = Util.fixFileSeparator(strUserPath);
				// Each User gets the row's f_idx, the id, this domain's name and the resolved
				// path.
				listUser.add(new User(rs.getInt(1), strUserID, m_strName, strUserPath));
			}
			rs.close();
			statement.close();
			connection.close();
		}
		catch (Exception e) { throw e; }
		finally
		{
			try { if(connection != null) connection.close(); }
			catch(SQLException e) { throw e; }
		}
		return listUser;
	}
	public List<User> getUserPageList(String strSearchID, int nPageSize, int nPageIdx, boolean bAscending) throws Exception
	{
		if(m_strName == null) throw new Exception("Set domain info by Env");

		if(nPageSize < 0) nPageSize = 0;
		if(nPageIdx < 1) nPageIdx = 1;

		List<User> listUser = new ArrayList<User>();

		Connection connection = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/" + m_strName + ".db");
			PreparedStatement statement;
			// Only the search text is bound as a parameter; page size and offset are ints
			// concatenated into the SQL.
			if(bAscending)
				statement = connection.prepareStatement("select f_idx, f_id, f_path from tbl_user where f_real_idx=-1 and f_id like ? order by f_id limit " + nPageSize + " offset " + ((nPageIdx - 1) * nPageSize));
			else
				statement = connection.prepareStatement("select f_idx, f_id, f_path from tbl_user where f_real_idx=-1 and f_id like ? order by f_id desc limit " + nPageSize + " offset " + ((nPageIdx - 1) * nPageSize));
			statement.setQueryTimeout(10);
			// The text is wrapped in '%' for a substring match, so "ali" finds "alice" and "kali";
			// a '%' or '_' in strSearchID also acts as a LIKE wildcard.
			statement.setString(1, "%" + strSearchID + "%");
			
			ResultSet rs = statement.executeQuery();
			while(rs.next()) {
				String strUserID = rs.getString(2);
				String strUserPath = rs.getString(3);
				if(strUserPath.charAt(0) == '#')
				{
					strUserPath = m_strPath + strUserPath.substring(1);
					strUserPath += "/" + strUserID + "/";
				}
				strUserPath = Util.fixFileSeparator(strUserPath);
				listUser.add(new User(rs.getInt(1), strUserID, m_strName, strUserPath));
			}
			rs.close();
			statement.close();
			connection.close();
		}
		catch (Exception e) { throw e; }
		finally
		{
			try { if(connection != null) connection.close(); }
			catch(SQLException e) { throw e; }
		}
		return listUser;
	}
	public List<User> getGroupUserList() throws Exception
	{
		if(m_strName == null) throw new Exception("Set domain info by Env");

		List<User> listUser = new ArrayList<User>();

		Connection connection = null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/" + m_strName + ".db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
			// All users are fetched; the GROUP filter runs in Java on each row, after a User is
			// built for it.
			ResultSet rs = statement.executeQuery("select f_idx, f_id, f_path from tbl_user where f_real_idx=-1 order by f_id");
			while(rs.next()) {
				String strUserID = rs.getString(2);
				String strUserPath = rs.getString(3);
				if(strUserPath.charAt(0) == '#')
				{
					strUserPath = m_strPath + strUserPath.substring(1);
					strUserPath += "/" + strUserID + "/";
				}
				strUserPath = Util.fixFileSeparator(strUserPath);
				User user = new User(rs.getInt(1), strUserID, m_strName, strUserPath);
				if(user.getRight() == User.ERight.GROUP) listUser.add(user);
			}
			rs.close();
			statement.close();
			connection.close();
		}
		catch (Exception e) { throw e; }
		finally
		{
			try { if(connection != null) connection.close(); }
			catch(SQLException e) { throw e; }
		}
		return listUser;
	}
}
