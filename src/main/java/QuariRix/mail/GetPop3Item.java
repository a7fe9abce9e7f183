/*
 * Data holder for one POP3 account, filled by GetPop3.getList and read by GetPop3.run, with public
 * fields for server settings, credentials and flags.
 */
package QuariRix.mail;

public class GetPop3Item {
	int m_nIdx;

	//	Constructor	//	
	public GetPop3Item(){
		m_nIdx = -1;
	}

	public GetPop3Item(int nIdx, String strServer, int nPort, boolean bUseSSL, String strID, String strPW, String strMBox, boolean bDeleteMsg, boolean bAutoRun){
		m_nIdx = nIdx;
		m_strServer = strServer;
		m_nPort = nPort;
		m_bUseSSL = bUseSSL;
		m_strID = strID;
		// Stores the password as given; getList passes in the decrypted plain text.
		m_strPW = strPW;
		m_strMBox = strMBox;
		m_bDeleteMsg = bDeleteMsg;
		m_bAutoRun = bAutoRun;
	}

	public int getIdx(){
		return m_nIdx;
	}


	//	Data	//	
	public String		m_strServer;
	public int			m_nPort;
	public boolean	m_bUseSSL;
	public String		m_strID;
	public String		m_strPW;
	public String		m_strMBox;
	public boolean	m_bDeleteMsg;
	public boolean	m_bAutoRun;
}
