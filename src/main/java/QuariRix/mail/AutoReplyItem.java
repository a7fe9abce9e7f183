/*
 * Holds one auto-reply entry as read from the database, and converts its forward-address set to
 * and from a single string with the del character between addresses.
 */
package QuariRix.mail;

import java.util.HashSet;
import java.util.Set;

public class AutoReplyItem {
	static final char del = (char)5;
	final int m_nIdx;
	public final boolean m_bUse;
	public final String m_strMsg;
	public final String m_strHtml;
	public final Set<String> m_Forwards;
	public final int m_nTimeStart;
	public final int m_nTimeEnd;
	public final int m_nTime;
	
	/**
	 * Joins the addresses with del between them, in the set's iteration order. A null set and an
	 * empty set both give an empty string.
	 */
	public static String toString(Set<String> forwards) {
		if (forwards == null)
			return "";
		String strForwards = "";
		for (String addr : forwards) {
			if (strForwards.length() == 0)
				strForwards = addr;
			else
				strForwards += del + addr;
		}
		return strForwards;
	}
	public static Set<String> fromString(String strForward) {
		Set<String> forwards = new HashSet<String>();
		if (strForward == null)
			return forwards;
		// The -1 limit keeps trailing empty pieces, and the length check below then drops every
		// empty piece. For "a", del, del, "b" the result is {a, b}, and repeated addresses
		// collapse into one.
		String[] strForwards = strForward.split(Character.toString(del), -1);
		for (String addr : strForwards) {
			if (addr.length() != 0)
				forwards.add(addr);
		}
			
		return forwards;
	}
	/**
	 * Builds a blank entry: index -1, enabled, empty texts, zero times and an empty forward set.
	 */
	public AutoReplyItem() {
		m_nIdx = -1;
		m_bUse = true;
		m_strHtml = "";
		m_strMsg = "";
		m_nTime = 0;
		m_nTimeEnd = 0;
		m_nTimeStart = 0;
		m_Forwards = new HashSet<String>();
	}
	public AutoReplyItem(int nIdx, boolean bUse, String strMsg, String strHtml, String strForward,
			int nTimeStart, int nTimeEnd, int nTime) {
		m_nIdx = nIdx;
		m_bUse = bUse;
		m_strMsg = strMsg;
		m_strHtml = strHtml;
		m_nTimeStart = nTimeStart;
		m_nTimeEnd = nTimeEnd;
		m_nTime = nTime;
		// An empty string gives an empty set directly instead of going through fromString.
		if (strForward.length() == 0)
			m_Forwards = new HashSet<String>();
		else
			m_Forwards = fromString(strForward);
	}
	public int getIdx() {
		return m_nIdx;
	}
}
