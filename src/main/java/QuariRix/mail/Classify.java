/*
 * Stores and reads a user's mail-classification rules in classify.db inside the user's directory.
 * Each rule names a target mailbox index, an AND/OR flag and three text conditions on From, To and
 * Subject. Each condition carries an ECondType, which ClassifyItem.toCondInt turns into an int
 * column and toCondType turns back. Each method opens its own connection and closes it in finally.
 * A failure while closing is rethrown, and because it is thrown from finally it replaces any
 * exception already leaving the try block. getList returns the rules sorted by f_order.
 */
package QuariRix.mail;

import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Classify {
	/**
	 * Inserts a rule without writing f_order, storing bORCond as 1 or 0. A null cond argument
	 * makes toCondInt's switch throw a NullPointerException before any row is written.
	 */
	public static void add(User user, int nMBoxIdx, boolean bORCond,
			String strFrom, ClassifyItem.ECondType condFrom,
			String strTo, ClassifyItem.ECondType condTo,
			String strSubject, ClassifyItem.ECondType condSubject) throws Exception {
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "classify.db");
			String sql = "insert into tbl_classify (f_midx, f_or, f_from, f_from_cond, f_to, f_to_cond" +
					", f_subject, f_subject_cond) values (?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.setInt(1, nMBoxIdx);
			statement.setInt(2, bORCond? 1 : 0);
			statement.setString(3, strFrom);
			statement.setInt(4, ClassifyItem.toCondInt(condFrom));
			statement.setString(5, strTo);
			statement.setInt(6, ClassifyItem.toCondInt(condTo));
			statement.setString(7, strSubject);
			statement.setInt(8, ClassifyItem.toCondInt(condSubject));
			statement.executeUpdate();
		}
		finally {
		  try {
			  if (connection != null)
			    connection.close();
			}
			catch(SQLException e) {
				throw e;
			}
		}
	}
	/**
	 * Same insert as the overload above, but also writes f_order, which sets the rule's place in
	 * getList's ordering.
	 */
	public static void add(User user, int nOrder, int nMBoxIdx, boolean bORCond,
			String strFrom, ClassifyItem.ECondType condFrom,
			String strTo, ClassifyItem.ECondType condTo,
			String strSubject, ClassifyItem.ECondType condSubject) throws Exception {
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "classify.db");
			String sql = "insert into tbl_classify (f_order, f_midx, f_or, f_from, f_from_cond, f_to, f_to_cond" +
					", f_subject, f_subject_cond) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.setInt(1, nOrder);
			statement.setInt(2, nMBoxIdx);
			statement.setInt(3, bORCond? 1 : 0);
			statement.setString(4, strFrom);
			statement.setInt(5, ClassifyItem.toCondInt(condFrom));
			statement.setString(6, strTo);
			statement.setInt(7, ClassifyItem.toCondInt(condTo));
			statement.setString(8, strSubject);
			statement.setInt(9, ClassifyItem.toCondInt(condSubject));
			statement.executeUpdate();
		}
		finally {
			try {
				if (connection != null)
					connection.close();
			}
		 	catch(SQLException e) {
		 		throw e;
		 	}
		}
	}
	/**
	 * Deletes by f_idx. The int index can only produce numeric SQL, and an unknown index deletes
	 * nothing.
	 */
	public static void remove(User user, int nIdx) throws Exception {
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "classify.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.executeUpdate("delete from tbl_classify where f_idx=" + nIdx);
		}
		finally {
			try {
				if (connection != null)
					connection.close();
			}
			catch(SQLException e) {
				throw e;
			}
		}
	}
	/**
	 * Rewrites every field of the rule at nIdx, including its order and target mailbox. If no row
	 * matches, nothing changes and no error is raised.
	 */
	public static void update(User user, int nIdx, int nOrder, int nMBoxIdx, boolean bORCond,
			String strFrom, ClassifyItem.ECondType condFrom,
			String strTo, ClassifyItem.ECondType condTo,
			String strSubject, ClassifyItem.ECondType condSubject) throws Exception {
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "classify.db");
			String sql = "update tbl_classify set f_order=?, f_midx=?, f_or=?" +
					", f_from=?, f_from_cond=?" +
					", f_to=?, f_to_cond=?" +
					", f_subject=?, f_subject_cond=?" +
					" where f_idx=?";
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			statement.setInt(1, nOrder);
			statement.setInt(2, nMBoxIdx);
			statement.setInt(3, bORCond? 1 : 0);
			statement.setString(4, strFrom);
			statement.setInt(5, ClassifyItem.toCondInt(condFrom));
			statement.setString(6, strTo);
			statement.setInt(7, ClassifyItem.toCondInt(condTo));
			statement.setString(8, strSubject);
			statement.setInt(9, ClassifyItem.toCondInt(condSubject));
			statement.setInt(10, nIdx);
			statement.executeUpdate();
		}
		finally {
			try {
				if (connection != null)
					connection.close();
			}
		 	catch(SQLException e) {
		 		throw e;
		 	}
		}
	}
	public static List<ClassifyItem> getList(User user) throws Exception {
		List<ClassifyItem> listClassify = new ArrayList<ClassifyItem>();
		Connection connection = null;
		try {
			// create a database connection
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "classify.db");
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
			// Lower f_order values come first; rules with equal order come back in whatever order
			// SQLite returns them.
			ResultSet rs = statement.executeQuery("select f_idx, f_order, f_midx, f_or, f_from, f_from_cond, f_to, f_to_cond, f_subject, f_subject_cond, f_date from tbl_classify order by f_order");
			while(rs.next()) {
				// The ClassifyItem constructor throws on a condition code outside 0 to 4, and that
				// aborts the whole list rather than skipping the bad row.
				listClassify.add(new ClassifyItem(
						rs.getInt(1),
						rs.getInt(2),
						rs.getInt(3),
						rs.getInt(4) == 0? false : true,
						rs.getString(5),
						rs.getInt(6),
						rs.getString(7),
						rs.getInt(8), 
						rs.getString(9),
						rs.getInt(10),
						rs.getInt(11)
						));
			}
		}
		finally {
			try {
				if (connection != null)
					connection.close();
			}
		 	catch(SQLException e) {
		 		throw e;
		 	}
		}
		return listClassify;
	}
}
