/*
 * Wraps a mail message held by native code behind the handle in m_ptr. open loads an eml file into
 * a native object, parse analyses it and caches its MIME description, and the getters read
 * headers, times, size, body text and parts through that handle. Every reader throws "not opened"
 * while the handle is zero or negative. close releases the native object and zeroes the handle, so
 * later reads fail. Header, text and part readers pass the default charset and the target charset
 * chosen at open to the native side. Attachments and inline parts are found by restarting a native
 * iterator and walking it until a match or the end.
 */
package QuariRix.mail;

import QuariRix.lib.Env;

import java.util.ArrayList;
import java.util.List;

public class Mail
{
	public enum EPriority
	{
	    LOW,
	    NORMAL,
	    HIGH,
	}
	
	Env env = Env.getInstance();
	
	/**
	 * Native handle; 0 means nothing is open, and every check treats any value of 0 or below as
	 * not opened.
	 */
	long		m_ptr = 0;
	String  	m_strEmlPath;
	String  	m_strToCharset;
	String  	m_strDefaultCharset;
	/**
	 * Filled by parse(); the no-argument open() hands it back to the native object through
	 * setMimeInfo.
	 */
	String  	m_strMimeInfo;

	//////////////////////////////////////////////////////////
	// native interfaces
	//////////////////////////////////////////////////////////
    native long   openJNI(String strEmlPath, String strDefaultCharset);
    native void   parseJNI(long ptr);
    native String getMimeInfoJNI(long ptr);
    native EPriority getPriority(long ptr);
    native String getHdrJNI(long ptr);
    native String getHdrValueJNI(long ptr, String strHdrName, String strEncodingFrom, String strEncodingTo);
    native int    getSentTimeJNI(long ptr);
    native int    getRecvTimeJNI(long ptr);
    native void   setMimeInfoJNI(long ptr, String strMimeInfo);
	native int	  getSizeJNI(long ptr);
    native void   getTextJNI(long ptr, String strEncodingFrom, String strEncodingTo, MailText mailText);
    native boolean getNextTextJNI(long ptr, String strEncodingFrom, String strEncodingTo, MailText mailText);
    native String replaceCIDJNI(long ptr, String strText, String strDownloadURL, String strMID);
    native void   initAttachIterJNI(long ptr);
    native boolean getNextAttachJNI(long ptr, String strEncodingFrom, String strEncodingTo, MailAttach mailAttach);
    native void   initCIDIterJNI(long ptr);
    native boolean getNextCIDJNI(long ptr, String strEncodingFrom, String strEncodingTo, MailAttach mailCID);
    native void   closeJNI(long p);

    ///////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////
    public void open() throws Exception
    {
        // Reuses the path and MIME info kept from an earlier open and parse. If no earlier open
        // ran, the path is null and the three-argument open throws. If parse never ran, null is
        // passed to setMimeInfo.
        open(m_strEmlPath);
    	setMimeInfo(m_strMimeInfo);
    }
    
    public void open(String strEmlPath) throws Exception
    {
    	// Target charset UTF-8, with EUC-KR as the default charset handed to the native open.
    	open(strEmlPath, "UTF-8", "EUC-KR");
    }
    
    public void open(String strEmlPath, String strToCharset, String strDefaultCharset) throws Exception
    {
    	if(strEmlPath == null || strEmlPath.length() == 0) 
    		throw new Exception("eml path is invalid");
    	
    	// Releases any native object already held before m_ptr is overwritten.
    	close();
    	
    	m_ptr = openJNI(strEmlPath, strDefaultCharset);
    	
    	// The fields are stored only after openJNI returns. A failed native open therefore leaves
    	// the old path and charsets in place but a zero handle, because close already ran.
    	m_strEmlPath = strEmlPath;
    	m_strToCharset = strToCharset;
    	m_strDefaultCharset = strDefaultCharset;
    }

    public void parse() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

    	parseJNI(m_ptr);
    	
