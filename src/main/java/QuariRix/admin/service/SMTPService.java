/*
 * Binds the no-argument isRunning, start, stop and restart to the SMTP entry of Service's
 * per-service methods.
 */
package QuariRix.admin.service;

import QuariRix.lib.Service;

public class SMTPService extends Service
{
	public boolean isRunning() throws Exception { return isRunning(EService.SMTP); }
	public void start() throws Exception { start(EService.SMTP); }
	public void stop() throws Exception { stop(EService.SMTP); }
	public void restart() throws Exception { restart(EService.SMTP); }
}
