package QuariRix.mail;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Holds the message of a mail to send; ReservedMail sets its date.
 */
public class SendMail
{
	protected MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
}
