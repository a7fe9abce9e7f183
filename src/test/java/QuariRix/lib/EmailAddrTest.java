/*
 * Checks EmailAddr parsing of header lists and single addresses, validation, and the string forms.
 * Only the last test needs the install, for its default domain.
 */
package QuariRix.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import QuariRix.Install;

class EmailAddrTest
{
	@Test
	void parseHdrAddrGivesEachMailbox()
	{
		// The comma inside the quoted name does not split the list. The encoded-word name is
		// decoded by its own UTF-8 charset rather than the EUC-KR argument.
		List<EmailAddr> list = EmailAddr.parseHdrAddr(
				"\"Hong, G.\" <hong@a.com>, =?UTF-8?B?7ZWc6riA?= <b@b.kr>, c@c.org", "EUC-KR");
		assertEquals(3, list.size());
		assertEquals("Hong, G.", list.get(0).getName());
		assertTrue(list.get(0).hasNameDQ());
		assertEquals("hong", list.get(0).getID());
		assertEquals("a.com", list.get(0).getDomain());
		assertEquals("한글", list.get(1).getName());
		assertEquals("b@b.kr", list.get(1).getAddr());
		// A bare address gives an empty name, not null.
		assertEquals("", list.get(2).getName());
		assertEquals("c@c.org", list.get(2).getAddr());
	}

	@Test
	void isValidTakesOneWellFormedAddress()
	{
		EmailAddr addr = new EmailAddr();
		assertTrue(addr.isValid("a@b.com"));
		assertTrue(addr.isValid("Kim <kim@b.com>"));
		for (String bad : new String[] { "", "abc", "a@", "@b" })
			assertFalse(addr.isValid(bad), bad);
	}

	@Test
	void toStringOfEachForm()
	{
		EmailAddr addr = new EmailAddr();
		addr.set("Hong", "hong@a.com", "hong", "a.com", false, false);
		// A set name is written inside double quotes before the bracketed address.
		assertEquals("\"Hong\" <hong@a.com>", addr.toString());
		addr.set("", "hong@a.com", "hong", "a.com", false, false);
		assertEquals("hong@a.com", addr.toString());
		addr.set("", "", "", "", false, true);
		// With the last flag true and the other fields empty, the null sender form <> is written.
		assertEquals("<>", addr.toString());
	}

	@Test
	void parseTakesTheDefaultDomainForABareID() throws Exception
	{
		Install.path();
		EmailAddr addr = new EmailAddr();
		// A bare ID with no @ takes the default domain from Env.
		addr.parse("hong", "UTF-8");
		assertEquals("hong@" + Env.getInstance().getDefaultDomain(), addr.getAddr());
		assertEquals("hong", addr.getID());
		addr.parse("\"Kim\" <kim@b.kr>", "UTF-8");
		assertEquals("Kim", addr.getName());
		assertTrue(addr.hasNameDQ());
		assertEquals("b.kr", addr.getDomain());
		addr.parse("<>", "UTF-8");
		assertTrue(addr.isNullAddr());
		assertEquals("<>", addr.toString());
	}
}
