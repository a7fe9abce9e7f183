/*
 * Checks Env, the process-wide settings and domain registry, against the shared install. It covers
 * the shipped settings, adding, ordering, modifying, aliasing and removing domains, and reloading.
 * Tests that change core.cfg or the default domain restore them in a finally block. Several tests
 * build a new Env to read what was stored on disk rather than what the singleton holds.
 */
package QuariRix.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QuariRix.Install;

class EnvTest
{
	static String m_strPath;
	static Env env;

	@BeforeAll
	static void install() throws Exception
	{
		m_strPath = Install.path();
		env = Env.getInstance();
	}

	/**
	 * Keeps only names starting with "env", since other tests add domains to the same shared list.
	 */
	static String names(List<Domain> list)
	{
		StringBuilder sb = new StringBuilder();
		for (Domain d : list)
			if (d.m_strName.startsWith("env"))
				sb.append(d.m_strName).append(' ');
		return sb.toString().trim();
	}

	@Test
	void readsTheShippedSettings() throws Exception
	{
		assertEquals(m_strPath, env.getInstallPath());
		assertEquals("localdomain", env.getDefaultDomain());
		assertEquals("UTF-8", env.getDefaultCharset());
		assertEquals("EUC-KR", env.getDefaultEMLCharset());
		assertEquals("ENCRYPT_KEY_PLACEHOLDER", env.getEncKey());
		assertEquals(0, env.getPWType());
		assertEquals(100, env.getUserEmlDirCnt());
		assertEquals(1, env.getHostSID());
		assertEquals(m_strPath + "bigfile/", env.getBigfileRep());
		assertEquals(m_strPath + "queue/", env.getQPath());
		assertEquals(10, env.getQCount());
		assertFalse(env.useSaveText());
		assertEquals(30000, env.getMaxTextSize());
		assertEquals("localhost", env.getHostname());
		assertFalse(env.debugMode());
		// The offset is the default time zone's offset at the current moment, so it includes
		// daylight saving when that is in effect.
		assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()), env.getTimezoneOffset());
	}

	@Test
	void addsListsModifiesAliasesAndRemovesDomains() throws Exception
	{
		env.addDomain("envb.com", "", 100, true);
		// The pause puts the two domains in different seconds, so ordering by time has no tie.
		Thread.sleep(1100);
		env.addDomain("enva.com", m_strPath + "user/enva.com/", -5, false);
		// Both quotas end up as -1. The -5 is clamped to -1, and the repeated add does not change
		// it to 7.
		env.addDomain("enva.com", "", 7, true);	// already there: no change
		assertTrue(new File(m_strPath + "data/enva.com.db").exists());
		assertEquals(-1, env.getDomain("enva.com").m_nQuota);
		// Indexes are handed out in the order domains are added, so the later domain gets the next
		// one.
		assertEquals(env.getDomain("envb.com").m_nIdx + 1, env.getDomain("enva.com").m_nIdx);
		assertTrue(env.getDomainList().containsKey("envb.com"));

		assertEquals("enva.com envb.com", names(env.getDomainList(Env.EDomainOrder.NAME, true)));
		assertEquals("envb.com enva.com", names(env.getDomainList(Env.EDomainOrder.NAME, false)));
		assertEquals("envb.com enva.com", names(env.getDomainList(Env.EDomainOrder.TIME, true)));
		assertEquals("enva.com envb.com", names(env.getDomainList(Env.EDomainOrder.TIME, false)));
		// Ordering by DEFAULT puts the default domain first when descending and last when
		// ascending.
		List<Domain> byDefault = env.getDomainList(Env.EDomainOrder.DEFAULT, false);
		assertEquals(env.getDefaultDomain(), byDefault.get(0).m_strName);
		byDefault = env.getDomainList(Env.EDomainOrder.DEFAULT, true);
		assertEquals(env.getDefaultDomain(), byDefault.get(byDefault.size() - 1).m_strName);

		// path moved, quota clamped, disabled
		new File(m_strPath + "user/envb.com/u1").mkdirs();
		String strMoved = m_strPath + "moved/";
		new File(strMoved).mkdirs();
		// The user directory u1 moves with the domain to the new path, and the quota of -9 is
		// clamped to -1.
		env.modifyDomain("envb.com", strMoved + "envb.com/", false, -9, false);
		Domain domain = env.getDomain("envb.com");
		assertTrue(new File(strMoved + "envb.com/u1").isDirectory());
		assertEquals(-1, domain.m_nQuota);
		assertFalse(domain.m_bUse);
		assertFalse(domain.m_bIDCaseIgnore);

		env.addDomainAlias("envalias.com", "enva.com");
		assertEquals("enva.com", env.getDomain("envalias.com").m_strName);
		assertEquals(Arrays.asList("envalias.com"), env.getDomainAlias("enva.com"));
		// setDomainAlias replaces the whole alias list, so envalias.com is dropped here. The
		// removeDomainAlias call after it does not throw.
		env.setDomainAlias("enva.com", new String[] { "envx.com", "envy.com" });
		assertEquals(Arrays.asList("envx.com", "envy.com"), env.getDomainAlias("enva.com"));
		env.removeDomainAlias("envalias.com");
		assertThrows(Exception.class, () -> env.getDomain("envalias.com"));

		// The default is written to core.cfg and the default flag moves between domains. A default
		// domain cannot be removed, so localdomain is restored before enva.com is removed.
		env.setDefaultDomain("enva.com");
		try {
			ConfigFile core = new ConfigFile();
			core.open(m_strPath + "config/core.cfg");
			assertEquals("enva.com", core.getValue("default_domain", ""));
			assertTrue(env.getDomain("enva.com").m_bDefault);
			assertFalse(env.getDomain("localdomain").m_bDefault);
			assertThrows(Exception.class, () -> env.removeDomain("enva.com"));
		} finally {
			env.setDefaultDomain("localdomain");
		}
		env.removeDomain("enva.com");
		assertThrows(Exception.class, () -> env.getDomain("enva.com"));
		// Removing a domain also deletes its data file and its aliases.
		assertFalse(new File(m_strPath + "data/enva.com.db").exists());
		assertTrue(env.getDomainAlias("enva.com").isEmpty());
	}

	@Test
	void readsTheTextSettingsAfterTheQueue() throws Exception
	{
		Install.setting("use_save_text", "1");
		Install.setting("max_text_size", "12345");
		try {
			Env fresh = new Env();	// as in a new process
			// The queue path is asked for before the text settings, and those settings must still
			// read the new values.
			fresh.getQPath();
			assertTrue(fresh.useSaveText());
			assertEquals(12345, fresh.getMaxTextSize());
		} finally {
			Install.setting("use_save_text", "0");
			Install.setting("max_text_size", "30000");
		}
	}

	@Test
	void setDomainAliasResolvesAtOnce() throws Exception
	{
		env.addDomain("corp.test", "", -1, false);
		env.addDomainAlias("corp.example", "corp.test");
		env.setDomainAlias("corp.test", new String[] { "corp.org", "corp.io" });
		assertEquals("corp.test", env.getDomain("corp.org").m_strName);
		assertEquals("corp.test", env.getDomain("corp.io").m_strName);
		assertThrows(Exception.class, () -> env.getDomain("corp.example"));
	}

	@Test
	void modifyDomainMovesBackToTheDefaultLayout() throws Exception
	{
		String strOwn = m_strPath + "own/";
		String strDefault = m_strPath + "user/crew.test/";
		new File(strOwn).mkdirs();
		env.addDomain("crew.test", strOwn + "crew/", -1, false);
		Install.user("u@crew.test");
		env.modifyDomain("crew.test", "", false, -1, true);
		assertEquals(strDefault, env.getDomain("crew.test").m_strPath);
		// An empty path maps the domain to user/<name>/ under the install. A new Env reads the
		// same path back, so the change was stored.
		assertEquals(strDefault, new Env().getDomain("crew.test").m_strPath);
		// The user's env.db is found under the new location, so the user data moved with the
		// domain.
		assertTrue(new File(new User("u@crew.test").getPath() + "env.db").exists());

		env.modifyDomain("crew.test", strOwn + "crew2/", false, -1, true);
		// Moving to an own path and then naming the default path outright gives the same stored
		// result as the empty path.
		env.modifyDomain("crew.test", strDefault, false, -1, true);
		assertEquals(strDefault, new Env().getDomain("crew.test").m_strPath);
		assertTrue(new File(new User("u@crew.test").getPath() + "env.db").exists());
	}

	@Test
	void setsTheDefaultDomainWhenCoreCfgNamesNone() throws Exception
	{
		Install.setting("default_domain", "");
		try {
			Env fresh = new Env();
			// With default_domain empty in core.cfg, a fresh Env can still set the default, and
			// another new Env reads it back.
			fresh.setDefaultDomain("localdomain");
			assertTrue(fresh.getDomain("localdomain").m_bDefault);
			assertEquals("localdomain", new Env().getDefaultDomain());
		} finally {
			Install.setting("default_domain", "localdomain");
		}
	}

	@Test
	void modifyDomainThroughAnAliasOrWithAFailedMoveKeepsTheDomain() throws Exception
	{
		env.addDomain("band.test", "", 50, false);
		String strUser = Install.user("u@band.test").getPath();
		String strPath = env.getDomain("band.test").m_strPath;
		env.addDomainAlias("band.example", "band.test");
		// A change asked for through an alias name leaves the path, the quota and the flag
		// unchanged, and the user directory stays where it was.
		env.modifyDomain("band.example", m_strPath + "elsewhere/", true, 9, true);
		Domain domain = env.getDomain("band.test");
		assertEquals(strPath, domain.m_strPath);
		assertEquals(50, domain.m_nQuota);
		assertFalse(domain.m_bIDCaseIgnore);
		assertTrue(new File(strUser).isDirectory());

		String strTaken = m_strPath + "taken/";
		new File(strTaken + "other").mkdirs();
		// A target path that already holds a directory makes the move throw. The domain keeps its
		// path both in memory and as stored.
		assertThrows(Exception.class, () -> env.modifyDomain("band.test", strTaken, false, 50, true));
		assertEquals(strPath, env.getDomain("band.test").m_strPath);
		assertEquals(strPath, new Env().getDomain("band.test").m_strPath);
		assertTrue(new File(strUser).isDirectory());
	}

	@Test
	void loadsTheDomainsAgainAfterAFailedLoad() throws Exception
	{
		File db = new File(m_strPath + "data/domain.db");
		File away = new File(m_strPath + "data/domain.db.away");
		Env fresh = new Env();
		assertTrue(db.renameTo(away));
		try {
			assertThrows(Exception.class, () -> fresh.getDomain("localdomain"));
		} finally {
			// Any domain.db the failed load left behind is deleted so that the original file can
			// be renamed back.
			db.delete();
			away.renameTo(db);
		}
		// The same Env succeeds after the failure, so a failed load is not kept.
		assertEquals("localdomain", fresh.getDomain("localdomain").m_strName);
	}
}
