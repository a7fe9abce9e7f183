package QuariRix.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Service
{
	static Env env = Env.getInstance();

	public enum  EService {SMTP,POP3,IMAP4,DBCP};

	/**
	 * Check if svc is running
	 * @param	svc	Name of service
	 * @return   boolean  isRunning
	 */
	public static boolean isRunning(EService svc) throws Exception
	{
		String path = env.getInstallPath() + "/bin/" + "svcctl --mode=status --svc=";

		String ret = "";
		switch (svc)
		{
		case SMTP:
			ret = runCmd(path+"smtp");
			break;
		case POP3:
			ret = runCmd(path+"pop3");
			break;
		case IMAP4:   
			ret = runCmd(path+"imap4");
			break;
		case DBCP:            
			ret = runCmd(path+"dbcp");
			break;
		}
		
		switch (ret.charAt(0))
		{
		case '+' :
			return (ret.charAt(4) == 'R') ? true : false;
		case '-' :
			throw new Exception(ret.substring(5));                        
		default:
			throw new Exception(ret);
		}
	}

	/**
	 * requests to start service
	 * @param	svc	Name of service
	 * @throws	Exception	when the request fails
	 */
	public static void start(EService svc) throws Exception
	{
		String path = env.getInstallPath() + "/bin/" + "svcctl --mode=start --svc=";
		String ret = "";
		switch (svc)
		{
		case SMTP:
			ret = runCmd(path+"smtp");
			break;
		case POP3:
			ret = runCmd(path+"pop3");
			break;
		case IMAP4:   
			ret = runCmd(path+"imap4");
			break;
		case DBCP:            
			ret = runCmd(path+"dbcp");
			break;
		}
		
		switch (ret.charAt(0))
		{
		case '+' :
			break;
		case '-' :
			throw new Exception(ret.substring(5));                        
		default:
			throw new Exception(ret);
		}
	}

	/**
	 * requests to stop service
	 * @param	svc	Name of service
	 * @throws	Exception	when the request fails
	 */
	public static void stop(EService svc) throws Exception
	{
		String path = env.getInstallPath() + "/bin/" + "svcctl --mode=stop --svc=";

		String ret = "";
		switch (svc)
		{
		case SMTP:
			ret = runCmd(path+"smtp");
			break;
		case POP3:
			ret = runCmd(path+"pop3");
			break;
		case IMAP4:   
			ret = runCmd(path+"imap4");
			break;
		case DBCP:            
			ret = runCmd(path+"dbcp");
			break;
		}
		
		switch (ret.charAt(0))
		{
		case '+' :
			break;
		case '-' :
			throw new Exception(ret.substring(5));         
		default:
			throw new Exception(ret);
		}

		return ;
	}

	/**
	 * restarts service if it is running, waiting up to 10 seconds for it to stop
	 * @param	svc	Name of service
	 * @throws	Exception	timeout when waiting for stop
	 */
	public static void restart(EService svc) throws Exception
	{
		if (!isRunning(svc))
		{
			return ;
		}

		stop(svc);

		// check Svc is stopped
		int i;
		for ( i = 0 ; i < 10 && isRunning(svc); i++)
		{
			Thread.sleep(1000);
		}
		if (i == 10)
		{
			throw new Exception("Service is not stopped for 10 seconds");
		}

		start(svc);
	}
	
	
	/**
	 * Run command with runtime
	 * @param cmd command to run
	 * @return result of command running
	 * @throws Exception exception to execute command
	 */
	private static String runCmd(String cmd) throws Exception
	{
		Process p = Runtime.getRuntime().exec(cmd);
		       BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		       String res = "", line;
			
					while ( (line = bufferedreader.readLine()) != null)
					{
						if (res.length() > 0)
						{
							res += ' ';
						}
						res += line.trim();
					}
		// Once the tool has ended, its streams are closed.
		bufferedreader.close();
		p.waitFor();
		p.getErrorStream().close();
		p.getOutputStream().close();
		return res;
	}
}
