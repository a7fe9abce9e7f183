/*
 * Exercises Domain's static user management and User's loading and setters against the installed
 * data directory. The one-time setup adds users.com with quota 500, which the second and third
 * tests use; the first test adds its own domain. Users are listed by lowercased ID and can be
 * reached through alias rows or domain aliases. Each user keeps its password, quota, status and
 * right in files under its own directory.
 */
package QuariRix.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QuariRix.Install;

class UserTest
{
	/**
	 * Set once in install() and shared by every test; tests in this class add users to the same
	 * domains, so IDs differ per test.
	 */
	static String m_strPath;
	static Env env;

	@BeforeAll
	static void install() throws Exception
	{
		m_strPath = Install.path();
		env = Env.getInstance();
		// This 500 is what a new user reports as quota, and it is the fallback when a user's own
		// quota is set to 0.
		env.addDomain("users.com", "", 500, true);
	}

	/**
	 * Maps users to their IDs so page and filter results compare as ordered lists.
	 */
	static List<String> ids(List<User> users)
	{
		List<String> ids = new ArrayList<String>();
		for (User u : users)
			ids.add(u.getID());
		return ids;
	}

	@Test
	void addsListsPagesAndDeletesUsers() throws Exception
	{
		env.addDomain("people.com", "", 0, true);
		Domain domain = env.getDomain("people.com");
		Domain.addUser("Carol@people.com", "pw");
		Domain.addUser("alice@people.com", "pw");
		Domain.addUser("bob@people.com", "pw");
		// The group user is counted and listed with the others, but getGroupUserList returns only
		// it.
		Domain.addGroupUser("team@people.com", "pw");
		assertEquals("User[bob@people.com] exists",
				assertThrows(Exception.class, () -> Domain.addUser("bob@people.com", "x")).getMessage());
		assertEquals("No such domain[none.com]",
				assertThrows(Exception.class, () -> Domain.addUser("x@none.com", "x")).getMessage());
		assertEquals("Missing argument --id",
				assertThrows(Exception.class, () -> Domain.addUser("@people.com", "pw")).getMessage());
		// An empty ID fails on delete as well; the next check makes sure none of the failing calls
		// created an env.db directly in the domain directory.
		assertThrows(Exception.class, () -> Domain.delUser("@people.com", true));
		assertFalse(new File(domain.m_strPath + "env.db").exists());

		assertEquals(4, domain.getUserCount());
		// IDs are lowercased and sorted ascending, so Carol is listed as carol.
		assertEquals(Arrays.asList("alice", "bob", "carol", "team"), domain.getUserList());
		// Arguments are page size, page, ascending: page 2 of size 2 over alice, bob, carol, team
		// gives carol and team, and descending it gives bob then alice.
		assertEquals(Arrays.asList("carol", "team"), ids(domain.getUserPageList(2, 2, true)));
		assertEquals(Arrays.asList("bob", "alice"), ids(domain.getUserPageList(2, 2, false)));
		// The filter keeps IDs containing "o", which are bob and carol, returned on page 1 of size
		// 10.
		assertEquals(Arrays.asList("bob", "carol"), ids(domain.getUserPageList("o", 10, 1, true)));
		assertEquals(Arrays.asList("team"), ids(domain.getGroupUserList()));

		// With false the user is only marked DELETED and still counted; with true its directory is
		// removed and it no longer loads.
		Domain.delUser("bob@people.com", false);
		assertEquals(User.EStatus.DELETED, new User("bob@people.com").getStatus());
		assertEquals(4, domain.getUserCount());
		// The path is read before deletion because the user cannot be loaded afterwards.
		String strAlice = new User("alice@people.com").getPath();
		Domain.delUser("alice@people.com", true);
		Domain.delGoupUser("team@people.com", true);
		assertEquals(Arrays.asList("bob", "carol"), domain.getUserList());
		assertFalse(new File(strAlice).exists());
		assertThrows(Exception.class, () -> new User("alice@people.com"));
		assertEquals("No such user[alice@people.com]",
				assertThrows(Exception.class, () -> Domain.delUser("alice@people.com", true)).getMessage());
	}

	@Test
	void loadsUsersInEachFormAndChangesThem() throws Exception
	{
		Domain.addUser("dave@users.com", "pw1");
		User user = new User("dave@users.com");
		assertTrue(new File(user.getPath() + "mailinfo.db").exists());
		assertEquals("pw1", user.getPW());
		assertEquals(500, user.getQuota());
		assertEquals(User.ERight.NORMAL, user.getRight());

		// An ID without a domain part is placed in the default domain.
		User bare = Install.user("erin");
		assertEquals(env.getDefaultDomain(), bare.getDomain());

		Install.sql(m_strPath + "data/users.com.db",
				"insert into tbl_user (f_id, f_path, f_real_idx) select 'd', '', f_idx from tbl_user where f_id='dave'");
		User alias = new User("D@users.com");
		assertEquals("dave", alias.getID());
		assertEquals(user.getIdx(), alias.getIdx());
		// A user looked up through the alias domain reports the real domain and the same
		// directory.
		env.addDomainAlias("u.com", "users.com");
		User viaDomain = new User("DAVE@u.com");
		assertEquals("users.com", viaDomain.getDomain());
		assertEquals(user.getPath(), viaDomain.getPath());

		// Each setter persists: a freshly loaded User sees all four changes.
		user.setPW("pw2");
		user.setQuota(77);
		user.setStatus(User.EStatus.STOPPED);
		user.setRight(User.ERight.ADMIN);
		User again = new User("dave@users.com");
		assertEquals("pw2", again.getPW());
		assertEquals(77, again.getQuota());
		assertEquals(User.EStatus.STOPPED, again.getStatus());
		assertEquals(User.ERight.ADMIN, again.getRight());
		user.setQuota(0);
		assertEquals(500, new User("dave@users.com").getQuota());

		// Usage comes from f_size in the user's mailinfo.db; one row of 1234 gives 1234.
		Install.sql(user.getPath() + "mailinfo.db", "insert into tbl_mailinfo (f_mid, f_path, f_mbox_idx, f_size) values ('m1', '', 1, 1234)");
		assertEquals(1234, user.getUsage());
	}

	@Test
	void passwordType3DESRoundTrip() throws Exception
	{
		// With password_type 1, tbl_env holds the password as hex of its 3DES encryption under the
		// Env key, yet getPW still returns the plain text. The finally puts the setting back to 0
		// for the other tests.
		Install.setting("password_type", "1");
		try {
			Domain.addUser("frank@users.com", "pw3");
			User user = new User("frank@users.com");
			assertEquals("pw3", user.getPW());
			user.setPW("pw4");
			assertEquals("pw4", new User("frank@users.com").getPW());
			assertEquals(Util.toHexa(Util.enc3DES(env.getEncKey().getBytes(), "pw4".getBytes())),
					Install.query(user.getPath() + "env.db", "select f_password from tbl_env"));
		} finally {
			Install.setting("password_type", "0");
		}
	}
}
