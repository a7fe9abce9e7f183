/*
 * Binds the no-argument isRunning, start, stop and restart to the IMAP4 entry of the per-service
 * methods inherited from Service.
 */
package QuariRix.admin.service;

import QuariRix.lib.Service;

public class IMAP4Service extends Service
{
	public boolean isRunning() throws Exception { return isRunning(EService.IMAP4); }
	public void start() throws Exception { start(EService.IMAP4); }
	public void stop() throws Exception { stop(EService.IMAP4); }
	public void restart() throws Exception { restart(EService.IMAP4); }
}
