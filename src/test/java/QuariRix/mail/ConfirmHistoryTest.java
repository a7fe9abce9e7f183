/*
 * Tests Confirm and History over one fixture that user() writes into a fresh user's history.db.
 * Confirm counts only the sent mails m1 and m2, while History also counts the received m3, so the
 * counts are 2 and 3. setRead appends status rows, and cancelSending and remove change both the
 * recipient's mailbox and these rows.
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import QuariRix.Install;
import QuariRix.lib.User;

/**
 * Confirm and History over tbl_history rows written as the SMTP server writes them: top rows with
 * f_pidx -1 and status rows under them; f_type 1 sent, 0 received.
 */
class ConfirmHistoryTest
{
	/**
	 * Rows 1 and 2 send m1 to two recipients (recipient types 0 and 1), row 3 is a status under
	 * row 1, row 4 sends m2 with nothing under it, and row 5 is the received m3 stored in mailbox
	 * 1.
	 */
	static User user(String strID) throws Exception
	{
		User user = Install.user(strID + "@localdomain");
		String insert = "insert into tbl_history (f_idx, f_pidx, f_type, f_service, f_date, f_mid, f_ip, f_sender, f_rcvr, f_rcvr_type, f_subject, f_status, f_mbox_idx) values ";
		Install.sql(user.getPath() + "history.db",
				insert + "(1, -1, 1, 0, 100, 'm1', '127.0.0.1', 'a@localdomain', 'a1@b.kr', 0, 'A', 0, -1)",
				insert + "(2, -1, 1, 0, 100, 'm1', '127.0.0.1', 'a@localdomain', 'a2@b.kr', 1, 'A', 0, -1)",
				insert + "(3, 1, 1, 0, 110, 'm1', '', '', '', 0, '', 1, -1)",
				insert + "(4, -1, 1, 0, 200, 'm2', '127.0.0.2', 'b@localdomain', 'a3@b.kr', 2, 'B', 0, -1)",
				insert + "(5, -1, 0, 0, 300, 'm3', '127.0.0.3', 'c@c.org', 'me@localdomain', 0, 'C', 5, 1)");
		return user;
	}

	@Test
	void confirmListsCountsAndRecordsTheFirstRead() throws Exception
	{
		User user = user("confirm1");
		// In every order m1 precedes m2 ascending, except STAT, which puts m2 first; descending
		// reverses the pair.
		for (Confirm.EOrder order : Confirm.EOrder.values())
		{
			List<ConfirmItem> asc = Confirm.getList(user, 10, 1, order, true);
			List<ConfirmItem> desc = Confirm.getList(user, 10, 1, order, false);
			assertEquals(2, asc.size(), order.name());
			String strFirst = order == Confirm.EOrder.STAT ? "m2" : "m1";
			assertEquals(strFirst, asc.get(0).m_strMID, order.name());
			assertEquals(strFirst, desc.get(1).m_strMID, order.name());
		}
		// Page 2 of size 1 in time order holds only m2, which has no status row under it and reads
		// QUEUED.
		List<ConfirmItem> page = Confirm.getList(user, 1, 2, Confirm.EOrder.TIME, true);
		assertEquals(1, page.size());
		assertEquals("m2", page.get(0).m_strMID);
		assertEquals(ConfirmItem.EStat.QUEUED, page.get(0).m_Stat);
		// m1's two recipient rows form one item with a recipient count of 2, and its state is
		// SENT.
		ConfirmItem m1 = Confirm.getList(user, 10, 1, Confirm.EOrder.TIME, true).get(0);
		assertEquals(2, m1.m_nRecvCnt);
		assertEquals(ConfirmItem.EStat.SENT, m1.m_Stat);
		assertEquals(2, Confirm.getCount(user));

		// By index, row 1 comes back with the status row under it; by MID, the two recipient rows
		// come back and the second is CC.
		assertEquals(2, Confirm.getListIdx(user, 1).size());
		List<ConfirmItem> byMID = Confirm.getListMID(user, "m1");
		assertEquals(2, byMID.size());
		assertEquals(ConfirmItem.ERecvType.CC, byMID.get(1).m_RecvType);

		// The index goes in as text. The first call appends one READ row holding the reader's IP;
		// the second appends nothing, so rows stay at 3 and only the first read is kept.
		Confirm.setRead(user, "1", "127.0.0.9");
		Confirm.setRead(user, "1", "127.0.0.10");
		List<ConfirmItem> rows = Confirm.getListIdx(user, 1);
		assertEquals(3, rows.size());
		assertEquals(ConfirmItem.EStat.READ, rows.get(2).m_Stat);
		assertEquals("127.0.0.9", rows.get(2).m_strStatDesc);
	}

