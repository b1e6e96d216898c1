package Communication.Tcp;

import Common.AtolaLogger;
import Common.ByteArrayList;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommandReceivedEventObject;
import Communication.CommunicationException;
import Communication.DataPacket;
import Communication.ICommandListener;
import Communication.QuickCommandReceivedEventObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HexFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The unit's TCP server: one port (setting unit.tcp.port). A connection's first byte names its channel;
 * then frames of a 4-byte little-endian length and a payload go both ways. The client sends requests on
 * the command, information, quick and GPIO channels and gets each response on the same connection; the
 * server pushes on the notify and large channels, and makes its own requests to the client, one at a time,
 * on the server-call channel.
 */
public final class TcpPacketManager
{
	/**
	 * Channel bytes: Open accepts 0..6, serves requests on 0..GPIO, and ResetAllContinuousSockets
	 * closes NOTIFY and above, so the order matters.
	 */
	public static final byte COMMAND = 0, INFORMATION = 1, QUICK = 2, GPIO = 3, NOTIFY = 4, LARGE = 5, SERVER_CALL = 6;

	/**
	 * Volatile, so Instance() sees the manager set by Initialize without taking the lock.
	 */
	private static volatile TcpPacketManager __Instance;

	private final ICommandListener __Listener;
	private final Object __Serializer;
	private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
	private final ServerSocket __Server;
	/**
	 * Copy-on-write, so pushes can iterate while connection threads add and remove, and entries
	 * can be removed inside a loop.
	 */
	private final CopyOnWriteArrayList<Connection> __Connections = new CopyOnWriteArrayList<Connection>();
	/**
	 * Serializes server calls, so each answer read belongs to the request just written.
	 */
	private final Object __CallLock = new Object();
	/**
	 * IP of the last client on the command channel; stays empty until the first one connects.
	 */
	private volatile String __UserIP = "";

	private TcpPacketManager(ICommandListener listener, Object serializer) throws IOException
	{
		__Listener = listener;
		__Serializer = serializer;
		__Server = new ServerSocket();
		// Must be set before bind so that reopening after Stop can bind the port again.
		__Server.setReuseAddress(true);
		__Server.bind(new InetSocketAddress(Integer.getInteger("unit.tcp.port", 5100)));

		// not a daemon: the open server keeps the program running
		Thread acceptor = new Thread(this::Accept, "TcpPacketManager");
		acceptor.start();
	}

	/**
	 * Opens the server; a server that is already open is stopped first.
	 *
	 * @param serializer what quick commands are read with (handed to the listener as it is)
	 */
	public static synchronized void Initialize(ICommandListener listener, Object serializer) throws TcpCommunicationException
	{
		if (listener == null)
			throw new IllegalArgumentException("listener");

		// The old server is closed first so that it releases the port.
		if (__Instance != null)
			__Instance.Stop();

		try
		{
			__Instance = new TcpPacketManager(listener, serializer);
		}
		catch (IOException e)
		{
			throw new TcpCommunicationException("Cannot open the TCP port", e);
		}
	}

	public static TcpPacketManager Instance()
	{
		if (__Instance == null)
			throw new IllegalStateException("TcpPacketManager is not initialized");

		return __Instance;
	}

	private void Accept()
	{
		while (!__Server.isClosed())
		{
			try
			{
				Socket socket = __Server.accept();
				// Each connection gets its own daemon thread, because reading the channel byte
				// blocks and would otherwise stall accept.
				Thread opener = new Thread(() -> Open(socket), "TcpConnection");
				opener.setDaemon(true);
				opener.start();
			}
			catch (IOException e)
			{
				// Stop closes the server and accept then throws; this is not logged.
				if (!__Server.isClosed())
					AtolaLogger.Write(e);
			}
		}
	}

