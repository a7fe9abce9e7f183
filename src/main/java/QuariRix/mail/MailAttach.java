/*
 * Describes one attachment or inline part and reads its content through the native object of the
 * owning message. Mail.getAttach or getCID sets m_ptrMime. open then hands the native side the
 * part's start offset, and each getLine passes the end offset and encoding type and returns a byte
 * array.
 */
package QuariRix.mail;

public class MailAttach
{
	/**
	 * Handle of the owning Mail's native object. It stays 0 unless getAttach or getCID set it.
	 */
	public  long   	m_ptrMime;
	public  String	m_strID;
	public  String	m_strContentType;
	public  String	m_strFilename;
	public  int		m_nEncodedSize;
	public  char   	m_cEncType;
	
	/**
	 * Package-private, so code outside the package sets the offsets only through the setters.
	 */
	int		m_nStartOffset;
	int		m_nEndOffset;

	//////////////////////////////////////////////////////////
	// native interfaces
	//////////////////////////////////////////////////////////
    native void   openJNI(long ptrMime, int nStartOffset);
    native byte[] getLineJNI(long ptrMime, int nEndOffset, char cEncType);

    ///////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////
    public void setID(String strID)
    {
    	m_strID = strID;
    }
    
    public void setContentType(String strContentType)
    {
    	m_strContentType = strContentType;
    }
    
    public void setFilename(String strFilename)
    {
    	m_strFilename = strFilename;
    }
    
    public void setEncodedSize(int nEncodedSize)
    {
    	m_nEncodedSize = nEncodedSize;
    }
    
    public void setEncType(char cEncType)
    {
    	m_cEncType = cEncType;
    }
    
    public void setStartOffset(int nStartOffset)
    {
    	m_nStartOffset = nStartOffset;
    }
    
    public void setEndOffset(int nEndOffset)
    {
    	m_nEndOffset = nEndOffset;
    }
    
    /**
     * open passes only the start offset and getLine only the end offset, so any read position
     * between calls is kept on the native side.
     */
    public void open()
    {
    	openJNI(m_ptrMime, m_nStartOffset);
    }
    
    public byte[] getLine()
    {
    	return getLineJNI(m_ptrMime, m_nEndOffset, m_cEncType);
    }
}
