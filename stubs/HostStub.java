/*
 * Stand-in for the host application, which is another program and not part of this project.
 * It listens on 127.0.0.1 port 6879 until it is ended, reads the one request line of each
 * connection, decodes it and writes the type, a space and the decoded arguments as one line to
 * FILE (appended), or to standard output when FILE is not given.
 *
 * Run with: java stubs/HostStub.java [FILE]
 */
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class HostStub
{
	public static void main(String[] args) throws IOException
	{
		PrintStream out = args.length > 0 ? new PrintStream(new FileOutputStream(args[0], true), true) : System.out;
		try (ServerSocket server = new ServerSocket(6879, 50, InetAddress.getByName("127.0.0.1")))
		{
			while (true)
			{
				try (Socket socket = server.accept())
				{
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					if (line != null)
						out.println(decode(line));
				}
			}
		}
	}

	// Splits the line on each ';' that no '&' escapes, and turns "&&" back into '&' and "&;"
	// into ';'. The first part is the request type.
	private static String decode(String line)
	{
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '&' && i + 1 < line.length())
				part.append(line.charAt(++i));
			else if (c == ';')
			{
				parts.add(part.toString());
				part.setLength(0);
			}
			else
				part.append(c);
		}
		return parts.get(0) + " " + parts.subList(1, parts.size());
	}
}
