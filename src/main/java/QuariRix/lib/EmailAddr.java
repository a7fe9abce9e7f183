/*
 * Holds one email address split into name, address, ID and domain plus two flags, with parsing,
 * validation and formatting done by native methods. The public methods only forward to their
 * native counterparts. parse hands the native code this object and the default domain from Env,
 * and the native side writes its results back into the fields.
 */
package QuariRix.lib;

import java.util.List;

public class EmailAddr 
{
  /**
   * Env singleton fetched for each instance; only parse uses it, for the default domain.
   */
  Env  env = Env.getInstance();

  String m_strName,        m_strID,        m_strDomain, 
         m_strAddr;
  boolean  m_bNameHasDQ,   m_bNullAddr;


  static native List <EmailAddr> parseHdrAddrJNI( 
                                       String strHdrAddr , 
                                       String strDefaultCharset );

  native boolean isValidJNI( String strAddr );
  // fills pEmailAddr through set()
  native void parseJNI( String     strAddr ,
                		String   strDefaultDomain ,
                		String strDefaultCharset ,
                		EmailAddr     pEmailAddr );
  native String toStringJNI( EmailAddr addr);

  public static List <EmailAddr> parseHdrAddr( 
                                    String strHdrAddr , 
                                    String strDefaultCharset )   
  {
	  return EmailAddr.parseHdrAddrJNI( strHdrAddr , strDefaultCharset ); 
  } 

  public boolean isValid( String strAddr )
  { 
	  return this.isValidJNI( strAddr );
  }

  public void parse( String strAddr, String strDefaultCharset ) throws Exception
  {
	  // The default domain is read from env on every call, not stored in this object.
	  parseJNI( strAddr, env.getDefaultDomain(), strDefaultCharset, this);
  }
  
  /**
   * Overwrites all six fields together; until parse or set runs, the getters return null and the
   * flags false.
   */
  public void set (String strName, String strAddr, String strID, 
                   String strDomain, boolean bNameHasDQ, boolean bNullAddr)
  {
	  m_strName    = strName;
	  m_strAddr    = strAddr;
	  m_strID      = strID;
	  m_strDomain  = strDomain;
	  m_bNameHasDQ = bNameHasDQ;
	  m_bNullAddr  = bNullAddr;
  }
  
  public String getName()       {  return m_strName;   }
  public String getAddr()           {  return m_strAddr;   }
  public String getID()				   {  return m_strID;     }
  public String getDomain()		   {  return m_strDomain; }

  @Override
  public String toString()
  {
	  // Formatting is done natively from this object's current fields.
	  return this.toStringJNI( this );
  }
  
  public boolean isNullAddr()       { return m_bNullAddr;  }

  public boolean hasNameDQ() { return m_bNameHasDQ; }
}
