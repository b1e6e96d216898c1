package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import Communication.Tcp.TcpPacketManager;
import DalmeTix.Enums.IOMode;
import MeltaNix.Imaging.Pass;
import MeltaNix.Imaging.Settings;

import Stubs.UnitClient;

import org.junit.jupiter.api.AfterEach;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

/** Imaging of the source drive, prepared and started by the client stand-in, which answers the server's calls;
 * each test in a class (and so a server) of its own. */
abstract class ImagingServer extends UnitServer
{
	static final Pass FORWARD = new Pass(64, 2000, IOMode.DMA, false, 64, false);
	private static UnitClient __Client;

	/** Settings as the client sends them: sectors 0..end of channel 0 to the target drive, and the given fields. */
	static Settings Settings(long end, Object... fields) throws Exception
	{
		Settings settings = new Settings();
		// The ten slots hold the five default name/value pairs. The given fields are copied after
		// them and set later, so a name given again overrides its default.
		Object[] all = Arrays.copyOf(new Object[] { "EndLba", end, "TargetControllers", new byte[] { 0 }, "TargetChannels",
				new byte[] { TARGET }, "TargetDevices", new byte[1], "Passes", new Pass[] { FORWARD } }, 10 + fields.length);
		System.arraycopy(fields, 0, all, 10, fields.length);
		// Fields come in name/value pairs; an odd count makes all[i + 1] throw.
		for (int i = 0; i < all.length; i += 2)
		{
			// Each name must match a declared field "__" + name of Settings, or this throws
			// NoSuchFieldException.
			Field field = Settings.class.getDeclaredField("__" + all[i]);
			field.setAccessible(true);
			field.set(settings, all[i + 1]);
		}
		return settings;
	}

	static byte[] Source(int sectors) throws Exception
	{
		byte[] data = new byte[sectors * 512];
		new Random(sectors).nextBytes(data);
		WriteImage("s.img", 0, data);
		return data;
	}

	/** IP and SI with a client of its own serving the server's calls; returns when the imaging finished. */
	static UnitClient.Imaging Image(Settings settings, String... files) throws Exception
	{
		// The client map covers StartLba..EndLba inclusive in 512-byte sectors.
		return Image(new UnitClient.Imaging(settings.StartLba(), settings.EndLba(), 512, files), settings);
	}

	static UnitClient.Imaging Image(UnitClient.Imaging imaging, Settings settings) throws Exception
	{
		if (__Client != null)
		{
			// the last imaging re-sends its block results (DCBP) until each is confirmed; they must not reach this one
			Thread.sleep(1000);
			__Client.close();
		}
		__Client = new UnitClient("127.0.0.1", PORT);
		// One Imaging serves both channels, so the sectors that arrive on LARGE are there when WRT
		// asks for them.
		__Client.Listen(TcpPacketManager.LARGE, imaging);
		__Client.Listen(TcpPacketManager.SERVER_CALL, imaging);
		// the server takes a new connection on a thread of its own
		Thread.sleep(300);
		Send(SOURCE, "IP", settings);
		Send(SOURCE, "SI");
		return imaging;
	}

	static String Log() throws Exception
	{
		return UnitClient.Describe(Send(SOURCE, "IFL")[0]);
	}

	static String Md5(byte[] data) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	/** Writing heals the sectors a test made bad. */
	@AfterEach
	void Heal() throws Exception
	{
		Send(SOURCE, "SW");
		// Zeros over LBAs 0..4095 (4096 sectors of 512 bytes), more than the 2048 sectors the
		// imaging tests use.
		Send(SOURCE, "9", new byte[4096 * 512], 0L, 4096);
	}
}
