/*
 * Checks that ReservedMail.setDate writes the given date into its message's sent date, and that a
 * later null leaves that date in place.
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class ReservedMailTest
{
	@Test
	void setDateSetsTheSentDateAndNullKeepsIt() throws Exception
	{
		ReservedMail mail = new ReservedMail();
		Date date = new Date(1700000000000L);
		mail.setDate(date);
		assertEquals(date, mail.msg.getSentDate());
		mail.setDate(null);
		assertEquals(date, mail.msg.getSentDate());
	}
}
