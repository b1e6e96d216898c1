package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import Common.ATAResultWithData;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.AtolaLogType;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.ProcessedFileResultType;
import Communication.CommandPacket;
import Communication.Tcp.TcpPacketManager;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.Information.ATAControllerInfo;
import Hashing.HashType;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The jobs of the unit's core, run by the client stand-in through the router of the started program. */
class DriveJobsTest extends UnitServer
{
	/**
	 * Seeded, so every run gets the same bytes; the length is sectors * 512, so 8 sectors give
	 * 4096 bytes.
	 */
	private static byte[] RandomBytes(int sectors, long seed)
	{
		byte[] data = new byte[sectors * 512];
		new Random(seed).nextBytes(data);
		return data;
	}

	/**
	 * Only a field declared on the value's own class is found, not one it inherits, because
	 * getDeclaredField is called on getClass().
	 */
	private static Object Field(Object value, String name) throws Exception
	{
		Field field = value.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(value);
	}

	@Test
	void DrivesConfigurationAndAttachment() throws Exception
	{
		Object[] answer = Send(SOURCE, "IDC");
		assertEquals(2, ((ATAControllerInfo[]) answer[0]).length);
		assertEquals(List.of((byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 1),
				Arrays.asList(Send(SOURCE, "CDAFA")));
	}

	/** MS_FR until the end entry (no sectors); the block that holds the sector made bad reads as an error. */
	@Test
	void MediaScanShowsTheSectorMadeBadInEachDirection() throws Exception
	{
		assertEquals(ATAResult.ataOk, Send(SOURCE, "MB", 700L, 5000)[0]);
		for (MediaScanType type : MediaScanType.values())
		{
			Quick(SOURCE, "MS_START", 0L, 4095L, type, 5000);
			boolean badShown = false;
			// One batch may hold no entries, so polling goes on until an entry with a sector count
			// of 0 ends the scan.
			for (boolean end = false; !end;)
			{
				for (ATAResultWithData result : (ATAResultWithData[]) Quick(SOURCE, "MS_FR")[0])
				{
					int count = (Integer) Field(result, "__SectorCount");
					end |= count == 0;
					// An error entry shows the bad sector when 700 lies in [SectorInfo, SectorInfo
					// + count); for example, start 640 with count 64 covers 640..703.
					badShown |= result.Result() == ATAResult.ataError && result.SectorInfo() <= 700
							&& 700 < result.SectorInfo() + count;
				}
			}
			Quick(SOURCE, "MS_END");
			// The scan type is the message, so a failure names the direction that missed the
			// sector.
			assertTrue(badShown, type.toString());
		}
		// After all scan types have run, sector 700 is written again with a zeroed sector.
		Send(SOURCE, "9", new byte[512], 700L, 1);
	}

	@Test
	void FillWithAPatternThenCompareAgainstIt() throws Exception
	{
		Send(TARGET, "START_FE", 2000L, 2999L, FillType.Pattern, "A55A");
		int bytes = 0;
		// The range 2000..2999 is 1000 sectors, that is 512000 bytes; polling stops once the
		// reported bytes reach that.
		while (bytes < 1000 * 512)
			for (DiskResultWithData result : (DiskResultWithData[]) Quick(TARGET, "F_FE_R")[0])
				bytes += result.BytesProcessed();
		Send(TARGET, "STOP_FE");
		Send(TARGET, "C_FE_B");
		Send(TARGET, "FACB");
		byte[] sector = ReadImage("t.img", 2999, 1);
		// The last sector of the range must begin with 0xA5 and end with 0x5A, because the
		// two-byte pattern divides 512 evenly.
		assertEquals((byte) 0xA5, sector[0]);
		assertEquals((byte) 0x5A, sector[511]);

		// Changing one byte in sector 2500 must make that LBA, and only it, differ from the
		// pattern.
		WriteImage("t.img", 2500, new byte[] { 1 });
		assertEquals(List.of(2500L), Compare(TARGET, 2000L, 2999L, CompareMethod.Pattern, "A55A", new byte[0]));
	}

	/** Runs a compare to its end; the differing LBAs. */
	private static List<Long> Compare(int channel, long start, long end, CompareMethod method, String pattern,
			byte[] targets) throws Exception
	{
		Send(channel, "START_COMP", start, end, method, pattern, targets, (short) 0);
		List<Long> differing = new ArrayList<Long>();
		long compared = 0;
		for (boolean finished = false; !finished;)
		{
			Object[] answer = Quick(channel, "F_COMP_R");
			Long[] lbas = (Long[]) answer[0];
			// The second item of the answer's second element is the finished flag.
			finished = (Boolean) ((Object[]) answer[1])[1];
			if (lbas.length > 0)
			{
				// A non-empty batch ends with the number of sectors compared; the LBAs before that
				// number are the differing ones.
				differing.addAll(Arrays.asList(lbas).subList(0, lbas.length - 1));
				compared += lbas[lbas.length - 1];
			}
		}
		Send(channel, "STOP_COMP");
		// The counts must add up to the whole inclusive range; 3000..3099 gives 100.
		assertEquals(end - start + 1, compared);
		return differing;
	}

	@Test
	void CompareWithATargetAndWithLbaNumbers() throws Exception
	{
		byte[] data = RandomBytes(100, 1);
		WriteImage("s.img", 3000, data);
		// One bit is flipped in sector 50 of the copy, so only LBA 3050 may differ.
		data[50 * 512 + 7] ^= 1;
		WriteImage("t.img", 3000, data);
		assertEquals(List.of(3050L), Compare(SOURCE, 3000L, 3099L, CompareMethod.Pattern, "", new byte[] { 0, 1, 0 }));

		// Each sector holds its own LBA 64 times as a little-endian long (64 * 8 = 512 bytes), so
		// the LBANumber compare finds nothing.
		ByteBuffer numbers = ByteBuffer.allocate(10 * 512).order(ByteOrder.LITTLE_ENDIAN);
		for (long lba = 3100; lba < 3110; lba++)
			for (int i = 0; i < 64; i++)
				numbers.putLong(lba);
		WriteImage("s.img", 3100, numbers.array());
		assertEquals(List.of(), Compare(SOURCE, 3100L, 3109L, CompareMethod.LBANumber, "", new byte[0]));
	}

	@Test
	void WriteWorkerWritesTheQueuedBlocks() throws Exception
	{
		Send(TARGET, "START_WW");
		byte[] data = RandomBytes(8, 2);
		// This block carries one sector of bytes for a count of 2, and the first result is
		// expected to be an Error.
		Quick(TARGET, "PBIWQ", new byte[512], 3990L, 2);
		Quick(TARGET, "PBIWQ", data, 4000L, 8);
		List<DiskResultWithData> results = new ArrayList<DiskResultWithData>();
		// Results are taken in queue order until both blocks have answered.
		while (results.size() < 2)
			results.addAll(Arrays.asList((DiskResultWithData[]) Quick(TARGET, "FLUSH_WW_RES")[0]));
		Send(TARGET, "STOP_WW");
		assertEquals(DiskResult.Error, results.get(0).DiskResult());
		assertEquals(8 * 512, results.get(1).BytesProcessed());
		assertArrayEquals(data, ReadImage("t.img", 4000, 8));
	}

	@Test
	void FilesProcessHashesEachFileAndCanBeSuspended() throws Exception
	{
		byte[] data = RandomBytes(3, 3);
		WriteImage("s.img", 5000, Arrays.copyOf(data, 512));
		WriteImage("s.img", 5010, Arrays.copyOfRange(data, 512, 1536));
		Send(SOURCE, "START_FILE_PROCESS", ProcessWithFilesType.CalculateHash, 1, HashType.MD5.ordinal());
		Send(SOURCE, "SUSPEND_FILE_PROCESS");
		// This is a 1500-byte file over 1 sector at 5000 and 2 at 5010; only the first 1500 of the
		// 1536 bytes read go into the hash.
		Send(SOURCE, "SEND_FILE_RANGES_FILE_PROCESS", 2, 1500L, 5000L, 1L, 5010L, 2L);
		Thread.sleep(300);
		// While the process is suspended, no result may come within 300 ms.
		assertEquals(0, Quick(SOURCE, "F_FILE_PROCESS").length);
		Send(SOURCE, "RESUME_FILE_PROCESS");
		Object[] answer = new Object[0];
		while (answer.length == 0)
			answer = Quick(SOURCE, "F_FILE_PROCESS");
		Send(SOURCE, "STOP_FILE_PROCESS");
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Arrays.copyOf(data, 1500)));
		assertEquals(List.of(1, 1, 5000L, 1500L, false, ProcessedFileResultType.Checksum, md5), Arrays.asList(answer));
	}

	@Test
	void StopWorkerWithoutRemoveKeepsItsResults() throws Exception
	{
		Quick(SOURCE, "MS_START", 0L, 60000L, MediaScanType.Linear, 5000);
		// SW_WR stops the scan but leaves its results to be taken.
		Send(SOURCE, "SW_WR");
		Thread.sleep(200);
		assertTrue(((ATAResultWithData[]) Quick(SOURCE, "MS_FR")[0]).length > 0);
		Send(SOURCE, "MFBAD", new long[] { 0 }, new long[] { 0 }, new boolean[] { true }, new long[] { 5000 },
				new boolean[] { true });
		Send(SOURCE, "AFBAD");
		Quick(SOURCE, "MS_START", 0L, 4095L, MediaScanType.Fast, 5000);
		Send(SOURCE, "SW_WR");
		Send(SOURCE, "CFBAD");
		ATAResultWithData[] fast = (ATAResultWithData[]) Quick(SOURCE, "MS_FR")[0];
		// The last entry of a fast scan stopped early is an error.
		assertEquals(ATAResult.ataError, fast[fast.length - 1].Result(), "a stopped fast scan is not complete");
		Quick(SOURCE, "MS_START", 0L, 60000L, MediaScanType.Linear, 5000);
		// SW stops the scan and drops its results, so nothing is left to take.
		Send(SOURCE, "SW");
		assertEquals(0, ((ATAResultWithData[]) Quick(SOURCE, "MS_FR")[0]).length);
	}

	@Test
	void SerialPortOverAPseudoTerminalPair() throws Exception
	{
		Path unit = Dir.resolve("ttyUnit"), other = Dir.resolve("ttyOther");
		// socat joins two raw pseudo terminals; the unit opens one end and the test reads and
		// writes the other.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + unit, "pty,raw,echo=0,link=" + other).start();
		try
		{
			// The test waits up to 5 s (50 * 100 ms) for the link to appear.
			for (int i = 0; i < 50 && !Files.exists(other); i++)
				Thread.sleep(100);
			LinkedBlockingQueue<CommandPacket> notified = new LinkedBlockingQueue<CommandPacket>();
			// The listener is set before any data is written, so the CDR notification for incoming
			// bytes cannot be missed.
			Client.Listen(TcpPacketManager.NOTIFY, packet -> { notified.add(packet); return null; });
			Send(SOURCE, "CSPN", unit.toString());
			Send(SOURCE, "CSBR", 19200);
			assertEquals(19200, Send(SOURCE, "CGBR")[0]);
			Send(SOURCE, "CO");
			try (var line = new java.io.RandomAccessFile(other.toFile(), "rw"))
			{
				Send(SOURCE, "CW", "ping");
				Send(SOURCE, "CWB", new byte[] { 0, -1 });
				byte[] got = new byte[6];
				line.readFully(got);
				assertArrayEquals(new byte[] { 'p', 'i', 'n', 'g', 0, -1 }, got);

				line.write("pong".getBytes());
				assertEquals("CDR", notified.poll(5, TimeUnit.SECONDS).CommandName());
				assertEquals("pong", Send(SOURCE, "CR")[0]);
				line.write(new byte[] { 7 });
				assertArrayEquals(new byte[] { 7 }, (byte[]) Send(SOURCE, "CRB", 2000)[0]);
			}
			Send(SOURCE, "CC");
			assertEquals(false, Send(SOURCE, "CIO")[0]);
		}
		finally
		{
			// socat is ended even when an assertion fails.
			socat.destroy();
		}
	}

	@Test
	void ServerInformationLogsAndSettings() throws Exception
	{
		// All ten copy buffers must be free at this point.
		assertTrue(((String) Send(SOURCE, "SB")[0]).startsWith("Copy buffers: 10 of 10 free"));
		Object[] diagnostics = Send(SOURCE, "GSDI");
		assertTrue(((String) diagnostics[3]).contains("MemTotal"));
		// SSL is posted without waiting; CSL then reads back the setting.
		Client.Post(TcpPacketManager.COMMAND, Packet(0, SOURCE, "SSL", AtolaLogType.Hashes));
		assertEquals(true, Send(SOURCE, "CSL", AtolaLogType.Hashes)[0]);
		assertTrue(((String) Send(SOURCE, "LGLR")[0]).contains("Found Ethernet link: eth0"));
		assertEquals("127.0.0.1", Send(SOURCE, "GSI")[0]);
		assertEquals(TcpPacketManager.Instance().hashCode(), Send(SOURCE, "RSS")[0]);
		assertEquals(1024 * 1024, ((byte[]) Quick(SOURCE, "JSB")[0]).length);
		assertTrue(HexFormat.ofDelimiter(":").formatHex(java.net.NetworkInterface.getByName("eth0").getHardwareAddress())
				.equalsIgnoreCase(((String) Send(SOURCE, "GMAOEC")[0]).trim()));

		Path touched = Dir.resolve("touched");
		// This is posted without waiting; the shell prints 100000 bytes before touching the file,
		// and the file is then polled for up to 5 s.
		Client.Post(TcpPacketManager.COMMAND, Packet(0, SOURCE, "RSC", "head -c 100000 /dev/zero; touch " + touched));
		for (int i = 0; i < 50 && !Files.exists(touched); i++)
			Thread.sleep(100);
		assertTrue(Files.exists(touched));

		Send(SOURCE, "LOAD_STRINGS", new String[] { "SMARTAttribute_9" }, new String[] { "Betriebsstunden" });
		assertEquals("Betriebsstunden", Send(SOURCE, "GSAN", 9)[0]);
		Send(SOURCE, "SET_NUMBER_FORMAT", ',');
		// The formatting runs in this JVM, so the separator set on the unit changes this process's
		// default number format.
		assertEquals("1,5", String.format("%.1f", 1.5));
	}

	@Test
	void RootPasswordGoesToTheTool() throws Exception
	{
		// 32 hex digits make a 16-byte AES key.
		String key = "000102030405060708090a0b0c0d0e0f";
		Path out = Dir.resolve("passwd");
		System.setProperty("unit.root.key", key);
		// The tool writes whatever it gets on stdin to the file out.
		System.setProperty("unit.passwd.tool", "sh -c cat>" + out);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(HexFormat.of().parseHex(key), "AES"),
				new javax.crypto.spec.IvParameterSpec(new byte[16]));
		byte[] body = cipher.doFinal("s3cret".getBytes());
		// The first 16 bytes stay zero, equal to the IV passed to init, and the encrypted body
		// follows them.
		byte[] encrypted = new byte[16 + body.length];
		System.arraycopy(body, 0, encrypted, 16, body.length);
		assertEquals(true, Send(SOURCE, "CRP", encrypted)[0]);
		assertEquals("root:s3cret\n", Files.readString(out));
	}
}