	/**
	 * Reads the channel byte of a new connection; serves it when it is a request channel.
	 */
	private void Open(Socket socket)
	{
		try
		{
			socket.setTcpNoDelay(true);
			// Read from the raw stream before Connection buffers it. A result of -1 (end of
			// stream) or a value above 6 is rejected.
			int channel = socket.getInputStream().read();
			if (channel < COMMAND || channel > SERVER_CALL)
			{
				socket.close();
				return;
			}

			Connection connection = new Connection(socket, (byte) channel);
			String ip = socket.getInetAddress().getHostAddress();
			// Computed before the add, so the new connection is not counted. A second command
			// connection from the same IP raises no ConnectionEstablished, but a different IP
			// always raises one.
			boolean newClient = channel == COMMAND
					&& (!ip.equals(__UserIP) || __Connections.stream().noneMatch(c -> c.__Channel == COMMAND));
			__Connections.add(connection);

			if (channel == COMMAND)
				__UserIP = ip;

			if (newClient)
				__Listener.ConnectionEstablished();

			// The push and server-call channels are not read here; answers on the server-call
			// channel are read by SendCommandWithAnswer.
			if (channel <= GPIO)
				Serve(connection);
		}
		catch (Throwable e)
		{
			AtolaLogger.Write(e);
		}
	}

	/**
	 * Reads the requests of one connection and hands them to the listener, one after the other.
	 */
	private void Serve(Connection connection)
	{
		try
		{
			byte[] frame;
			// Requests are handled in order on this thread; the next frame is read only after
			// Dispatch returns.
			while ((frame = ReadFrame(connection.__Input)) != null)
				Dispatch(connection, frame);
		}
		catch (IOException e)
		{
			// the client closed the connection
		}
		finally
		{
			connection.Close();
			__Connections.remove(connection);
		}
	}

	private void Dispatch(Connection connection, byte[] frame)
	{
		RequestResponseLink link = new RequestResponseLink(connection);
		// Stays empty if the name cannot be read; the error answer then carries "?".
		String name = "";
		try
		{
			name = __Formatter.DeserializeCommandName(frame);

			// Quick and GPIO requests are offered to the listener first; a false return falls
			// through to full deserialization.
			if ((connection.__Channel == QUICK || connection.__Channel == GPIO)
					&& __Listener.QuickCommandReceived(new QuickCommandReceivedEventObject(name, frame, __Serializer, link)))
				return;

			CommandReceivedEventObject event = new CommandReceivedEventObject(__Formatter.Deserialize(frame), link);

			if (connection.__Channel == INFORMATION)
				__Listener.InformationRequestReceived(event);
			else
				__Listener.CommandReceived(event);
		}
		catch (Throwable e)
		{
			AtolaLogger.Write(e);
			// The error answer has indices 0, the exception flag set and e.toString() as its only
			// parameter, so the request still gets a response.
			DataPacket error = new CommandPacketAdapter().TransformToDataPacket(new CommandPacket(
					name.isEmpty() ? "?" : name, (byte) 0, (byte) 0, (byte) 0, true, new Object[] { e.toString() }));
			link.SetResponsePacket(error);
			Send(link);
		}
	}

	/**
	 * Sends the response of the link back by the connection its request came by.
	 */
	public void Send(RequestResponseLink link)
	{
		// A raw response takes precedence over a packet.
		byte[] data = link.Response() != null ? link.Response().ToArray() : __Formatter.Serialize(link.ResponsePacket());
		// A failed write has already closed the socket; removing the connection keeps it out of
		// later pushes.
		if (!link.__Connection.Write(data))
			__Connections.remove(link.__Connection);
	}

	/**
	 * All the Send variants are the same, because each link carries its own connection.
	 */
	public void SendInformation(RequestResponseLink link)
	{
		Send(link);
	}

	public void SendToGPIO(RequestResponseLink link)
	{
		Send(link);
	}

	public void SendQuickCommand(RequestResponseLink link)
	{
		Send(link);
	}

	public void SendQuickCommandToGPIO(RequestResponseLink link)
	{
		Send(link);
	}

	public void Notify(DataPacket packet)
	{
		SendToChannel(NOTIFY, __Formatter.Serialize(packet));
	}

