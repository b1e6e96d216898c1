package DalmeTix;

import static org.junit.jupiter.api.Assertions.*;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.System.DeviceRecognizer;
import DalmeTix.USB.USBFlash;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Random;

/** DalmeTix on the drives of the hardware stand-in: port 0 SATA, 1 USB, 2 IDE bridge. */
class DriveTest
{
	/**
	 * 0x10000100 is 268,435,712 sectors. The last 300 of them start at 268,435,412 and run past
	 * 2^28 (268,435,456).
	 */
	private static final long BIG = 0x10000100L;
	private static ATAController[] __Controllers;
	private static ATADisk __Sata;

	@BeforeAll
	static void Setup(@TempDir Path dir)
	{
		// Each entry reads kind:image:model:serial:sectors, with the ports in listing order; the
		// tests expect these models, serials and sizes back from the drives.
		System.setProperty("unit.drives", String.format("SATA:%s:EMU Disk 1:S-001:%d,USB:%s:Flash Stick:U-7:4096,"
				+ "BRIDGE:%s:Old IDE:B-3:8192", dir.resolve("a.img"), BIG, dir.resolve("u.img"), dir.resolve("b.img")));
		__Controllers = DeviceRecognizer.FindControllers();
		// Four copy buffers of 2,097,152 bytes, which is 4096 sectors each.
		CopyBufferManager.Instance().Configure(4, 2097152, ((AHCIController) __Controllers[0]).NativeBuffers());
		// Controller 0, channel 0, first device: the SATA entry.
		__Sata = (ATADisk) __Controllers[0].Channels().get(0).Devices()[0];
	}

	private static byte[] Random(int sectors)
	{
		byte[] data = new byte[sectors * 512];
		// Seeding with the sector count gives the same bytes for the same size.
		new Random(sectors).nextBytes(data);
		return data;
	}

	private static byte[] Read(ATADisk disk, long lba, int count, IOMode mode) throws Exception
	{
		// The data is copied out before Free, because the buffer goes back to a pool of only four.
		CopyBuffer buffer = disk.ReadSectors(lba, count, mode, 5000);
		byte[] data = new byte[buffer.Size()];
		buffer.Buffer().get(0, data);
		assertEquals(DiskResult.Ok, buffer.DiskResult());
		CopyBufferManager.Instance().Free(buffer);
		return data;
	}

	@Test
	void IdentifyAndRoundTrip() throws Exception
	{
		assertEquals(3, __Controllers.length);
		assertEquals("EMU Disk 1", __Sata.Model());
		assertEquals("S-001", __Sata.Serial());
		assertEquals(BIG, __Sata.SectorCount());
		assertTrue(__Sata.IsLba48Supported());
		assertFalse(__Sata.IsSSD());
		byte[] data = Random(300);
		// 300 sectors need the 48-bit commands; a high LBA too
		for (long lba : new long[] { 10, BIG - 300 })
		{
			assertEquals(DiskResult.Ok, __Sata.WriteSectors(data, lba, 300).DiskResult());
			assertArrayEquals(data, Read(__Sata, lba, 300, IOMode.DMA));
			assertArrayEquals(data, Read(__Sata, lba, 300, IOMode.PIO));
			assertEquals(ATAResult.ataOk, __Sata.ReadVerify(lba, (short) 300, 5000).Result());
		}
		// Two sectors from BIG - 1 run one sector past the last one.
		CopyBuffer beyond = __Sata.ReadSectors(BIG - 1, 2, IOMode.DMA, 5000);
		assertEquals(DiskResult.Error, beyond.DiskResult());
		CopyBufferManager.Instance().Free(beyond);
		// 5000 sectors are 2,560,000 bytes, more than one 2,097,152-byte copy buffer.
		assertThrows(ATADeviceException.class, () -> __Sata.ReadSectors(0, 5000, IOMode.DMA, 5000));
	}

	@Test
	void MadeBadSectorReadsAsError() throws Exception
	{
		assertEquals(ATAResult.ataOk, __Sata.MakeBad(1005, 5000));
		CopyBuffer buffer = __Sata.ReadSectors(1000, 10, IOMode.DMA, 5000);
		// The result is taken before Free, so it is read from the copy rather than from a buffer
		// already back in the pool.
		DiskResultWithData result = buffer.Result();
		CopyBufferManager.Instance().Free(buffer);
		assertEquals(DiskResult.Error, result.DiskResult());
		// The read stops at the bad sector: LongResult is its LBA, and 1000..1004 (5 × 512 bytes)
		// got through.
		assertEquals(1005, result.LongResult());
		assertEquals(0x40, result.ErrorRegister());
		assertEquals(5 * 512, result.BytesProcessed());
		ATAResultWithData verify = __Sata.ReadVerify(1000, (short) 10, 5000);
		assertEquals(ATAResult.ataError, verify.Result());
		assertEquals(1005, verify.SectorInfo());
		// read long still gets the data; writing the sector heals it
		assertEquals(DiskResult.Ok, __Sata.ReadSectors(1, 1005, 1, IOMode.PIO, 5000, true).DiskResult());
		__Sata.WriteSectors(new byte[512], 1005, 1);
		assertEquals(ATAResult.ataOk, __Sata.ReadVerify(1000, (short) 10, 5000).Result());
	}

