/*
 * Exercises the compare, file-processing and segment-hash workers on two 40000-sector SATA drives
 * backed by image files. Each test writes seeded random data to its own LBA range and makes chosen
 * sectors bad or fake-bad. It then starts a worker thread and polls it; Compare and Take turn that
 * polling into a finished result. Expected hashes are computed with MessageDigest over the same
 * bytes.
 */
package MeltaNix.Workers;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.ProcessedFileResultType;
import Common.Pair;
import Common.ProcessedFile;
import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.System.DeviceRecognizer;
import Hashing.HashType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

/** The disk workers on two SATA drives of the hardware stand-in; each test uses its own LBAs. */
class WorkersTest
{
	private static ATADisk __A, __B;

	@BeforeAll
	static void Setup(@TempDir Path dir)
	{
		System.setProperty("unit.drives", String.format("SATA:%s:Disk A:A-1:40000,SATA:%s:Disk B:B-1:40000",
				dir.resolve("a.img"), dir.resolve("b.img")));
		ATAController[] controllers = DeviceRecognizer.FindControllers();
		CopyBufferManager.Instance().Configure(10, 2097152, new ByteBuffer[0]);
		__A = (ATADisk) controllers[0].Channels().get(0).Devices()[0];
		__B = (ATADisk) controllers[0].Channels().get(1).Devices()[0];
	}

