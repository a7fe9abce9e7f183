/*
 * Runs Mailbox operations over mails stored through addMail, with most tests starting from
 * store(), which gives a new user the three INBOX mails described above. use_save_text is switched
 * on for the whole class and back to 0 after it, and the body-text searches run under it. The
 * zebra mail and the backup zip go in a JUnit temporary directory shared by the class.
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuariRix.Install;
import QuariRix.lib.User;
import QuariRix.mail.Mailbox.EFilter;
import QuariRix.mail.Mailbox.EOrder;

/**
 * Storing, listing, searching, reserving and backing up mails, on three mails stored in INBOX:
 * a1 (multi.eml: attachment, high priority, received 2025-02-03), a2 (plain.eml: low priority,
 * no dates) and a3 (zebra, received 2024-01-01).
 */
class MailboxTest
{
	/**
	 * Static, so every test in the class uses the same directory.
	 */
	@TempDir
	static File tmp;

	@BeforeAll
	static void saveText() throws Exception
	{
		Install.setting("use_save_text", "1");
	}

	@AfterAll
	static void noSaveText() throws Exception
	{
		Install.setting("use_save_text", "0");
	}

	static User store(String strID) throws Exception
	{
		User user = Install.user(strID + "@localdomain");
		File zebra = new File(tmp, "zebra.eml");
		// The Received header supplies the received time and there is no Date header; the repeated
		// words make the mail larger than plain.eml but smaller than multi.eml, which the SIZE
		// order checks rely on.
		Files.writeString(zebra.toPath(), "Received: by mx; Mon, 1 Jan 2024 00:00:00 +0000\r\nFrom: zed@z.com\r\nTo: amy@x.com\r\n"
				+ "Subject: Zebra notes\r\nContent-Type: text/plain\r\n\r\nStripes and more stripes, " + "zebra ".repeat(10) + "\r\n");
		Mailbox.addMail(user, 1, "a1", MailTest.eml("multi.eml"));
		Mailbox.addMail(user, 1, "a2", MailTest.eml("plain.eml"), MailInfo.NEW);
		Mailbox.addMail(user, 1, "a3", zebra.getPath(), MailInfo.NEW, "UTF-8", "EUC-KR");
		return user;
	}

	/**
	 * Joins MIDs with spaces so order checks compare one string.
	 */
	static String mids(List<MailInfo> list)
	{
		List<String> mids = new ArrayList<String>();
		for (MailInfo mi : list)
			mids.add(mi.mid);
		return String.join(" ", mids);
	}

