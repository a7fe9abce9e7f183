/*
 * Checks ConfigFile parsing and saving on temp files, and the wait a save makes while its temp
 * path is locked in memory. It also checks that each service config opens its own file in the
 * shared install.
 */
package QuariRix.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import QuariRix.Install;
import QuariRix.admin.config.CoreConfig;
import QuariRix.admin.config.DBCPConfig;
import QuariRix.admin.config.IMAP4Config;
import QuariRix.admin.config.POP3Config;
import QuariRix.admin.config.SMTPConfig;

class ConfigFileTest
{
	@Test
	void setSaveAndReopenKeepCommentsAndOrder(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("a.cfg");
		Files.write(file, Arrays.asList("# head", "port = 25 # smtp", "", "name=a"));
		ConfigFile cfg = new ConfigFile();
		cfg.open(file.toString());
		// The value comes back as "25", because the spaces around the equals sign and the trailing
		// comment are dropped.
		assertEquals("25", cfg.getValue("port", ""));
		assertEquals("x", cfg.getValue("none", "x"));
		// With true, an existing key is overwritten. With false, a new key is added, and a key
		// already present throws.
		cfg.setValue("port", "2525", true);
		cfg.setValue("added", "1", false);
		assertThrows(Exception.class, () -> cfg.setValue("name", "b", false));
		cfg.save();

		// The edited line keeps its comment but loses its spaces. The head comment and the blank
		// line stay in place, and the new key goes last.
		assertEquals(Arrays.asList("# head", "port=2525 # smtp", "", "name=a", "added=1"), Files.readAllLines(file));
		ConfigFile again = new ConfigFile();
		again.open(file.toString());
		assertEquals("2525", again.getValue("port", ""));
		assertEquals("1", again.getValue("added", ""));
	}

	@Test
	void aSecondSaveWaitsForTheFirstBeforeOpeningTheTempFile(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("a.cfg");
		Path tmp = dir.resolve("a.cfg.tmp");
		Files.write(file, Arrays.asList("name=a"));
		// a first save of the same file is still writing its temp file
		Files.write(tmp, Arrays.asList("name=first"));
		// m_memlock is a static set of path strings guarded by its own monitor. Putting the temp
		// path in it acts as a first save of the same file that is still running, whose content
		// the temp file already holds.
		Field field = ConfigFile.class.getDeclaredField("m_memlock");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Set<String> memlock = (Set<String>)field.get(null);
		synchronized (memlock) { memlock.add(tmp.toString()); }
		ConfigFile cfg = new ConfigFile();
		cfg.open(file.toString());
		cfg.setValue("name", "second", true);
		Thread save = new Thread(() -> { try { cfg.save(); } catch (Exception e) { throw new RuntimeException(e); } });
		save.start();
		save.join(1500);
		// After 1.5 seconds the temp file is unchanged, so the second save has not opened it while
		// the path stays locked.
		assertEquals(Arrays.asList("name=first"), Files.readAllLines(tmp));
		synchronized (memlock) { memlock.remove(tmp.toString()); }
		save.join();
		// Once the path is freed, the waiting save finishes and writes the new value into the file
		// itself.
		assertEquals(Arrays.asList("name=second"), Files.readAllLines(file));
	}

	@Test
	void eachServiceConfigOpensItsOwnFile() throws Exception
	{
		Install.path();
		CoreConfig core = new CoreConfig();
		core.open();
		assertEquals("30000", core.getValue("max_text_size", ""));
		SMTPConfig smtp = new SMTPConfig();
		smtp.open();
		assertEquals("25", smtp.getValue("port", ""));
		POP3Config pop3 = new POP3Config();
		pop3.open();
		assertEquals("110", pop3.getValue("port", ""));
		IMAP4Config imap4 = new IMAP4Config();
		imap4.open();
		assertEquals("143", imap4.getValue("port", ""));
		DBCPConfig dbcp = new DBCPConfig();
		dbcp.open();
		assertEquals("7000", dbcp.getValue("port", ""));
	}
}
