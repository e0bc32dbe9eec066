package com.dorterix.chirp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class will attempt to connect to a host Chirp application. If
 * it cannot find a running instance, it will start the application,
 * then send whatever URL or command line arguments must have been
 * supplied from a file associate launch.
 *
 */
public class AssociationLauncher
{
	private static final String URL_ARG = "-url";
	
	// The size of the delay between connect attempts.
	private static final long HOST_STARTUP_DELAY = 5000;
	
	// The number of times we will try to connect before giving up.
	// (We essentially give up after HOST_STARTUP_DELAY * MAX_TRIES ms.)
	private static final int MAX_TRIES = 30;
	
	private Lock startupLock;
	
	/**
	 * @param args
	 * All arguments other than -url are passed to the host application
	 * through a socket connection. If -url is present, they are sent
	 * as a URL request instead of a file association.
	 */
	public static void main(String[] args)
	{
		new AssociationLauncher(args);   
	}

	public AssociationLauncher(String[] args)
	{
		Socket socket = null;
		PrintWriter writer = null;
		
		socket = connect();

		// Exits before any message is built, so nothing is sent when no host can be reached.
		if (socket == null)
		{
			System.out.println("Unable to connect with host application. Exiting...");
			System.exit(1);
		}
		
		try
		{
			boolean url = false;
			// Every "-url" is removed wherever it appears, and a single one switches the whole
			// message to a URL request.
			List data = new ArrayList();
			for (int i = 0; i < args.length; i++)
			{
				if (URL_ARG.equals(args[i]))
					url = true;
				else
					data.add(args[i]);
			}
			writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			StringBuffer buffer;
			if (url)
				buffer = new StringBuffer("URL;");
			else
				buffer = new StringBuffer("ASSOCIATION;");
			for (Iterator i = data.iterator(); i.hasNext(); )
			{
				String arg = (String)i.next();
				// Escapes '&' before ';' so the receiver can split on unescaped ';'. Reversing the
				// order would double the '&' just added for each ';'. Example: "a;b&c" becomes
				// "a&;b&&c".
				arg = arg.replaceAll("&", "&&").replaceAll(";", "&;");
				buffer.append(arg);
				buffer.append(';');
			}
			// One line per request: a type tag, then each argument followed by ';'.
			writer.println(buffer.toString());
			writer.flush();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (Exception ex)
			{}
			try
			{
				if (socket != null)
					socket.close();
			}
			catch (Exception ex)
			{}
		}
	}

	/**
	 * Connects to the host Chirp client, starting the client if necessary.
	 * 
	 * @return The socket used for communication with the client.
	 */
	private Socket connect()
	{
		int tries = 0;
		Socket socket = null;
		
		socket = createSocket();
		if (socket != null)
			return socket;

		if (!startHost())
			return null;

		while (socket == null)
		{
			try
			{
				Thread.sleep(HOST_STARTUP_DELAY);
			}
			catch (InterruptedException ex)
			{
				// An interrupt stops retrying at once; the lock is still released below and null
				// is returned.
				break;
			}
			socket = createSocket();
			// Counts only failed retries after the first sleep, so up to 31 attempts follow
			// startup, about 155 seconds at 5000 ms each.
			if (socket == null && (++tries > MAX_TRIES))
				break;
		}
		// Reached after both a successful and a failed retry loop, so a lock taken in startHost()
		// is always released here.
		releaseHostLock();

		return socket;
	}
	
	/**
	 * Tries to create a connection with the host client.
	 */
	private Socket createSocket()
	{
		try
		{
			return new Socket("127.0.0.1", 6879);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Releases the host startup lock.
	 */
	private void releaseHostLock()
	{
		if (startupLock != null)
		{
			startupLock.unlock();
			startupLock = null;
		}
	}
	
	/**
	 * Starts the Chirp host client. Uses a shared file lock to avoid
	 * race conditions.
	 * 
	 * @return Returns true for success or false for failure.
	 */
	private boolean startHost()
	{
		try
		{
			startupLock = Lock.obtainLock(System.getProperty("java.io.tmpdir"));
			// Another launcher holds the lock and is already starting the host
			if(!startupLock.tryLock())
				return true;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		String exec = System.getProperty("chirp.exec");
		try
		{
			// Starting the host is not waited on; connect() polls the socket instead. A null
			// chirp.exec property makes exec throw an unchecked exception, not IOException.
			Runtime.getRuntime().exec(exec);
			return true;
		}
		catch(IOException ex)
		{
			releaseHostLock();
			return false;
		}
	}
}
