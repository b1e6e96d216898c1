/*
 * Tests imaging parts directly on three drives configured through the unit.drives property: a
 * source, a target drive and an exFAT drive. Setup finds the controllers, configures ten 2 MiB
 * copy buffers and formats drive 2. The tests build Settings by reflection, resolve source and
 * targets through ImagingHelper, check result equality and speed statistics, and drive Imager's
 * pause through its private members. They also write an exFAT image file whose growth is reported
 * to ClientRouter.
 */
package MeltaNix.Imaging;

import static org.junit.jupiter.api.Assertions.*;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.ExFat.ExFatVolume;
import DalmeTix.System.DeviceRecognizer;
import MeltaNix.Communication.CommandPacketRouter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Imaging on the stand-in's drives: 0 source, 1 target drive, 2 exFAT target; the client's part in-process. */
class ImagingTest
{
	/**
	 * Channel i of controller 0 holds drive i as device 0.
	 */
	private static ATAController[] __Controllers;
	private static ATADisk[] __Disks = new ATADisk[3];
	private static Path __Dir;

	/** A router that keeps the growing progress it is told of. */
	static class ClientRouter extends CommandPacketRouter
	{
		final List<Long> Growing = new ArrayList<>();

		@Override
		public void ImagingNotifyGrowingProgress(byte target, byte progress, long count)
		{
			// Packs progress and count into one number: progress 100 and count 200 give 100200.
			Growing.add(progress * 1000L + count);
		}
	}

	@BeforeAll
	static void Setup(@TempDir Path dir)
	{
		__Dir = dir;
		System.setProperty("unit.drives", String.format("SATA:%s:Src:S:4096,SATA:%s:Dst:D:4096,SATA:%s:Ex:E:131072",
				dir.resolve("s.img"), dir.resolve("d.img"), dir.resolve("e.img")));
		__Controllers = DeviceRecognizer.FindControllers();
		// Ten buffers of 2097152 bytes; Read returns each buffer it gets from ReadSectors.
		CopyBufferManager.Instance().Configure(10, 2097152, new ByteBuffer[0]);
		for (int i = 0; i < 3; i++)
			__Disks[i] = (ATADisk) __Controllers[0].Channels().get(i).Devices()[0];
		new ExFatVolume(__Disks[2]).FormatDriveExFat();
	}

	/** Settings as the client sends them, field by field: targets on channels (negative: the client's file), and more. */
	static Settings Targets(long end, byte[] channels, String[] files, Object... more) throws Exception
	{
		byte[] controllers = new byte[channels.length];
		for (int i = 0; i < channels.length; i++)
			controllers[i] = channels[i] < 0 ? Settings.REMOTE_TARGET : 0;
		Settings settings = new Settings();
		List<Object> fields = new ArrayList<>(List.of("EndLba", end, "TargetControllers", controllers, "TargetChannels", channels,
				"TargetDevices", new byte[channels.length]));
		fields.addAll(Arrays.asList("TargetFiles", files));
		fields.addAll(Arrays.asList(more));
		// The list alternates names and values, and each name maps to the private field with the
		// prefix __, for example EndLba to __EndLba.
		for (int i = 0; i < fields.size(); i += 2)
		{
			Field field = Settings.class.getDeclaredField("__" + fields.get(i));
			field.setAccessible(true);
			field.set(settings, fields.get(i + 1));
		}
		return settings;
	}

	static byte[] Read(ATADisk disk, long lba, int count) throws Exception
	{
		CopyBuffer buffer = disk.ReadSectors(lba, count, IOMode.DMA, 5000);
		byte[] data = new byte[count * 512];
		buffer.Buffer().get(0, data);
		CopyBufferManager.Instance().Free(buffer);
		return data;
	}

	@Test
	void SourceAndTargetsFromSettings() throws Exception
	{
		Settings settings = Targets(999, new byte[] { 1, -1, 2 }, new String[] { null, "case.E01", "in.img" });
		assertSame(__Disks[0], ImagingHelper.GetSource(__Controllers, settings));
		DalmeTix.ReadWriteable[] targets = ImagingHelper.GetTargets(__Controllers, settings, null);
		assertSame(__Disks[1], targets[0]);
		// Channel -1 with case.E01 becomes a RemoteTarget that holds an E01 file, and drive 2 with
		// a file name becomes an exFAT image file target.
		assertTrue(((RemoteTarget) targets[1]).IsE01File());
		assertTrue(targets[2] instanceof ExFatImageFileTarget);
		// the source as a target, a drive twice, a range past the source's end, a drive smaller than the range
		for (Settings bad : new Settings[] { Targets(999, new byte[] { 0 }, null), Targets(999, new byte[] { 1, 1 }, null),
				Targets(4096, new byte[] { 2 }, null), Targets(5000, new byte[] { 1 }, null, "SourceChannel", (byte) 2) })
			assertThrows(ImagerException.class, () ->
			{
				// Either call may throw; one of them doing so passes the assertion.
				ImagingHelper.GetSource(__Controllers, bad);
				ImagingHelper.GetTargets(__Controllers, bad, null);
			});
	}

