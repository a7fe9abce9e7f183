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
		// Restarts each of SMTP, POP3 and IMAP4 that runs; restart leaves a stopped one stopped.
		Service.restart(Service.EService.SMTP);
		Service.restart(Service.EService.POP3);
		Service.restart(Service.EService.IMAP4);
	}
}
