/*
 * Immutable per-recipient delivery state that rejects a null or empty receiver and stores a null
 * description as an empty string.
 */
package QuariRix.lib;

public class QueueSendInfo
{
	public final String receiver ;
	public final boolean sent ;
	public final int retry;
	public final String desc ;
	
	public QueueSendInfo(String _receiver, boolean _sent, int _retry, String _desc) throws Exception
	{
		if  (_receiver ==null|| _receiver.length() == 0)
		{	throw new Exception ("Receiver info is invalid");	}
		receiver = _receiver;
			
		sent   = _sent;
		retry  = _retry;
		
		if (_desc == null)
		{
			desc   = "";
		}
		else
		{
			desc   = _desc;
		}
	}
}
