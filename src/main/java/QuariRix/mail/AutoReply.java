/*
 * Stores and reads a user's auto-reply entries in a SQLite file named autoreply.db inside the
 * user's directory. Every method loads the SQLite driver, opens its own connection, runs one
 * statement and closes the connection in a finally block, so no connection is kept between calls.
 * Forward addresses are saved as one joined string built by AutoReplyItem.toString, and getList
 * hands that string to the AutoReplyItem constructor, which splits it back into a set.
 */
package QuariRix.mail;

import QuariRix.lib.Env;
import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AutoReply {
	static Env env = Env.getInstance();
	/**
	 * Inserts a new entry. f_use is not in the column list, so the row gets whatever the table
	 * supplies for that column. A null or empty forwards set is stored as an empty string.
	 */
	public static void add(User user, String strMsg, String strHtml, Set<String> forwards,
			int nTimeStart, int nTimeEnd) throws Exception {
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "autoreply.db");
			String sql = "insert into tbl_autoreply (f_msg, f_html, f_forward, f_date_start, f_date_end) values (?, ?, ?, ?, ?)";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.setString(1, strMsg);
			statement.setString(2, strHtml);
			statement.setString(3, AutoReplyItem.toString(forwards));
			statement.setInt(4, nTimeStart);
			statement.setInt(5, nTimeEnd);
			// Only the SQL text with its question marks is printed, not the bound values.
			if (env.debugMode())
				System.out.println(sql);
			statement.executeUpdate();
		}
		finally {
			if (connection != null)
				connection.close();
		}
	}
	/**
	 * Deletes the row whose f_idx equals nIdx. Because nIdx is an int, the concatenated SQL can
	 * only hold a number. An index with no row deletes nothing and raises no error.
	 */
	public static void remove(User user, int nIdx) throws Exception {
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "autoreply.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.executeUpdate("delete from tbl_autoreply where f_idx=" + nIdx);
		}
		finally {
			if (connection != null)
				connection.close();
		}
	}
	/**
	 * Overwrites every editable column of one row and stores bUse as 1 or 0. If no row has f_idx
	 * equal to nIdx, nothing changes and the method returns normally.
	 */
	public static void update(User user, int nIdx, boolean bUse, String strMsg, String strHtml, Set<String> forwards,
			int nTimeStart, int nTimeEnd) throws Exception {
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "autoreply.db");
			String sql = "update tbl_autoreply set f_use=?, f_msg=?, f_html=?, f_forward=?, f_date_start=?, f_date_end=? where f_idx=?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.setInt(1, bUse? 1 : 0);
			statement.setString(2, strMsg);
			statement.setString(3, strHtml);
			statement.setString(4, AutoReplyItem.toString(forwards));
			statement.setInt(5, nTimeStart);
			statement.setInt(6, nTimeEnd);
			statement.setInt(7, nIdx);
			if (env.debugMode())
				System.out.println(sql);
			statement.executeUpdate();
		}
		finally {
			if (connection != null)
				connection.close();
		}
	}
	/**
	 * Reads every row into an AutoReplyItem, in whatever order SQLite returns since there is no
	 * ORDER BY. f_use 0 becomes false and any other value true, and f_date becomes the item's
	 * m_nTime.
	 */
	public static List<AutoReplyItem> getList(User user) throws Exception {
		List<AutoReplyItem> listAutoReply = new ArrayList<AutoReplyItem>();
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "autoreply.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			ResultSet rs = statement.executeQuery("select f_idx, f_use, f_msg, f_html, f_forward, f_date_start, f_date_end, f_date from tbl_autoreply");
			while(rs.next()) {
				listAutoReply.add(new AutoReplyItem(
						rs.getInt(1),
						rs.getInt(2) == 0? false : true,
						rs.getString(3),
						rs.getString(4),
						rs.getString(5),
						rs.getInt(6),
						rs.getInt(7),
						rs.getInt(8)
						));
			}
		}
		finally {
			if (connection != null)
				connection.close();
		}
		return listAutoReply;
	}
}
