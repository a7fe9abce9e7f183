/*
 * Stand-in for the mail server's tool adduser, which cannot be had: adds or removes a user of a
 * domain. install.sh compiles it and puts it under tools/ as "adduser".
 *   adduser --mode=add --id=ID[@DOMAIN] --pw=PW
 *   adduser --mode=del --id=ID[@DOMAIN]
 * An ID without a domain is in the default domain; the domain may be an alias. It prints nothing on
 * success and one line saying what went wrong otherwise.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.stream.Stream;

import QuariRix.lib.Domain;
import QuariRix.lib.Env;
import QuariRix.lib.Util;

public class AddUser
{
	public static void main(String[] args)
	{
		try
		{
			Args mapArg = new Args(args);
			String strMode = mapArg.get("mode");
			String strEmail = mapArg.need("id");
			if (!"add".equals(strMode) && !"del".equals(strMode))
				throw new Exception("Missing or unknown argument --mode");
			if ("add".equals(strMode) && mapArg.get("pw") == null)
				throw new Exception("Missing argument --pw");

			Env env = Env.getInstance();
			int nAt = strEmail.indexOf('@');
			String strID = nAt < 0 ? strEmail : strEmail.substring(0, nAt);
			if (strID.length() == 0)
				throw new Exception("Missing argument --id");
			Domain domain = env.getDomain(nAt < 0 ? env.getDefaultDomain() : strEmail.substring(nAt + 1));
			if (domain.m_bIDCaseIgnore)
				strID = strID.toLowerCase();
			if ("add".equals(strMode))
				add(env, domain, strID, mapArg.get("pw"));
			else
				del(env, domain, strID);
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
	}

	static void add(Env env, Domain domain, String strID, String strPW) throws Exception
	{
		String strPW2 = strPW;
		if (env.getPWType() == 1)
			strPW2 = Util.toHexa(Util.enc3DES(env.getEncKey().getBytes(), strPW.getBytes()));
		else if (env.getPWType() != 0)
			throw new Exception("PW type[" + env.getPWType() + "] is not supported");

		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/" + domain.m_strName + ".db");
		try
		{
			PreparedStatement stmt = conn.prepareStatement("select f_idx from tbl_user where f_id=?");
			stmt.setString(1, strID);
			if (stmt.executeQuery().next())
				throw new Exception("User[" + strID + "@" + domain.m_strName + "] exists");

			// '#': the user's folder is <domain path>/<ID>/
			File dir = new File(Util.fixFileSeparator(domain.m_strPath + "/" + strID + "/"));
			dir.mkdirs();
			for (File db : new File(env.getInstallPath() + "data/user").listFiles())
			{
				if (db.getName().endsWith(".db"))
					Util.fileCopy(db.getPath(), new File(dir, db.getName()).getPath());
			}
			Connection connEnv = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "env.db").getPath());
			try
			{
				PreparedStatement update = connEnv.prepareStatement("update tbl_env set f_password=?, f_status=0, f_quota_mail=0, f_right=0");
				update.setString(1, strPW2);
				update.executeUpdate();
			}
			finally
			{
				connEnv.close();
			}

			stmt = conn.prepareStatement("insert into tbl_user (f_id, f_path) values (?, '#')");
			stmt.setString(1, strID);
			stmt.executeUpdate();
		}
		finally
		{
			conn.close();
		}
	}

	static void del(Env env, Domain domain, String strID) throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + env.getInstallPath() + "data/" + domain.m_strName + ".db");
		try
		{
			PreparedStatement stmt = conn.prepareStatement("select f_idx, f_path from tbl_user where f_id=? and f_real_idx=-1");
			stmt.setString(1, strID);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
				throw new Exception("No such user[" + strID + "@" + domain.m_strName + "]");
			int nIdx = rs.getInt(1);
			String strPath = rs.getString(2);
			if (strPath.startsWith("#"))
				strPath = domain.m_strPath + strPath.substring(1) + "/" + strID + "/";
			rs.close();

			stmt = conn.prepareStatement("delete from tbl_user where f_idx=? or f_real_idx=?");
			stmt.setInt(1, nIdx);
			stmt.setInt(2, nIdx);
			stmt.executeUpdate();

			Path dir = new File(Util.fixFileSeparator(strPath)).toPath();
			if (Files.exists(dir))
			{
				try (Stream<Path> walk = Files.walk(dir))
				{
					walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
		finally
		{
			conn.close();
		}
	}
}
