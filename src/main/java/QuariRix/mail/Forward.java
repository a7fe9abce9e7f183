/*
 * Stores, changes, removes and lists a user's forwarding rules in a per-user SQLite file,
 * forward.db, table tbl_forward. Each method opens its own connection and closes it in finally,
 * keeping nothing between calls. A rule holds a target address, an f_remain flag and, when
 * f_use_cond is set, an f_or flag plus three texts for from, to and subject, each with a condition
 * code produced by ForwardItem.toCondInt. Flags are written as 1 or 0 and read back by testing for
 * non-zero.
 */
package QuariRix.mail;

import QuariRix.lib.User;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class Forward
{
	/**
	 * Adds an unconditional rule: the core add gets bUseCond false, empty condition strings and
	 * NOT_USE for all three conditions.
	 */
	public static void add(User user, String strForwardEmail, boolean bRemain) throws Exception
	{
		add(user, strForwardEmail, bRemain, false, false, "", ForwardItem.ECondType.NOT_USE, "", ForwardItem.ECondType.NOT_USE, "", ForwardItem.ECondType.NOT_USE);
	}
	
	/**
	 * Adds a conditional rule by calling the core add with bUseCond true.
	 */
	public static void add(User user, String strForwardEmail, boolean bRemain, boolean bORCond, String strFrom, ForwardItem.ECondType condFrom, String strTo, ForwardItem.ECondType condTo, String strSubject, ForwardItem.ECondType condSubject) throws Exception
	{
		add(user, strForwardEmail, bRemain, true, bORCond, strFrom, condFrom, strTo, condTo, strSubject, condSubject);
	}
	
	/**
	 * Flags and condition codes are built into the SQL text as numbers, while the four strings are
	 * bound in order: address, from, to, subject.
	 */
	static void add(User user, String strForwardEmail, boolean bRemain, boolean bUseCond, boolean bORCond, String strFrom, ForwardItem.ECondType condFrom, String strTo, ForwardItem.ECondType condTo, String strSubject, ForwardItem.ECondType condSubject) throws Exception
	{
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "forward.db");
		
			PreparedStatement statement = connection.prepareStatement(
	    		"insert into tbl_forward " +
	    		"(f_email, f_remain, f_use_cond, f_or, f_from, f_from_cond, f_to, f_to_cond, f_subject, f_subject_cond) " +
	    		"values " +
	    		"(?, " + (bRemain?1:0) + ", " + (bUseCond?1:0) + ", " + (bORCond?1:0) + ", ?, " + ForwardItem.toCondInt(condFrom) + ", ?, " + ForwardItem.toCondInt(condTo) + ", ?, " + ForwardItem.toCondInt(condSubject) + ")"
	    	);
			statement.setQueryTimeout(10);
			statement.setString(1, strForwardEmail);
			statement.setString(2, strFrom);
			statement.setString(3, strTo);
			statement.setString(4, strSubject);
	    	statement.executeUpdate();
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * Deletes the rule with this f_idx; an unknown index affects no rows.
	 */
	public static void remove(User user, int nIdx) throws Exception
	{
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "forward.db");
		
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
		
	    	statement.executeUpdate(
	    		"delete from tbl_forward where f_idx=" + nIdx 
	    	);
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * Makes the rule unconditional by setting f_use_cond to 0; the stored from, to and subject
	 * texts and their condition codes stay as they were.
	 */
	public static void update(User user, int nIdx, String strForwardEmail, boolean bRemain) throws Exception
	{
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "forward.db");
		
			PreparedStatement statement = connection.prepareStatement(
	    		"update tbl_forward set f_email=?, f_remain=" + (bRemain?1:0) + ", f_use_cond=0 where f_idx=" + nIdx
	    	);
			statement.setQueryTimeout(10);
			statement.setString(1, strForwardEmail);
	    	statement.executeUpdate();
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * Rewrites every rule column and sets f_use_cond to 1, binding the same four strings in the
	 * same order as add.
	 */
	public static void update(User user, int nIdx, String strForwardEmail, boolean bRemain, boolean bORCond, String strFrom, ForwardItem.ECondType condFrom, String strTo, ForwardItem.ECondType condTo, String strSubject, ForwardItem.ECondType condSubject) throws Exception
	{
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "forward.db");
		
			PreparedStatement statement = connection.prepareStatement(
	    		"update tbl_forward set " +
	    			"f_email=?, f_remain=" + (bRemain?1:0) + ", f_use_cond=1, f_or=" + (bORCond?1:0) + ", f_from=?, f_from_cond=" + ForwardItem.toCondInt(condFrom) + ", f_to=?, f_to_cond=" + ForwardItem.toCondInt(condTo) + ", f_subject=?, f_subject_cond=" + ForwardItem.toCondInt(condSubject) + " " +
	    		"where f_idx=" + nIdx
	    	);
			statement.setQueryTimeout(10);
			statement.setString(1, strForwardEmail);
			statement.setString(2, strFrom);
			statement.setString(3, strTo);
			statement.setString(4, strSubject);
	    	statement.executeUpdate();
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
	}
	
	/**
	 * Reads all rules with no ordering clause; f_remain, f_use_cond and f_or become booleans by
	 * comparing with zero, and the condition codes and f_date go to ForwardItem as ints in column
	 * order.
	 */
	public static List< ForwardItem > getList(User user) throws Exception
	{
		List< ForwardItem > listForward = new ArrayList< ForwardItem >();
		Connection connection = null;
		
		try
		{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "forward.db");
		
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(10);
		
	    	ResultSet rs = statement.executeQuery("select f_idx, f_email, f_remain, f_use_cond, f_or, f_from, f_from_cond, f_to, f_to_cond, f_subject, f_subject_cond, f_date from tbl_forward");
	    	while( rs.next() )
	    		listForward.add( new ForwardItem(rs.getInt(1), rs.getString(2), rs.getInt(3)!=0, rs.getInt(4)!=0, rs.getInt(5)!=0, rs.getString(6), rs.getInt(7), rs.getString(8), rs.getInt(9), rs.getString(10), rs.getInt(11), rs.getInt(12)) );
		}
		finally
		{
			if( connection != null )
				connection.close();
		}
		
		return listForward;
	}
}
