package QuariRix.admin.config;

import QuariRix.lib.Service;

public class DBCPConfig extends ServiceConfig
{
	public void open() throws Exception
	{
		try
		{
			setInstallPath();
			// Reads dbcp.cfg under the install path taken from the shared quaririx.cfg.
			open(m_strInstallPath + "/config/dbcp.cfg");
		}
		catch(Exception e) { throw e; }
	}
	public void applyService() throws Exception
	{
		// Restarts DBCP only if already running, so a stopped service stays stopped.
		if(!Service.isRunning(Service.EService.DBCP)) return;
		Service.restart(Service.EService.DBCP);
	}
}
