/*
 * Checks the hash calculators and HashEngine against MessageDigest over seeded random data.
 * ChecksumCalculator and SegmentedChecksumCalculator are threads that are started before Update
 * and stopped after it. HashEngine is started and awaited with WaitForCalculation before its state
 * is read; the last test reads states straight after Update on engines it never starts. Results
 * are compared through HashType.Finish of restored DigestStates and through ChecksumSegment.Pack
 * arrays of {type, first LBA, last LBA, hex digest, error flag}.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Hashing.Calculators.ChecksumCalculator;
import Hashing.Calculators.SegmentedChecksumCalculator;

import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Random;

import org.junit.jupiter.api.Test;

class HashingTest
{
	/**
	 * The fixed seed gives the same data on every run, so a failing digest can be reproduced.
	 */
	private static final Random RANDOM = new Random(7);

	private static byte[] Bytes(int count)
	{
		byte[] data = new byte[count];
		RANDOM.nextBytes(data);
		return data;
	}

	private static CopyBuffer Buffer(byte[] data)
	{
		CopyBuffer buffer = new CopyBuffer(data.length);
		// clear() resets the position to 0 after put, so the calculator reads the bytes from their
		// start.
		buffer.Buffer().put(data).clear();
		return buffer;
	}

	private static String Hex(String algorithm, byte[]... parts) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		for (byte[] part : parts)
		{
			digest.update(part);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	private static byte[] Part(byte[] data, int fromSector, int toSector)
	{
		// Converts sector indices to a byte range: sectors 4..5 give bytes 2048..3072.
		return java.util.Arrays.copyOfRange(data, fromSector * 512, toSector * 512);
	}

	@Test
	void LinearChecksumOfPooledBuffersFreesEach() throws Exception
	{
		CopyBufferManager manager = CopyBufferManager.Instance();
		// Only two 4096-byte buffers exist for six allocations, so the loop relies on the
		// calculator returning each buffer after hashing it; the final state check confirms both
		// are back.
		manager.Configure(2, 4096, null);
		ChecksumCalculator calc = new ChecksumCalculator(0, HashType.SHA256);
		calc.start();
		MessageDigest expected = MessageDigest.getInstance("SHA-256");
		for (int i = 0; i < 6; i++)
		{
			// The last buffer holds only 1024 bytes, so the length passed to Update, not the
			// buffer size, decides what gets hashed.
			byte[] data = Bytes(i == 5 ? 1024 : 4096);
			CopyBuffer buffer = manager.Allocate(1);
			buffer.Buffer().put(data).clear();
			expected.update(data);
			// The last argument is the chunk's first LBA, 8 sectors per 4096 bytes: 0, 8, 16 and
			// so on.
			calc.Update(buffer, data.length, i * 8L);
		}
		calc.Stop();
		assertEquals(HexFormat.of().formatHex(expected.digest()), calc.GetChecksum());
		assertTrue(manager.GetBuffersState().startsWith("Copy buffers: 2 of 2 free"));
	}

	@Test
	void ErrorClosesSegmentAndSkipsToNextBound() throws Exception
	{
		// Segments of 4 sectors give bounds at 0, 4, 8 and 12 over the 14 sectors.
		SegmentedChecksumCalculator calc = new SegmentedChecksumCalculator(1, HashType.MD5, 4 * 512);
		calc.start();
		byte[] data = Bytes(14 * 512);
		for (int lba = 0; lba < 5; lba++)
		{
			calc.Update(Buffer(Part(data, lba, lba + 1)), 512, lba, lba, false);
		}
		// The error update at sector 5 closes segment 4..7 with only sector 4 hashed, flags it,
		// and moves the start to the next bound, 8.
		calc.Update(new CopyBuffer(512), 512, 5, 5, true);
		assertEquals(8, calc.GetCurrentStartLba());
		// Sectors 6 and 7 lie after the error in its segment and are left out.
		calc.Update(Buffer(Part(data, 6, 10)), 4 * 512, 6, 9, false);
		// The update of 6..9 keeps only 8..9, so two sectors remain before the bound at 12.
		assertEquals(2, calc.MaxPossibleUpdateSize());
		calc.Update(Buffer(Part(data, 10, 14)), 4 * 512, 10, 13, false);
		Object[] packed = ChecksumSegment.Pack(calc.FlushHashes(true));
		calc.Stop();
		assertEquals(4, packed.length);
		assertArrayEquals(new Object[] { HashType.MD5, 0L, 3L, Hex("MD5", Part(data, 0, 4)), false }, (Object[]) packed[0]);
		assertArrayEquals(new Object[] { HashType.MD5, 4L, 4L, Hex("MD5", Part(data, 4, 5)), true }, (Object[]) packed[1]);
		assertArrayEquals(new Object[] { HashType.MD5, 8L, 11L, Hex("MD5", Part(data, 8, 12)), false }, (Object[]) packed[2]);
		assertArrayEquals(new Object[] { HashType.MD5, 12L, 13L, Hex("MD5", Part(data, 12, 14)), false }, (Object[]) packed[3]);
	}

	@Test
	void RollbackUndoesLastUpdateOfLinearAndSegmentedHashes() throws Exception
	{
		HashEngine engine = new HashEngine(EnumSet.of(HashType.SHA1, HashType.SHA256), 2 * 512, true, true);
		engine.Start();
		byte[] a = Bytes(1024), b = Bytes(1024), c = Bytes(1024);
		engine.Update(Buffer(a), new Block(0, 2), false);
		engine.Update(Buffer(b), new Block(2, 2), false);
		engine.WaitForCalculation();
		// The rollback drops block 2..3 hashed from b, so resending that block with c gives
		// digests of a then c and a last sector of 3.
		engine.RollbackState();
		engine.Update(Buffer(c), new Block(2, 2), false);
		engine.WaitForCalculation();
		assertEquals(3, engine.GetLastCalculatedSector());
		DigestState[] states = engine.GetStates();
		assertEquals(Hex("SHA-1", a, c), HashType.Finish(states[0].Restore()));
		assertEquals(Hex("SHA-256", a, c), HashType.Finish(states[1].Restore()));
		// Two segments per type, with SHA-1's first; index 1 is SHA-1's block 2..3, hashed from c
		// alone.
		Object[] packed = ChecksumSegment.Pack(engine.FlushSegments(true));
		engine.Stop();
		assertEquals(4, packed.length);
		assertArrayEquals(new Object[] { HashType.SHA1, 2L, 3L, Hex("SHA-1", c), false }, (Object[]) packed[1]);
	}

	@Test
	void ResumedStateGivesSameDigest() throws Exception
	{
		EnumSet<HashType> types = EnumSet.of(HashType.MD5, HashType.SHA224, HashType.SHA384, HashType.SHA512);
		HashEngine first = new HashEngine(types, 0, false, true);
		byte[] a = Bytes(1536), b = Bytes(2048);
		first.Update(Buffer(a), new Block(100, 3), false);
		// The states are taken after 3 sectors at LBA 100; the second engine continues at 103, so
		// finishing its states must equal one digest of a followed by b.
		DigestState[] saved = first.GetStates();
		HashEngine resumed = new HashEngine(types, 0, false, true);
		int i = 0;
		// EnumSet iterates in enum order, the same order GetStates used to fill saved, so each
		// state goes back to its own type.
		for (HashType type : types)
		{
			resumed.SetState(type, saved[i++]);
		}
		resumed.Update(Buffer(b), new Block(103, 4), false);
		DigestState[] states = resumed.GetStates();
		String[] algorithms = { "MD5", "SHA-224", "SHA-384", "SHA-512" };
		for (i = 0; i < algorithms.length; i++)
		{
			assertEquals(Hex(algorithms[i], a, b), HashType.Finish(states[i].Restore()));
		}
	}
}
