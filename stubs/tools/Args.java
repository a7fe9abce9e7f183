/*
 * Part of the stand-in tools: their "--name=value" and "--flag" arguments.
 */
import java.util.HashMap;

public class Args extends HashMap<String, String>
{
	public Args(String[] args)
	{
		for (String arg : args)
		{
			if (!arg.startsWith("--"))
				continue;
			int nPos = arg.indexOf('=');
			String strValue = nPos < 0 ? "" : arg.substring(nPos + 1);
			put(nPos < 0 ? arg.substring(2) : arg.substring(2, nPos), strValue);
		}
	}

	/** The value, or an exception naming the missing argument. */
	public String need(String strName) throws Exception
	{
		String strValue = get(strName);
		if (strValue == null || strValue.length() == 0)
			throw new Exception("Missing argument --" + strName);
		return strValue;
	}
}
