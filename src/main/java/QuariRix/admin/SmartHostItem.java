/*
 * Holds one smart host row in memory, and converts its type and service between enum values and
 * the integers 0 to 2 used for storage. toInt maps enum to number, and setType and setService map
 * number to enum, rejecting any other number. The no-argument constructor gives an unsaved entry:
 * index -1, EMAIL, port 25, no SSL, SMTP.
 */
package QuariRix.admin;

public class SmartHostItem
{
	public enum EType
	{
		EMAIL,
		DOMAIN,
		ALL
	}
	public enum EService
	{
		SMTP,
		POP,
		IMAP
	}
	/**
	 * -1 marks an item not read from the table; rows from getList carry their f_idx.
	 */
	int m_nIdx;
	EType m_Type;
	String m_strTo;
	String m_strServer;
	int m_nPort;
	boolean m_bUseSSL;
	EService m_Service;
	/**
	 * Milliseconds, as SmartHost.getList multiplies the stored seconds by 1000.
	 */
	long m_nTime;
	public SmartHostItem()
	{
		m_nIdx=-1;
		m_Type=EType.EMAIL;
		m_nPort=25;
		m_bUseSSL=false;
		m_Service=EService.SMTP;
		m_nTime=0;
	}
	public SmartHostItem(int nIdx, int nType, String strTo, String strServer, int nPort, boolean bUseSSL, int nService, long nTime)
	throws Exception
	{
		m_nIdx=nIdx;
		setType(nType);
		m_strTo=strTo;
		m_strServer=strServer;
		m_nPort=nPort;
		m_bUseSSL=bUseSSL;
		setService(nService);
		m_nTime=nTime;
	}
	public int getIdx()
	{
		return m_nIdx;
	}
	/**
	 * Anything but DOMAIN or ALL, including null, maps to 0, the EMAIL value.
	 */
	static int toInt(EType type)
	{
		if (type==EType.DOMAIN)
		{
			return 1;					
		}
		else if(type==EType.ALL)
		{
			return 2;
		}
		else
		{
			return 0;
		}				
	}
	/**
	 * Anything but POP or IMAP, including null, maps to 0, the SMTP value.
	 */
	static int toInt(EService service)
	{
		if(service==EService.POP)
		{
			return 1;					
		}
		else if(service==EService.IMAP)
		{
			return 2;
		}
		else
		{
			return 0;
		}				
	}
	/**
	 * Inverse of toInt(EType); a stored number outside 0 to 2 throws rather than picking a
	 * default.
	 */
	public void setType(int nType)
	throws Exception
	{
		switch(nType)
		{
			case 0:
				m_Type=EType.EMAIL;
				break;
			case 1:
				m_Type=EType.DOMAIN;
				break;
			case 2:
				m_Type=EType.ALL;
				break;
			default:
				throw new Exception("Invalid type["+nType+"]");
		}
	}
	/**
	 * Inverse of toInt(EService); a number outside 0 to 2 throws.
	 */
	public void setService(int nService)
	throws Exception
	{
		switch(nService)
		{
			case 0:
				m_Service=EService.SMTP;
				break;
			case 1:
				m_Service=EService.POP;
				break;
			case 2:
				m_Service=EService.IMAP;
				break;
			default:
				throw new Exception("Invalid type["+nService+"]");
		}
	}
	public EType getType()
	{
		return m_Type;
	}
	public void setTo(String strTo)
	{
		m_strTo=strTo;
	}
	public String getTo()
	{
		return m_strTo;
	}
	public void setServer(String strServer)
	{
		m_strServer=strServer;
	}
	public String getServer()
	{
		return m_strServer;
	}
	public void setPort(int nPort)
	{
		m_nPort=nPort;
	}
	public int getPort()
	{
		return m_nPort;
	}
	public void setUseSSL(boolean bUseSSL)
	{
		m_bUseSSL=bUseSSL;
	}
	public boolean getUseSSL()
	{
		return m_bUseSSL;
	}
	public EService getService()
	{
		return m_Service;
	}
	public long getTime()
	{
		return m_nTime;
	}
}
