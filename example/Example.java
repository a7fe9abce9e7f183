/*
 * Example: adds a domain and makes it the default, adds a user, stores a sample mail in the user's
 * INBOX, then prints the mailbox list and the stored mail. Run it with example/run.sh.
 */
import QuariRix.lib.Domain;
import QuariRix.lib.Env;
import QuariRix.lib.User;
import QuariRix.mail.Mail;
import QuariRix.mail.MailAttach;
import QuariRix.mail.Mailbox;
import QuariRix.mail.MailboxList;

public class Example
{
	public static void main(String[] args) throws Exception
	{
		Env env = Env.getInstance();
		env.addDomain("example.com", "", 0, true);
		env.setDefaultDomain("example.com");
		Domain.addUser("hong", "secret");
		User user = new User("hong");

		Mail mail = Mailbox.addMail(user, MailboxList.getMailboxIdx(user, "INBOX"), "sample-1", args[0]);
		for (Mailbox mbox : MailboxList.getMailboxList(user))
			System.out.println(mbox.getFullName() + ": " + mbox.getMailCount() + " mails, " + mbox.getMailSize() + " bytes");

		mail.open();
		try
		{
			System.out.println("Subject: " + mail.getSubject());
			System.out.println("From: " + mail.getFrom());
			for (MailAttach attach : mail.getAttachList())
				System.out.println("Attachment: " + attach.m_strFilename);
		}
		finally
		{
			mail.close();
		}
	}
}