	public void SendQuickCommandToLarge(ByteArrayList data)
	{
		SendToChannel(LARGE, data.ToArray());
	}

	private void SendToChannel(byte channel, byte[] data)
	{
		// Connections whose write fails are dropped during the loop.
		for (Connection connection : __Connections)
			if (connection.__Channel == channel && !connection.Write(data))
				__Connections.remove(connection);
	}

	private Connection ServerCallConnection()
	{
		// The last server-call connection in the list is used, which is the one added most
		// recently.
		Connection result = null;
		for (Connection connection : __Connections)
			if (connection.__Channel == SERVER_CALL)
				result = connection;
		return result;
	}

	/**
	 * Sends a request to the client on the server-call channel and waits for its answer.
	 *
	 * @return the answer, or null when no client is connected or the connection was lost
	 */
	public byte[] SendCommandWithAnswer(ByteArrayList data) throws CommunicationException
	{
		return SendCommandWithAnswer(data, null);
	}

	/**
	 * @param expectedName the name the answer must have
	 * @throws CommunicationException when the answer has another name
	 */
	public byte[] SendCommandWithAnswer(ByteArrayList data, String expectedName) throws CommunicationException
	{
		byte[] answer = null;
		// The lock is held across the write and the read, so concurrent callers wait. The read
		// blocks until the client answers or the stream ends; no timeout is set here.
		synchronized (__CallLock)
		{
			Connection connection = ServerCallConnection();
			if (connection == null)
				return null;

			try
			{
				if (connection.Write(data.ToArray()))
					answer = ReadFrame(connection.__Input);
			}
			catch (IOException e)
			{
				AtolaLogger.Write(e);
			}

			// No answer means the write failed, the stream ended, or the read threw. The
			// connection is dropped so the next call finds the client's new one.
			if (answer == null)
			{
				connection.Close();
				__Connections.remove(connection);
				return null;
			}
		}

		// Checked after the lock is released; on a mismatch the answer is already consumed and is
		// lost to the caller.
		String name = __Formatter.DeserializeCommandName(answer);
		if (expectedName != null && !expectedName.equals(name))
			throw new CommunicationException("Answer " + name + " to command " + expectedName);

		return answer;
	}

	/**
	 * Sends a request to the client on the server-call channel; the client does not answer it.
	 */
	public void SendCommandWithoutAnswer(ByteArrayList data, boolean throwCommunicationException) throws CommunicationException
	{
		// Not under __CallLock; Connection.Write still keeps each frame whole.
		Connection connection = ServerCallConnection();
		if (connection != null && connection.Write(data.ToArray()))
			return;

		if (connection != null)
			__Connections.remove(connection);

		if (throwCommunicationException)
			throw new CommunicationException("Connection lost");

		AtolaLogger.WriteWarning("Command to the client not sent: no connection");
	}

	/**
	 * Closes the notify, large and server-call connections; the client opens them anew.
	 */
	public void ResetAllContinuousSockets()
	{
		for (Connection connection : __Connections)
		{
			// Matches NOTIFY, LARGE and SERVER_CALL.
			if (connection.__Channel >= NOTIFY)
			{
				connection.Close();
				__Connections.remove(connection);
			}
		}
	}

	public String GetConnectedUserIP()
	{
		return __UserIP;
	}

