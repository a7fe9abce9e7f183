/*
 * Stand-in for the mail server's tool mboxrestore, which cannot be had: puts the mails of a zip
 * written by mboxbackup into a mailbox, each with its file and its tbl_mailinfo row as they were.
 * install.sh compiles it and puts it under tools/ as "mboxrestore".
 *   mboxrestore --in="ZIP" --user=ID@DOMAIN --mboxidx=N --log_level=N
 * It prints nothing on success and the error otherwise.
 */
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import QuariRix.lib.Env;
import QuariRix.lib.User;

public class MboxRestore
{
	public static void main(String[] args)
	{
		try
		{
			Args mapArg = new Args(args);
			ZipFile zip = new ZipFile(mapArg.need("in"));
			User user = new User(mapArg.need("user"));
			int nMBoxIdx = Integer.parseInt(mapArg.need("mboxidx"));
			String[] columns = MboxBackup.COLUMNS.split(", ");
			String strValues = "?" + ", ?".repeat(columns.length + 1);

			Connection conn = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
			try
			{
				for (int n = 1; zip.getEntry(n + ".properties") != null; n++)
				{
					Properties row = new Properties();
					row.load(zip.getInputStream(zip.getEntry(n + ".properties")));
					String strMID = row.getProperty("f_mid");
					// the same layout as Mailbox.addMail
					String strPath = "emls" + File.separator + String.format("%03d", System.currentTimeMillis() % Env.getInstance().getUserEmlDirCnt())
							+ File.separator + strMID + ".eml";
					File dir = new File(user.getPath() + strPath).getParentFile();
					File eml = new File(user.getPath() + strPath);
					if (!eml.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
						throw new Exception("Invalid mid[" + strMID + "]");
					PreparedStatement stmt = conn.prepareStatement("select f_idx from tbl_mailinfo where f_mid=?");
					stmt.setString(1, strMID);
					if (stmt.executeQuery().next())
						throw new Exception("Mail[" + strMID + "] exists");
					dir.mkdirs();
					ZipEntry entry = zip.getEntry(n + ".eml");
					Files.copy(zip.getInputStream(entry), eml.toPath());

					stmt = conn.prepareStatement("insert into tbl_mailinfo (f_path, f_mbox_idx, " + MboxBackup.COLUMNS + ") values (" + strValues + ")");
					stmt.setString(1, strPath);
					stmt.setInt(2, nMBoxIdx);
					for (int i = 0; i < columns.length; i++)
						stmt.setString(i + 3, row.getProperty(columns[i]));
					stmt.executeUpdate();
				}
			}
			finally
			{
				conn.close();
				zip.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
}
