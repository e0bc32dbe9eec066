package com.dorterix.chirp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Map;

/**
 * This class controls "lock" files. A lock file in a shared location
 * is held with an operating system file lock, which lets different
 * Java processes coordinate with each other. Within one process a
 * single lock object is kept per location.
 */
public class Lock
{
	public static final String FILE_NAME = "chirp_startup.lock";
	
	private static Map mapLocationToLock = new Hashtable();
	
	private String location;
	private File lockFile;
	private FileOutputStream lockStream;
	private FileLock fileLock;
	
	/**
	 * Factory method for establishing lock sites. There should be
	 * only a single object per lock location per calling environment.
	 * 
	 * @param location The root of the lock site. The application
	 * is allowed to create only one lock per site.
	 * 
	 * @return A lock instance for the site, or null if the location
	 * is not a directory and cannot be created as one.
	 */
	public static Lock obtainLock(String location) throws IOException
	{
		// Returns the cached instance for this exact location string; paths spelled differently
		// get separate objects.
		Lock lock = (Lock)mapLocationToLock.get(location);
		if(lock != null)
			return lock;
		
		File directory = new File(location);
		// Returns null when the location is a file or cannot be created, so callers must handle
		// null.
		if(directory.exists())
		{
			if(!directory.isDirectory())
				return null;
		}
		else
		{
			if(!directory.mkdirs())
				return null;
		}
		
		lock = new Lock(location);
		mapLocationToLock.put(location, lock);
		
		return lock;
	}
	
	/**
	 * The constructor should not be called directly, only called from obtainLock().
	 * 
	 * @param location The directory that holds the lock file.
	 */
	private Lock(String location)
	{
		this.location = location;
	}

	/**
	 * Provides the string passed to obtainLock(), that is the root of the file site.
	 * 
	 * @return The lock site location.
	 */
	public String getLocation()
	{
		return location;
	}
	
	/**
	 * Just tells whether or not this lock instance holds its underlying file locked.
	 * 
	 * @return Whether or not the lock is claimed.
	 */
	public boolean isLocked()
	{
		if(fileLock != null && fileLock.isValid())
			return true;
		
		return false;
	}
	
	/**
	 * Attempt to lock the file, simply returns false if fail.
	 * 
	 * @return Whether or not the attempt to hold the lock file was successful.
	 */
	public boolean tryLock() throws IOException
	{
		// Already holding the lock counts as success, and the file is not reopened.
		if(isLocked())
			return true;
		
		lockFile = new File(location, FILE_NAME);
		if(!lockFile.exists())
			lockFile.createNewFile();

		// Opening the stream truncates the file even when another process holds the lock. The
		// location is written as a marker only.
		lockStream = new FileOutputStream(lockFile);
		lockStream.write(location.getBytes());
		// tryLock() returns null when another process holds the lock, so isLocked() reports false
		// and the stream is closed here, as unlock() skips it. Within one process an overlapping
		// lock throws instead.
		fileLock = lockStream.getChannel().tryLock();
		if(fileLock == null)
			lockStream.close();

		return isLocked();
	}
	
	/**
	 * Release the file lock, clean up all underlying objects. If the file lock is
	 * no longer valid, only the references are cleared.
	 */
	public void unlock()
	{
		if(fileLock != null)
		{
			if(fileLock.isValid())
			{
				
				try
				{
					// Release comes before close and delete; if release throws, the stream stays
					// open and the file remains.
					fileLock.release();
					lockStream.close();
					lockFile.delete();
				}
				catch(IOException ex)
				{}
			}
			
			// References are cleared even for an invalid lock so a later tryLock() starts fresh.
			fileLock = null;
			lockStream = null;
			lockFile = null;
		}
	}
}
