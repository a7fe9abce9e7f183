/*
 * Immutable record of one file, ordered by lastTime so that sorting puts the oldest first.
 */
package QuariRix.lib;

public class QueueItem implements Comparable<QueueItem>
{
	public final String name;
	public final String path;
	public final long   size;
	public final long   lastTime;
	public QueueItem(String _name, String _path, long _size, long _lastTime)
	{
		name = _name;
		path = _path;
		size = _size;
		lastTime = _lastTime;
	}

	public int compareTo(QueueItem him)
	{
		// Returns only -1, 0 or 1, by the sign of the difference.
		long l = lastTime - him.lastTime ;
		if (l < 0)
		{
			return -1;
		}
		else if (l > 0)
		{
			return 1;
		}
		else
		{
			return 0;
		}	
	}
}
