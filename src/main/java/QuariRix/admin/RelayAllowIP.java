/*
 * Keeps a set of allowed relay IP strings in memory and loads and saves it as a text file with one
 * entry per line. open reads the file into the set, add, remove and update change only the
 * in-memory set, and save writes the whole set to a temporary file that then replaces the data
 * file. Both open and save first take a marker in a set shared by every instance, so within one
 * JVM a load and a save never overlap; save also holds an OS file lock on the temporary file while
 * writing. Edits are kept only in memory until save is called.
 */
package QuariRix.admin;

import QuariRix.lib.Env;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

public class RelayAllowIP {
	Env env=Env.getInstance();
	/**
	 * Entries are stored trimmed, so the same address given with and without surrounding spaces
	 * counts once; save writes them in HashSet order, not insertion order.
	 */
	HashSet<String> m_listAllowIP=new HashSet<String>();
	
    /**
     * Static so that all instances share it: it is both the monitor for memLock and memUnlock and
     * the holder of the lockID marker.
     */
    private static TreeSet<String> m_memlock;
    private static final String lockID="relay_allow_ip";
    static
    {
    	try
    	{
	    	if (m_memlock==null)
	    	{
				m_memlock=new TreeSet<String>();
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		throw new RuntimeException();
    	}
    }
    
    private String m_strDataPath=null;

    public RelayAllowIP()
    throws Exception
    {
		// The install path is joined with no separator added, so it must end with one; for example
		// "/opt/q/" gives "/opt/q/data/relay_allow_ip.dat".
		m_strDataPath=env.getInstallPath()+"data/"+lockID+".dat";
    }
    
    void memLock()
    throws Exception
    {
		// While the marker is present, this checks again each second, for up to about 10 seconds,
		// before adding it; the wait lets go of the set, so the holder can remove it meanwhile.
		int i=0;
		synchronized (m_memlock)
		{
			// lock이 name을 포함하고 있는지 확인
			while (m_memlock.contains(lockID))
			{
				// The first ten times the marker is found, the loop waits; the eleventh time it
				// throws without adding the marker.
				if (i==10)
				{
					throw new Exception("fail to mem lock");
				}
				++i;
				m_memlock.wait(1000);
			}
			m_memlock.add(lockID);
		}
    }
    /**
     * No notify is sent, so a thread waiting in memLock sees the removal only when its one-second
     * wait runs out.
     */
    void memUnlock()
    {
		synchronized (m_memlock)
		{
			m_memlock.remove(lockID);
		}
    }
    
    /**
     * Adds to the current set without clearing it, so calling open twice on one instance merges
     * both reads.
     */
    public void open()
    throws Exception
    {
    	String strTemp;
    	FileInputStream fis=null;
		InputStreamReader isr=null;
		BufferedReader bufferedReader=null;
		// Called before the try so that, if the marker cannot be taken, the finally block does not
		// remove a marker another caller still holds.
		memLock();
		try
		{
			fis=new FileInputStream(m_strDataPath);
			isr=new InputStreamReader(fis);
			bufferedReader=new BufferedReader(isr);
			while(true)
			{
				strTemp=bufferedReader.readLine();
				if(strTemp==null){break;}
				strTemp=strTemp.trim();
				if (strTemp.length()==0) continue;
				
				// Lines whose first non-blank character is '#' are treated as comments and
				// skipped.
				if (strTemp.charAt(0)=='#') continue;
				
				m_listAllowIP.add(strTemp.trim());
			}
		}
		catch (FileNotFoundException e1)
		{
		}
		catch(Exception e1)
		{
		    throw e1;
		}
		finally
		{
		    try
		    {
		    	if (bufferedReader!=null) bufferedReader.close();
		    	if (isr!=null) isr.close();
		    	if (fis!=null) fis.close();
		    	memUnlock();
		    }
		    catch(Exception e1)
		    {
		    	throw e1;
		    }
		}
    	
    	return;
    }
    public void save()
    throws Exception
    {
    	// Writing goes to a separate ".tmp" file, so the data file is not replaced until the full
    	// list has been written.
    	String strTempFile=m_strDataPath+".tmp";
    	FileOutputStream fos=null;
    	OutputStreamWriter osw=null;
        FileChannel channel=null;
        FileLock lock=null;
        memLock();
	    try
	    {
	        fos=new FileOutputStream(strTempFile);
	        // file lock
	        channel=fos.getChannel();
			int i=0;
			boolean bLocked=false;
			while(!bLocked)
			{
				// tryLock returns null while another process holds an overlapping lock, so the
				// loop retries once a second and gives up after ten retries.
				lock=channel.tryLock(0,Long.MAX_VALUE,false);
		        if (lock!=null)
		        {
		        	bLocked=true;
		            break;
		        }
				if (i==10)
				{
					throw new Exception("fail to lock "+strTempFile);
				}
				else
				{
					++i;
					Thread.sleep(1000);
				}
			}

	    	osw=new OutputStreamWriter(fos);
	    	Iterator<String> it=m_listAllowIP.iterator();
			String key=null;
	    	while(it.hasNext())
	    	{
				key=it.next();
	    		osw.write(key.trim()+'\n');
	    	}
	    	// Set to null after release so the finally block does not release it again; the same
	    	// holds for the streams closed below.
	    	lock.release();
	    	lock=null;
	    	
	    	osw.close();
	    	osw=null;
	    	channel.close();
	    	channel=null;
	    	fos.close();
	    	fos=null;
	    	
	    	File fileDst=new File(m_strDataPath);
	    	// The old file is deleted first because File.renameTo can fail when the target exists
	    	// on some platforms.
	    	if (fileDst.exists() && !fileDst.delete())
	    	{
	    		throw new Exception("fail to delete file "+m_strDataPath);
	    	}
	    	File fileSrc=new File(strTempFile);
	    	if (!fileSrc.renameTo(fileDst))
	    	{
	    		// rename 이 되지 않았으면... 이제는 값을 읽어들일 방법이 없네...
	    		throw new Exception("fail to rename "+strTempFile+" -> "+m_strDataPath);
	    	}
	    }
	    catch(Exception e)
	    {
	    	throw e;
	    }
	    finally
	    {
        	if (lock!=null) lock.release();
	    	if (osw!=null) osw.close();
	    	if (channel!=null) channel.close();
	    	if (fos!=null) fos.close();
	    	memUnlock();
	    }
    }
    public void close()
    {
    }
    public void add(String strAllowIP)
    throws Exception
    {
    	m_listAllowIP.add(strAllowIP.trim());
    }
    public void remove(String strAllowIP)
    throws Exception
    {
    	// Only the trimmed form is removed, matching how add stores entries.
    	m_listAllowIP.remove(strAllowIP.trim());	
    }
    /**
     * Removing an address that is absent changes nothing, so update then simply adds the new one.
     */
    public void update(String strOldIP,String strNewIP)
    throws Exception
    {
    	remove(strOldIP);
    	add(strNewIP);
    }
    public HashSet<String> getList()
    throws Exception
    {
    	// Returns the live set, not a copy, so changes made through it are written by the next
    	// save.
    	return m_listAllowIP;
    }
}
