package Communication;

import Common.AtolaLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Discovery: listens on the port of the setting unit.discovery.port (default 5101), joined to the group of
 * the setting unit.discovery.group (default 239.255.51.1) on the given Ethernet device, and answers each
 * datagram, to its sender, with the unit's IPv4 address on that device as text.
 */
public class MulticastServerThread extends Thread
{
	private final MulticastSocket __Socket;
	private final NetworkInterface __Device;

	public MulticastServerThread(String ethDevice) throws IOException
	{
		super("MulticastServerThread");
		// A daemon, so an open discovery socket does not keep the program running.
		setDaemon(true);

		__Device = NetworkInterface.getByName(ethDevice);
		if (__Device == null)
			throw new IOException("No network device " + ethDevice);

		__Socket = new MulticastSocket(Integer.getInteger("unit.discovery.port", 5101));
		__Socket.joinGroup(new InetSocketAddress(InetAddress.getByName(System.getProperty("unit.discovery.group",
				"239.255.51.1")), 0), __Device);
	}

	@Override
	public void run()
	{
		// One buffer is reused for every request; its content is ignored and only the sender's
		// address is used.
		byte[] buffer = new byte[512];
		while (!__Socket.isClosed())
		{
			try
			{
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				__Socket.receive(request);

				// The address is looked up anew for each request, so a changed address is picked
				// up; with no IPv4 address the answer is empty.
				byte[] answer = Address().getBytes(StandardCharsets.UTF_8);
				__Socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
			}
			catch (IOException e)
			{
				// Stop closes the socket and receive then throws; this is the normal exit, so it
				// is not logged.
				if (!__Socket.isClosed())
					AtolaLogger.Write(e);
			}
		}
	}

	private String Address()
	{
		for (InetAddress address : Collections.list(__Device.getInetAddresses()))
			if (address instanceof Inet4Address)
				return address.getHostAddress();
		return "";
	}

	public void Stop()
	{
		__Socket.close();
	}
}
