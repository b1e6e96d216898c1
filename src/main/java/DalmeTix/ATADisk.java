package DalmeTix;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;

import ScriptEngine.ScriptHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A disk on a channel: identify, sector transfers, SMART and the other ATA commands it is given,
 * and the fake bads (ranges that read as bad or as timeouts while active).
 */
public class ATADisk extends ATADevice implements ReadWriteable, ISmartSupportedDevice
{
	protected static final int SECTOR = 512;
	private static final int DEFAULT_TIMEOUT = 20000;
	/**
	 * Buffer for an in-transfer of unknown size: 65536 sectors, 32 MiB.
	 */
	private static final int MAX_UNKNOWN_TRANSFER = 65536 * SECTOR;

	/**
	 * Volatile because Forget and Identify may run on other threads than the readers; null means
	 * identify again on next use.
	 */
	private volatile IdentifyDeviceInfo __Info;
	private long[] __FakeStarts = new long[0];
	private long[] __FakeEnds = new long[0];
	private long[] __FakeTimeouts = new long[0];
	private boolean[] __FakeBad = new boolean[0];
	private boolean[] __FakeTimeout = new boolean[0];
	private volatile boolean __FakeActive;

	public ATADisk(ATAChannel channel, ATADeviceLocation location, int osDeviceId, IdentifyDeviceInfo info)
	{
		super(channel, location, osDeviceId);
		__Info = info;
	}

	/** Identifies the device again; false when it does not answer as a disk. */
	public boolean Identify()
	{
		ATAIdentifyStatusWithData identify = Channel().IdentifyDevice(Location(), 10000);
		if (identify.DeviceInfo() != null)
		{
			__Info = identify.DeviceInfo();
		}
		return identify.DeviceInfo() != null;
	}

	/** Drops what identify told; the next use identifies again. */
	protected void Forget()
	{
		__Info = null;
	}

	protected IdentifyDeviceInfo Info()
	{
		if (__Info == null)
		{
			Identify();
		}
		// NONE stands in when identify fails, so callers never get null and can compare against
		// it.
		return __Info == null ? IdentifyDeviceInfo.NONE : __Info;
	}

	public String Model()
	{
		return Info().Model();
	}

	public String Serial()
	{
		return Info().Serial();
	}

	public String FirmwareRevision()
	{
		return Info().FirmwareRevision();
	}

	public long SectorCount()
	{
		return Info().SectorCount();
	}

	public boolean IsSSD()
	{
		return Info().IsSSD();
	}

	public boolean IsLba48Supported()
	{
		return Info().IsLba48Supported();
	}

	public String SmartAttributeName(int id)
	{
		return SmartProccesor.GetSmartAttributeName(this, id);
	}

	@Override
	public String toString()
	{
		return String.format("%s %s (port %d)", Model(), Serial(), Channel().PortNumber());
	}

	// ---- sectors

	/** Reads count sectors into a copy buffer for the given number of consumers. */
	public CopyBuffer ReadSectors(int consumers, long lba, int count, IOMode mode, int timeout, boolean useReadLong)
			throws ATADeviceException
	{
		CopyBuffer buffer = CopyBufferManager.Instance().Allocate(consumers);
		// A count of zero, more than the buffer holds, or an unidentified device throws before any
		// command is given.
		if (count <= 0 || (long) count * SECTOR > buffer.Buffer().capacity() || Info() == IdentifyDeviceInfo.NONE)
		{
			// Freed once per consumer it was allocated for, and at least once, so nothing stays
			// held when this throws.
			for (int i = 0; i < Math.max(1, consumers); i++)
			{
				CopyBufferManager.Instance().Free(buffer);
			}
			throw new ATADeviceException(String.format("Cannot read %d sectors from %s", count, this));
		}
		// When a fake range begins after lba, the sectors before it are really read first; a fake
		// hit at lba itself skips the real read.
		long[] hit = FakeHit(lba, count);
		DiskResultWithData result = hit == null || hit[0] > lba
				? Transfer(buffer.Buffer(), lba, hit == null ? count : (int) (hit[0] - lba), mode, timeout, useReadLong, false)
				: null;
		// A failed real part keeps its own result; otherwise the fake one is reported with the
		// bytes already moved. Example: lba 100, count 50, fake from 120 reads 20 sectors, then
		// errors at 120 with 10240 bytes moved.
		if (hit != null && (result == null || result.DiskResult() == DiskResult.Ok))
		{
			result = FakeResult(hit, timeout, result == null ? 0 : result.BytesProcessed());
		}
		// Size is the full request even when the result shows fewer bytes moved.
		buffer.SetSize(count * SECTOR);
		buffer.SetResult(result);
		return buffer;
	}

