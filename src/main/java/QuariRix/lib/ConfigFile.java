/*
 * Loads a key=value text file into memory and writes it back with its layout kept. open turns each
 * line into a ConfigItem in an ordered list and indexes keyed items by key. getValue and setValue
 * work through that index. save rewrites the whole list to a temp file under an in-process lock
 * and an OS file lock, then replaces the original with it. save uses the path stored by open, so
 * open must come first.
 */
package QuariRix.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.Vector;

public class ConfigFile
{
	/**
	 * Temp-file paths whose save is in progress in this JVM, shared by all instances; the set is
	 * also the monitor that guards it.
	 */
	private static TreeSet<String> m_memlock;

	private static char m_cDel = '=';
	private static char m_cComment = '#';
	/**
	 * Maps each key to the index of its line in m_vCfg; for a repeated key the last line's index
	 * wins, so getValue returns the last occurrence.
	 */
	private LinkedHashMap<String, Integer> m_mapCfg;
	/**
	 * Every line that was read or added, in file order, including comment and blank lines, so save
	 * writes them back in the same positions.
	 */
	private Vector<ConfigItem> m_vCfg;
	private String m_strCfgFile;
	/**
	 * Creates the shared set once, when the class loads.
	 */
	static
	{
		try
		{
			if(m_memlock == null) m_memlock = new TreeSet<String>();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException();
		}
	}

	public ConfigFile() {
		m_mapCfg = new LinkedHashMap<String, Integer>();
		m_vCfg = new Vector<ConfigItem>();
		m_strCfgFile = "";
	}
	public void close() {}
	public void open(String strCfgFile) throws Exception
	{
		m_strCfgFile = strCfgFile;

		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader bufferedReader = null;
		try
		{
			fis = new FileInputStream(m_strCfgFile);
			isr = new InputStreamReader(fis);
			bufferedReader = new BufferedReader(isr);

			String line = "";
			while(true)
			{
				line = bufferedReader.readLine();
				if(line == null) break;
				ConfigItem item = new ConfigItem();
				// A line without '=' is kept whole as a comment-only item; the split is at the
				// first '=', so any later '=' stays in the value.
				int pos = line.indexOf(m_cDel);
				if(pos == -1) item.strComment = line;
				else
				{
					item.strKey = line.substring(0, pos).trim();
					item.strValue = line.substring(pos+1).trim();
					// A '#' inside the value starts a trailing comment, e.g. "port = 25 # smtp"
					// gives key "port", value "25", comment "# smtp".
					pos = item.strValue.indexOf(m_cComment);
					if(pos != -1)
					{
						item.strComment = item.strValue.substring(pos).trim();
						item.strValue = item.strValue.substring(0, pos).trim();
					}
				}
				m_vCfg.add(item);
				// Only keyed lines are indexed; comment-only lines are reachable just through
				// m_vCfg.
				if(item.strKey.length() > 0)
					m_mapCfg.put(item.strKey, m_vCfg.size()-1);
			}
		}
		catch(Exception e) { throw e; }
		finally
		{
			try {
				if(bufferedReader != null) bufferedReader.close();
				if(isr != null) isr.close();
				if(fis != null) fis.close();
			} catch(Exception e) { throw e; }
		}
	}
	/**
	 * Returns strDefault only when the key never appeared; a key present with an empty value
	 * returns the empty string.
	 */
	public String getValue(String strKey, String strDefault)
	{
		Integer nIdx = m_mapCfg.get(strKey);
		if(nIdx == null) return strDefault;
		return m_vCfg.get(nIdx).strValue;
	}
	/**
	 * An existing key keeps its line position and trailing comment and gets only the new value, or
	 * throws when bOverWrite is false; a new key is appended after all read lines.
	 */
	public void setValue(String strKey, String strValue, boolean bOverWrite) throws Exception
	{
		Integer nIdx = m_mapCfg.get(strKey);
		if(nIdx != null) {
			if(bOverWrite == false) throw new Exception(strKey + " exists");
			ConfigItem item = m_vCfg.get(nIdx);
			item.strValue = strValue;
		}
		else {
			ConfigItem item = new ConfigItem();
			item.strKey = strKey;
			item.strValue = strValue;
			m_vCfg.add(item);
			m_mapCfg.put(item.strKey, m_vCfg.size()-1);
		}
	}
	public void save() throws Exception
	{
		// The text is written to the config path plus ".tmp"; the same name is the key in
		// m_memlock.
		String strLockFile = m_strCfgFile + ".tmp";
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		FileChannel channel = null;
		FileLock lock = null;
		// Waits up to about 10 seconds for another save of the same file in this JVM before the
		// temp file is opened, then up to 10 more for the OS file lock. The wait lets go of the
		// set, so the other save can remove its name meanwhile.
		int nTry = 0;
		synchronized(m_memlock) {
			while(m_memlock.contains(strLockFile)) {
				if(nTry == 10)
					throw new Exception("fail to mem lock " + strLockFile);
				++nTry;
				// Nothing calls notify on the set, so a waiter rechecks only after each one-second
				// timeout; after ten waits it throws.
				m_memlock.wait(1000);
			}
			m_memlock.add(strLockFile);
		}
		try
		{
			fos = new FileOutputStream(strLockFile);
			channel = fos.getChannel();

			nTry = 0;
			boolean bLocked = false;
			while(!bLocked) {
				// tryLock returns null while another process holds an overlapping lock; the whole
				// range is locked exclusively, with ten one-second retries before giving up.
				lock = channel.tryLock(0, Long.MAX_VALUE, false);
				if(lock != null) { bLocked = true; break; }
				if(nTry == 10)
					throw new Exception("fail to lock " + strLockFile);
				++nTry;
				Thread.sleep(1000);
			}

			osw = new OutputStreamWriter(fos);
			int n = m_vCfg.size();
			for(int i = 0; i < n; ++i) {
				ConfigItem item = m_vCfg.get(i);
				// Keyless items write only their comment, so blank lines come back blank; keyed
				// items become key=value with no spaces around '=', plus a space and the comment
				// if there is one.
				if(item.strKey.length() == 0)
					osw.write(item.strComment + '\n');
				else if(item.strComment.length() == 0)
					osw.write(item.strKey + '=' + item.strValue + '\n');
				else
					osw.write(item.strKey + '=' + item.strValue + ' ' + item.strComment + '\n');
			}
			// The text is flushed while the file is still locked.
			osw.flush();
			// The lock and streams are closed and set to null before the replace, so the temp file
			// is no longer open when renamed and the finally block skips them.
			lock.release();
			lock = null;
			osw.close();
			osw = null;
			channel.close();
			channel = null;
			fos.close();
			fos = null;

			// The original is deleted before the rename; if either step fails an exception is
			// thrown and the written text remains in the temp file.
			File fileDst = new File(m_strCfgFile);
			if(fileDst.delete() == false)
				throw new Exception("fail to delete file " + m_strCfgFile);
			File fileSrc = new File(strLockFile);
			if(fileSrc.renameTo(fileDst) == false)
				throw new Exception("fail to rename " + strLockFile + " -> " + m_strCfgFile);
		}
		catch(Exception e) { throw e; }
		finally
		{
			// Runs on every exit, so a failed save does not leave its name blocking later saves;
			// streams still open after an error are closed here.
			synchronized(m_memlock) {
				m_memlock.remove(strLockFile);
			}
			try {
				if(lock != null) lock.release();
				if(osw != null) osw.close();
				if(channel != null) channel.close();
				if(fos != null) fos.close();
			} catch(Exception e) { throw e; }
		}
	}
}