	@Test
	void addMailSetsItsFieldsAndFlags() throws Exception
	{
		User user = Install.user("store1@localdomain");
		Mail mail = Mailbox.addMail(user, 1, "s1", MailTest.eml("multi.eml"));
		MailInfo info = MailInfo.getMailInfo(user, "s1");
		// NEW is the default flag, HAS_ATTACH comes from the attachment and HIGH from the mail's
		// priority.
		assertEquals(MailInfo.NEW | MailInfo.HAS_ATTACH | MailInfo.HIGH, info.flag);
		assertEquals("Report 한글", info.hdrSubject);
		assertEquals("\"Hong, G.\" <hong@a.com>", info.hdrFrom);
		assertEquals("보고서.bin", info.attachList);
		assertEquals(1738544400, info.sentTime);
		assertEquals(1738544405, info.recvTime);
		assertEquals(new File(MailTest.eml("multi.eml")).length(), info.size);
		assertTrue(new File(user.getPath() + info.emlPath).exists());
		mail.open();
		assertEquals(1, mail.getAttachList().size());
		mail.close();

		// Here the mailbox and SEEN are given. plain.eml gets LOW and an empty attachment list,
		// and without a date its received time is the time it was stored, within a minute of now.
		Mailbox.addMail(user, 2, "s2", MailTest.eml("plain.eml"), MailInfo.SEEN, "UTF-8", "EUC-KR");
		info = MailInfo.getMailInfo(user, "s2");
		assertEquals(2, info.mboxIdx);
		assertEquals(MailInfo.SEEN | MailInfo.LOW, info.flag);
		assertEquals("", info.attachList);
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - info.recvTime) < 60);
		// Mailbox 0 finds a1 although it is in mailbox 1, so it searches across mailboxes; "HTML
		// body" matches the HTML part's text, while "<p>" matches nothing.
		assertEquals(1, Mailbox.searchCount(user, 0, EFilter.ALL, "HTML body", null, null));
		assertEquals(0, Mailbox.searchCount(user, 0, EFilter.ALL, "<p>", null, null));
		assertEquals(1, Mailbox.searchCount(user, 2, EFilter.ALL, "Just text", null, null));

		// A MID with path parts is rejected, and usage stays the sum of the two stored sizes.
		assertThrows(Exception.class, () -> Mailbox.addMail(user, 1, "../../env", MailTest.eml("plain.eml")));
		assertEquals(new File(MailTest.eml("multi.eml")).length() + new File(MailTest.eml("plain.eml")).length(), user.getUsage());
	}

	@Test
	void listsCountsPagesFlagsMovesAndRemoves() throws Exception
	{
		User user = store("list1");
		assertEquals(3, Mailbox.getCount(user, 1));
		// setFlag replaces the flag set: a3 becomes NEW and FLAGGED, a2 SEEN and LOW, leaving 2
		// recent and 1 seen.
		MailInfo.getMailInfo(user, "a3").setFlag(user, MailInfo.NEW | MailInfo.FLAGGED);
		MailInfo a2 = MailInfo.getMailInfo(user, "a2");
		a2.setFlag(user, MailInfo.SEEN | MailInfo.LOW);
		Mailbox inbox = MailboxList.getMailbox(user, 1);
		assertEquals(2, inbox.getRecentCount());
		assertEquals(1, inbox.getSeenCount());

		// UNSEEN counts a1 and a3, FLAGGED a3, ATTACHED a1, and URGENT a1 through its HIGH
		// priority.
		assertEquals(3, Mailbox.getCount(user, 1, EFilter.ALL));
		assertEquals(2, Mailbox.getCount(user, 1, EFilter.UNSEEN));
		assertEquals(1, Mailbox.getCount(user, 1, EFilter.FLAGGED));
		assertEquals(1, Mailbox.getCount(user, 1, EFilter.ATTACHED));
		assertEquals(1, Mailbox.getCount(user, 1, EFilter.URGENT));

		// Each pair is an order and the expected tail of the ascending list, whose descending list
		// must start with that tail reversed. ATTACH, FLAG and URGENT only require the matching
		// mail to be last ascending.
		String[][] orders = { { "TIME", "a3 a1 a2" }, { "FROM", "a1 a2 a3" }, { "TO", "a3 a2 a1" }, { "SUBJECT", "a1 a3 a2" },
				{ "SIZE", "a2 a3 a1" }, { "ATTACH", "a1" }, { "FLAG", "a3" }, { "URGENT", "a1" } };
		for (String[] order : orders)
		{
			String strAsc = mids(Mailbox.getMailInfoList(user, 1, 10, 1, EOrder.valueOf(order[0]), true));
			String strDesc = mids(Mailbox.getMailInfoList(user, 1, EFilter.ALL, 10, 1, EOrder.valueOf(order[0]), false));
			assertTrue(strAsc.endsWith(order[1]), order[0] + ": " + strAsc);
			List<String> reversed = new ArrayList<String>(List.of(order[1].split(" ")));
			java.util.Collections.reverse(reversed);
			assertTrue(strDesc.startsWith(String.join(" ", reversed)), order[0] + ": " + strDesc);
		}
		// Page 2 of size 2 in time order is a2 alone; with UNSEEN, page 2 of size 1 is a1, after
		// a3.
		assertEquals("a2", mids(Mailbox.getMailInfoList(user, 1, 2, 2, EOrder.TIME, true)));
		assertEquals("a1", mids(Mailbox.getMailInfoList(user, 1, EFilter.UNSEEN, 1, 2, EOrder.TIME, true)));
		assertEquals("a3", Mailbox.getMailInfo(user, 1, "a3").mid);
		// The mailbox index must match: a3 is not found in mailbox 2.
		assertThrows(Exception.class, () -> Mailbox.getMailInfo(user, 2, "a3"));

		// Trash is mailbox 4.
		Mailbox.moveMail(user, "a3", "Trash");
		assertEquals(2, Mailbox.getCount(user, 1));
		assertEquals(1, Mailbox.getCount(user, 4));
		File eml = new File(user.getPath() + a2.emlPath);
		// Removing deletes the file, and the seen count drops to 0 because a2 was the only seen
		// mail.
		Mailbox.removeMail(user, "a2");
		assertFalse(eml.exists());
		assertEquals(1, Mailbox.getCount(user, 1));
		assertEquals(0, MailboxList.getMailbox(user, 1).getSeenCount());
		assertEquals("No such MID[a2]", assertThrows(Exception.class, () -> Mailbox.removeMail(user, "a2")).getMessage());
	}

	@Test
	void searchesByFieldsDatesFilterAndTextAndMovesInBulk() throws Exception
	{
		User user = store("search1");
		// The four text fields match subject, sender, recipients and a fourth field that matches
		// a1's 보고서; true requires every given field and false any one of them, so plain or hong
		// gives a1 and a2 while both together give none.
		assertEquals("a3", mids(Mailbox.search(user, 1, "notes", null, null, null, true, null, null, 10, 1, EOrder.TIME, true)));
		assertEquals(2, Mailbox.searchCount(user, 1, "plain", "hong", null, null, false, null, null));
		assertEquals(0, Mailbox.searchCount(user, 1, "plain", "hong", null, null, true, null, null));
		assertEquals("a1", mids(Mailbox.search(user, 0, "Report", "hong", "c.org", "보고서", true, null, null, 10, 1, EOrder.TIME, true)));
		assertEquals("a3", mids(Mailbox.search(user, 0, null, null, "amy", null, true, null, null, 10, 1, EOrder.TIME, true)));
		Date d2025 = new Date(1735689600000L);
		// As a start bound it keeps a1 and a2; as an end bound it leaves one mail.
		assertEquals("a1 a2", mids(Mailbox.search(user, 1, null, null, null, null, true, d2025, null, 10, 1, EOrder.TIME, true)));
		assertEquals(1, Mailbox.searchCount(user, 1, null, null, null, null, true, null, d2025));
		assertEquals(1, Mailbox.searchCount(user, 1, EFilter.URGENT, null, "a", null, null, false, null, null));
		assertEquals("a1", mids(Mailbox.search(user, 1, EFilter.ATTACHED, null, "a", null, null, false, null, null, 10, 1, EOrder.TIME, true)));
		// The shorter form takes a filter and body text; "stripes" occurs only in the zebra mail's
		// body.
		assertEquals("a3", mids(Mailbox.search(user, 1, EFilter.ALL, "stripes", null, null, 10, 1, EOrder.TIME, true)));
		assertEquals("a3", mids(Mailbox.search(user, 1, EFilter.UNSEEN, "zebra", null, null, 10, 1, EOrder.SIZE, false)));
		// The date bound also applies to the text search.
		assertEquals(0, Mailbox.searchCount(user, 1, EFilter.ALL, "stripes", d2025, null));

		// Subject Report or sender zed picks a1 and a3; move returns how many it moved.
		assertEquals(2, Mailbox.move(user, 1, 4, "Report", "zed", null, null, false, null, null));
		assertEquals(1, Mailbox.getCount(user, 1));
		assertEquals(2, Mailbox.getCount(user, 4));
		// A missing target mailbox throws and moves nothing.
		assertThrows(Exception.class, () -> Mailbox.move(user, 1, 99, null, null, null, null, true, null, null));
		assertEquals(1, Mailbox.getCount(user, 1));
	}

	@Test
	void reservesMails() throws Exception
	{
		User user = Install.user("reserve1@localdomain");
		String strDB = Install.path() + "data/reserved.db";
		// Reserved mails go to mailbox 7, and each also gets a row in the shared reserved.db with
		// its envelope sender.
		Mailbox.addReserveMail(user, "r1", MailTest.eml("multi.eml"));
		Mailbox.addReserveMail(user, "r2", MailTest.eml("plain.eml"), "UTF-8", "EUC-KR");
		assertEquals(2, Mailbox.getCount(user, 7));
		assertEquals(7, MailInfo.getMailInfo(user, "r1").mboxIdx);
		// The result is count, "|", then the sender header; the first replaceAll turns everything
		// from "|" to "<" into a space and the second drops ">" and everything after it, leaving
		// the count and the bare address.
		assertEquals("1 hong@a.com", rows(strDB, "r1").replaceAll("\\|.*<", " ").replaceAll(">.*", ""));

		// Both calls delete the reserved row; true also removes the mail, while false keeps it
		// flagged DELETED.
		Mailbox.removeReserveMail(user, "r1", true);
		assertEquals("0", rows(strDB, "r1"));
		assertThrows(Exception.class, () -> MailInfo.getMailInfo(user, "r1"));
		Mailbox.removeReserveMail(user, "r2", false);
		assertEquals("0", rows(strDB, "r2"));
		assertEquals(MailInfo.DELETED, MailInfo.getMailInfo(user, "r2").flag & MailInfo.DELETED);
	}

	/** "count|f_env_from" of the reserved rows of mid. */
	static String rows(String strDB, String mid) throws Exception
	{
		// count(*) always yields one row, and coalesce turns the null max of no match into '', so
		// no rows read as "0".
		return Install.query(strDB, "select count(*) || coalesce('|' || max(f_env_from), '') from tbl_reserved where f_mid='" + mid + "'");
	}

	@Test
	void backsUpAndRestoresAMailbox() throws Exception
	{
		User user = store("backup1");
		MailboxList.addMailbox(user, "Restored");
		int nRestored = MailboxList.getMailboxIdx(user, "Restored");
		String strZip = new File(tmp, "inbox-backup.zip").getPath();
		List<MailInfo> before = Mailbox.getMailInfoList(user, 1, 10, 1, EOrder.TIME, true);
		Mailbox.backup(user, 1, strZip, 0);
		assertTrue(new File(strZip).exists());

		// The originals are removed first because restoring a MID that still exists throws.
		for (MailInfo mi : before)
			Mailbox.removeMail(user, mi.mid);
		// The restore fills another mailbox; MIDs, subjects, flags and order match the backup, and
		// each mail file exists again.
		Mailbox.restore(strZip, user, nRestored, 0);
		List<MailInfo> after = Mailbox.getMailInfoList(user, nRestored, 10, 1, EOrder.TIME, true);
		assertEquals(before.size(), after.size());
		for (int i = 0; i < before.size(); i++)
		{
			assertEquals(before.get(i).mid, after.get(i).mid);
			assertEquals(before.get(i).hdrSubject, after.get(i).hdrSubject);
			assertEquals(before.get(i).flag, after.get(i).flag);
			assertTrue(new File(user.getPath() + after.get(i).emlPath).exists());
		}
		assertEquals(3, Mailbox.getCount(user, nRestored));
		assertEquals("Mail[a1] exists", assertThrows(Exception.class, () -> Mailbox.restore(strZip, user, 1, 0)).getMessage());
		// Backing up into a directory that does not exist throws.
		assertThrows(Exception.class, () -> Mailbox.backup(user, 1, tmp.getPath() + "/none/x.zip", 0));
	}
}
