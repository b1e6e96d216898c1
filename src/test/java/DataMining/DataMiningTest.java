/*
 * Tests two sector scanners over CopyBuffers that Buffer builds by writing ASCII texts at chosen
 * byte offsets in a buffer of whole 512-byte sectors. SignatureFinder runs on an executor. Each
 * test starts it with BeginCalculateSignatures and a base LBA, joins it with WaitApplySignatures,
 * and drains it with FlushResults, which maps an absolute LBA to a signature index.
 * EncryptionVolumeFinder is called directly and returns a {LBA, kind} pair or null.
 */
package DataMining;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.Test;

class DataMiningTest
{
	/**
	 * Index 2 begins with the bytes of index 1, so a sector that starts with the longer bytes must
	 * be reported as 2, not 1.
	 */
	private static final byte[][] SIGNATURES = { Ascii("%PDF"), Ascii("PK\3\4"), Ascii("PK\3\4\24\0\6\0") };

	private static byte[] Ascii(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static CopyBuffer Buffer(int sectors, int[] offsets, String[] texts)
	{
		CopyBuffer buf = new CopyBuffer(sectors * 512);
		for (int i = 0; i < offsets.length; i++)
			buf.Buffer().put(offsets[i], Ascii(texts[i]));
		return buf;
	}

	@Test
	void FindsLongestSignatureAtSectorLba() throws Exception
	{
		ExecutorService pool = Executors.newFixedThreadPool(2);
		SignatureFinder finder = new SignatureFinder(SIGNATURES, pool);
		// sector 300 lies in the second task's share of the buffer
		finder.BeginCalculateSignatures(Buffer(512, new int[] { 5 * 512, 300 * 512 }, new String[] { "%PDF-1.7", "PK\3\4\24\0\6\0x" }), 1000);
		finder.WaitApplySignatures();
		// Keys are the base LBA plus the sector index: sector 5 gives 1005 with index 0, and
		// sector 300 gives 1300 with the longest match, index 2.
		assertEquals(Map.of(1005L, 0, 1300L, 2), finder.FlushResults());
		// A second flush is empty, so FlushResults hands out each hit once.
		assertTrue(finder.FlushResults().isEmpty());
		pool.shutdown();
	}

	@Test
	void FindsBitLockerBootSectorBeforeMetadata()
	{
		CopyBuffer buf = Buffer(8, new int[] { 512, 3 * 512 + 3, 3 * 512 + 510 }, new String[] { "-FVE-FS-", "-FVE-FS-", "\u0055\u00AA" });
		// Sector 3 has the marker at byte 3 and ends in 0x55 0xAA at byte 510, giving 2048 + 3 =
		// 2051 with kind 0, ahead of the marker at the start of sector 1.
		assertArrayEquals(new long[] { 2051, 0 }, EncryptionVolumeFinder.FindEncryptedSignatures(buf, 2048));
		buf.Buffer().put(3 * 512 + 511, (byte) 0);
		// Once the last end byte is cleared, sector 3 no longer qualifies, and the marker at the
		// start of sector 1 is reported as 2049 with kind 1.
		assertArrayEquals(new long[] { 2049, 1 }, EncryptionVolumeFinder.FindEncryptedSignatures(buf, 2048));
	}

	@Test
	void NoHitOffSectorStartOrWithoutEndMarker() throws Exception
	{
		// Every text misses its sector's start or the end bytes: byte 1, byte 100 of sector 1, and
		// byte 3 of sector 2, which has nothing at byte 510.
		CopyBuffer buf = Buffer(4, new int[] { 1, 512 + 100, 2 * 512 + 3 }, new String[] { "%PDF", "PK\3\4", "-FVE-FS-" });
		ExecutorService pool = Executors.newSingleThreadExecutor();
		SignatureFinder finder = new SignatureFinder(SIGNATURES, pool);
		finder.BeginCalculateSignatures(buf, 0);
		finder.WaitApplySignatures();
		assertTrue(finder.FlushResults().isEmpty());
		assertNull(EncryptionVolumeFinder.FindEncryptedSignatures(buf, 0));
		pool.shutdown();
	}
}
