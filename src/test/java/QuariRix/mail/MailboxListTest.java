/*
 * Covers a user's mailbox tree, named by paths with '/' separators. A new user starts with seven
 * default boxes, so later checks look at names from index 7 on. Adding a deep path creates its
 * parents, renaming moves a box with its children and keeps its index, and removing a box also
 * removes its children and their mails.
 */
package QuariRix.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import QuariRix.Install;
import QuariRix.lib.User;

class MailboxListTest
{
	/**
	 * Full names in the order getMailboxList returns them.
	 */
	static List<String> names(User user) throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (Mailbox mbox : MailboxList.getMailboxList(user))
			names.add(mbox.getFullName());
		return names;
	}

	@Test
	void addsRenamesOrdersAndRemovesMailboxes() throws Exception
	{
		User user = Install.user("boxes1@localdomain");
		assertEquals(List.of("INBOX", "Sent", "Drafts", "Trash", "Spam", "Outbox", "Reserved"), names(user));
		// Lookup ignores case and a trailing slash.
		assertEquals(1, MailboxList.getMailboxIdx(user, "inbox"));
		assertEquals(1, MailboxList.getMailboxIdx(user, "Inbox/"));
		assertTrue(MailboxList.getMailbox(user, 1).isDefault());

		MailboxList.addMailbox(user, "A/B/C");
		// Under inbox the box is stored as INBOX/Work.
		MailboxList.addMailbox(user, "inbox/Work");
		int nC = MailboxList.getMailboxIdx(user, "A/B/C");
		assertEquals("A/B/C", MailboxList.getMailbox(user, nC).getFullName());
		assertTrue(names(user).containsAll(List.of("A", "A/B", "A/B/C", "INBOX/Work")));
		// B exists only as part of A/B, so a lookup of B alone throws.
		assertThrows(Exception.class, () -> MailboxList.getMailboxIdx(user, "B"));

		Mailbox.addMail(user, nC, "l1", MailTest.eml("plain.eml"));
		// C moves along and keeps its index, and A is no longer listed.
		MailboxList.renameMailbox(user, "A/B", "X/D");
		assertTrue(names(user).containsAll(List.of("X", "X/D", "X/D/C")));
		assertFalse(names(user).contains("A"));
		assertEquals(nC, MailboxList.getMailboxIdx(user, "X/D/C"));
		// Renaming a default box does not throw, but it keeps its old name.
		MailboxList.renameMailbox(user, "Sent", "Sent2");
		assertTrue(names(user).contains("Sent"));
		// Renaming onto an existing name throws, and so does renaming X/D to the top-level Y.
		assertThrows(Exception.class, () -> MailboxList.renameMailbox(user, "X/D", "INBOX/Work"));
		assertThrows(Exception.class, () -> MailboxList.renameMailbox(user, "X/D", "Y"));

		MailboxList.setMailboxOrder(user, nC, 42);
		assertEquals(42, MailboxList.getMailboxOrder(user, nC));
		assertThrows(Exception.class, () -> MailboxList.getMailboxOrder(user, 999));

		// Boxes can be removed by name or by index; afterwards only the seven defaults remain, and
		// an unknown name throws.
		MailboxList.removeMailbox(user, "X/D");
		assertFalse(names(user).contains("X/D/C"));
		assertThrows(Exception.class, () -> MailInfo.getMailInfo(user, "l1"));
		MailboxList.removeMailbox(user, MailboxList.getMailboxIdx(user, "X"));
		MailboxList.removeMailbox(user, "INBOX/Work");
		assertEquals(7, names(user).size());
		assertThrows(Exception.class, () -> MailboxList.removeMailbox(user, "none"));
	}

	@Test
	void renameMailboxLeavesASiblingsChildren() throws Exception
	{
		User user = Install.user("boxes2@localdomain");
		// These names share a prefix with a renamed box, differ from one only in case, or differ
		// only where C_1 has '_', and each must keep its name and children.
		for (String name : new String[] { "Team/Plans", "Teamwork/Notes", "A/B/x", "A/BC/x", "team/y", "C_1/x", "CD1/x", "INBOX/W/x" })
			MailboxList.addMailbox(user, name);
		MailboxList.renameMailbox(user, "Team", "Crew");
		MailboxList.renameMailbox(user, "A/B", "A/D");
		MailboxList.renameMailbox(user, "C_1", "E_1");
		MailboxList.renameMailbox(user, "inbox/W", "inbox/V");
		// subList(7, 24) skips the defaults; the 17 names stay in creation order, each renamed
		// pair replaced in place.
		assertEquals(List.of("Crew", "Crew/Plans", "Teamwork", "Teamwork/Notes", "A", "A/D", "A/D/x", "A/BC", "A/BC/x", "team", "team/y", "E_1", "E_1/x", "CD1", "CD1/x", "INBOX/V", "INBOX/V/x"), names(user).subList(7, 24));
	}

	@Test
	void renameMailboxMovesABoxUnderAnExistingFolder() throws Exception
	{
		User user = Install.user("boxes3@localdomain");
		for (String name : new String[] { "Old/Keep", "Old/Move/x", "New" })
			MailboxList.addMailbox(user, name);
		int nMove = MailboxList.getMailboxIdx(user, "Old/Move");
		MailboxList.renameMailbox(user, "Old/Move", "New/Moved");
		assertEquals(nMove, MailboxList.getMailboxIdx(user, "New/Moved"));
		// The moved box keeps its index and its list position, with its child carried along.
		assertEquals(List.of("Old", "Old/Keep", "New/Moved", "New/Moved/x", "New"), names(user).subList(7, 12));
		// Moving only the leaf x creates Old/Sub at the end of the list, while New/Moved stays
		// where it was.
		MailboxList.renameMailbox(user, "New/Moved/x", "Old/Sub/x");
		assertEquals(List.of("Old", "Old/Keep", "New/Moved", "Old/Sub/x", "New", "Old/Sub"), names(user).subList(7, 13));
	}
}
