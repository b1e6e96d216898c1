package MeltaNix;

import static org.junit.jupiter.api.Assertions.assertFalse;

import Communication.CommandPacket;
import Communication.Tcp.TcpPacketManager;

import Stubs.UnitClient;

import org.junit.jupiter.api.BeforeAll;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The unit server as the program starts it, with three drives of the hardware stand-in (source and target
 * SATA drives on controller 0, a USB drive on controller 1), and the client stand-in connected to it.
 * Its tests run in the unit's network namespace (stubs/test-unit.sh), where the router finds eth0.
 */
abstract class UnitServer
{
	static final int PORT = 5190;
	static final int SOURCE = 0, TARGET = 1;
	static Path Dir;
	static UnitClient Client;

	@BeforeAll
	static void Start() throws Exception
	{
		Dir = Files.createTempDirectory("unit");
		// %1$s puts Dir into all three paths. 65536 sectors are 32 MiB and 8192 sectors are 4 MiB.
		System.setProperty("unit.drives", String.format("SATA:%1$s/s.img:SOURCE DISK:S-1:65536,"
				+ "SATA:%1$s/t.img:TARGET DISK:T-1:65536,USB:%1$s/u.img:USB FLASH:U-1:8192", Dir));
		System.setProperty("unit.tcp.port", String.valueOf(PORT));
		System.setProperty("unit.log.file", Dir.resolve("unit.log").toString());
		// Runs once per test class, so each class gets its own server. All classes share PORT and
		// cannot run at the same time.
		Program.main(new String[0]);
		Client = new UnitClient("127.0.0.1", PORT);
	}

	static CommandPacket Packet(int controller, int channel, String name, Object... parameters)
	{
		return new CommandPacket(name, (byte) controller, (byte) channel, (byte) 0, false, parameters);
	}

	/** A command to the drive on SATA channel 'channel'; the answer must be no exception. */
	static Object[] Send(int channel, String name, Object... parameters) throws Exception
	{
		// Command channel, on controller 0 and device 0.
		return Answer(Client.Send(Packet(0, channel, name, parameters)));
	}

	static Object[] Quick(int channel, String name, Object... parameters) throws Exception
	{
		return Answer(Client.Send(TcpPacketManager.QUICK, Packet(0, channel, name, parameters)));
	}

	static Object[] Answer(CommandPacket answer)
	{
		// The message is built only on failure and shows the server's exception text.
		assertFalse(answer.IsException(), () -> Arrays.toString(answer.Parameters()));
		return answer.Parameters();
	}

	static void WriteImage(String image, long lba, byte[] data) throws Exception
	{
		try (RandomAccessFile file = new RandomAccessFile(Dir.resolve(image).toFile(), "rw"))
		{
			// lba is a long, so lba * 512 cannot overflow int.
			file.seek(lba * 512);
			file.write(data);
		}
	}

	static byte[] ReadImage(String image, long lba, int sectors) throws Exception
	{
		byte[] data = new byte[sectors * 512];
		try (RandomAccessFile file = new RandomAccessFile(Dir.resolve(image).toFile(), "r"))
		{
			file.seek(lba * 512);
			// readFully throws EOFException when the image is shorter than the range asked for.
			file.readFully(data);
		}
		return data;
	}
}
