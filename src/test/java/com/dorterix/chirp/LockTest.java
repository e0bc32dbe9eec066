/*
 * Checks the startup lock: one shared instance per directory, none for a path that is a plain
 * file, a lock file that exists only while the lock is held, and refusal while another process
 * holds it. The cross-process case reuses the launcher test's helpers to make a child JVM take the
 * lock.
 */
package com.dorterix.chirp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keepsOneLockPerDirectory() throws IOException
	{
		String location = folder.getRoot().getPath();
		assertSame(Lock.obtainLock(location), Lock.obtainLock(location));
		// folder.newFile() creates a regular file, so this location is not a directory and no lock
		// is returned.
		assertNull(Lock.obtainLock(folder.newFile().getPath()));
	}

	@Test
	public void holdsTheFileUntilUnlocked() throws IOException
	{
		Lock lock = Lock.obtainLock(folder.getRoot().getPath());
		File file = new File(folder.getRoot(), Lock.FILE_NAME);
		assertTrue(lock.tryLock());
		assertTrue(lock.isLocked() && file.exists());
		lock.unlock();
		assertFalse(lock.isLocked() || file.exists());
	}

	@Test
	public void refusesALockAnotherProcessHolds() throws Exception
	{
		// With no host to reach, the launcher takes the startup lock, starts chirp.exec and keeps
		// retrying while it holds the lock.
		Process launcher = AssociationLauncherTest.startLauncher(folder.getRoot(), "sleep 60", "a");
		try
		{
			// A child of the launcher showing up means chirp.exec has started, so the launcher
			// already holds the lock.
			AssociationLauncherTest.waitFor(() -> launcher.descendants().findAny().isPresent());
			assertFalse(Lock.obtainLock(folder.getRoot().getPath()).tryLock());
		}
		finally
		{
			AssociationLauncherTest.endDescendants();
		}
	}
}
