/*
 * Scans one queue directory and splits its entries into queue items and everything else, where a
 * queue item is a .db file with a same-named .eml file. The constructor does all the work at once:
 * it checks the directory, indexes the .db files and .eml base names, pairs them, records the
 * oldest paired .db time, then sorts both lists. getQDirList builds one instance per numbered
 * subdirectory.
 */
package QuariRix.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueueDir
{
	static Env env = Env.getInstance();
	public final String   name;
	public final String   path;
	public final long     oldest;
	public final List<QueueItem> qList;
	public final List<QueueItem> nonQList;

	/**
	 * static method, generate list of queue directory object(branch of tree directory)
	 * @return List of queue directory
	 * @throws Exception
	 */
	public static List<QueueDir> getQDirList() throws Exception
	{
		List<QueueDir> qDirList = new ArrayList<QueueDir>();
		int n = env.getQCount();
		for (int i = 0 ; i < n ; i++ )
		{
			// Each subdirectory name is the index zero-padded to three digits and appended to the
			// queue path, so index 7 gives a path ending in 007.
			String qPath = env.getQPath()+String.format("%03d", i) ;
			qDirList.add(new QueueDir(qPath));
		}
		return qDirList;
	}

	/**
	 * Constructor
	 * @param dirPath
	 * @throws Exception
	 */
	public QueueDir (String dirPath) throws Exception
	{
		File dir = new File(dirPath) ;

		if (!dir.exists())
		{
			throw new Exception(dirPath + " not exist");
		}
		else if (!dir.isDirectory())
		{
			throw new Exception(dirPath + " is not directory");
		}
		
		name = dir.getName();
		String absPath = dir.getAbsolutePath();
		// This makes path always end with a slash, so a file name can be appended to it directly.
		if (!absPath.endsWith("/"))
		{
			absPath += "/";
		}
		path = absPath;

		// get list of .db & .eml file
		
		File[] files;
		Set<File>   dbList  = new HashSet<File>();   
		Set<String> emlList = new HashSet<String>();
		files = dir.listFiles();
		int len =  files.length;
		
		for (int i = 0 ; i < len ; i++)
		{
			String fName = files[i].getName();
			if (fName.endsWith(".db")) 
			{
				dbList.add(files[i]);
			}
			else if (fName.endsWith(".eml")) 
			{
				// Only the base name is kept, so msg1.eml becomes msg1 and can be matched against
				// .db base names.
				emlList.add(fName.substring(0, fName.length()-4));
			}
		}
		
		long oldestTmp = Long.MAX_VALUE;
		
		qList = new ArrayList<QueueItem>();
		List<String> qNameList = new ArrayList<String>();
		for (File db : dbList)
		{
			String filename = db.getName();
			filename = filename.substring(0, filename.length() - 3);
			if (emlList.contains(filename))
			{
				String itemPath = db.getParent() + "/"  + filename;
				File eml = new File(itemPath+".eml");
				// An item's size comes from its .eml file, but its time comes from the .db
				// modification time.
				QueueItem item = new QueueItem(filename, itemPath, eml.length(), db.lastModified());

				qList.add(item);
				qNameList.add(filename);
				
				if (oldestTmp > item.lastTime)
				{
					oldestTmp = item.lastTime;
				}
			}
		}
		
		// If no pair was found, the sentinel is still untouched and oldest is reported as 0.
		if (oldestTmp == Long.MAX_VALUE)
		{
			oldest = 0;
		}
		else
		{
			oldest = oldestTmp;
		}

		nonQList = new ArrayList<QueueItem>();

		len = files.length;
		for (int i = 0 ; i < len; i++)
		{
			File file = files[i];
			String fName = file.getName();
			int lastDotPos = fName.lastIndexOf('.');
			// A dot at index 0, as in .lock, also counts as having no extension here.
			if (lastDotPos <= 0)
			{
				// files without an extension are never queue items
				nonQList.add(new QueueItem(file.getName(), file.getAbsolutePath(), file.length(),file.lastModified()));
				continue ;
			}

			fName = fName.substring(0, lastDotPos);
			// Any file sharing a paired item's base name is excluded, not only its .db and .eml,
			// so msg1.tmp is dropped when msg1 is paired.
			if (qNameList.contains(fName))
			{
				continue;
			}
			
			nonQList.add(new QueueItem(file.getName(), file.getAbsolutePath(),file.length(),file.lastModified()));
		}

		// QueueItem orders by lastTime ascending, so both lists end up oldest first.
		Collections.sort(qList);
		Collections.sort(nonQList);
	}
}
