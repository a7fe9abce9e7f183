/*
 * Drives each per-user rule store through add, getList, update and remove for one installed user,
 * checking each field after every step. All tests share that user, but each test touches only its
 * own store, so the counts they assert don't depend on the order the tests run in. Expected list
 * orders come from getList as returned, not from any sorting done here.
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QuariRix.Install;
import QuariRix.lib.User;

/**
 * The per-user rules: auto-reply, classification, forwarding, reject list and POP3 accounts.
 */
class RulesTest
{
	/**
	 * Created once before any test and shared by all of them.
	 */
	static User user;

	@BeforeAll
	static void install() throws Exception
	{
		user = Install.user("rules@localdomain");
	}

	@Test
	void autoReplyAddUpdateRemoveList() throws Exception
	{
		// The five-argument form is expected to store the item as in use, with a creation time
		// above zero and the given end time of 200.
		AutoReply.add(user, "away", "<p>away</p>", Set.of("a@a.com", "b@b.kr"), 100, 200);
		List<AutoReplyItem> list = AutoReply.getList(user);
		assertEquals(1, list.size());
		AutoReplyItem item = list.get(0);
		assertTrue(item.m_bUse);
		assertEquals("<p>away</p>", item.m_strHtml);
		assertEquals(Set.of("a@a.com", "b@b.kr"), item.m_Forwards);
		assertEquals(200, item.m_nTimeEnd);
		assertTrue(item.m_nTime > 0);

		// Turns the item off and clears the HTML and forward set; the start time becomes 300.
		AutoReply.update(user, item.getIdx(), false, "back", "", Set.of(), 300, 400);
		item = AutoReply.getList(user).get(0);
		assertFalse(item.m_bUse);
		assertEquals("back", item.m_strMsg);
		assertTrue(item.m_Forwards.isEmpty());
		assertEquals(300, item.m_nTimeStart);
		AutoReply.remove(user, item.getIdx());
		assertTrue(AutoReply.getList(user).isEmpty());
	}

	@Test
	void classifyAddUpdateRemoveListInOrder() throws Exception
	{
		Classify.add(user, 5, 2, true, "boss", ClassifyItem.ECondType.INCLUDE, "", ClassifyItem.ECondType.NOT_USE,
				"report", ClassifyItem.ECondType.START);
		Classify.add(user, 1, 4, false, "", ClassifyItem.ECondType.NOT_USE, "me", ClassifyItem.ECondType.MATCH,
				"", ClassifyItem.ECondType.NOT_USE);
		// This overload takes no order argument.
		Classify.add(user, 3, false, "", ClassifyItem.ECondType.NOT_USE, "", ClassifyItem.ECondType.NOT_USE,
				"spam", ClassifyItem.ECondType.END);
		// Expected order: the order-less item first, then order 1 (mailbox 4), then order 5
		// (mailbox 2).
		List<ClassifyItem> list = Classify.getList(user);
		assertEquals(3, list.size());
		assertEquals(3, list.get(0).m_nMBoxIdx);	// added without an order
		assertEquals(4, list.get(1).m_nMBoxIdx);
		assertEquals(ClassifyItem.ECondType.MATCH, list.get(1).m_CondTo);
		ClassifyItem boss = list.get(2);
		assertEquals(5, boss.m_nOrder);
		assertTrue(boss.m_bORCond);
		assertEquals("report", boss.m_strSubject);
		assertEquals(ClassifyItem.ECondType.START, boss.m_CondSubject);

		// Setting boss's order to 0 is expected to move it to the head of the list.
		Classify.update(user, boss.getIdx(), 0, 6, false, "ceo", ClassifyItem.ECondType.END, "", ClassifyItem.ECondType.NOT_USE,
				"", ClassifyItem.ECondType.NOT_USE);
		ClassifyItem first = Classify.getList(user).get(0);
		assertEquals(boss.getIdx(), first.getIdx());
		assertEquals("ceo", first.m_strFrom);
		assertEquals(6, first.m_nMBoxIdx);
		Classify.remove(user, first.getIdx());
		assertEquals(2, Classify.getList(user).size());
	}

