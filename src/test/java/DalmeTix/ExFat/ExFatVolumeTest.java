/*
 * Exercises ExFatVolume on four SATA disk images listed in a system property. It covers
 * formatting, file creation and preallocation, lookup by name regardless of case, listing, valid
 * data length, the boot checksum check, root directory growth, and a volume formatted by
 * mkfs.exfat. After each change fsck.exfat checks the image, so the structures written must be
 * valid on disk, not only readable by ExFatVolume.
 */
package DalmeTix.ExFat;

import static DalmeTix.Enums.ExFatFileCreationResult.*;
import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBufferManager;
import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.ListFilesOnTargetContainer;
import DalmeTix.System.DeviceRecognizer;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** exFAT on SATA drives of the hardware stand-in; fsck.exfat checks each image. */
class ExFatVolumeTest
{
	@TempDir
	static Path __Dir;
	private static ATAController __Sata;

	@BeforeAll
	static void Setup() throws Exception
	{
		Path foreign = __Dir.resolve("m.img");
		new RandomAccessFile(foreign.toFile(), "rw").setLength(64L << 20);
		assertEquals(0, new ProcessBuilder("mkfs.exfat", foreign.toString()).start().waitFor());
		// Listing order sets the channel index Volume takes: 0 is a.img, 1 c.img, 2 the mkfs.exfat
		// image m.img, 3 d.img, as the Fsck calls of each test show.
		System.setProperty("unit.drives", String.format("SATA:%s:T1:1:131072,SATA:%s:T2:2:4096,SATA:%s:T3:3:131072,SATA:%s:T4:4:4096",
				__Dir.resolve("a.img"), __Dir.resolve("c.img"), foreign, __Dir.resolve("d.img")));
		__Sata = DeviceRecognizer.FindControllers()[0];
		CopyBufferManager.Instance().Configure(10, 2097152, new ByteBuffer[0]);
	}

	private static ExFatVolume Volume(int port)
	{
		return new ExFatVolume((ATADisk) __Sata.Channels().get(port).Devices()[0]);
	}

	private static void Fsck(String image) throws Exception
	{
		// -n checks without repairing; the output goes into the failure message.
		Process p = new ProcessBuilder("fsck.exfat", "-n", __Dir.resolve(image).toString()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void FormatCreateOpenListCheckPassFsck() throws Exception
	{
		ExFatVolume v = Volume(0);
		v.FormatDriveExFat();
		Fsck("a.img");
		long free = v.GetFreeSpaceExFat();
		assertTrue(free > 60L << 20 && free < 64L << 20);
		assertEquals(Created, v.CreateOrPreallocateFileOnTarget("disk.img", 10_000_000L, true));
		Fsck("a.img");
		String name = "A long image name, more than thirty chars é.e01";
		assertEquals(Created, v.CreateOrPreallocateFileOnTarget(name, 5000L, false));
		assertEquals(Created, v.CreateOrPreallocateFileOnTarget("empty", 0L, false));
		Fsck("a.img");
		// Names match regardless of case, so DISK.IMG collides with disk.img.
		assertEquals(AlreadyExists, v.CreateOrPreallocateFileOnTarget("DISK.IMG", 1L, false));
		// free was measured before the three files took clusters, so a file of that size no longer
		// fits.
		assertEquals(NoSpace, v.CreateOrPreallocateFileOnTarget("big", free, true));
		// bitmap: exactly the files' clusters (2442 + 2) are taken
		assertEquals(free - 10_002_432 - 8192, v.GetFreeSpaceExFat());
		assertEquals(10_000_000L, v.CheckFileOnTarget("Disk.img"));
		assertEquals(-1, v.CheckFileOnTarget("none"));
		assertEquals(5000L, v.OpenExistingFileOnTarget(name.replace("long", "LONG")).Size);
		assertEquals(NotFound, v.OpenExistingFileOnTarget("none").Result);
		ListFilesOnTargetContainer list = v.ListFilesOnTarget();
		assertEquals(Ok, list.Result);
		assertEquals(v.GetFreeSpaceExFat(), list.FreeSpace);
		// Files list in creation order with the names as created.
		assertEquals("disk.img 10000000|" + name + " 5000|empty 0", list.Files.stream().map(f -> f.Name + " " + f.Size).collect(Collectors.joining("|")));
		assertTrue(v.SetValidDataLength(name, 4096));
		// Valid data length may not exceed the file size of 5000.
		assertFalse(v.SetValidDataLength(name, 5001));
		Fsck("a.img");
		// the first data cluster after bitmap, up-case table and root directory
		assertEquals(256 + 3 * 8, v.FileStartLba("disk.img"));
	}

	@Test
	void NotFormattedUntilBootChecksumHolds() throws Exception
	{
		ExFatVolume v = Volume(1);
		assertEquals(NotFormatted, v.CreateOrPreallocateFileOnTarget("x", 1L, true));
		assertEquals(NotFormatted, v.OpenExistingFileOnTarget("x").Result);
		assertEquals(NotFormatted, v.ListFilesOnTarget().Result);
		assertEquals(-1, v.GetFreeSpaceExFat());
		v.FormatDriveExFat();
		try (RandomAccessFile f = new RandomAccessFile(__Dir.resolve("c.img").toFile(), "rw"))
		{
			// VolumeFlags and PercentInUse are outside the checksum, the serial number is not
			f.seek(106);
			f.write(2);
			f.seek(112);
			f.write(50);
			// The volume still counts as formatted: only file x is missing, and free space is
			// readable.
			assertEquals(-1, v.CheckFileOnTarget("x"));
			assertNotEquals(-1, v.GetFreeSpaceExFat());
			f.seek(100);
			f.write(7);
			// Changing a byte inside the checksum makes the volume count as unformatted again.
			assertEquals(-1, v.GetFreeSpaceExFat());
		}
	}

	@Test
	void RootDirectoryGrowsByAChainedCluster() throws Exception
	{
		ExFatVolume v = Volume(3);
		v.FormatDriveExFat();
		// Each file takes a file, stream and name entry of 32 bytes each, so 50 files need 4800
		// bytes of directory entries.
		for (int i = 0; i < 50; i++)
			assertEquals(Created, v.CreateOrPreallocateFileOnTarget("file " + i, 100L, i % 2 == 0));
		assertEquals(50, v.ListFilesOnTarget().Files.size());
		Fsck("d.img");
	}

	@Test
	void FilesOnVolumeOfOtherFormatterWithFullUpCaseTable() throws Exception
	{
		ExFatVolume v = Volume(2);
		assertEquals(Created, v.CreateOrPreallocateFileOnTarget("Été.bin", 8192L, true));
		Fsck("m.img");
		// Found in upper case only if the up-case table written by the other formatter maps é to
		// É.
		assertEquals(8192L, v.CheckFileOnTarget("ÉTÉ.BIN"));
	}
}
