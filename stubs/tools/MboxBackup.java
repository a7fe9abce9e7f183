/*
 * Stand-in for the mail server's tool mboxbackup, which cannot be had: writes a zip of one
 * mailbox's mails, for each mail "N.eml" (the file) and "N.properties" (its tbl_mailinfo row).
 * install.sh compiles it and puts it under tools/ as "mboxbackup".
 *   mboxbackup --user=ID@DOMAIN --mboxidx=N --out="ZIP" --log_level=N
 * It prints nothing on success and the error otherwise.
 */
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import QuariRix.lib.User;
import QuariRix.lib.Util;

public class MboxBackup
{
	/** The tbl_mailinfo columns that a backup keeps, besides the file. */
	static final String COLUMNS = "f_mid, f_subject, f_from, f_to, f_cc, f_bcc, f_msginfo, f_flag, f_size, f_attach, "
			+ "f_date_sent, f_date_recv, f_sender, f_reply_to, f_in_reply_to, f_message_id, f_text";

	public static void main(String[] args)
	{
		try
		{
			Args mapArg = new Args(args);
			User user = new User(mapArg.need("user"));
			int nMBoxIdx = Integer.parseInt(mapArg.need("mboxidx"));
			String strOut = mapArg.need("out");
			String[] columns = COLUMNS.split(", ");

			Connection conn = DriverManager.getConnection("jdbc:sqlite:" + user.getPath() + "mailinfo.db");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(strOut)))
			{
				PreparedStatement stmt = conn.prepareStatement("select f_path, " + COLUMNS + " from tbl_mailinfo where f_mbox_idx=? order by f_idx");
				stmt.setInt(1, nMBoxIdx);
				ResultSet rs = stmt.executeQuery();
				for (int n = 1; rs.next(); n++)
				{
					zip.putNextEntry(new ZipEntry(n + ".eml"));
					zip.write(Files.readAllBytes(Paths.get(Util.fixFileSeparator(user.getPath() + rs.getString(1)))));
					Properties row = new Properties();
					for (int i = 0; i < columns.length; i++)
					{
						if (rs.getString(i + 2) != null)
							row.setProperty(columns[i], rs.getString(i + 2));
					}
					zip.putNextEntry(new ZipEntry(n + ".properties"));
					row.store(zip, null);
				}
			}
			finally
			{
				conn.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
}
