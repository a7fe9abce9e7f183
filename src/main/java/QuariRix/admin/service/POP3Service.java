/*
 * Binds the no-argument isRunning, start, stop and restart to the POP3 entry of Service's
 * per-service methods.
 */
package QuariRix.admin.service;

import QuariRix.lib.Service;

public class POP3Service extends Service
{
	public boolean isRunning() throws Exception { return isRunning(EService.POP3); }
	public void start() throws Exception { start(EService.POP3); }
	public void stop() throws Exception { stop(EService.POP3); }
	public void restart() throws Exception { restart(EService.POP3); }
}
