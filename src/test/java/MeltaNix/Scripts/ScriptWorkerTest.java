/*
 * Runs ScriptWorker directly on a SATA drive backed by an image file. It checks that Stop ends an
 * endless script, leaving an error in its log, and that the same drive object still serves the
 * next script.
 */
package MeltaNix.Scripts;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBufferManager;
import DalmeTix.ATADisk;
import DalmeTix.System.DeviceRecognizer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Path;

/** Scripts on a drive of the hardware stand-in. */
class ScriptWorkerTest
{
	private static ATADisk __Disk;
	private static Path __Image;

	@BeforeAll
	static void Setup(@TempDir Path dir)
	{
		__Image = dir.resolve("s.img");
		System.setProperty("unit.drives", "SATA:" + __Image + ":Script Disk:SC-1:8192");
		__Disk = (ATADisk) DeviceRecognizer.FindControllers()[0].Channels().get(0).Devices()[0];
		CopyBufferManager.Instance().Configure(10, 2097152, new ByteBuffer[0]);
	}

	@Test
	void StopEndsRunningScript() throws Exception
	{
		ScriptWorker worker = new ScriptWorker(__Disk, "while (true) Drive.ReadSector(0);");
		Thread thread = new Thread(worker);
		thread.start();
		// The sleep gives the loop time to be inside its reads before Stop is called; IsStopped
		// must still be false then.
		Thread.sleep(500);
		assertFalse(worker.IsStopped());
		worker.Stop();
		thread.join(5000);
		assertTrue(worker.IsStopped());
		// A stopped script ends with an error line in its log rather than ending silently.
		assertTrue(worker.GetLog().Text().startsWith("Error: "), worker.GetLog().Text());
		// the drive is not closed by the stop: the next script reads its data
		try (java.io.RandomAccessFile image = new java.io.RandomAccessFile(__Image.toFile(), "rw"))
		{
			// Byte 9 is written at offset 1536, the first byte of sector 3, straight into the
			// image file; the next script must read it through the same __Disk.
			image.seek(3 * 512);
			image.write(9);
		}
		ScriptWorker next = new ScriptWorker(__Disk, "Log.Append(Drive.ReadSector(3)[0]);");
		// run() executes on the calling thread, so the log is complete when it returns.
		next.run();
		assertEquals("9\n", next.GetLog().Text());
	}
}
