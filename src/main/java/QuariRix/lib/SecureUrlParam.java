/*
 * Turns a query-style string into hex text through Util.enc3DES and Util.toHexa, and turns that
 * text back into a key/value map.
 */
package QuariRix.lib;

import java.util.HashMap;

public class SecureUrlParam
{
	public static String encrypt(String key, String orig) throws Exception
	{
		return Util.toHexa(Util.enc3DES(key.getBytes(), orig.getBytes())) ;
	}

	public static HashMap<String,String> decrypt(String key, String enc) throws Exception
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		String dec = new String(Util.dec3DES(key.getBytes(), Util.fromHexa(enc)));
		String[] params = dec.split("&");
		for (String a : params)
		{
			// Pieces without exactly one =, such as a= or a=b=c, are dropped, and a repeated key
			// keeps its last value.
			String[] vals = a.split("=");
			if (vals.length == 2)
			{
				ret.put(vals[0], vals[1]);
			}
		}		
		return ret ;
	}
}
