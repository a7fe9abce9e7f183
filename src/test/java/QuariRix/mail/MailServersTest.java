/*
 * Starts one GreenMail instance with POP3 on a dynamic loopback port and IMAP on 143, holding one
 * account preloaded with multi.eml and plain.eml and shared by all tests. The POP3 test fetches
 * into local mailboxes through GetPop3 entries; the IMAP tests create folders on the server side
 * and read them through MailViewIMAP's login, open, getMsgInfo and close. Because the account is
 * shared, the test that empties the remote inbox delivers both mails again before it ends.
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import QuariRix.Install;
import QuariRix.lib.User;

/**
 * GetPop3.run and MailViewIMAP against GreenMail's POP3 and IMAP servers on loopback (IMAP on its
 * standard port, which MailViewIMAP connects to).
 */
class MailServersTest
{
	static GreenMail servers;
	static GreenMailUser account;

	@BeforeAll
	static void start() throws Exception
	{
		// dynamicPort() gives POP3 a free port, read back later with getPop3().getPort().
		servers = new GreenMail(new ServerSetup[] { new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(),
				new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		servers.start();
		// Login remote with password remotepw; the address is only the account's identity on the
		// server.
		account = servers.setUser("remote@b.kr", "remote", "remotepw");
		for (String eml : new String[] { "multi.eml", "plain.eml" })
			account.deliver(new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(MailTest.eml(eml))));
	}

	@AfterAll
	static void stop()
	{
		servers.stop();
	}

	/**
	 * Formats From, Subject and To as from|subject|[to, ...] so one string assertion covers all
	 * three.
	 */
	static String info(MailViewIMAP view, int nMsgIdx) throws Exception
	{
		StringBuffer strFrom = new StringBuffer();
		StringBuffer strSubject = new StringBuffer();
		List<String> listTo = new ArrayList<String>();
		view.getMsgInfo(nMsgIdx, strFrom, listTo, strSubject);
		return strFrom + "|" + strSubject + "|" + listTo;
	}

	@Test
	void getPop3RunFetchesTheAccountsMails() throws Exception
	{
		User user = Install.user("fetch1@localdomain");
		int nPort = servers.getPop3().getPort();
		// Two entries for one account: the first with a wrong password, the second filing into
		// Fetched.
		GetPop3.add(user, "127.0.0.1", nPort, false, "remote", "wrong", "", false);
		GetPop3.add(user, "127.0.0.1", nPort, false, "remote", "remotepw", "Fetched", false);
		List<GetPop3Item> items = GetPop3.getList(user);
		// The failed login surfaces as an exception with a non-empty message.
		assertTrue(assertThrows(Exception.class, () -> GetPop3.run(user, items.get(0))).getMessage().length() > 0);

		GetPop3.run(user, items.get(1));
		int nFetched = MailboxList.getMailboxIdx(user, "Fetched");
		assertEquals(2, Mailbox.getCount(user, nFetched));
		List<String> subjects = new ArrayList<String>();
		// SIZE ascending puts the smaller plain.eml before multi.eml.
		for (MailInfo mi : Mailbox.getMailInfoList(user, nFetched, 10, 1, Mailbox.EOrder.SIZE, true))
			subjects.add(mi.hdrSubject);
		assertEquals(List.of("plain", "Report 한글"), subjects);
		// Running the same entry again adds nothing, even though the mails stay on the server for
		// the next user to fetch.
		GetPop3.run(user, items.get(1));
		assertEquals(2, Mailbox.getCount(user, nFetched));

		User other = Install.user("fetch2@localdomain");
		// The last argument true leaves the server inbox empty after the fetch, and the empty
		// folder name files the mails into mailbox 1.
		GetPop3.add(other, "127.0.0.1", nPort, false, "remote", "remotepw", "", true);
		GetPop3.run(other, GetPop3.getList(other).get(0));
		assertEquals(2, Mailbox.getCount(other, 1));
		assertEquals(0, servers.getManagers().getImapHostManager().getInbox(account).getMessageCount());
		// Delivers both mails again so the IMAP tests still find at least two in INBOX.
		for (String eml : new String[] { "multi.eml", "plain.eml" })
			account.deliver(new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(MailTest.eml(eml))));
	}

	@Test
	void viewsARemoteImapMailbox() throws Exception
	{
		servers.getManagers().getImapHostManager().createMailbox(account, "Work");
		// With GreenMail's '.' separator, Work.2024 is listed as child 2024 of Work.
		servers.getManagers().getImapHostManager().createMailbox(account, "Work.2024");
		MailViewIMAP view = new MailViewIMAP("127.0.0.1", false, false, false);
		// Listing folders before login throws, and so does a login with a wrong password.
		assertThrows(Exception.class, () -> view.getFolderList());
		assertThrows(Exception.class, () -> new MailViewIMAP("127.0.0.1", false, false, false).login("remote", "wrong"));
		view.login("remote", "remotepw");
		assertTrue(view.getFolderList().containsAll(List.of("INBOX", "Work")));
		assertEquals(List.of("2024"), view.getFolderList("Work"));
		view.open("INBOX");
		assertTrue(view.getMessageCount() >= 2);
		// Indexes start at 1, so count - 1 is the second-to-last message: the multi.eml copy,
		// delivered before plain.eml.
		String strInfo = info(view, view.getMessageCount() - 1);
		assertTrue(strInfo.startsWith("\"Hong, G.\" <hong@a.com>|"), strInfo);
		// Recipient names come back in their encoded-word form, and Cc addresses follow To in the
		// list.
		assertTrue(strInfo.endsWith("|[=?UTF-8?B?7ZWc6riA?= <b@b.kr>, c@c.org, d@d.net]"), strInfo);
		// close() disconnects the store, and open() afterwards works again, here on the empty Work
		// folder.
		view.close();
		assertFalse(view.m_Store.isConnected());
		view.open("Work");
		assertEquals(0, view.getMessageCount());
		// A second login replaces m_Store and disconnects the previous store.
		Store first = view.m_Store;
		view.login("remote", "remotepw");
		assertFalse(first.isConnected());
		view.open("INBOX");
		view.close();
	}

	@Test
	void viewsMailsWithoutFromOrRecipients() throws Exception
	{
		MailFolder drafts = servers.getManagers().getImapHostManager().createMailbox(account, "Drafts");
		for (String eml : new String[] { "From: me@b.kr\r\nSubject: draft\r\n\r\nx\r\n", "Subject: none\r\n\r\nx\r\n" })
			drafts.appendMessage(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml.getBytes())), new Flags(), new Date());
		drafts.appendMessage(new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(MailTest.eml("plain.eml"))), new Flags(), new Date());
		MailViewIMAP view = new MailViewIMAP("127.0.0.1", false, false, false);
		view.login("remote", "remotepw");
		view.open("Drafts");
		// Missing From or recipients give an empty string and an empty list, not an error.
		assertEquals("me@b.kr|draft|[]", info(view, 1));
		assertEquals("|none|[]", info(view, 2));
		assertEquals("a@a.com|plain|[b@b.kr]", info(view, 3));
		view.close();
	}
}
