/*
 * Adds three smart hosts through both add forms and checks the defaults and the list order. It
 * then updates one entry by index and removes the entries first one at a time, then two at once.
 */
package QuariRix.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import QuariRix.Install;

class SmartHostTest
{
	@Test
	void addUpdateRemoveAndList() throws Exception
	{
		Install.path();
		// The current time is cut down to whole seconds, so a stored time with second precision
		// still compares as not earlier.
		long lBefore = System.currentTimeMillis() / 1000 * 1000;
		SmartHost.add("relay.a.com", 25);
		SmartHost.add(SmartHostItem.EType.DOMAIN, "b.kr", "relay.b.kr", 465, true, SmartHostItem.EService.IMAP);
		SmartHost.add(SmartHostItem.EType.EMAIL, "c@c.org", "relay.c.org", 587, false, SmartHostItem.EService.POP);
		List<SmartHostItem> list = SmartHost.getList();
		assertEquals(3, list.size());
		// The first entry comes from the two-argument add, which gives type ALL, an empty
		// recipient, SMTP and no SSL.
		SmartHostItem all = list.get(0);
		assertEquals(SmartHostItem.EType.ALL, all.getType());
		assertEquals("", all.getTo());
		assertEquals("relay.a.com", all.getServer());
		assertEquals(SmartHostItem.EService.SMTP, all.getService());
		assertFalse(all.getUseSSL());
		assertTrue(all.getTime() >= lBefore);
		assertEquals(SmartHostItem.EService.IMAP, list.get(1).getService());
		assertTrue(list.get(1).getUseSSL());

		SmartHost.update(list.get(1).getIdx(), SmartHostItem.EType.EMAIL, "d@b.kr", "relay2.b.kr", 2525, false, SmartHostItem.EService.POP);
		SmartHostItem updated = SmartHost.getList().get(1);
		assertEquals(SmartHostItem.EType.EMAIL, updated.getType());
		assertEquals("d@b.kr", updated.getTo());
		assertEquals(2525, updated.getPort());
		assertEquals(SmartHostItem.EService.POP, updated.getService());

		SmartHost.remove(all.getIdx());
		assertEquals(2, SmartHost.getList().size());
		// The String-array remove takes indexes as decimal strings. The list here is the snapshot
		// taken before the update, and its indexes still hold.
		SmartHost.remove(new String[] { "" + list.get(1).getIdx(), "" + list.get(2).getIdx() });
		assertTrue(SmartHost.getList().isEmpty());
	}
}
