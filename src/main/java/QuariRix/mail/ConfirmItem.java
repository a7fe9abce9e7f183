/*
 * Holds one immutable history entry as Confirm builds it. The constructor taking ints maps stored
 * codes to enums; the other takes the enums directly and assigns every field as given.
 */
package QuariRix.mail;

public class ConfirmItem
{
	public enum ERecvType
	{
		TO, CC, BCC
	}
	
	public enum EStat
	{
		SENT_FAIL, QUEUED, SENT, SENT_PLAIN, READ, SEND_CANCEL
	}
	
	public final int m_nIdx;
	/**
	 * Time of the message itself, whereas m_nTime is the time attached to the status row.
	 */
	public final int m_nMailTime;
	public final String m_strMID;
	public final String m_strIP;
	public final String m_strSender;
	public final String m_strRecv;
	public final ERecvType m_RecvType; 
	public final int m_nRecvCnt;
	public final String m_strSubject;
	public final int m_nTime;
	public final EStat m_Stat;
	public final String m_strStatDesc;
	
	/**
	 * Receiver type 1 becomes CC, 2 becomes BCC and any other value TO; status -1 to 4 maps in
	 * order from SENT_FAIL to SEND_CANCEL, and any other status throws, so one bad row makes a
	 * whole Confirm list call fail.
	 */
	public ConfirmItem(int idx, int mailTime, String mid, String ip, String sender, String recver, int nRecvType, int recvCnt, String subject, int time, int nStat, String statDesc) throws Exception
	{
		switch( nRecvType )
		{
		case 1:
			m_RecvType = ERecvType.CC;
			break;
		case 2:
			m_RecvType = ERecvType.BCC;
			break;
		default:
			m_RecvType = ERecvType.TO;
			break;
		}
		
		switch( nStat )
		{
		case -1:
			m_Stat = EStat.SENT_FAIL;
			break;
		case 0:
			m_Stat = EStat.QUEUED;
			break;
		case 1:
			m_Stat = EStat.SENT;
			break;
		case 2:
			m_Stat = EStat.SENT_PLAIN;
			break;
		case 3:
			m_Stat = EStat.READ;
			break;
		case 4:
			m_Stat = EStat.SEND_CANCEL;
			break;
		default:
			throw new Exception("Invalid confirm stat type[" + nStat + "]");
		}
		
		m_nIdx = idx;
		m_nMailTime = mailTime;
		m_strMID = mid;
		m_strIP = ip;
		m_strSender = sender;
		m_strRecv = recver;
		m_nRecvCnt = recvCnt;
		m_strSubject = subject;
		m_nTime = time;
		m_strStatDesc = statDesc;
	}
	
	public ConfirmItem(int idx, int mailTime, String mid, String ip, String sender, String recver, ERecvType recvType, int recvCnt, String subject, int time, EStat stat, String statDesc)
	{
		m_nIdx = idx;
		m_nMailTime = mailTime;
		m_strMID = mid;
		m_strIP = ip;
		m_strSender = sender;
		m_strRecv = recver;
		m_RecvType = recvType;
		m_nRecvCnt = recvCnt;
		m_strSubject = subject;
		m_nTime = time;
		m_Stat = stat;
		m_strStatDesc = statDesc;
	}
}
