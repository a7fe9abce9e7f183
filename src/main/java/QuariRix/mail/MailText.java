/*
 * Carries one body text, whether it is HTML, and its source and target charsets; Mail passes
 * instances to its native text readers to be filled.
 */
package QuariRix.mail;

public class MailText
{
	public boolean	m_bHTML;
	public String	m_strFromCharset;
	public String	m_strToCharset;
	public String	m_strText;
	
	void setHTML(boolean bHTML)
	{
		m_bHTML = bHTML;
	}
	
	void setFromCharset(String strFromCharset)
	{
		m_strFromCharset = strFromCharset;
	}
	
	void setToCharset(String strToCharset)
	{
		m_strToCharset = strToCharset;
	}
	
	void setText(String strText)
	{
		m_strText = strText;
	}
}