	/**
	 * The unit's address as the client reaches it, or else the first IPv4 address of an interface that is up.
	 */
	public String GetLocalIP()
	{
		// The local address of a command connection is the address the client reached the unit by.
		for (Connection connection : __Connections)
			if (connection.__Channel == COMMAND)
				return connection.__Socket.getLocalAddress().getHostAddress();

		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp() && !ni.isLoopback())
					for (InetAddress address : Collections.list(ni.getInetAddresses()))
						if (address instanceof Inet4Address)
							return address.getHostAddress();
		}
		catch (IOException e)
		{
			AtolaLogger.Write(e);
		}
		// Used when no interface qualifies or listing them fails.
		return "127.0.0.1";
	}

	public void Stop()
	{
		try
		{
			// Closing the server ends Accept; closing the sockets makes each Serve loop end and
			// remove its connection.
			__Server.close();
		}
		catch (IOException e)
		{
			AtolaLogger.Write(e);
		}
		for (Connection connection : __Connections)
			connection.Close();
		__Connections.clear();
	}

	/**
	 * Decrypts the new root password (AES/CBC/PKCS5Padding, the 16-byte IV first, with the unit's key
	 * from the setting unit.root.key in hex) and sets it with the tool of the setting unit.passwd.tool
	 * (default chpasswd), which reads "root:password" on its input.
	 *
	 * @return whether the tool succeeded
	 */
	public static boolean ChangeRootPassword(byte[] encrypted)
	{
		String key = System.getProperty("unit.root.key", "");
		// At least 32 bytes: the 16-byte IV plus one 16-byte AES block. The hex key must decode to
		// 16, 24 or 32 bytes, or init throws and false is returned; e.g. 32 hex digits give an
		// AES-128 key.
		if (key.isEmpty() || encrypted == null || encrypted.length < 32)
			return false;

		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"),
					new IvParameterSpec(encrypted, 0, 16));
			String password = new String(cipher.doFinal(encrypted, 16, encrypted.length - 16), StandardCharsets.UTF_8);

			// A ':' or a line break would change the "root:password" line the tool reads.
			if (password.isEmpty() || password.contains(":") || password.contains("\n") || password.contains("\r"))
				return false;

			// The setting is split on whitespace into the program and its arguments; no shell is
			// involved.
			Process process = new ProcessBuilder(System.getProperty("unit.passwd.tool", "chpasswd").trim().split("\\s+"))
					.redirectErrorStream(true).start();
			// Closing the stream gives the tool end of input so it can finish.
			try (OutputStream in = process.getOutputStream())
			{
				in.write(("root:" + password + "\n").getBytes(StandardCharsets.UTF_8));
			}
			// The merged output is drained so the tool cannot block on a full pipe before it
			// exits.
			process.getInputStream().readAllBytes();
			return process.waitFor() == 0;
		}
		catch (Exception e)
		{
			AtolaLogger.Write(e);
			return false;
		}
	}

	/**
	 * @return the payload of the next frame, or null at the end of the stream
	 */
	public static byte[] ReadFrame(InputStream in) throws IOException
	{
		byte[] header = in.readNBytes(4);
		// End of stream before a header returns null; a partial header throws EOFException.
		if (header.length == 0)
			return null;
		if (header.length < 4)
			throw new EOFException();

		// Example: header bytes 10 00 00 00 give 16. A set top bit makes the length negative, and
		// it is rejected.
		int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (length < 0)
			throw new IOException("Bad frame length " + length);

		byte[] payload = in.readNBytes(length);
		if (payload.length < length)
			throw new EOFException();
		return payload;
	}

	public static void WriteFrame(OutputStream out, byte[] payload) throws IOException
	{
		// The header goes first, and the flush sends the frame at once.
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(payload.length).array());
		out.write(payload);
		out.flush();
	}

	/**
	 * One client connection and the channel it serves.
	 */
	static final class Connection
	{
		final Socket __Socket;
		final byte __Channel;
		final InputStream __Input;
		private final OutputStream __Output;

		Connection(Socket socket, byte channel) throws IOException
		{
			__Socket = socket;
			__Channel = channel;
			// All reads must go through this buffered stream; reading the socket's own stream
			// would miss bytes already buffered.
			__Input = new java.io.BufferedInputStream(socket.getInputStream());
			__Output = socket.getOutputStream();
		}

		/**
		 * @return false when the connection is lost; it is then closed
		 */
		synchronized boolean Write(byte[] payload)
		{
			try
			{
				WriteFrame(__Output, payload);
				return true;
			}
			catch (IOException e)
			{
				// Closing makes a reader blocked on this socket stop.
				Close();
				return false;
			}
		}

		void Close()
		{
			try
			{
				__Socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}
}
