package Stubs;

import Common.Block;
import Common.Enums.DiskResult;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.Tcp.TcpPacketManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.Inflater;

/**
 * Stand-in for the desktop client that commands the unit (not part of this program). It talks the
 * unit's protocol with the project's own Communication classes: it sends any command with typed
 * parameters and prints the answer, and during imaging it does the client's part from its own map of
 * the range (class Imaging). Usage:
 * <pre>
 * UnitClient HOST PORT [--channel=command|information|quick|gpio] COMMAND [type:value ...]
 *     types: null, bool, byte, short, int, long, float, double, char, str, bytes (hex),
 *     enum (Server.Class.Name.CONSTANT), block (LBA,COUNT)
 * UnitClient HOST PORT --notify                                  prints the notifications
 * UnitClient HOST PORT --image START END SECTOR_SIZE [TARGET ...]  serves an imaging until IF
 * UnitClient HOST DISCOVERY_PORT --discover                       prints the unit's discovery answer
 * </pre>
 */
public class UnitClient implements Closeable
{
	/** The client's names for the server's classes (server name, client name). */
	private static final String[] CLASS_NAMES = { "Common.ATAStatus", "DalmeTix.ATAStatus", "DalmeTix.ATARegisters",
			"DalmeTix.ATARegisters", "DalmeTix.Enums.ATADeviceLocation", "DalmeTix.ATADeviceLocation",
			"DalmeTix.Enums.IDERegister", "DalmeTix.IDERegister", "DalmeTix.Enums.DataDirection", "DalmeTix.DataDirection",
			"Common.Enums.ATAResult", "DalmeTix.ATAResult", "Common.Enums.FillType", "DalmeTix.FillType",
			"Hashing.HashType", "Common.Hashing.HashType", "DalmeTix.Enums.MediaScanType", "DalmeTix.MediaScanType",
			"DalmeTix.Enums.IOMode", "DalmeTix.IOMode", "DalmeTix.Enums.ATADiskMode", "DalmeTix.ATADiskMode",
			"DalmeTix.Enums.CompareMethod", "MainApplication.GUI.Utils.Compare.CompareMethod",
			"Common.Enums.ProcessWithFilesType", "MainApplication.GUI.Files_Recovery.ProcessWithFilesType",
			"Common.Enums.ProcessedFileResultType", "MainApplication.GUI.Files_Recovery.FilesProcessResultType",
			"DalmeTix.Enums.ChannelMode", "DalmeTix.ChannelMode", "Common.Enums.AtolaLogType", "Common.AtolaLogType",
			"MeltaNix.Imaging.Settings", "MainApplication.GUI.Imaging.ServerImager.ServerImagingSettings",
			"MeltaNix.Imaging.ConsecutiveErrorAction", "MainApplication.GUI.Imaging.ServerImager.ServerConsecutiveErrorAction",
			"MeltaNix.Imaging.Action", "MainApplication.GUI.Imaging.Settings.ActionOnConsecutiveErrors",
			"MeltaNix.Imaging.Pass", "MainApplication.GUI.Imaging.ServerImager.ServerPass", "Common.Block",
			"Common.BlockOfSectors", "DalmeTix.Enums.DriveFamily", "DalmeTix.Magic.DriveFamily",
			"DalmeTix.Enums.IntermediateType", "Common.IntermediateType" };

	private final String __Host;
	private final int __Port;
	private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
	private final CommandPacketAdapter __Adapter = new CommandPacketAdapter();
	private final Map<Byte, Socket> __Sockets = new ConcurrentHashMap<Byte, Socket>();

	public UnitClient(String host, int port) throws CommunicationException
	{
		__Host = host;
		__Port = port;
		for (int i = 0; i < CLASS_NAMES.length; i += 2)
			CommunicationClassMapping.Map(CLASS_NAMES[i], CLASS_NAMES[i + 1]);
	}

	private synchronized Socket Connect(byte channel) throws IOException
	{
		Socket socket = __Sockets.get(channel);
		if (socket == null || socket.isClosed())
		{
			socket = new Socket(__Host, __Port);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(Integer.getInteger("unit.client.timeout", 0));
			socket.getOutputStream().write(channel);
			__Sockets.put(channel, socket);
		}
		return socket;
	}

	public CommandPacket Send(CommandPacket command) throws IOException, ClassNotFoundException
	{
		return Send(TcpPacketManager.COMMAND, command);
	}