	@Test
	void forwardAddUpdateRemoveList() throws Exception
	{
		// The short form gives a forward with no conditions; its flag is the remain flag asserted
		// below.
		Forward.add(user, "fw1@b.kr", true);
		// The long form turns conditions on, with the OR flag set and a subject condition of
		// START.
		Forward.add(user, "fw2@b.kr", false, true, "kim", ForwardItem.ECondType.INCLUDE, "", ForwardItem.ECondType.NOT_USE,
				"urgent", ForwardItem.ECondType.START);
		List<ForwardItem> list = Forward.getList(user);
		assertEquals(2, list.size());
		assertTrue(list.get(0).m_bRemain);
		assertFalse(list.get(0).m_bUseCond);
		ForwardItem cond = list.get(1);
		assertTrue(cond.m_bUseCond);
		assertTrue(cond.m_bORCond);
		assertEquals(ForwardItem.ECondType.START, cond.m_CondSubject);

		// The short update is expected to turn off the conditions the item had.
		Forward.update(user, cond.getIdx(), "fw3@b.kr", true);
		cond = Forward.getList(user).get(1);
		assertEquals("fw3@b.kr", cond.m_strForwardEmail);
		assertFalse(cond.m_bUseCond);
		// The long update on the first item turns conditions on and clears its remain flag.
		Forward.update(user, list.get(0).getIdx(), "fw4@b.kr", false, false, "", ForwardItem.ECondType.NOT_USE, "me", ForwardItem.ECondType.MATCH,
				"", ForwardItem.ECondType.NOT_USE);
		ForwardItem first = Forward.getList(user).get(0);
		assertTrue(first.m_bUseCond);
		assertFalse(first.m_bRemain);
		assertEquals(ForwardItem.ECondType.MATCH, first.m_CondTo);
		Forward.remove(user, first.getIdx());
		assertEquals(1, Forward.getList(user).size());
	}

	@Test
	void rejectAddUpdateRemoveListByType() throws Exception
	{
		Reject.add(user, RejectItem.EType.EMAIL, "spam@x.com");
		Reject.add(user, RejectItem.EType.DOMAIN, "junk.com");
		Reject.add(user, RejectItem.EType.EMAIL, "ads@y.com");
		assertEquals(3, Reject.getList(user).size());
		List<RejectItem> domains = Reject.getList(user, RejectItem.EType.DOMAIN);
		assertEquals(1, domains.size());
		assertEquals("junk.com", domains.get(0).getFrom());
		assertEquals(2, Reject.getList(user, RejectItem.EType.EMAIL).size());

		// Changing the type from DOMAIN to EMAIL empties the DOMAIN list.
		Reject.update(user, domains.get(0).getIdx(), RejectItem.EType.EMAIL, "a@junk.com");
		assertTrue(Reject.getList(user, RejectItem.EType.DOMAIN).isEmpty());
		Reject.remove(user, "spam@x.com");
		Reject.remove(user, Reject.getList(user).get(0).getIdx());
		List<RejectItem> left = Reject.getList(user);
		assertEquals(1, left.size());
		assertEquals("ads@y.com", left.get(0).getFrom());
	}

	@Test
	void getPop3KeepsThePasswordEncrypted() throws Exception
	{
		// The short form is expected to default the port to 110 and the mailbox name to empty.
		GetPop3.add(user, "pop.a.com", "id1", "secret1");
		GetPop3.add(user, "pop.b.kr", 995, true, "id2", "secret2", "Fetched/B", true);
		// The named mailbox is expected to be created by add, with an index above 7.
		assertTrue(MailboxList.getMailboxIdx(user, "Fetched/B") > 7);
		List<GetPop3Item> list = GetPop3.getList(user);
		assertEquals(2, list.size());
		// getList is expected to give the password back in plain text.
		assertEquals("secret1", list.get(0).m_strPW);
		assertEquals(110, list.get(0).m_nPort);
		assertEquals("", list.get(0).m_strMBox);
		assertEquals("secret2", list.get(1).m_strPW);
		assertTrue(list.get(1).m_bUseSSL && list.get(1).m_bDeleteMsg);

		// The last argument is the auto-run flag asserted below.
		GetPop3.update(user, list.get(0).getIdx(), "pop2.a.com", 1110, false, "id3", "secret3", "", false, true);
		GetPop3Item item = GetPop3.getList(user).get(0);
		assertEquals("pop2.a.com", item.m_strServer);
		assertEquals("secret3", item.m_strPW);
		assertTrue(item.m_bAutoRun);
		// Reads the stored password columns directly. They are expected to begin with '|' and hold
		// no plain password.
		String strStored = Install.query(user.getPath() + "getpop3.db", "select f_pw, f_pw_secure from tbl_getpop3");
		assertTrue(strStored.startsWith("|"));
		assertFalse(strStored.contains("secret"));
		GetPop3.remove(user, item.getIdx());
		assertEquals(1, GetPop3.getList(user).size());
	}
}
