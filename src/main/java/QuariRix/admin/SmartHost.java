/*
 * Static create, read, update and delete operations on the SQLite table tbl_smart_host in
 * data/smart_host.db under the install path. Each method loads the SQLite JDBC driver, opens its
 * own connection, runs one statement with a 10-second timeout and closes the connection in
 * finally. Types and services are stored as 0, 1 or 2 through SmartHostItem.toInt, and getList
 * turns rows back into SmartHostItem objects whose constructor maps those numbers back to enum
 * values.
 */
package QuariRix.admin;

import QuariRix.lib.Env;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SmartHost
{
	/**
	 * Shared by every static method to find the install path and the debug flag.
	 */
	static Env env=Env.getInstance();
	
	/**
	 * Shorthand for a catch-all entry: type ALL, empty recipient, no SSL and SMTP service.
	 */
	public static void add(
			String strServer,
			int nPort
			)
	throws Exception
	{
		add(SmartHostItem.EType.ALL,"",strServer,nPort,false,SmartHostItem.EService.SMTP);
	}
	/**
	 * The insert leaves f_idx and f_date to the table's defaults.
	 */
	public static void add(
			SmartHostItem.EType type,
			String strTo,
			String strServer,
			int nPort,
			boolean bUseSSL,
			SmartHostItem.EService service
			)
	throws Exception
	{
		// load the sqlite-JDBC driver using the current class loader
		Connection connection=null;
		try
		{
			// Loading the class registers the driver with DriverManager; if the driver is absent,
			// ClassNotFoundException propagates to the caller.
			Class.forName("org.sqlite.JDBC");
			// create a database connection
			connection=DriverManager.getConnection("jdbc:sqlite:"+env.getInstallPath()+"/data/smart_host.db");
			PreparedStatement statement=connection.prepareStatement("insert into tbl_smart_host (f_type, f_to, f_server, f_port, f_ssl, f_service) values (?, ?, ?, ?, ?, ?)");
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
	
			statement.setInt(1,SmartHostItem.toInt(type));
			statement.setString(2,strTo);
			statement.setString(3,strServer);
			statement.setInt(4,nPort);
			// The flag is stored as 1 or 0, and getList reads any non-zero value as true.
			statement.setInt(5,bUseSSL==true?1:0);
			statement.setInt(6,SmartHostItem.toInt(service));
			statement.executeUpdate();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
		    try
		    {
		    	if (connection!=null) connection.close();
		    }
		    catch(SQLException e)
		    {
		    	throw e;
		    }
		}
	}
	/**
	 * Deletes every row whose f_idx is in the list, using one statement instead of one delete per
	 * index.
	 */
	public static void remove(String [] lstIdx)
	throws Exception
	{
		// one placeholder per index
		String strWhere="";
		// Builds one placeholder per element; three indexes give "?, ?, ?", while an empty array
		// leaves the text empty and the query ends in "in ()".
		for(String strIdx:lstIdx)
		{
			if (strWhere.length()==0)
			{
				strWhere+="?";
			}
			else
			{
				strWhere+=", ?";				
			}
		}
		// load the sqlite-JDBC driver using the current class loader
		Connection connection=null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			// create a database connection
			connection=DriverManager.getConnection("jdbc:sqlite:"+env.getInstallPath()+"/data/smart_host.db");
			String strQuery="delete from tbl_smart_host where f_idx in ("+strWhere+")";
			PreparedStatement statement=connection.prepareStatement(strQuery);
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
	
			for(int i=0;i<lstIdx.length;i++)
			{
				// Placeholders are numbered from 1, so element i binds to i+1; values are bound as
				// strings.
				statement.setString(i+1,lstIdx[i]);
			}
			// Prints the query with its placeholders, not the bound values.
			if (env.debugMode()) System.out.println(strQuery);
			statement.executeUpdate();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
		    try
		    {
		    	if (connection!=null) connection.close();
		    }
		    catch(SQLException e)
		    {
		    	throw e;
		    }
		}
	}
	public static void remove(int nIdx)
	throws Exception
	{
		// load the sqlite-JDBC driver using the current class loader
		Connection connection=null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			// create a database connection
			connection=DriverManager.getConnection("jdbc:sqlite:"+env.getInstallPath()+"/data/smart_host.db");
			Statement statement=connection.createStatement();
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
	
			// The index is an int, so concatenating it can add only digits and a minus sign to the
			// query.
			statement.executeUpdate("delete from tbl_smart_host where f_idx="+nIdx);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
		    try
		    {
		    	if (connection!=null) connection.close();
		    }
		    catch(SQLException e)
		    {
		    	throw e;
		    }
		}
	}
	/**
	 * Overwrites all six data columns of the row with the given f_idx; if no row matches, nothing
	 * changes and no error is raised.
	 */
	public static void update(int nIdx,
			SmartHostItem.EType type,
			String strTo,
			String strServer,
			int nPort,
			boolean bUseSSL,
			SmartHostItem.EService service
			)
	throws Exception
	{
		// load the sqlite-JDBC driver using the current class loader
		Connection connection=null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			// create a database connection
			connection=DriverManager.getConnection("jdbc:sqlite:"+env.getInstallPath()+"/data/smart_host.db");
			PreparedStatement statement=connection.prepareStatement("update tbl_smart_host set f_type=?, f_to=?, f_server=?, f_port=?, f_ssl=?, f_service=? where f_idx=?");
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
	
			statement.setInt(1,SmartHostItem.toInt(type));
			statement.setString(2,strTo);
			statement.setString(3,strServer);
			statement.setInt(4,nPort);
			statement.setInt(5,bUseSSL==true?1:0);
			statement.setInt(6,SmartHostItem.toInt(service));
			// The seventh placeholder is the one in the where clause.
			statement.setInt(7,nIdx);
			statement.executeUpdate();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
		    try
		    {
		    	if (connection!=null) connection.close();
		    }
		    catch(SQLException e)
		    {
		    	throw e;
		    }
		}
	}
	public static List<SmartHostItem> getList()
	throws Exception
	{
		List<SmartHostItem> listSmartHost=new ArrayList<SmartHostItem>();
		
		// load the sqlite-JDBC driver using the current class loader
		Connection connection=null;
		try
		{
			Class.forName("org.sqlite.JDBC");
			// create a database connection
			connection=DriverManager.getConnection("jdbc:sqlite:"+env.getInstallPath()+"/data/smart_host.db");
			Statement statement=connection.createStatement();
			statement.setQueryTimeout(10);  // set timeout to 10 sec.
	
			// The column numbers read below depend on the order of this select list.
			ResultSet rs=statement.executeQuery("select f_idx, f_type, f_to, f_server, f_port, f_ssl, f_service, f_date from tbl_smart_host");
			while(rs.next())
			{
				// A stored type or service outside 0 to 2 makes the constructor throw, which ends
				// the whole call with no list returned.
				listSmartHost.add(new SmartHostItem(
						rs.getInt(1),
						rs.getInt(2),
						rs.getString(3),
						rs.getString(4),
						rs.getInt(5),
						rs.getInt(6)==0?false:true,
						rs.getInt(7),
						rs.getLong(8)*1000)
				);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
		    try
		    {
		    	if (connection!=null) connection.close();
		    }
		    catch(SQLException e)
		    {
		    	throw e;
		    }
		}
		return listSmartHost;
	}
}