	/**
	 * Sends a request on a request channel (command, information, quick, GPIO) and waits for its response.
	 */
	public CommandPacket Send(byte channel, CommandPacket command) throws IOException, ClassNotFoundException
	{
		Socket socket = Connect(channel);
		synchronized (socket)
		{
			TcpPacketManager.WriteFrame(socket.getOutputStream(), Bytes(command));
			byte[] answer = TcpPacketManager.ReadFrame(socket.getInputStream());
			if (answer == null)
				throw new EOFException("The unit closed the connection");
			return Packet(answer);
		}
	}

	/**
	 * Sends a request that gets no response (AO, CAO, SDF, SSL, RSC, STOP_CALC_HASH_SEG).
	 */
	public void Post(byte channel, CommandPacket command) throws IOException
	{
		Socket socket = Connect(channel);
		synchronized (socket)
		{
			TcpPacketManager.WriteFrame(socket.getOutputStream(), Bytes(command));
		}
	}

	/**
	 * Opens a channel the server pushes on (notify, large, server call) and hands each packet to the handler
	 * in a thread of its own; what the handler returns, unless null, goes back as the answer.
	 */
	public void Listen(byte channel, Function<CommandPacket, CommandPacket> handler) throws IOException
	{
		Socket socket = Connect(channel);
		socket.setSoTimeout(0);
		Thread reader = new Thread(() ->
		{
			try
			{
				byte[] frame;
				while ((frame = TcpPacketManager.ReadFrame(socket.getInputStream())) != null)
				{
					CommandPacket answer = handler.apply(Packet(frame));
					if (answer != null)
						TcpPacketManager.WriteFrame(socket.getOutputStream(), Bytes(answer));
				}
			}
			catch (Exception e)
			{
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}, "UnitClient" + channel);
		reader.setDaemon(true);
		reader.start();
	}

	public byte[] Bytes(CommandPacket command)
	{
		return __Formatter.Serialize(__Adapter.TransformToDataPacket(command));
	}

	public CommandPacket Packet(byte[] data) throws ClassNotFoundException
	{
		return __Adapter.TransformToCommandPacket(__Formatter.Deserialize(data));
	}

	@Override
	public void close() throws IOException
	{
		for (Socket socket : __Sockets.values())
			socket.close();
	}

	/**
	 * The client's part of an imaging: its map of the range (per sector: unread, done, or bad as last tried
	 * in a pass), the server's calls answered from it, and the sectors of the large channel written to the
	 * target files. Register it with Listen for both SERVER_CALL and LARGE.
	 */
	public static class Imaging implements Function<CommandPacket, CommandPacket>
	{
		public static final int UNREAD = -1, DONE = Integer.MAX_VALUE;
		private static final long WAIT_MS = 10000;

		/** Start of each run of sectors in the same state; the run ends where the next begins. */
		private final TreeMap<Long, Integer> __Map = new TreeMap<Long, Integer>();
		private final Map<Block, byte[]> __Data = new ConcurrentHashMap<Block, byte[]>();
		private final long __Start, __End;
		private final int __SectorSize;
		private final String[] __Targets;
		private int __Pass;
		private boolean __Finished;

		public Imaging(long start, long end, int sectorSize, String... targets)
		{
			__Start = start;
			__End = end;
			__SectorSize = sectorSize;
			__Targets = targets;
			__Map.put(start, UNREAD);
			__Map.put(end + 1, DONE);
		}

		@Override
		public synchronized CommandPacket apply(CommandPacket command)
		{
			Object[] p = command.Parameters();
			switch (command.CommandName())
			{
				case "FNB":
					// a pass check (p[2]) asks for the next pass, which wants every sector not done
					return new CommandPacket(command, new Object[] { Next((Block) p[0], (Boolean) p[1], (Boolean) p[2] ? __Pass + 1 : __Pass) });
				case "BP":
				case "BPWRT":
				case "DCBP":
					Block block = (Block) p[1];
					// a double check marks the block only if its BP was lost: a late one must not undo a later pass
					if (!command.CommandName().equals("DCBP") || State(Math.max(block.LBA(), __Start)) == UNREAD)
						Set(block.LBA(), block.NextAfterLastLBA(), p[0] == DiskResult.Ok ? DONE : __Pass);
					notifyAll();
					return command.CommandName().equals("BP") ? null
							: new CommandPacket(command, command.CommandName().equals("DCBP") ? new Object[] { true } : null);
				case "WE":
					return new CommandPacket(command, new Object[] { !__Finished });
				case "OPTNP":
					__Pass = (Integer) p[10];
					return new CommandPacket(command, null);
				case "IF":
					__Finished = true;
					notifyAll();
					return new CommandPacket(command, null);
				case "IISP":
					for (long until = System.currentTimeMillis() + WAIT_MS; (Boolean) p[1] && State((Long) p[0]) == UNREAD
							&& Wait(until);)
						;
					return new CommandPacket(command, null);
				case "WRT":
					return new CommandPacket(command, new Object[] { Write((Block) p[0]) });
				case "BLOCK_DATA":
					__Data.put((Block) p[0], (Boolean) p[1] ? Inflate((byte[]) p[2]) : (byte[]) p[2]);
					notifyAll();
					return null;
				default:
					return null;
			}
		}

		public synchronized int State(long lba)
		{
			return __Map.floorEntry(lba).getValue();
		}

		public synchronized boolean WaitFinished(long ms)
		{
			for (long until = System.currentTimeMillis() + ms; !__Finished && Wait(until);)
				;
			return __Finished;
		}

		private boolean Wait(long until)
		{
			long left = until - System.currentTimeMillis();
			try
			{
				if (left > 0)
					wait(left);
			}
			catch (InterruptedException e)
			{
				return false;
			}
			return left > 0;
		}

		/**
		 * The next run of sectors the pass still wants, from the cursor on (forward) or before the cursor's
		 * LBA (reverse), at most the cursor's count long; LBA -1 when nothing is left.
		 */
		private Block Next(Block cursor, boolean reverse, int pass)
		{
			long count = Math.max(1, cursor.Count());
			if (!reverse)
			{
				for (Map.Entry<Long, Integer> e = __Map.floorEntry(Math.max(cursor.LBA(), __Start)); e != null
						&& e.getKey() <= __End; e = __Map.higherEntry(e.getKey()))
				{
					if (e.getValue() < pass)
					{
						long from = Math.max(e.getKey(), cursor.LBA());
						return new Block(from, Math.min(__Map.higherKey(e.getKey()), from + count) - from);
					}
				}
			}
			else
			{
				long end = Math.min(cursor.LBA(), __End + 1);
				for (Map.Entry<Long, Integer> e = __Map.lowerEntry(end); e != null; e = __Map.lowerEntry(e.getKey()))
				{
					if (e.getValue() < pass)
					{
						long to = Math.min(__Map.higherKey(e.getKey()), end);
						long from = Math.max(e.getKey(), to - count);
						return new Block(from, to - from);
					}
				}
			}
			return new Block(-1, 0);
		}

		private void Set(long from, long to, int state)
		{
			from = Math.max(from, __Start);
			to = Math.min(to, __End + 1);
			if (from >= to)
				return;

			int after = __Map.floorEntry(to).getValue();
			__Map.subMap(from, true, to, true).clear();
			__Map.put(from, state);
			__Map.put(to, after);
		}

		/**
		 * Writes the block's sectors, once they came on the large channel, to every target.
		 */
		private DiskResult[] Write(Block block)
		{
			DiskResult[] results = new DiskResult[__Targets.length];
			byte[] data = null;
			for (long until = System.currentTimeMillis() + WAIT_MS; (data = __Data.remove(block)) == null && Wait(until);)
				;
			for (int i = 0; i < results.length; i++)
			{
				results[i] = DiskResult.Error;
				if (data == null)
					continue;
				try (RandomAccessFile file = new RandomAccessFile(__Targets[i], "rw"))
				{
					file.seek(block.LBA() * __SectorSize);
					file.write(data, 0, (int) Math.min(data.length, block.Count() * __SectorSize));
					results[i] = DiskResult.Ok;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			return results;
		}

		private static byte[] Inflate(byte[] data)
		{
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
			byte[] chunk = new byte[65536];
			try
			{
				while (!inflater.finished())
				{
					int n = inflater.inflate(chunk);
					if (n == 0 && inflater.needsInput())
						throw new IllegalArgumentException("Truncated compressed block");
					out.write(chunk, 0, n);
				}
			}
			catch (java.util.zip.DataFormatException e)
			{
				throw new IllegalArgumentException(e);
			}
			finally
			{
				inflater.end();
			}
			return out.toByteArray();
		}
	}

	/**
	 * A parameter from its text, as type:value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object Parse(String text) throws ClassNotFoundException
	{
		if (text.equals("null"))
			return null;

		int colon = text.indexOf(':');
		if (colon < 0)
			throw new IllegalArgumentException("Not type:value: " + text);

		String value = text.substring(colon + 1);
		switch (text.substring(0, colon))
		{
			case "bool":
				return Boolean.parseBoolean(value);
			case "byte":
				return (byte) Integer.decode(value).intValue();
			case "short":
				return (short) Integer.decode(value).intValue();
			case "int":
				return Integer.decode(value);
			case "long":
				return Long.decode(value);
			case "float":
				return Float.parseFloat(value);
			case "double":
				return Double.parseDouble(value);
			case "char":
				return value.charAt(0);
			case "str":
				return value;
			case "bytes":
				return HexFormat.of().parseHex(value);
			case "enum":
				int dot = value.lastIndexOf('.');
				return Enum.valueOf((Class) Class.forName(value.substring(0, dot)), value.substring(dot + 1));
			case "block":
				String[] parts = value.split(",");
				return new Block(Long.decode(parts[0]), Long.decode(parts[1]));
			default:
				throw new IllegalArgumentException("Unknown type: " + text);
		}
	}

	/**
	 * A value as text: arrays and objects with their elements and fields, long byte arrays cut short.
	 */
	public static String Describe(Object value)
	{
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum)
			return String.valueOf(value);
		if (value instanceof byte[])
		{
			byte[] bytes = (byte[]) value;
			return bytes.length <= 64 ? HexFormat.of().formatHex(bytes)
					: HexFormat.of().formatHex(bytes, 0, 64) + "... (" + bytes.length + " bytes)";
		}
		List<String> parts = new ArrayList<String>();
		if (value.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(value); i++)
				parts.add(Describe(Array.get(value, i)));
			return "[" + String.join(", ", parts) + "]";
		}
		if (value instanceof Map)
		{
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				parts.add(Describe(e.getKey()) + "=" + Describe(e.getValue()));
			return "{" + String.join(", ", parts) + "}";
		}
		for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				try
				{
					field.setAccessible(true);
					parts.add(field.getName().replaceFirst("^__", "") + "=" + Describe(field.get(value)));
				}
				catch (RuntimeException | IllegalAccessException e)
				{
					parts.add(field.getName() + "=?");
				}
			}
		}
		return value.getClass().getSimpleName() + "{" + String.join(", ", parts) + "}";
	}

	private static void Print(CommandPacket packet)
	{
		System.out.println(packet.CommandName() + (packet.IsException() ? " EXCEPTION" : "") + " ["
				+ packet.ControllerIndex() + "." + packet.ChannelIndex() + "." + packet.DeviceIndex() + "]");
		for (int i = 0; i < packet.Parameters().length; i++)
			System.out.println("  " + i + ": " + Describe(packet.Parameters()[i]));
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("UnitClient HOST PORT [--channel=NAME] COMMAND [type:value ...] | --notify"
					+ " | --image START END SECTOR_SIZE [TARGET ...] | --discover");
			System.exit(2);
		}

		String host = args[0];
		int port = Integer.parseInt(args[1]);

		if (args[2].equals("--discover"))
		{
			try (DatagramSocket socket = new DatagramSocket())
			{
				socket.setSoTimeout(5000);
				byte[] request = "DISCOVER".getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
				DatagramPacket answer = new DatagramPacket(new byte[512], 512);
				socket.receive(answer);
				System.out.println(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
			}
			return;
		}

		try (UnitClient client = new UnitClient(host, port))
		{
			if (args[2].equals("--notify"))
			{
				client.Listen(TcpPacketManager.NOTIFY, p ->
				{
					Print(p);
					return null;
				});
				Thread.currentThread().join();
			}
			else if (args[2].equals("--image"))
			{
				String[] targets = java.util.Arrays.copyOfRange(args, 6, args.length);
				Imaging imaging = new Imaging(Long.parseLong(args[3]), Long.parseLong(args[4]), Integer.parseInt(args[5]),
						targets);
				client.Listen(TcpPacketManager.LARGE, imaging);
				client.Listen(TcpPacketManager.SERVER_CALL, p ->
				{
					System.out.println(p.CommandName() + " " + Describe(p.Parameters()));
					return imaging.apply(p);
				});
				while (!imaging.WaitFinished(60000))
					;
			}
			else
			{
				int at = 2;
				byte channel = TcpPacketManager.COMMAND;
				if (args[2].startsWith("--channel="))
				{
					channel = (byte) List.of("command", "information", "quick", "gpio").indexOf(args[2].substring(10));
					at++;
				}
				Object[] parameters = new Object[args.length - at - 1];
				for (int i = 0; i < parameters.length; i++)
					parameters[i] = Parse(args[at + 1 + i]);
				Print(client.Send(channel, new CommandPacket(args[at], parameters)));
			}
		}
	}
}