	/**
	 * The same seed always gives the same bytes, so each test's data is reproducible.
	 */
	private static byte[] Random(int sectors, long seed)
	{
		byte[] data = new byte[sectors * 512];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** Drains the compare results until the worker has finished: differing LBAs, errors, compared count. */
	private static Object[] Compare(CompareWorker worker) throws Exception
	{
		worker.start();
		List<Long> differences = new ArrayList<>();
		List<Object> errors = new ArrayList<>();
		long compared = 0;
		boolean finished = false;
		while (!finished)
		{
			// Polls every 20 ms. The batch taken on the pass that sees the finished flag is still
			// added, so no results are lost.
			Thread.sleep(20);
			Pair<Long[], Object[]> results = worker.TakeOutAllResults();
			// The last element of each LBA array is the count compared since the previous take, so
			// it is summed rather than treated as a difference. The second part holds the error
			// array at index 0 and the finished flag at index 1.
			Long[] lbas = results.GetFirst();
			differences.addAll(Arrays.asList(lbas).subList(0, lbas.length - 1));
			compared += lbas[lbas.length - 1];
			errors.addAll(Arrays.asList((Object[]) results.GetSecond()[0]));
			finished = (Boolean) results.GetSecond()[1];
		}
		return new Object[] { differences, errors, compared };
	}

	@Test
	void CompareWithTargetShowsDifferenceAndBadSector() throws Exception
	{
		// B gets the same 5000 sectors with one bit flipped at byte 7 of sector 3000, so LBA 3000
		// must be the only difference.
		byte[] data = Random(5000, 1);
		__A.WriteSectors(data, 0, 5000);
		data[3000 * 512 + 7] ^= 1;
		__B.WriteSectors(data, 0, 5000);
		// The bad sector 1500 shows up as an error entry {0, 1500, Error}, not as a difference.
		// The compared count still reaches 5000, the sectors 0 to 4999.
		__A.MakeBad(1500, 5000);
		Object[] r = Compare(new CompareWorker(__A, List.of(__B), 0, 4999, null, false, (short) 1));
		assertEquals(List.of(3000L), r[0]);
		List<?> errors = (List<?>) r[1];
		assertEquals(1, errors.size());
		assertArrayEquals(new Object[] { 0, 1500L, DiskResult.Error }, (Object[]) errors.get(0));
		assertEquals(5000L, r[2]);
	}

	@Test
	void TimedOutSectorIsRecoveredAndReported() throws Exception
	{
		// One fake-bad entry at LBA 25050 is given as parallel one-element arrays. It is active
		// only around this compare, so the other tests on A are not affected.
		__A.MakeFakeBads(new long[] { 25050 }, new long[] { 25050 }, new boolean[] { true }, new long[] { 50 },
				new boolean[] { true });
		__A.ActivateFakeBads();
		// With no target list and "00", the range 25000 to 25099, 100 sectors, must give no
		// difference, a Timeout error at 25050, and a count of 100.
		Object[] r = Compare(new CompareWorker(__A, null, 25000, 25099, "00", false, (short) 1));
		__A.DeactivateFakeBads();
		assertEquals(List.of(), r[0]);
		assertArrayEquals(new Object[] { 0, 25050L, DiskResult.Timeout }, (Object[]) ((List<?>) r[1]).get(0));
		assertEquals(100L, r[2]);
	}

	@Test
	void FilesProcessHashesAndCountsBadSectors() throws Exception
	{
		byte[] data = Random(20, 2);
		__A.WriteSectors(data, 20000, 20);
		__A.MakeBad(20015, 5000);
		// The worker is suspended before any file is added, so the 200 ms wait must yield no
		// result; Resume lets it run.
		ProcessWithFilesWorker hasher = new ProcessWithFilesWorker(__A, 0, ProcessWithFilesType.CalculateHash,
				new int[] { HashType.SHA1.ordinal() });
		hasher.start();
		hasher.Suspend();
		ArrayList<Long[]> files = new ArrayList<>();
		files.add(new Long[] { 1000L, 20000L, 1L, 20010L, 2L });
		hasher.AddFilesToProcessList(files);
		Thread.sleep(200);
		assertTrue(hasher.TakeOutResults().isEmpty());
		hasher.Resume();
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(data, 0, 512);
		// The expected SHA-1 covers the 512 bytes of sector 20000 and 488 bytes of sector 20010,
		// 1000 bytes in all, matching the entry's first value of 1000. The bad sector 20015 lies
		// beyond those bytes, so no error is reported.
		sha1.update(data, 10 * 512, 488);
		ProcessedFile file = Take(hasher);
		assertEquals(20000L, file.GetStartSector());
		assertEquals(HexFormat.of().formatHex(sha1.digest()), file.GetResults().get(0).GetSecond());
		assertFalse(file.GetWasError());

		ProcessWithFilesWorker checker = new ProcessWithFilesWorker(__A, 1, ProcessWithFilesType.CheckReadability,
				new int[0]);
		checker.start();
		// The checker reads 20 sectors from 20000 (10240 bytes), which include the bad sector
		// 20015, so it counts exactly one bad sector and marks the file as errored.
		files.set(0, new Long[] { 10240L, 20000L, 20L });
		checker.AddFilesToProcessList(files);
		file = Take(checker);
		assertTrue(file.GetWasError());
		assertEquals(ProcessedFileResultType.BadSectorCount, file.GetResults().get(0).GetFirst());
		assertEquals(1L, file.GetResults().get(0).GetSecond());
	}

	/**
	 * Polls every 10 ms until the worker reports at least one file, then stops the worker and
	 * returns the first file. If no file ever comes, it waits without limit.
	 */
	private static ProcessedFile Take(ProcessWithFilesWorker worker) throws Exception
	{
		ArrayList<ProcessedFile> results;
		while ((results = worker.TakeOutResults()).isEmpty())
		{
			Thread.sleep(10);
		}
		worker.Stop();
		return results.get(0);
	}

	@Test
	void VerifySegmentsHashBadSectorsAsZeros() throws Exception
	{
		byte[] data = Random(3000, 3);
		__B.WriteSectors(data, 30000, 3000);
		// Sector 32100 is index 2100 of the written data; the second expected hash zeroes that
		// sector, as the test name says bad sectors hash as zeros.
		__B.MakeBad(32100, 5000);
		VerifySegmentedHashWorker worker = new VerifySegmentedHashWorker(__B, 30000, 32999,
				EnumSet.of(HashType.SHA256), new int[] { 0 }, (short) 0, 10, 1000);
		worker.start();
		// The checksum read right after adding the segment must equal the SHA-256 of all 2000
		// sectors, 30000 to 31999.
		worker.AddSegmentToVerify(30000, 31999);
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		assertEquals(HexFormat.of().formatHex(sha.digest(Arrays.copyOf(data, 2000 * 512))),
				worker.GetVerifyingSegmentChecksum());
		worker.AddSegmentToVerify(32000, 32999);
		Arrays.fill(data, 2100 * 512, 2101 * 512, (byte) 0);
		// digest() above reset sha, so this hash covers only the second segment, 32000 to 32999,
		// which is data sectors 2000 to 2999.
		sha.update(data, 2000 * 512, 1000 * 512);
		assertEquals(HexFormat.of().formatHex(sha.digest()), worker.GetVerifyingSegmentChecksum());
		worker.Stop();
	}
}
