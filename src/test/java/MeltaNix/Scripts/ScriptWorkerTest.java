package MeltaNix.Scripts;

import static org.junit.jupiter.api.Assertions.*;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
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

	@BeforeAll
	static void Setup(@TempDir Path dir)
	{
		System.setProperty("unit.drives", "SATA:" + dir.resolve("s.img") + ":Script Disk:SC-1:8192");
		__Disk = (ATADisk) DeviceRecognizer.FindControllers()[0].Channels().get(0).Devices()[0];
		CopyBufferManager.Instance().Configure(10, 2097152, new ByteBuffer[0]);
	}

	private static String Run(String code)
	{
		ScriptWorker worker = new ScriptWorker(__Disk, code);
		worker.run();
		assertTrue(worker.IsStopped());
		return worker.GetLog().Text();
	}

	@Test
	void ScriptReadsAndWritesSectors() throws Exception
	{
		byte[] data = new byte[512];
		data[3] = 7;
		__Disk.WriteSectors(data, 7, 1);
		String log = Run("Log.Append(Disk.Model() + ', ' + Disk.DiskSizeAsString());\n"
				+ "var s = Drive.ReadSector(7); s[0] = s[3] + 1;\n"
				+ "Log.Append('Written: ' + Drive.WriteSector(8, s)); Drive.Method('Copy').UpdateProgress(100);");
		assertEquals("Script Disk, 4 MB\nWritten: true\n", log);
		CopyBuffer buffer = __Disk.ReadSectors(8, 1, IOMode.PIO, 5000);
		data[0] = 8;
		byte[] sector = new byte[512];
		buffer.Buffer().get(0, sector);
		CopyBufferManager.Instance().Free(buffer);
		assertArrayEquals(data, sector);
	}

	@Test
	void ErrorGoesToLog()
	{
		String log = Run("Log.Append('a');\nvar x = ;");
		assertTrue(log.startsWith("Error: <eval>:2:8"), log);
	}

	@Test
	void StopEndsRunningScript() throws Exception
	{
		ScriptWorker worker = new ScriptWorker(__Disk, "while (true) Drive.ReadSector(0);");
		Thread thread = new Thread(worker);
		thread.start();
		Thread.sleep(500);
		assertFalse(worker.IsStopped());
		worker.Stop();
		thread.join(5000);
		assertTrue(worker.IsStopped());
		assertTrue(worker.GetLog().Text().startsWith("Error: "), worker.GetLog().Text());
	}
}