	public CopyBuffer ReadSectors(long lba, int count, IOMode mode, int timeout) throws ATADeviceException
	{
		return ReadSectors(1, lba, count, mode, timeout, false);
	}

	@Override
	public CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean hasRemoteTargets)
			throws ATADeviceException
	{
		return ReadSectors(hasRemoteTargets ? 2 : 1, block.LBA(), block.CountAsInt(), mode, timeout, useReadLong);
	}

	@Override
	public DiskResultWithData Write(CopyBuffer buffer, long lba, int count, int timeout)
	{
		return Transfer(buffer.Buffer(), lba, count, IOMode.DMA, timeout, false, true);
	}

	/** Writes count sectors from data. */
	public DiskResultWithData WriteSectors(byte[] data, long lba, int count)
	{
		if (data.length < count * SECTOR)
		{
			throw new IllegalArgumentException("Less data than " + count + " sectors");
		}
		return Transfer(ByteBuffer.wrap(data), lba, count, IOMode.DMA, DEFAULT_TIMEOUT, false, true);
	}

	/** The sector transfer: READ/WRITE SECTORS (EXT), READ/WRITE DMA (EXT), or READ LONG per sector. */
	protected DiskResultWithData Transfer(ByteBuffer data, long lba, int count, IOMode mode, int timeout,
			boolean readLong, boolean out)
	{
		ATAChannel channel = Channel();
		long start = System.nanoTime();
		// 28-bit commands reach LBA 0x0FFFFFFF and 256 sectors; lba 0x0FFFFF00 with 256 sectors
		// ends past it and takes the EXT form. READ LONG always goes as 28-bit.
		boolean ext = !readLong && (lba + count > 0x0FFFFFFFL || count > 256);
		// A PIOOnly channel gets the PIO command even when DMA is asked.
		boolean dma = mode == IOMode.DMA && channel.Mode() != ChannelMode.PIOOnly;
		ATAResult result = ATAResult.ataOk;
		int moved = 0;
		// An aborted channel gives Aborted without issuing anything.
		if (channel.IsAborted())
		{
			return new DiskResultWithData(DiskResult.Aborted, 0, lba, (byte) 0, (byte) 0, 0L);
		}
		if (readLong)
		{
			// READ LONG returns 4 bytes past the sector data; only the 512 data bytes are copied
			// out.
			byte[] sector = new byte[SECTOR + 4];
			// Stops at the first failing sector, so moved counts only sectors read in full.
			for (int i = 0; i < count && result == ATAResult.ataOk; i++)
			{
				result = channel.Command(Location(), 0x22, 0, lba + i, 1, false, ByteBuffer.wrap(sector), sector.length,
						false, false, timeout);
				if (result == ATAResult.ataOk)
				{
					data.put(moved, sector, 0, SECTOR);
					moved += SECTOR;
				}
			}
		}
		else
		{
			// WRITE DMA EXT, WRITE DMA, WRITE SECTORS EXT, WRITE SECTORS; then the same four for
			// reading.
			int command = out ? (dma ? (ext ? 0x35 : 0xCA) : (ext ? 0x34 : 0x30))
					: (dma ? (ext ? 0x25 : 0xC8) : (ext ? 0x24 : 0x20));
			result = channel.Command(Location(), command, 0, lba, count, ext, data, count * SECTOR, out, dma, timeout);
			moved = channel.Moved();
		}
		return ToDiskResult(result, moved, lba, ext, start);
	}

	/** Error: LongResult is the LBA the device reports; otherwise the first LBA not done. */
	protected DiskResultWithData ToDiskResult(ATAResult result, int moved, long lba, boolean ext, long start)
	{
		ATAStatus status = Channel().LastStatus();
		// Abort wins over any result; anything neither ok nor error counts as a timeout.
		DiskResult disk = Channel().IsAborted() ? DiskResult.Aborted
				: result == ATAResult.ataOk ? DiskResult.Ok : result == ATAResult.ataError ? DiskResult.Error : DiskResult.Timeout;
		// Example: lba 1000 with 4096 bytes moved gives 1008, the next sector to do.
		long longResult = disk == DiskResult.Error ? Channel().ReadLba(ext) : lba + moved / SECTOR;
		return new DiskResultWithData(disk, moved, longResult, status.StatusByte(), status.ErrorByte(),
				(System.nanoTime() - start) / 1000);
	}

	/** READ VERIFY SECTORS (EXT); SectorInfo is the first bad LBA on error. */
	public ATAResultWithData ReadVerify(long lba, short count, int timeout) throws ATADeviceException
	{
		// The short is taken unsigned, so (short) -1 asks for 65535 sectors.
		int sectors = count & 0xFFFF;
		long[] hit = FakeHit(lba, sectors);
		// A fake hit anywhere in the range replaces the whole verify; no command is given then.
		return ScriptHelper.ConvertToATAResultWithData(hit != null ? FakeResult(hit, timeout, 0) : Verify(lba, sectors, timeout));
	}

	protected DiskResultWithData Verify(long lba, int count, int timeout)
	{
		boolean ext = lba + count > 0x0FFFFFFFL || count > 256;
		long start = System.nanoTime();
		// 0x42 is READ VERIFY SECTORS EXT, 0x40 its 28-bit form.
		return ToDiskResult(Channel().Command(Location(), ext ? 0x42 : 0x40, 0, lba, count, ext, null, 0, false, false,
				timeout), 0, lba, ext, start);
	}

	// ---- fake bads

	/**
	 * Sets the fake bad ranges [starts[i], ends[i]]: a range is in effect when modifiers[i]; a read of
	 * it then waits timeouts[i] ms (at most the read's timeout) and ends as a timeout when
	 * timeoutModifiers[i], else it ends as an error (UNC).
	 */
	public synchronized void MakeFakeBads(long[] starts, long[] ends, boolean[] modifiers, long[] timeouts,
			boolean[] timeoutModifiers)
	{
		// Copies, so later changes to the caller's arrays do not move the ranges. The four other
		// arrays must be at least as long as starts, since FakeHit indexes them all by it.
		__FakeStarts = starts.clone();
		__FakeEnds = ends.clone();
		__FakeBad = modifiers.clone();
		__FakeTimeouts = timeouts.clone();
		__FakeTimeout = timeoutModifiers.clone();
	}

	public void ActivateFakeBads()
	{
		// Activation leaves the ranges as they are; deactivating keeps them for the next
		// activation.
		__FakeActive = true;
	}

	public void DeactivateFakeBads()
	{
		__FakeActive = false;
	}

	public synchronized void ClearFakeBads()
	{
		MakeFakeBads(new long[0], new long[0], new boolean[0], new long[0], new boolean[0]);
	}

	public boolean FakeBadsActive()
	{
		return __FakeActive;
	}

	/** The first faked LBA in the block and the index of its range, or null. */
	private synchronized long[] FakeHit(long lba, int count)
	{
		long[] hit = null;
		// Ends are inclusive: range 10..20 hits a read of lba 20, count 1. Of overlapping ranges,
		// the one whose first faked LBA in the block is lowest wins.
		for (int i = 0; __FakeActive && i < __FakeStarts.length; i++)
		{
			if (__FakeBad[i] && __FakeStarts[i] < lba + count && __FakeEnds[i] >= lba
					&& (hit == null || Math.max(__FakeStarts[i], lba) < hit[0]))
			{
				hit = new long[] { Math.max(__FakeStarts[i], lba), i };
			}
		}
		return hit;
	}

	private DiskResultWithData FakeResult(long[] hit, int timeout, int moved)
	{
		int i = (int) hit[1];
		if (!__FakeTimeout[i])
		{
			// UNC error (0x40) with DRDY, DSC and ERR set; the LBA reported is the first faked
			// one.
			return new DiskResultWithData(DiskResult.Error, moved, hit[0], (byte) (DRDYAndDSC() | ATAChannel.ERR), (byte) 0x40, 0L);
		}
		long start = System.currentTimeMillis();
		// Waits the smaller of the range's and the read's timeout, polling each millisecond so an
		// abort ends it early.
		long end = start + Math.min(__FakeTimeouts[i], timeout);
		while (System.currentTimeMillis() < end && !Channel().IsAborted())
		{
			ScriptHelper.ThreadSleep(1);
		}
		return new DiskResultWithData(Channel().IsAborted() ? DiskResult.Aborted : DiskResult.Timeout, moved, hit[0],
				(byte) (ATAChannel.BSY | DRDYAndDSC()), (byte) 0, (System.currentTimeMillis() - start) * 1000);
	}

	private static int DRDYAndDSC()
	{
		// 0x10 is the DSC bit of the status register.
		return ATAChannel.DRDY | 0x10;
	}

	// ---- SMART

	@Override
	public boolean SmartSupported()
	{
		// Identifies afresh on each call; __Info is read directly because a true Identify has just
		// set it.
		return Identify() && __Info.SmartEnabled();
	}

	@Override
	public void SwitchSmart(boolean on)
	{
		// 0xD8 is SMART ENABLE OPERATIONS, 0xD9 SMART DISABLE OPERATIONS.
		SmartCommand(on ? 0xD8 : 0xD9, null);
	}

	@Override
	public SmartData ReadSmartFeatureReadData() throws ATADeviceException
	{
		return new SmartData(SmartRead(0xD0));
	}

	@Override
	public SmartData ReadSmartFeatureThreshold() throws ATADeviceException
	{
		return new SmartData(SmartRead(0xD1));
	}

	private byte[] SmartRead(int feature) throws ATADeviceException
	{
		byte[] data = new byte[SECTOR];
		if (SmartCommand(feature, data) != ATAResult.ataOk)
		{
			throw new ATADeviceException(String.format("SMART %02X failed on %s", feature, this));
		}
		return data;
	}

	private ATAResult SmartCommand(int feature, byte[] data)
	{
		// 0xC24F00 puts 0x4F in LBA mid and 0xC2 in LBA high, the values every SMART command must
		// carry.
		return Channel().Command(Location(), 0xB0, feature, 0xC24F00L, 0, false, data == null ? null : ByteBuffer.wrap(data),
				data == null ? 0 : SECTOR, false, false, DEFAULT_TIMEOUT);
	}

	/** SMART RETURN STATUS: 0 good, 1 a threshold is exceeded, -1 the command failed. */
	public int SmartReturnStatus()
	{
		if (SmartCommand(0xDA, null) != ATAResult.ataOk)
		{
			return -1;
		}
		// The device changes LBA mid/high to 0xF4/0x2C when a threshold is exceeded; any other
		// value reads as good.
		return (Channel().ReadLba(false) >>> 8 & 0xFFFF) == 0x2CF4 ? 1 : 0;
	}

	// ---- other commands

	/** READ NATIVE MAX ADDRESS (EXT); SectorInfo is the native max LBA. */
	public ATAResultWithData ReadNativeMaxAddress(boolean lba48)
	{
		long start = System.nanoTime();
		ATAResult result = Channel().Command(Location(), lba48 ? 0x27 : 0xF8, 0, 0, 0, lba48, null, 0, false, false,
				DEFAULT_TIMEOUT);
		ATAResultWithData data = new ATAResultWithData(result, (System.nanoTime() - start) / 1000);
		// -1 when the command failed, as no address was read.
		data.SetSectorInfo(result == ATAResult.ataOk ? Channel().ReadLba(lba48) : -1L);
		return data;
	}

	/** SET MAX ADDRESS (EXT): the disk then ends at maxLba; a volatile max is lost at power-off. */
	public ATAResult SetMaxAddress(long maxLba, boolean lba48, boolean isVolatile)
	{
		// Sector count bit 0 set keeps the new max over power cycles.
		ATAResult result = Channel().Command(Location(), lba48 ? 0x37 : 0xF9, 0, maxLba, isVolatile ? 0 : 1, lba48, null,
				0, false, false, DEFAULT_TIMEOUT);
		// Identifies again, even on failure, so SectorCount follows the device's current max.
		Identify();
		return result;
	}

	/** DATA SET MANAGEMENT (TRIM) of count sectors from lba. */
	public ATAResultWithData Trim(long lba, long count)
	{
		// Each 8-byte entry holds a 48-bit LBA and up to 65535 sectors in its top 16 bits; 64
		// entries fill a 512-byte block. Example: 200000 sectors need 4 entries, one block.
		int entries = (int) ((count + 65534) / 65535);
		// At least one block is sent; unused entries stay zero.
		int blocks = Math.max(1, (entries + 63) / 64);
		ByteBuffer data = ByteBuffer.allocate(blocks * SECTOR).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (long at = lba, left = count; left > 0; at += 65535, left -= 65535)
		{
			data.putLong(at | Math.min(left, 65535) << 48);
		}
		long start = System.nanoTime();
		// Feature 1 selects TRIM; the count register is in 512-byte blocks, sent as an EXT DMA
		// write.
		ATAResult result = Channel().Command(Location(), 0x06, 1, 0, blocks, true, data, blocks * SECTOR, true, true,
				DEFAULT_TIMEOUT);
		return new ATAResultWithData(result, (System.nanoTime() - start) / 1000);
	}

	/** WRITE UNCORRECTABLE EXT: the sector then reads as bad until it is written. */
	public ATAResult MakeBad(long lba, int timeout)
	{
		// Feature 0x55 asks for a pseudo-uncorrectable sector; one sector only.
		return Channel().Command(Location(), 0x45, 0x55, lba, 1, true, null, 0, false, false, timeout);
	}

	/** A command of the client's registers; data goes out with ddOut, comes back with ddIn. */
	public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] data, DataDirection direction,
			int rdyTimeout, int transferSize)
	{
		return Process(null, registers, data, direction, rdyTimeout, transferSize);
	}

	public ATAResultWithData ProcessATACommand48(ATARegisters low, ATARegisters high, byte[] data,
			DataDirection direction, int rdyTimeout, int transferSize)
	{
		// The high registers go as the previous (HOB) values, the low ones as current.
		return Process(high, low, data, direction, rdyTimeout, transferSize);
	}

	/** Data comes in for as long as the device offers it; SectorInfo is the bytes moved. */
	public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters registers, byte[] data,
			DataDirection direction, int rdyTimeout)
	{
		return Process(null, registers, data, direction, rdyTimeout, -1);
	}

	private ATAResultWithData Process(ATARegisters hob, ATARegisters registers, byte[] data, DataDirection direction,
			int timeout, int size)
	{
		boolean out = direction == DataDirection.ddOut;
		// No data for ddNone; otherwise the given size, or for unknown size the whole array out or
		// 32 MiB in.
		int bytes = direction == DataDirection.ddNone ? 0 : size >= 0 ? size : out ? data.length : MAX_UNKNOWN_TRANSFER;
		// Out sends the caller's array itself; in reads into a fresh one.
		byte[] buffer = out ? data : new byte[bytes];
		long start = System.nanoTime();
		ATAResult result = Channel().Issue(hob == null ? null : hob.ToArray(), registers.ToArray(), ByteBuffer.wrap(buffer),
				bytes, out, false, timeout);
		ATAResultWithData answer = new ATAResultWithData(result, (System.nanoTime() - start) / 1000,
				direction == DataDirection.ddIn ? Arrays.copyOf(buffer, Channel().Moved()) : null);
		answer.SetSectorInfo(Channel().Moved());
		return answer;
	}

	public byte ReadB(IDERegister register)
	{
		return Channel().ReadB(register);
	}

	public short ReadW(IDERegister register)
	{
		return Channel().ReadW(register, Location());
	}

	public void WriteB(IDERegister register, byte value)
	{
		Channel().WriteB(register, value);
	}

	public void WriteW(IDERegister register, short value)
	{
		Channel().WriteW(register, value);
	}

	/** One sector from the data port of the current command; SectorInfo is the bytes read. */
	public ATAResultWithData ReadSectorDirect()
	{
		byte[] data = new byte[SECTOR];
		int moved = Channel().TransferData(data, false);
		// Ok only when a whole sector came.
		ATAResultWithData result = new ATAResultWithData(moved == SECTOR ? ATAResult.ataOk : ATAResult.ataError, 0L, data);
		result.SetSectorInfo(moved);
		return result;
	}

	/** One sector to the data port of the current command; returns the bytes taken. */
	public int WriteSectorDirect(byte[] data)
	{
		return Channel().TransferData(data, true);
	}

	// ---- state of the device and its channel

	public ATAStatus ReadStatusImmediate()
	{
		return Channel().ReadStatusImmediate(Location());
	}

	@Override
	public ATAResult WaitRDY(int timeoutMs)
	{
		return Channel().WaitRDY(Location(), timeoutMs);
	}

	@Override
	public void Reset()
	{
		Channel().Reset(Location());
	}

	public void HardReset()
	{
		Channel().HardReset();
	}

	public void AbortCurrentOperation()
	{
		Channel().AbortCurrentOperation();
	}

	public void CancelAbortCurrentOperation()
	{
		Channel().CancelAbortCurrentOperation();
	}

	public void FreeAllCopyBuffers()
	{
		// Goes through the shared manager instance, not through this disk.
		CopyBufferManager.Instance().FreeAllIgnoringOwners();
	}

	public boolean GetPowerOnChannel()
	{
		return Channel().Power();
	}
}
