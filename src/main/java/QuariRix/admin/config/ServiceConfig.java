package QuariRix.admin.config;

import QuariRix.lib.ConfigFile;

public class ServiceConfig extends ConfigFile
{
	protected String m_strInstallPath = "";

	/**
	 * Reads install_path from the system-wide quaririx.cfg, kept in WINDIR on Windows; a missing or
	 * empty value throws.
	 */
	protected void setInstallPath() throws Exception
	{
		String strCfgFile = "/usr/local/etc/quaririx.cfg";
		if(System.getProperty("os.name").indexOf("Windows") >= 0)
			strCfgFile = System.getenv("WINDIR") + "/quaririx.cfg";
	
		try
		{
			ConfigFile cfg = new ConfigFile();
			cfg.open(strCfgFile);
			m_strInstallPath = cfg.getValue("install_path", "");
			if(m_strInstallPath.length() == 0)
				throw new Exception("Not found install_path info");
		}
		catch(Exception e) { throw e; }
	}
}
