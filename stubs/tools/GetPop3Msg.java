/*
 * Stand-in for the mail server's tool getpop3msg, which cannot be had: fetches every mail of a
 * POP3 account and stores each with Mailbox.addMail in the given mailbox (INBOX without
 * --mboxidx). A mail's MID comes from the account and the server's UIDL, so a mail fetched before
 * is not stored twice. install.sh compiles it and puts it under tools/ as "getpop3msg".
 *   getpop3msg --user=ID@DOMAIN --server=HOST --port=N --id=ID --pw=PW [--mboxidx=N] [--use_ssl] [--delete_msg]
 * It prints nothing on success and the error (a failed login: the server's answer) otherwise.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import com.sun.mail.pop3.POP3Folder;

import QuariRix.lib.User;
import QuariRix.lib.Util;
import QuariRix.mail.MailInfo;
import QuariRix.mail.Mailbox;
import QuariRix.mail.MailboxList;

public class GetPop3Msg
{
	public static void main(String[] args)
	{
		try
		{
			Args mapArg = new Args(args);
			User user = new User(mapArg.need("user"));
			String strServer = mapArg.need("server");
			String strID = mapArg.need("id");
			int nMBoxIdx = mapArg.containsKey("mboxidx") ? Integer.parseInt(mapArg.get("mboxidx")) : MailboxList.getMailboxIdx(user, "INBOX");
			boolean bDelete = mapArg.containsKey("delete_msg");

			Store store = Session.getInstance(new Properties()).getStore(mapArg.containsKey("use_ssl") ? "pop3s" : "pop3");
			store.connect(strServer, Integer.parseInt(mapArg.need("port")), strID, mapArg.need("pw"));
			POP3Folder folder = (POP3Folder)store.getFolder("INBOX");
			folder.open(bDelete ? Folder.READ_WRITE : Folder.READ_ONLY);
			File tmp = File.createTempFile("getpop3msg", ".eml");
			try
			{
				for (Message msg : folder.getMessages())
				{
					byte[] digest = MessageDigest.getInstance("SHA-1").digest((strServer + "\n" + strID + "\n" + folder.getUID(msg)).getBytes("UTF-8"));
					String strMID = "pop3." + Util.toHexa(digest).substring(0, 24);
					try
					{
						MailInfo.getMailInfo(user, strMID);
					}
					catch (Exception e)
					{
						try (OutputStream out = new FileOutputStream(tmp))
						{
							msg.writeTo(out);
						}
						Mailbox.addMail(user, nMBoxIdx, strMID, tmp.getPath());
					}
					if (bDelete)
						msg.setFlag(Flags.Flag.DELETED, true);
				}
			}
			finally
			{
				tmp.delete();
				folder.close(bDelete);
				store.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
}
