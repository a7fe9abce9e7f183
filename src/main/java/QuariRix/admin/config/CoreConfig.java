package QuariRix.admin.config;

import QuariRix.lib.Service;

public class CoreConfig extends ServiceConfig
{
	public void open() throws Exception
	{
		try
		{
			setInstallPath();
			open(m_strInstallPath + "/config/core.cfg");
		}
		catch(Exception e) { throw e; }
	}
	public void applyService() throws Exception
	{
		// Restarts SMTP, POP3 then IMAP4 in that order; the first one found not running ends the
		// method early.
		if(!Service.isRunning(Service.EService.SMTP)) return;
		Service.restart(Service.EService.SMTP);
		if(!Service.isRunning(Service.EService.POP3)) return;
		Service.restart(Service.EService.POP3);
		if(!Service.isRunning(Service.EService.IMAP4)) return;
		Service.restart(Service.EService.IMAP4);
	}
}
