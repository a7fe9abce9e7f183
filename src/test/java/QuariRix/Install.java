package QuariRix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import QuariRix.lib.ConfigFile;
import QuariRix.lib.Domain;
import QuariRix.lib.Env;
import QuariRix.lib.User;

/**
 * Installs once a test run, with stubs/install.sh, into target/install; Env is a process-wide
 * singleton, so every test shares that install.
 */
public class Install
{
	static String m_strPath = null;

	public static synchronized String path() throws Exception
	{
		if (m_strPath == null)
		{
			String strDir = new File("target/install").getAbsolutePath();
			Process p = new ProcessBuilder("bash", "-c", "rm -rf \"$0\" && bash stubs/install.sh \"$0\"", strDir)
					.inheritIO().start();
			if (p.waitFor() != 0)
				throw new Exception("stubs/install.sh failed");
			m_strPath = strDir + "/";
		}
		return m_strPath;
	}

	/**
	 * Runs the statements on the SQLite file, as the servers outside the back end write it.
	 */
	public static void sql(String strDB, String... statements) throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + strDB);
		try
		{
			Statement stmt = conn.createStatement();
			for (String s : statements)
				stmt.executeUpdate(s);
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * The first row of the query on the SQLite file, its columns joined with '|'.
	 */
	public static String query(String strDB, String strQuery) throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + strDB);
		try
		{
			ResultSet rs = conn.createStatement().executeQuery(strQuery);
			rs.next();
			StringBuilder sb = new StringBuilder(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
				sb.append('|').append(rs.getString(i));
			return sb.toString();
		}
		finally
		{
			conn.close();
		}
	}

	/**
	 * The user, added with password "pw" through Domain.addUser when missing.
	 */
	public static User user(String strEmail) throws Exception
	{
		path();
		try
		{
			return new User(strEmail);
		}
		catch (Exception e)
		{
			Domain.addUser(strEmail, "pw");
			return new User(strEmail);
		}
	}

	/**
	 * Writes a core.cfg setting and has Env read core.cfg again.
	 */
	public static void setting(String strKey, String strValue) throws Exception
	{
		ConfigFile core = new ConfigFile();
		core.open(path() + "config/core.cfg");
		core.setValue(strKey, strValue, true);
		core.save();
		java.lang.reflect.Method read = Env.class.getDeclaredMethod("readCoreCfg");
		read.setAccessible(true);
		read.invoke(Env.getInstance());
	}
}