    	// Cached so a later no-argument open() can restore it.
    	m_strMimeInfo = getMimeInfo();
    }

    public String getMimeInfo() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getMimeInfoJNI(m_ptr);
    }
    
    public EPriority  getPriority() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        // Resolves to the native getPriority(long) overload, not this method, because of the long
        // argument.
        return getPriority(m_ptr);
    }
    
    public String getHdr() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getHdrJNI(m_ptr);
    }
    
    /**
     * getFrom, getTo, getCc, getBcc and getSubject differ only in the lower-case header name they
     * pass. Each value is converted from the default charset to the target charset set at open.
     */
    public String getFrom() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getHdrValueJNI(m_ptr, "from", m_strDefaultCharset, m_strToCharset);
    }
    
    public String getTo() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getHdrValueJNI(m_ptr, "to", m_strDefaultCharset, m_strToCharset);
    }
    
    public String getCc() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getHdrValueJNI(m_ptr, "cc", m_strDefaultCharset, m_strToCharset);
    }
    
    public String getBcc() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getHdrValueJNI(m_ptr, "bcc", m_strDefaultCharset, m_strToCharset);
    }
    
    public String getSubject() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getHdrValueJNI(m_ptr, "subject", m_strDefaultCharset, m_strToCharset);
    }

    public String getHdrValue(String strHdrName) throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        // Same conversion as the named getters, but for any header name the caller gives.
        return getHdrValueJNI(m_ptr, strHdrName, m_strDefaultCharset, m_strToCharset);
    }
    
    public int getSentTime() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getSentTimeJNI(m_ptr);
    }

    public int getRecvTime() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getRecvTimeJNI(m_ptr);
    }
    
    /**
     * Used by the no-argument open() to restore the MIME info cached by parse().
     */
    public void setMimeInfo(String strMimeInfo) throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        setMimeInfoJNI(m_ptr, strMimeInfo);
    }
    
    public int getSize() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return getSizeJNI(m_ptr);
    }
    
    public void getText(MailText mailText) throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        // Fills the caller's MailText in place instead of returning a new one.
        getTextJNI(m_ptr, m_strDefaultCharset, m_strToCharset, mailText);
    }

    public boolean getNextText(MailText mailText) throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        // Fills mailText like getText and returns whatever boolean the native call gives.
        return getNextTextJNI(m_ptr, m_strDefaultCharset, m_strToCharset, mailText);
    }
    
    public String replaceCID(String strText, String strDownloadURL, String strMID) throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        return replaceCIDJNI(m_ptr, strText, strDownloadURL, strMID);
    }

    /**
     * Restarts the native attachment iterator on every call, so an earlier getAttach walk does not
     * affect the result. Items in this list keep m_ptrMime at 0; only getAttach and getCID set it.
     */
    public List<MailAttach> getAttachList() throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        List<MailAttach> mailAttachList = new ArrayList<MailAttach>();
        
        initAttachIterJNI(m_ptr);
        MailAttach attach;
        while(true)
        {
        	// A new object is needed for each step because the list keeps a reference to every
        	// object added.
        	attach = new MailAttach();
        	// The object filled by the call that returns false is dropped. With two attachments,
        	// for example, there are three calls and the list has two items.
        	if(!getNextAttachJNI(m_ptr, m_strDefaultCharset, m_strToCharset, attach))
        		break;
        	
        	mailAttachList.add(attach);
        }
        
        return mailAttachList;
    }
    
    /**
     * Linear search from the first attachment, comparing IDs with equals. It throws once the
     * iterator ends without a match.
     */
    public MailAttach getAttach(String strAttachID) throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        initAttachIterJNI(m_ptr);
        
        while(true)
        {
        	MailAttach attach = new MailAttach();
        	if(!getNextAttachJNI(m_ptr, m_strDefaultCharset, m_strToCharset, attach))
        		throw new Exception("No such attach ID[" + strAttachID + "]");
        	if(attach.m_strID.equals(strAttachID))
        	{
        		// Ties the part to this message's native handle so MailAttach.open and getLine can
        		// read it. The handle becomes 0 here after close.
        		attach.m_ptrMime = m_ptr;
        		return attach;
        	}
        }
    }
    
    /**
     * Same search as getAttach, but over the native iterator of inline content IDs.
     */
    public MailAttach getCID(String strCID) throws Exception
    {
    	if(m_ptr <= 0)
    		throw new Exception("not opened");

        initCIDIterJNI(m_ptr);
        
        while(true)
        {
        	MailAttach attach = new MailAttach();
        	if(!getNextCIDJNI(m_ptr, m_strDefaultCharset, m_strToCharset, attach))
        		throw new Exception("No such CID[" + strCID + "]");
        	if(attach.m_strID.equals(strCID))
        	{
        		attach.m_ptrMime = m_ptr;
        		return attach;
        	}
        }
    }
    
	public void close()
	{
		// Calling close again, or before any open, does nothing because the handle is then 0.
		if(m_ptr > 0)
		{
			closeJNI(m_ptr);
			m_ptr = 0;
		}
	}
}