	@Test
	void ResultsAndSpeeds()
	{
		BlockProcessedResult result = new BlockProcessedResult(DiskResult.Ok, new Block(8, 8), true, 5);
		assertEquals(result, new BlockProcessedResult(DiskResult.Ok, new Block(8, 8), true, 5));
		assertEquals(result.hashCode(), new BlockProcessedResult(DiskResult.Ok, new Block(8, 8), true, 5).hashCode());
		assertNotEquals(result, new BlockProcessedResult(DiskResult.Error, new Block(8, 8), true, 5));
		ImagerStats stats = new ImagerStats();
		stats.UpdateSpeedStats(__Disks[0], 1000);
		stats.UpdateSpeedStats(__Disks[1], 4000);
		stats.UpdateSpeedStats(__Disks[0], 3000);
		RemoteSpeedStats[] speeds = stats.GetRemoteSpeedStats();
		// Drive 0's times 1000 and 3000 average 2000, and 1,000,000 / 2000 = 500 operations per
		// second; drive 1's 4000 gives 250.
		assertEquals(2000, speeds[0].AverageTime());
		assertEquals(500.0, speeds[0].OperationsPerSecond());
		assertEquals(250.0, speeds[1].OperationsPerSecond());
	}

	@Test
	void ResumedBeforeThePausedImagerWaits() throws Exception
	{
		Imager imager = new Imager(new RemoteImager(new ClientRouter()), Targets(99, new byte[] { 1 }, null), __Controllers);
		Method checkPause = Imager.class.getDeclaredMethod("CheckPause");
		Field pausing = Imager.class.getDeclaredField("__PauseImaging"), monitor = Imager.class.getDeclaredField("__PauseMonitor");
		checkPause.setAccessible(true);
		pausing.setAccessible(true);
		monitor.setAccessible(true);
		// The flag is set directly, so CheckPause finds the imager paused.
		pausing.set(imager, true);
		Thread imaging = new Thread(() ->
		{
			try
			{
				checkPause.invoke(imager);
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		});
		// A daemon thread cannot keep the JVM alive if a failure leaves it waiting.
		imaging.setDaemon(true);
		// the imaging thread meets the pause's barrier, then comes to its wait only after the resume
		synchronized (monitor.get(imager))
		{
			imaging.start();
			imager.Pause(true);
			imager.Pause(false);
		}
		// A lost resume would leave the thread waiting; the 5-second join turns that into a failed
		// isAlive check instead of a hang.
		imaging.join(5000);
		assertFalse(imaging.isAlive());
	}

	@Test
	void ExFatFileGrowsAndCloses() throws Exception
	{
		ClientRouter router = new ClientRouter();
		ExFatImageFileTarget target = new ExFatImageFileTarget(__Disks[2], "grow.img", 1000, new RemoteImager(router), (byte) 2);
		ExFatVolume volume = new ExFatVolume(__Disks[2]);
		long start = volume.FileStartLba("grow.img");
		byte[] data = new byte[8 * 512];
		new Random(1).nextBytes(data);
		// Random bytes at 100..107 of the file's area; the zeros read there later show that the
		// target clears the gap before a write at 200.
		__Disks[2].WriteSectors(data, start + 100, 8); // stale bytes in the gap
		CopyBuffer buffer = new CopyBuffer(8 * 512);
		buffer.Buffer().put(0, data);
		assertEquals(DiskResult.Ok, target.Write(buffer, 200, 8, 5000).DiskResult());
		// The valid length stays 0 until TerminateWrite sets it to the end of the written range:
		// (200 + 8) * 512.
		assertEquals(0, volume.ValidDataLength("grow.img"));
		target.TerminateWrite();
		assertEquals(208 * 512, volume.ValidDataLength("grow.img"));
		Process fsck = new ProcessBuilder("fsck.exfat", "-n", __Dir.resolve("e.img").toString()).redirectErrorStream(true).start();
		// fsck.exfat with -n checks the image without changing it; its output becomes the failure
		// message.
		assertEquals(0, fsck.waitFor(), new String(fsck.getInputStream().readAllBytes()));
		assertEquals(List.of(100L * 1000 + 200), router.Growing);
		assertArrayEquals(new byte[8 * 512], Read(__Disks[2], start + 100, 8));
		assertArrayEquals(data, Read(__Disks[2], start + 200, 8));
		// Once terminated, the target refuses writes with Aborted.
		assertEquals(DiskResult.Aborted, target.Write(buffer, 300, 8, 5000).DiskResult());
		// opened again (a resumed imaging): it grows from the saved length
		target = new ExFatImageFileTarget(__Disks[2], "grow.img", 1000, new RemoteImager(router), (byte) 2);
		assertEquals(DiskResult.Ok, target.Write(buffer, 300, 8, 5000).DiskResult());
		// Reopened at the saved length of 208 sectors, the write at 300 grows the file by 300 -
		// 208 = 92.
		assertEquals(List.of(100L * 1000 + 200, 100L * 1000 + 92), router.Growing);
		// The same file opened with 1001 instead of 1000 as the third argument is refused.
		assertThrows(ImagerException.class, () -> new ExFatImageFileTarget(__Disks[2], "grow.img", 1001, null, (byte) 0));
	}
}
