/*
 * Holds one mail history record as public fields and turns integer codes into the direction and
 * status enums through setType and setStat, each of which throws on a code it does not know.
 */
package QuariRix.mail;

public class HistoryItem
{
	public enum EType
	{
		RECV,
		SEND
	}

	/**
	 * The codes in the trailing comments do not match the ordinals, because SENT_FAIL is code -1
	 * but ordinal 0. setStat has no code that yields ARCH_SENT or ARCH_FAIL, so those can only be
	 * assigned directly.
	 */
	public enum EStat
	{
	    SENT_FAIL   ,   //   -1     //발송실패
	    QUEUED      ,   //    0     //발송대기
	    SENT        ,   //    1     //발송
	    SENT_PLAIN  ,   //    2     //발송(plain txt)
	    READ        ,   //    3     //읽음
	    SEND_CANCEL ,   //    4     //발송취소
	    RECV        ,   //    5     //수신

	    REJECT      ,   ///    6     //수신거부
	    FORWARD     ,   ///    7         //전달
	    AUTOREPLY   ,   ///    8  //자동응답

	    MOVE,           ///    9  //이동
	    DELETE,         ///    10 //삭제
	    COPY,           ///    11 //복사

	    ARCH_SENT,      ///    아카이빙(sent)
	    ARCH_FAIL,      ///    아카이빙(fail)
	    
	}

	public int		m_nIdx;
	public EType	m_Type;
	public int		m_nTime;
	public String	m_strMID;
	public String	m_strIP;
	public String	m_strSender;
	public String	m_strRecv;
	public int		m_nRecvCnt;
	public String	m_strSubject;
	public EStat	m_Stat;
	public String	m_strStatDesc;
	public String   m_strMBox;
	
	/**
	 * Maps 0 to RECV and 1 to SEND. Any other value throws and leaves m_Type as it was.
	 */
	public void setType(int nType) throws Exception
	{
		switch(nType)
    	{
    	case 0: m_Type = EType.RECV; break;
    	case 1: m_Type = EType.SEND; break;
    	default: throw new Exception("Invalid type[" + nType + "]");
    	}
	}

	/**
	 * Each code from -1 to 11 picks one constant, so the ordinal is always the code plus one. For
	 * example, 5 gives RECV, whose ordinal is 6. A code outside that range throws and leaves
	 * m_Stat unchanged.
	 */
	public void setStat(int nStat) throws Exception
	{
	    switch(nStat)
	    {
	    case    -1: m_Stat = EStat.SENT_FAIL;break;   
	    case     0: m_Stat = EStat.QUEUED;break;      
	    case     1: m_Stat = EStat.SENT;break;        
	    case     2: m_Stat = EStat.SENT_PLAIN;break;	
	    case     3: m_Stat = EStat.READ;break;        
	    case     4: m_Stat = EStat.SEND_CANCEL;break; 
	    case     5: m_Stat = EStat.RECV;break;        
	    case     6: m_Stat = EStat.REJECT;break;      
	    case     7: m_Stat = EStat.FORWARD;break;     
	    case     8: m_Stat = EStat.AUTOREPLY;break;   
	    case     9: m_Stat = EStat.MOVE;break;        
	    case    10: m_Stat = EStat.DELETE;break;      
	    case    11: m_Stat = EStat.COPY;break;        
	    default: throw new Exception("Invalid stat type[" + nStat + "]");
	    }
	}
}
