/*
 * Drives the services through the static Service calls, the per-service classes and each config's
 * applyService. Results are read from the start count that the control script leaves under
 * var/svc. Every test shares one install, so each test sets the run state it relies on and stops
 * what it started.
 */
package QuariRix.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import QuariRix.Install;
import QuariRix.admin.config.CoreConfig;
import QuariRix.admin.config.DBCPConfig;
import QuariRix.admin.config.IMAP4Config;
import QuariRix.admin.config.POP3Config;
import QuariRix.admin.config.SMTPConfig;
import QuariRix.admin.service.DBCPService;
import QuariRix.admin.service.IMAP4Service;
import QuariRix.admin.service.POP3Service;
import QuariRix.admin.service.SMTPService;
import QuariRix.lib.Service;
import QuariRix.lib.Service.EService;

class ServiceTest
{
	static String m_strPath;

	@BeforeAll
	static void install() throws Exception
	{
		m_strPath = Install.path();
	}

	/**
	 * The start count is the second space-separated field of the service's state file. A missing
	 * file counts as zero starts.
	 */
	static int starts(String svc) throws Exception
	{
		File state = new File(m_strPath + "var/svc/" + svc);
		return state.exists() ? Integer.parseInt(Files.readString(state.toPath()).trim().split(" ")[1]) : 0;
	}

	@Test
	void startStopRestartThroughServiceAndEachServiceClass() throws Exception
	{
		Service.start(EService.DBCP);
		assertTrue(Service.isRunning(EService.DBCP));
		Service.restart(EService.DBCP);
		assertTrue(Service.isRunning(EService.DBCP));
		// Expects the dbcp state file to show two starts after this start and restart.
		assertEquals(2, starts("dbcp"));
		Service.stop(EService.DBCP);
		assertFalse(Service.isRunning(EService.DBCP));
		// Restarting a stopped service leaves it stopped rather than starting it.
		Service.restart(EService.DBCP);
		assertFalse(Service.isRunning(EService.DBCP));

		SMTPService smtp = new SMTPService();
		POP3Service pop3 = new POP3Service();
		IMAP4Service imap4 = new IMAP4Service();
		DBCPService dbcp = new DBCPService();
		smtp.start();
		pop3.start();
		imap4.start();
		dbcp.start();
		assertTrue(smtp.isRunning() && pop3.isRunning() && imap4.isRunning() && dbcp.isRunning());
		int nSmtp = starts("smtp");
		smtp.restart();
		// Restarting a running service adds exactly one start.
		assertEquals(nSmtp + 1, starts("smtp"));
		pop3.restart();
		imap4.restart();
		dbcp.restart();
		smtp.stop();
		pop3.stop();
		imap4.stop();
		dbcp.stop();
		assertFalse(smtp.isRunning() || pop3.isRunning() || imap4.isRunning() || dbcp.isRunning());
	}

	@Test
	void applyServiceRestartsOnlyRunningServices() throws Exception
	{
		// Only POP3 and IMAP4 are left running, so the core applyService can be seen restarting
		// the running services and skipping SMTP.
		Service.stop(EService.SMTP);
		Service.start(EService.POP3);
		Service.start(EService.IMAP4);
		Service.stop(EService.DBCP);
		int nPop3 = starts("pop3"), nImap4 = starts("imap4"), nSmtp = starts("smtp");

		new CoreConfig().applyService();
		assertEquals(nPop3 + 1, starts("pop3"));
		assertEquals(nImap4 + 1, starts("imap4"));
		assertEquals(nSmtp, starts("smtp"));
		assertFalse(Service.isRunning(EService.SMTP));

		// Each service config's applyService acts only on its own service, and only when that
		// service runs. SMTP and DBCP stay stopped, while POP3 and IMAP4 each gain one more start.
		new SMTPConfig().applyService();
		assertFalse(Service.isRunning(EService.SMTP));
		new POP3Config().applyService();
		assertEquals(nPop3 + 2, starts("pop3"));
		new IMAP4Config().applyService();
		assertEquals(nImap4 + 2, starts("imap4"));
		new DBCPConfig().applyService();
		assertFalse(Service.isRunning(EService.DBCP));
		Service.start(EService.DBCP);
		int nDbcp = starts("dbcp");
		new DBCPConfig().applyService();
		assertEquals(nDbcp + 1, starts("dbcp"));
		Service.stop(EService.POP3);
		Service.stop(EService.IMAP4);
		Service.stop(EService.DBCP);
	}

	@Test
	void anErrAnswerBecomesTheMessage() throws Exception
	{
		Path svcctl = Paths.get(m_strPath + "bin/svcctl");
		Path saved = Paths.get(m_strPath + "bin/svcctl.saved");
		Files.copy(svcctl, saved, StandardCopyOption.REPLACE_EXISTING);
		try {
			// The replacement control script answers every call with an -ERR line. The text after
			// "-ERR " must come back as the exception message.
			Files.writeString(svcctl, "#!/bin/sh\necho '-ERR daemon not found'\n");
			Exception e = assertThrows(Exception.class, () -> Service.start(EService.SMTP));
			assertEquals("daemon not found", e.getMessage());
			e = assertThrows(Exception.class, () -> new SMTPService().isRunning());
			assertEquals("daemon not found", e.getMessage());
		} finally {
			// The real script is put back even when an assertion fails, because every later test
			// in the run uses the same install.
			Files.move(saved, svcctl, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
