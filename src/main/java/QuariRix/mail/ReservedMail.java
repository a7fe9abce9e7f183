/*
 * Sets the inherited message's sent date; a null date leaves it unchanged.
 */
package QuariRix.mail;

import java.util.Date;

import javax.mail.MessagingException;

public class ReservedMail extends SendMail {
    public void setDate(Date date) throws MessagingException {
        if (date != null) {
            msg.setSentDate(date);
        }
    }
}
