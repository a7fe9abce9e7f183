package QuariRix.admin.config;

import QuariRix.lib.Service;

public class IMAP4Config extends ServiceConfig
{
	public void open() throws Exception
	{
		try
		{
			setInstallPath();
			// Reads imap4.cfg under the install path taken from the shared quaririx.cfg.
			open(m_strInstallPath + "/config/imap4.cfg");
		}
		catch(Exception e) { throw e; }
	}
	public void applyService() throws Exception
	{
		// Restarts IMAP4 only if already running, so a stopped service stays stopped.
		if(!Service.isRunning(Service.EService.IMAP4)) return;
		Service.restart(Service.EService.IMAP4);
	}
}
