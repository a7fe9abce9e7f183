/*
 * Checks the relay allow list against the shared install. Edits must survive a save and a reopen,
 * and a save must block while another instance holds the memory lock.
 */
package QuariRix.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import QuariRix.Install;

class RelayAllowIPTest
{
	@Test
	void addUpdateRemoveSaveAndReopen() throws Exception
	{
		Install.path();
		RelayAllowIP relay = new RelayAllowIP();
		relay.open();
		relay.add(" 127.0.0.1 ");
		relay.add("10.0.0.0/8");
		relay.add("192.0.2.1");
		relay.update("10.0.0.0/8", "172.16.0.0/12");
		relay.remove("192.0.2.1");
		relay.save();

		RelayAllowIP again = new RelayAllowIP();
		again.open();
		assertEquals(new HashSet<String>(Arrays.asList("127.0.0.1", "172.16.0.0/12")), again.getList());
	}

	@Test
	void saveWaitsWhileAnotherReadHoldsTheList() throws Exception
	{
		Install.path();
		RelayAllowIP reader = new RelayAllowIP();
		RelayAllowIP writer = new RelayAllowIP();
		writer.add("198.51.100.7");
		reader.memLock();
		Thread save = new Thread(() -> { try { writer.save(); } catch (Exception e) { throw new RuntimeException(e); } });
		save.start();
		// After 2.5 seconds the save thread must still be waiting on the reader's lock.
		save.join(2500);
		assertTrue(save.isAlive());
		reader.memUnlock();
		save.join();
		reader.open();
		assertTrue(reader.getList().contains("198.51.100.7"));
		// The address is taken out again so that later users of the shared install see no extra
		// entry.
		reader.remove("198.51.100.7");
		reader.save();
	}
}
