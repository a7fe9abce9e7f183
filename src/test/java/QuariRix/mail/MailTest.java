/*
 * Checks Mail, the parser of stored .eml files, on sample mails under /mail on the test classpath:
 * decoded headers, times, size and priority, the text parts in order, and attachments and CID
 * parts read back line by line. A Mail must be opened and parsed before reading and closed in a
 * finally block. getMimeInfo records the part layout, and open() without a path reopens the same
 * file so later calls work without parse().
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import QuariRix.lib.EmailAddr;

class MailTest
{
	/**
	 * Turns a resource name into a file path; the other mail tests use it to reach the same sample
	 * mails.
	 */
	static String eml(String name) throws Exception
	{
		return Paths.get(MailTest.class.getResource("/mail/" + name).toURI()).toString();
	}

	/**
	 * Collects a part's decoded bytes by calling getLine after open() until it returns null.
	 */
	static byte[] read(MailAttach attach)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		attach.open();
		for (byte[] line; (line = attach.getLine()) != null; )
			out.write(line, 0, line.length);
		return out.toByteArray();
	}

	@Test
	void readsHeadersTextsAndAttachments() throws Exception
	{
		Mail mail = new Mail();
		mail.open(eml("multi.eml"));
		mail.parse();
		try {
			assertEquals("Report 한글", mail.getSubject());
			assertEquals("\"Hong, G.\" <hong@a.com>", mail.getFrom());
			assertEquals("한글 <b@b.kr>, c@c.org", mail.getTo());
			assertEquals("d@d.net", mail.getCc());
			assertEquals("", mail.getBcc());
			assertEquals("<m1@a.com>", mail.getHdrValue("MESSAGE-ID"));
			assertTrue(mail.getHdr().startsWith("Received: from mx.a.com"));
			assertTrue(mail.getHdr().trim().endsWith("boundary=\"MIX\""));
			assertEquals(1738544400, mail.getSentTime());
			// Both times are epoch seconds; here the mail was received 5 seconds after it was
			// sent.
			assertEquals(1738544405, mail.getRecvTime());
			assertEquals(Files.size(Paths.get(eml("multi.eml"))), mail.getSize());
			assertEquals(Mail.EPriority.HIGH, mail.getPriority());

			MailText text = new MailText();
			// getText yields the first text part, the HTML one; getNextText then gives the plain
			// part, another HTML part, and finally false.
			mail.getText(text);
			assertTrue(text.m_bHTML);
			assertEquals("<p>HTML body <img src=\"cid:img1@a.com\"></p>", text.m_strText.trim());
			assertEquals("UTF-8", text.m_strFromCharset);
			assertEquals("UTF-8", text.m_strToCharset);
			MailText next = new MailText();
			assertTrue(mail.getNextText(next));
			assertFalse(next.m_bHTML);
			assertEquals("Plain café body", next.m_strText.trim());
			assertTrue(mail.getNextText(next));
			assertTrue(next.m_bHTML);
			assertFalse(mail.getNextText(next));

			List<MailAttach> list = mail.getAttachList();
			assertEquals(1, list.size());
			// Attachment IDs are part numbers as strings; part 3 decodes to 512 bytes counting 0
			// to 255 twice.
			assertEquals("3", list.get(0).m_strID);
			assertEquals("보고서.bin", list.get(0).m_strFilename);
			assertEquals("application/octet-stream", list.get(0).m_strContentType);
			assertEquals('B', list.get(0).m_cEncType);
			byte[] expected = new byte[512];
			for (int i = 0; i < expected.length; i++)
				expected[i] = (byte)i;
			assertArrayEquals(expected, read(mail.getAttach("3")));
			// An unknown part ID throws.
			assertThrows(Exception.class, () -> mail.getAttach("9"));

			MailAttach cid = mail.getCID("img1@a.com");
			assertEquals("image/png", cid.m_strContentType);
			assertArrayEquals("\u0089PNG fake image".getBytes("ISO-8859-1"), read(cid));
			// replaceCID turns each cid: reference into the given URL with mid and cid appended as
			// query parameters.
			assertEquals("<img src=\"/down?x=1&mid=M1&cid=img1@a.com\">",
					mail.replaceCID("<img src=\"cid:img1@a.com\">", "/down?x=1", "M1"));
		} finally {
			mail.close();
		}
	}

	@Test
	void readsTextsSplitIntoEncodedWords() throws Exception
	{
		Mail mail = new Mail();
		mail.open(eml("split.eml"));
		mail.parse();
		try {
			assertEquals("월간 보고서 안내 (11월)", mail.getSubject());
			assertEquals("월간 보고서 안내 (11월) <kim@b.kr>", mail.getFrom());
			assertEquals("월간 보고서 안내.txt", mail.getAttachList().get(0).m_strFilename);
			// Takes the raw first header line and drops its first 6 characters, "From: ", to parse
			// the address still encoded.
			String strFrom = mail.getHdr().split("\n")[0].substring(6);
			assertEquals("월간 보고서 안내 (11월)", EmailAddr.parseHdrAddr(strFrom, "UTF-8").get(0).getName());
		} finally {
			mail.close();
		}
	}

	@Test
	void plainMailWithoutDateThrowsOnTimes() throws Exception
	{
		Mail mail = new Mail();
		mail.open(eml("plain.eml"));
		mail.parse();
		try {
			// With no date headers both time getters throw, and priority comes out LOW.
			assertThrows(Exception.class, mail::getSentTime);
			assertThrows(Exception.class, mail::getRecvTime);
			assertEquals(Mail.EPriority.LOW, mail.getPriority());
			MailText text = new MailText();
			mail.getText(text);
			assertFalse(text.m_bHTML);
			assertEquals("Just text.", text.m_strText.trim());
			assertTrue(mail.getAttachList().isEmpty());
		} finally {
			mail.close();
		}
		// Opening a missing file throws, and getSubject then throws as well.
		assertThrows(Exception.class, () -> mail.open("/no/such/file.eml"));
		assertThrows(Exception.class, mail::getSubject);
	}

	@Test
	void reopenWithMimeInfoWalksTheSameParts() throws Exception
	{
		Mail mail = new Mail();
		mail.open(eml("multi.eml"));
		mail.parse();
		String info = mail.getMimeInfo();
		List<MailAttach> before = mail.getAttachList();
		mail.close();

		// Reopens from the stored layout with no parse() call; the checks below compare against
		// the first parse.
		mail.open();
		try {
			assertEquals(info, mail.getMimeInfo());
			List<MailAttach> after = mail.getAttachList();
			assertEquals(before.size(), after.size());
			assertEquals(before.get(0).m_strFilename, after.get(0).m_strFilename);
			assertEquals(before.get(0).m_nStartOffset, after.get(0).m_nStartOffset);
			assertEquals(512, read(mail.getAttach("3")).length);
			assertEquals("img1@a.com", mail.getCID("img1@a.com").m_strID);
			assertEquals("Report 한글", mail.getSubject());
		} finally {
			mail.close();
		}
	}
}
