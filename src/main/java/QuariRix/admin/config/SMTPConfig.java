package QuariRix.admin.config;

import QuariRix.lib.Service;

public class SMTPConfig extends ServiceConfig
{
	public void open() throws Exception
	{
		try
		{
			setInstallPath();
			// Reads smtp.cfg under the install path taken from the shared quaririx.cfg.
			open(m_strInstallPath + "/config/smtp.cfg");
		}
		catch(Exception e) { throw e; }
	}
	public void applyService() throws Exception
	{
		// Restarts SMTP only if already running, so a stopped service stays stopped.
		if(!Service.isRunning(Service.EService.SMTP)) return;
		Service.restart(Service.EService.SMTP);
	}
}
