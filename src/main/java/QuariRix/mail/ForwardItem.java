/*
 * Holds one forwarding rule: a target address, three flags, a time value and three text and mode
 * pairs for sender, recipient and subject. The full constructor turns integer codes 0 to 4 into
 * ECondType through toCondType, and toCondInt maps them back, so the two switches must stay in
 * step.
 */
package QuariRix.mail;

public class ForwardItem {
	int	m_nIdx;

	
	//	Constructor	//	
	public ForwardItem(){
		// -1 is the index given to an item built without one.
		m_nIdx = -1;
	}

	public ForwardItem(int nIdx, String strForwardEmail, boolean bRemain, boolean bUseCond, boolean bORCond, String strFrom, int nCondFrom, String strTo,
								int nCondTo, String strSubject, int nCondSubject, int nTime) throws Exception {
		m_nIdx = nIdx;
		m_strForwardEmail = strForwardEmail;
		m_bRemain = bRemain;
		m_bUseCond = bUseCond;
		m_bORCond = bORCond;

		m_strFrom = strFrom;
		// A code outside 0 to 4 makes toCondType throw, so the constructor stops partway and no
		// item is returned.
		m_CondFrom = toCondType(nCondFrom);

		m_strTo = strTo;
		m_CondTo = toCondType(nCondTo);

		m_strSubject = strSubject;
		m_CondSubject = toCondType(nCondSubject);

		m_nTime = nTime;
	}

	public int getIdx(){
		return m_nIdx;
	}


	//	Condition Type	//	
	public enum ECondType {
		NOT_USE,
		INCLUDE,
		START,
		END,
		MATCH
	}
	
	/**
	 * Reverse of toCondType: MATCH gives 4. A null type makes the switch throw
	 * NullPointerException before the trailing return is reached.
	 */
	static int toCondInt(ECondType type){
		switch(type){
		case NOT_USE:
			return 0;
		case INCLUDE:
			return 1;
		case START:
			return 2;
		case END:
			return 3;
		case MATCH:
			return 4;
		}
		return 0;
	}

	public ECondType toCondType(int nType) throws Exception {
		switch(nType){
		case 0:
			return ECondType.NOT_USE;
		case 1:
			return ECondType.INCLUDE;
		case 2:
			return ECondType.START;
		case 3:
			return ECondType.END;
		case 4:
			return ECondType.MATCH;
		default:
			throw new Exception("Invalid type[" + nType + "]");
		}
	}
	
	
	//	Data	//	
	public String		m_strForwardEmail;
	public boolean	m_bRemain;
	public boolean	m_bUseCond;
	public boolean	m_bORCond;
	public String		m_strFrom;
	public ECondType	m_CondFrom;
	public String		m_strTo;
	public ECondType	m_CondTo;
	public String		m_strSubject;
	public ECondType	m_CondSubject;
	public int			m_nTime;
}
