package com.dorterix.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssociationLauncherTest
{
	/**
	 * Path of this JVM's java executable, used both to start the launcher in a child JVM and to
	 * run HostStub as a single source file.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs the launcher while the test listens where the host would, and returns the line sent.
	 */
	private static String send(String... args) throws IOException
	{
		// The listener is bound before the launcher is built, so the launcher's connection finds
		// it; closing it frees port 6879 for the next test.
		try (ServerSocket host = new ServerSocket(6879, 50, InetAddress.getByName("127.0.0.1")))
		{
			new AssociationLauncher(args);
			try (Socket socket = host.accept())
			{
				return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			}
		}
	}

	/**
	 * Starts the launcher in its own JVM, its startup lock in tmpdir and chirp.exec set to exec.
	 */
	static Process startLauncher(File tmpdir, String exec, String... args) throws IOException
	{
		// A separate JVM lets the test read the exit code and output, and the tmpdir property
		// keeps the startup lock file inside the test's temporary folder.
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"),
			"-Djava.io.tmpdir=" + tmpdir, "-Dchirp.exec=" + exec, AssociationLauncher.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls at most 200 times at 100 ms, about 20 seconds, and returns quietly on timeout,
		// leaving the following assertion to fail.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	/**
	 * Ends every process this test JVM started, and what they started, so port 6879 is free again.
	 */
	static void endDescendants()
	{
		ProcessHandle.current().descendants().forEach(process ->
		{
			process.destroy();
			// Joining each exit before going on means no ended child still holds its listening
			// socket when the next test binds the port.
			process.onExit().join();
		});
	}

	@Test
	public void handsFileArgumentsToRunningHost() throws IOException
	{
		// ';' becomes "&;" and '&' becomes "&&", and every field, the type included, ends with
		// ';'.
		assertEquals("ASSOCIATION;a&;b&&c;/home/me/my file.txt;", send("a;b&c", "/home/me/my file.txt"));
	}

	@Test
	public void handsUrlRequestWithoutTheUrlArgument() throws IOException
	{
		// The "-url" argument is dropped, while the URL itself and the arguments after it are
		// kept.
		assertEquals("URL;chirp://open?a=1&&b=2;x;", send("chirp://open?a=1&b=2", "-url", "x"));
	}

	@Test
	public void startsHostWhenNoneAnswers() throws Exception
	{
		File log = new File(folder.getRoot(), "requests.log");
		System.setProperty("chirp.exec", JAVA + " " + new File("stubs/HostStub.java").getAbsolutePath() + " " + log);
		try
		{
			new AssociationLauncher(new String[] {"a;b&c", "my file.txt"});
			waitFor(() -> log.length() > 0);
			assertEquals(List.of("ASSOCIATION [a;b&c, my file.txt]"), Files.readAllLines(log.toPath()));
		}
		finally
		{
			System.clearProperty("chirp.exec");
			endDescendants();
		}
	}

	@Test
	public void exitsWhenHostCannotStart() throws Exception
	{
		Process launcher = startLauncher(folder.getRoot(), new File(folder.getRoot(), "missing").getPath(), "a");
		// Reading to end of stream blocks until the child closes its output, which normally
		// happens when it exits.
		String output = new String(launcher.getInputStream().readAllBytes());
		assertEquals(1, launcher.waitFor());
		assertTrue(output.contains("Unable to connect with host application. Exiting..."));
		// The startup lock taken before the failed start is released and its file removed.
		assertFalse(new File(folder.getRoot(), Lock.FILE_NAME).exists());
	}
}
