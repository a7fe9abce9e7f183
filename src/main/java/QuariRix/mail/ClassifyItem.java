/*
 * Holds one classification rule and maps ECondType to and from the int codes 0 to 4 stored in the
 * database.
 */
package QuariRix.mail;

public class ClassifyItem {
	public static enum ECondType { NOT_USE, INCLUDE, START, END, MATCH };
	int m_nIdx;
	public int m_nOrder;
	public int m_nMBoxIdx;
	public boolean m_bORCond;
	public String m_strFrom;
	public ECondType m_CondFrom;
	public String m_strTo;
	public ECondType m_CondTo;
	public String m_strSubject;
	public ECondType m_CondSubject;
	public int m_nTime;
	
	/**
	 * Only the index is set, to -1. Every other field keeps Java's default (null, 0 or false)
	 * until the caller assigns it.
	 */
	public ClassifyItem() {
		m_nIdx = -1;
	}
	public ClassifyItem(int nIdx, int nOrder, int nMBoxIdx, boolean bORCond,
			String strFrom, int nCondFrom,
			String strTo, int nCondTo,
			String strSubject, int nCondSubject, int nTime) throws Exception {
		m_nIdx = nIdx;
		m_nOrder = nOrder;
		m_nMBoxIdx = nMBoxIdx;
		m_bORCond = bORCond;
		m_strFrom = strFrom;
		m_CondFrom = toCondType(nCondFrom);
		m_strTo = strTo;
		m_CondTo = toCondType(nCondTo);
		m_strSubject = strSubject;
		m_CondSubject = toCondType(nCondSubject);
		m_nTime = nTime;
	}
	public int getIdx() {
		return m_nIdx;
	}
	/**
	 * Maps NOT_USE, INCLUDE, START, END and MATCH to 0 through 4. Passing null makes the switch
	 * throw a NullPointerException.
	 */
	static int toCondInt(ECondType type) {
		switch (type) {
		case NOT_USE: return 0;
		case INCLUDE: return 1;
		case START: return 2;
		case END: return 3;
		case MATCH: return 4;
		default: return 0;
		}
	}
	/**
	 * Inverse of toCondInt, so 2 gives START. Any other number, such as 7, throws with the message
	 * "Invalid type[7]".
	 */
	public ECondType toCondType(int nType) throws Exception {
		switch (nType) {
		case 0: return ECondType.NOT_USE;
		case 1: return ECondType.INCLUDE;  
		case 2: return ECondType.START; 
		case 3: return ECondType.END; 
		case 4:  return ECondType.MATCH; 
		default: throw new Exception("Invalid type[" + nType + "]");
		}
	}
}
