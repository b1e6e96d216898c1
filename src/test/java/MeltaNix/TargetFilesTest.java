/*
 * Formats the target drive with FDEF and exercises the exFAT file commands: create, open, check
 * and list. fsck.exfat -n checks the image after the format and again after the creations.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.FileOnTargetContainer;

import org.junit.jupiter.api.Test;

/** Files on an exFAT target drive, through the router of the started program; fsck.exfat checks each step. */
class TargetFilesTest extends UnitServer
{
	private static void Fsck() throws Exception
	{
		// With -n, fsck only checks the image and changes nothing. inheritIO sends its report to
		// the test output, and the exit code must be 0.
		Process fsck = new ProcessBuilder("fsck.exfat", "-n", Dir.resolve("t.img").toString()).inheritIO().start();
		assertEquals(0, fsck.waitFor());
	}

	@Test
	void FormatCreateOpenListAndCheckFiles() throws Exception
	{
		Send(TARGET, "FDEF");
		Fsck();
		long free = (Long) Send(TARGET, "GFSE")[0];
		// 30L << 20 is 30 MiB.
		assertTrue(free > 30L << 20);
		assertEquals(ExFatFileCreationResult.Created, Quick(TARGET, "COPFOT", "image.bin", 1L << 20, true)[0]);
		assertEquals(ExFatFileCreationResult.AlreadyExists, Quick(TARGET, "COPFOT", "image.bin", 1L << 20, true)[0]);
		// 1L << 30 is 1 GiB, more than the drive's 65536 sectors of 512 bytes (32 MiB), so the
		// answer is NoSpace.
		assertEquals(ExFatFileCreationResult.NoSpace, Quick(TARGET, "COPFOT", "huge.bin", 1L << 30, false)[0]);
		Fsck();
		assertEquals(1L << 20, Quick(TARGET, "OEFOT", "image.bin")[1]);
		assertEquals(-1L, Quick(TARGET, "CFOTC", "none.bin")[0]);
		Object[] list = Quick(TARGET, "LFOT");
		// LFOT's free size must drop by exactly the 1 MiB file, so neither the duplicate image.bin
		// nor the failed huge.bin used any space.
		assertEquals(free - (1L << 20), list[1]);
		FileOnTargetContainer[] files = (FileOnTargetContainer[]) list[2];
		assertEquals(1, files.length);
		assertEquals(1L << 20, files[0].Size);
		// The source drive was never formatted, so opening a file on it answers NotFormatted.
		assertEquals(ExFatFileCreationResult.NotFormatted, Quick(SOURCE, "OEFOT", "image.bin")[0]);
	}
}
