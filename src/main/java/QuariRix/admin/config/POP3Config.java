package QuariRix.admin.config;

import QuariRix.lib.Service;

public class POP3Config extends ServiceConfig
{
	public void open() throws Exception
	{
		try
		{
			setInstallPath();
			// Reads pop3.cfg under the install path taken from the shared quaririx.cfg.
			open(m_strInstallPath + "/config/pop3.cfg");
		}
		catch(Exception e) { throw e; }
	}
	public void applyService() throws Exception
	{
		// Restarts POP3 only if already running, so a stopped service stays stopped.
		if(!Service.isRunning(Service.EService.POP3)) return;
		Service.restart(Service.EService.POP3);
	}
}
