/*
 * Binds the no-argument isRunning, start, stop and restart to the DBCP entry of Service's
 * per-service methods.
 */
package QuariRix.admin.service;

import QuariRix.lib.Service;

public class DBCPService extends Service
{
	public boolean isRunning() throws Exception { return isRunning(EService.DBCP); }
	public void start() throws Exception { start(EService.DBCP); }
	public void stop() throws Exception { stop(EService.DBCP); }
	public void restart() throws Exception { restart(EService.DBCP); }
}
