/*
 * Runs the router's hash jobs over 300 sectors written to the source image at LBA 1000 and
 * compares the results with MessageDigest over the same bytes. Hash starts a job and polls
 * F_CALC_HASH_RES until 300 sectors are counted or a result text contains Stop. Each answer ends
 * with the number of sectors handled. Checksums, segments and segment verification are then
 * fetched with separate commands.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import Communication.Tcp.TcpPacketManager;
import Hashing.HashType;

import org.junit.jupiter.api.Test;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

/** The hash jobs, run by the client stand-in through the router of the started program. */
class HashJobsTest extends UnitServer
{
	/**
	 * DATA[0] lands at LBA 1000, so Hex's sector ranges are relative: sector 100 is LBA 1100.
	 */
	private static final byte[] DATA = new byte[300 * 512];

	static
	{
		new Random(6).nextBytes(DATA);
	}

	private static String Hex(String algorithm, byte[] data, int fromSector, int toSector) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm)
				.digest(Arrays.copyOfRange(data, fromSector * 512, toSector * 512)));
	}

	/** Starts a hash of sectors 1000..1299 and takes out its results until the whole range is counted or it stopped. */
	private static List<Object> Hash(HashType type, int second, String pattern, boolean stopOnFirstError,
			boolean linear, boolean bySegments) throws Exception
	{
		WriteImage("s.img", 1000, DATA);
		// The last argument is 64 sectors in bytes, matching the 64-sector segments checked below.
		Send(SOURCE, "START_CALC_HASH", 1000L, 1299L, type, second, pattern, (short) 0, 100L, 5000, stopOnFirstError,
				linear, bySegments, 64L * 512);
		List<Object> results = new ArrayList<Object>();
		for (long sectors = 0; sectors < 300 && !Stubs.UnitClient.Describe(results.toArray()).contains("Stop");)
		{
			Object[] taken = (Object[]) Quick(SOURCE, "F_CALC_HASH_RES")[0];
			// The last element is a count of sectors; only the elements before it are kept as
			// results.
			sectors += (Long) taken[taken.length - 1];
			results.addAll(Arrays.asList(taken).subList(0, taken.length - 1));
		}
		return results;
	}

	@Test
	void LinearHashesOfTwoKindsAreThoseOfTheBytes() throws Exception
	{
		Hash(HashType.MD5, HashType.SHA256.ordinal(), "", false, true, false);
		assertEquals(List.of(Hex("MD5", DATA, 0, 300), Hex("SHA-256", DATA, 0, 300)),
				Arrays.asList((String[]) Send(SOURCE, "GET_CALC_HASH_CHECKSUM")[0]));
	}

	@Test
	void ASectorMadeBadIsHashedAsThePatternOrStopsTheHash() throws Exception
	{
		Send(SOURCE, "MB", 1100L, 5000);
		byte[] expected = DATA.clone();
		// Bad sector 1100 is expected in the hash as 512 bytes of 0xC3, at sector 100 of the data.
		Arrays.fill(expected, 100 * 512, 101 * 512, (byte) 0xC3);
		Hash(HashType.SHA1, -1, "C3", false, true, false);
		assertEquals(Hex("SHA-1", expected, 0, 300), ((String[]) Send(SOURCE, "GET_CALC_HASH_CHECKSUM")[0])[0]);

		Send(SOURCE, "MB", 1100L, 5000);
		List<Object> results = Hash(HashType.SHA1, -1, "C3", true, true, false);
		Send(SOURCE, "9", new byte[512], 1100L, 1);
		assertTrue(Stubs.UnitClient.Describe(results.toArray()).contains("HashingStoppedOnFirstBad"));
		// The stop result names the bad block: LBA 1100, one sector.
		assertTrue(Stubs.UnitClient.Describe(results.toArray()).contains("Type=None, Lba=1100, Count=1, DiskResult=1"));
	}

	@Test
	void TooManyConsecutiveBadSectorsStopTheHash() throws Exception
	{
		// 101 consecutive bad sectors, 1100..1200.
		for (long lba = 1100; lba <= 1200; lba++)
			Send(SOURCE, "MB", lba, 5000);
		List<Object> results = Hash(HashType.MD5, -1, "", false, true, false);
		Send(SOURCE, "9", new byte[101 * 512], 1100L, 101);
		assertTrue(Stubs.UnitClient.Describe(results.toArray()).contains("TooManyConsecutiveErrors"));
	}

	@Test
	void SegmentsAndTheirVerification() throws Exception
	{
		Hash(HashType.MD5, -1, "", false, false, true);
		Object[] segments = Send(SOURCE, "F_CALC_HASH_SEG", true);
		Client.Post(TcpPacketManager.COMMAND, Packet(0, SOURCE, "STOP_CALC_HASH_SEG"));
		// 300 sectors in segments of 64 give five: four full ones and 1256..1299.
		assertEquals(5, segments.length);
		Object[] second = (Object[]) segments[1];
		// Index 1 covers LBA 1064..1127, which is sectors 64..127 of DATA.
		assertEquals(List.of(HashType.MD5, 1064L, 1127L, Hex("MD5", DATA, 64, 128), false), Arrays.asList(second));

		Send(SOURCE, "START_VER_SEG_HASH", 1000L, 1299L, HashType.SHA1, (short) 0, 100L, 5000);
		// The segment is added by first LBA and count, and its SHA-1 is returned.
		Send(SOURCE, "ADD_SEG_TO_VER", 1064L, 64L);
		assertEquals(Hex("SHA-1", DATA, 64, 128), Send(SOURCE, "GET_VER_SEG_CHECKSUM")[0]);
	}
}