	@Test
	void FakeBads() throws Exception
	{
		// Parallel arrays, one entry per range: a range from 2000 to 2009 and the single sector
		// 2100.
		__Sata.MakeFakeBads(new long[] { 2000, 2100 }, new long[] { 2009, 2100 }, new boolean[] { true, true },
				new long[] { 0, 50 }, new boolean[] { false, true });
		// While only defined, the ranges do not affect reads.
		Read(__Sata, 1995, 10, IOMode.DMA);
		__Sata.ActivateFakeBads();
		CopyBuffer buffer = __Sata.ReadSectors(1995, 10, IOMode.DMA, 5000);
		assertEquals(DiskResult.Error, buffer.DiskResult());
		assertEquals(2000, buffer.Result().LongResult());
		assertEquals(5 * 512, buffer.Result().BytesProcessed());
		CopyBufferManager.Instance().Free(buffer);
		// 2090..2109 reaches sector 2100, which reports a timeout rather than an error.
		assertEquals(ATAResult.ataRDYTimeout, __Sata.ReadVerify(2090, (short) 20, 5000).Result());
		__Sata.DeactivateFakeBads();
		Read(__Sata, 1995, 10, IOMode.DMA);
		__Sata.ActivateFakeBads();
		// Clearing while active also lets the reads through again.
		__Sata.ClearFakeBads();
		Read(__Sata, 1995, 10, IOMode.DMA);
	}

	@Test
	void SmartAndPower() throws Exception
	{
		__Sata.SwitchSmart(false);
		Common.Result table = SmartProccesor.SmartTable(__Sata);
		assertTrue(table.IsSuccess());
		assertTrue(table.TextResult().contains("Power Cycle Count"), table.TextResult());
		// The table is still read while SMART is switched off.
		assertFalse(__Sata.SmartSupported());
		__Sata.SwitchSmart(true);
		// Attribute 12 is the one that grows by one per power cycle on port 0.
		long cycles = SmartProccesor.SmartAttributeRaw(__Sata, 12).NumberResult();
		GPIOMediator.Instance().SetPower(0, false);
		assertFalse(__Sata.GetPowerOnChannel());
		CopyBuffer off = __Sata.ReadSectors(0, 1, IOMode.DMA, 5000);
		// With the port unpowered, a read times out instead of failing.
		assertEquals(DiskResult.Timeout, off.DiskResult());
		CopyBufferManager.Instance().Free(off);
		GPIOMediator.Instance().SetPower(0, true);
		assertEquals(cycles + 1, SmartProccesor.SmartAttributeRaw(__Sata, 12).NumberResult());
		// a raw value whose first byte is the attribute's id
		for (long c = cycles + 1; c < 12; c++)
		{
			GPIOMediator.Instance().SetPower(0, false);
			GPIOMediator.Instance().SetPower(0, true);
		}
		// The loop reaches 12 only when cycles + 1 is at most 12.
		assertEquals(12, SmartProccesor.SmartAttributeRaw(__Sata, 12).NumberResult());
		__Sata.MakeBad(3000, 5000);
		__Sata.MakeBad(3001, 5000);
		// Raw values are indexed by attribute id; 197 counts the two sectors made bad.
		assertEquals(2, SmartTableHolder.CreateForDisk(__Sata).SmartRawValues()[197]);
		// Rewriting both sectors brings the return status back to 0.
		__Sata.WriteSectors(new byte[1024], 3000, 2);
		assertEquals(0, __Sata.SmartReturnStatus());
	}

	@Test
	void UsbIdentifyAndRead() throws Exception
	{
		USBFlash flash = (USBFlash) __Controllers[1].Channels().get(0).Devices()[0];
		SCSIIdentifyStatusWithData identify = (SCSIIdentifyStatusWithData) __Controllers[1].Channels().get(0)
				.IdentifyDevice(ATADeviceLocation.dlMaster, 5000);
		assertEquals(ATAIdentifyStatus.idsDiskDetected, identify.Status());
		assertEquals("Flash Stick", identify.SCSIDeviceInformation().Model());
		assertEquals("U-7", identify.SCSIDeviceInformation().Serial());
		assertEquals(4096, identify.SCSIDeviceInformation().SectorsCount());
		byte[] data = Random(8);
		assertEquals(DiskResult.Ok, flash.WriteSectors(data, 4088, 8).DiskResult());
		assertArrayEquals(data, Read(flash, 4088, 8, IOMode.DMA));
		// 4090 + 8 runs past the 4096 sectors of the stick.
		assertEquals(ATAResult.ataError, flash.ReadVerify(4090, (short) 8, 5000).Result());
	}

	@Test
	void BridgeSourceDiskAndReinitOnPower() throws Exception
	{
		IDEBridgeController bridge = (IDEBridgeController) __Controllers[2];
		assertEquals("Old IDE", bridge.FindSourceDisk().Model());
		// The bridge is told of port 2 power changes only through this handler.
		GPIOMediator.Instance().AttachEventHander((port, on) -> {
			if (port == 2)
			{
				bridge.OnPowerChanged(on);
			}
		});
		GPIOMediator.Instance().SetPower(2, false);
		GPIOMediator.Instance().SetPower(2, true);
		// Just after power-on the source disk is gone; it returns after the bridge reinitialises.
		// The loop polls every 100 ms for up to 10 s.
		assertNull(bridge.FindSourceDisk());
		long deadline = System.currentTimeMillis() + 10000;
		while (bridge.FindSourceDisk() == null && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(100);
		}
		assertEquals("B-3", bridge.FindSourceDisk().Serial());
	}
}