	@Test
	void confirmRemovesAndCancelsOnlyUnreadMails() throws Exception
	{
		// Cancelling removes the unread mail from the recipient's mailbox and its file, and adds
		// SEND_CANCEL as the second row under top row 4.
		User user = user("confirm2");
		User recver = Install.user("recver2@localdomain");
		Mailbox.addMail(recver, 1, "m2", MailTest.eml("plain.eml"));
		File eml = new File(recver.getPath() + MailInfo.getMailInfo(recver, "m2").emlPath);
		assertTrue(eml.exists());
		Confirm.cancelSending(user, recver, 4, "m2");
		assertThrows(Exception.class, () -> MailInfo.getMailInfo(recver, "m2"));
		assertFalse(eml.exists());
		assertEquals(ConfirmItem.EStat.SEND_CANCEL, Confirm.getListIdx(user, 4).get(1).m_Stat);

		// Stored as SEEN, so cancelSending refuses it with the message checked below.
		Mailbox.addMail(recver, 1, "m1", MailTest.eml("plain.eml"), MailInfo.SEEN);
		assertEquals("Msg is opened by receiver",
				assertThrows(Exception.class, () -> Confirm.cancelSending(user, recver, 1, "m1")).getMessage());

		// Removing by index drops recipient row 2 of m1; removing by MID drops m2's rows, leaving
		// one mail counted.
		Confirm.remove(user, 2);
		assertEquals(1, Confirm.getListMID(user, "m1").size());
		Confirm.remove(user, "m2");
		assertTrue(Confirm.getListIdx(user, 4).isEmpty());
		assertEquals(1, Confirm.getCount(user));
	}

	@Test
	void historyListsInEachOrderAndByIndexAndMID() throws Exception
	{
		User user = user("history1");
		// All three mails are listed; m1 comes first ascending in every order except STAT, which
		// puts m2 first, and descending puts that mail last.
		for (History.EOrder order : History.EOrder.values())
		{
			List<HistoryItem> asc = History.getList(user, 10, 1, order, true);
			List<HistoryItem> desc = History.getList(user, 10, 1, order, false);
			assertEquals(3, asc.size(), order.name());
			String strFirst = order == History.EOrder.STAT ? "m2" : "m1";
			assertEquals(strFirst, asc.get(0).m_strMID, order.name());
			assertEquals(strFirst, desc.get(2).m_strMID, order.name());
		}
		// Page 2 of size 2 in time order is the third mail, the received m3: type and state RECV,
		// with mailbox 1 shown by name as INBOX.
		List<HistoryItem> page = History.getList(user, 2, 2, History.EOrder.TIME, true);
		assertEquals(1, page.size());
		HistoryItem received = page.get(0);
		assertEquals(HistoryItem.EType.RECV, received.m_Type);
		assertEquals(HistoryItem.EStat.RECV, received.m_Stat);
		assertEquals("INBOX", received.m_strMBox);
		assertEquals(2, History.getList(user, 10, 1, History.EOrder.TIME, true).get(0).m_nRecvCnt);
		assertEquals(3, History.getCount(user));

		// Sent rows carry f_mbox_idx -1 and show an empty mailbox name.
		List<HistoryItem> byIdx = History.getListIdx(user, 1);
		assertEquals(2, byIdx.size());
		assertEquals("", byIdx.get(0).m_strMBox);
		assertEquals(2, History.getListMID(user, "m1").size());
		assertEquals(HistoryItem.EStat.SENT, History.getListMID(user, "m1").get(0).m_Stat);
	}
}
