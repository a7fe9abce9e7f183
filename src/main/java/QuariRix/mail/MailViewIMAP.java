package QuariRix.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

public class MailViewIMAP
{
	String 	m_strHost	= "";
	boolean	m_bUseSSL	= false;
	boolean m_bUseTLS	= false;
	boolean	m_bUseDebug	= false;
	
	Store m_Store	= null;
	Folder m_Folder = null;
	
	public MailViewIMAP(String strHost, boolean bUseSSL, boolean bUseTLS, boolean bUseDebug)
	{
		m_strHost 	= strHost;
		m_bUseSSL	= bUseSSL;
		m_bUseTLS	= bUseTLS;
		m_bUseDebug	= bUseDebug;
	}
	
	public void login(String strID, String strPW) throws Exception
	{
		Properties props = new Properties();
		
		// imaps encrypts from connect. STARTTLS applies only to plain imap, so bUseTLS has no
		// effect when bUseSSL is set.
		if(m_bUseSSL)
		{
		    props.setProperty("mail.store.protocol", "imaps" );
		}
		else
		{
		    // IMAP 프로토콜을 사용할 수 있도록 설정
		    props.setProperty( "mail.store.protocol", "imap" );
	 
		    // TLS 프로토콜을 사용해서 인증 정보 전송 설정 
		    if(m_bUseTLS)
		    {
			    props.setProperty("mail.imap.starttls.enable", "true");
		    }
		}
	 
		try
		{
			// Session 생성
			Session session = Session.getInstance(props, null);
			
			if( m_bUseDebug )
			{
		        // This is a JVM-wide property. It stays set after login and affects other
		        // sessions.
		        System.setProperty("mail.imap.parse.debug", "true");
		        session.setDebug(true);
			}
	
			// A store of an earlier login is closed first.
			if( m_Store != null )
				m_Store.close();
			// Store 객체 가져오기
			m_Store = session.getStore();
	 
			// 메일 서버 연결
			m_Store.connect(m_strHost, strID, strPW);
		}
		catch(Exception ex)
		{
			// Any failure is rewrapped, with the original as the cause.
			throw new Exception(ex);
		}
	}
	
	public List<String> getFolderList() throws Exception
	{
		if(m_Store == null)
			throw new Exception("call login() first");
		
		List<String> listFolder = new ArrayList<String>();
		// Direct children only, as names without the full path.
		Folder[] aFolder = m_Store.getDefaultFolder().list();
		for(Folder f : aFolder)
			listFolder.add(f.getName());
		
		return listFolder;
	}

	public List<String> getFolderList(String strFolderName) throws Exception
	{
		if(m_Store == null)
			throw new Exception("call login() first");
		
		List<String> listFolder = new ArrayList<String>();
		Folder[] aFolder = m_Store.getFolder(strFolderName).list();
		for(Folder f : aFolder)
			listFolder.add(f.getName());
		
		return listFolder;
	}
	
	/**
	 * Needs login() first. Opened read-write so changes can be saved. After close() the store
	 * connects again with the login's account.
	 */
	public void open(String strFolderName) throws Exception
	{
		if( !m_Store.isConnected() )
			m_Store.connect();
		m_Folder = m_Store.getFolder(strFolderName);
		m_Folder.open(Folder.READ_WRITE);
	}
	
	public void close() throws Exception
	{
		// true expunges messages marked deleted when closing; the connection to the server is
		// closed with it.
		m_Folder.close(true);
		m_Store.close();
	}
	
	public int getMessageCount() throws Exception
	{
		if(m_Folder == null)
			throw new Exception("call open() first");
		
		return m_Folder.getMessageCount();
	}

	public void getMsgInfo(int nMsgIdx, StringBuffer strFrom, List<String> listTo, StringBuffer strSubject) throws Exception
	{
		// JavaMail message numbers start at 1. The valid range is 1..getMessageCount().
		Message msg = m_Folder.getMessage(nMsgIdx);
		
    	Address[] addrs = msg.getFrom();
        // Several From addresses are appended with no separator between them; a mail without a
        // From or without recipients gives null, which leaves them empty.
        if( addrs != null )
        for( Address addr : addrs )
        	strFrom.append(addr.toString());
        
        addrs = msg.getAllRecipients();
        if( addrs != null )
        for( Address addr : addrs )
        	listTo.add(addr.toString());
        
    	strSubject.append(msg.getSubject());
	}
}
