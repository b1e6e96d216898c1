/*
 * Passes the router's drive commands to the controllers it was built with. SelectDevice picks a
 * channel and a device by index. Channel-level methods then act on that channel through Channel(),
 * and disk-level methods act on that device through CurrentDisk(); both throw
 * IllegalStateException when nothing fitting is selected. USB flash devices answer status and
 * readiness queries themselves instead of through the channel registers. Scans, erasing,
 * comparing, hashing, file processing and queued writes are handed to UnitCore.Instance(); this
 * class only assigns the calculator and file-process indices and turns target index triples into
 * disks. One exFAT volume per disk is kept in __Volumes and created on first use.
 */
package MeltaNix;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.ExFat.ExFatVolume;
import DalmeTix.ExFatFileNameSizeContainer;
import DalmeTix.GPIO.IGPIOEventHandler;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.ListFilesOnTargetContainer;
import DalmeTix.SmartProccesor;
import DalmeTix.USB.USBFlash;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Pair;
import Common.ProcessedFile;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import ScriptEngine.ScriptHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The drives of the unit's controllers as the router sees them: the device a command selects, and
 * the jobs that run on it.
 */
public class DrivesMediator implements IGPIOEventHandler
{
	/**
	 * Used as the timeout by VerifySectors and by each chunk read in CompareBlockWithPattern.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;
	/**
	 * Sectors per chunk in CompareBlockWithPattern; the expected buffer holds this many sectors of
	 * pattern and is reused for every chunk.
	 */
	private static final int BLOCK_SIZE = 2048;
	/**
	 * Bit of the ATA device control register that masks interrupts; SwitchPortInterrupts writes it
	 * to switch them off and writes 0 to switch them on.
	 */
	private static final byte NIEN = 0x02;

	/**
	 * Kept as passed in; SelectDevice and DiskAt index into this array, and GetControllers hands
	 * out the same array.
	 */
	private final ATAController[] __Controllers;
	/**
	 * One volume per disk, made by Volume() on the first exFAT call for that disk and reused
	 * afterwards; nothing here removes an entry.
	 */
	private final HashMap<ATADisk, ExFatVolume> __Volumes = new HashMap<ATADisk, ExFatVolume>();
	/**
	 * May stay set while __CurrentDevice is null, when the channel index was valid but the device
	 * index was not, so channel commands still work.
	 */
	private ATAChannel __CurrentChannel;
	/**
	 * Any device type; methods that need a disk go through CurrentDisk, which refuses non-disks.
	 */
	private ATADevice __CurrentDevice;
	/**
	 * Both counters only grow, so each calculator and each file process started here gets a number
	 * not handed out before by this instance.
	 */
	private int __NextCalculatorIndex;
	private int __NextFileProcessIndex;

	public DrivesMediator(ATAController[] controllers)
	{
		__Controllers = controllers;
	}

	public ATAController[] GetControllers()
	{
		return __Controllers;
	}

	/**
	 * The first AHCI controller in array order, or null when there is none.
	 */
	public AHCIController AHCIController()
	{
		for (ATAController controller : __Controllers)
		{
			if (controller instanceof AHCIController)
			{
				return (AHCIController) controller;
			}
		}
		return null;
	}

	/**
	 * Indices out of range leave no device selected, so that device commands fail.
	 */
	public synchronized void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex)
	{
		// Cleared first so that a failed selection leaves nothing selected rather than the
		// previous device. Indices are signed bytes, so a value above 127 arrives negative and
		// fails the >= 0 test.
		__CurrentChannel = null;
		__CurrentDevice = null;
		if (controllerIndex >= 0 && controllerIndex < __Controllers.length
				&& channelIndex >= 0 && channelIndex < __Controllers[controllerIndex].Channels().size())
		{
			__CurrentChannel = __Controllers[controllerIndex].Channels().get(channelIndex);
			if (deviceIndex >= 0 && deviceIndex < __CurrentChannel.Devices().length)
			{
				__CurrentDevice = __CurrentChannel.Devices()[deviceIndex];
			}
		}
	}

	/**
	 * Throws instead of returning null, so every channel-level command fails with the same message
	 * when no channel is selected.
	 */
	private ATAChannel Channel()
	{
		if (__CurrentChannel == null)
		{
			throw new IllegalStateException("No channel selected");
		}
		return __CurrentChannel;
	}

	public ATADevice CurrentDevice()
	{
		return __CurrentDevice;
	}

	/**
	 * instanceof is false for null too, so this throws both when nothing is selected and when the
	 * device is not an ATADisk.
	 */
	public ATADisk CurrentDisk()
	{
		if (!(__CurrentDevice instanceof ATADisk))
		{
			throw new IllegalStateException("No disk selected");
		}
		return (ATADisk) __CurrentDevice;
	}

	/**
	 * The indices are {controller, channel, device} as StartComparing receives them. Nothing is
	 * range-checked here: bad indices throw an index exception, and a device that is not a disk
	 * throws ClassCastException.
	 */
	private ATADisk DiskAt(byte[] indices)
	{
		return (ATADisk) __Controllers[indices[0]].Channels().get(indices[1]).Devices()[indices[2]];
	}

	/**
	 * Synchronized because __Volumes is a plain HashMap. CurrentDisk throws before the map is
	 * touched when no disk is selected.
	 */
	private synchronized ExFatVolume Volume()
	{
		return __Volumes.computeIfAbsent(CurrentDisk(), ExFatVolume::new);
	}

	/**
	 * A GPIO power change on a port goes to every IDE bridge controller that has a channel with
	 * that port number. A controller with two matching channels is told twice.
	 */
	@Override
	public void OnPowerChanged(int port, boolean on)
	{
		for (ATAController controller : __Controllers)
		{
			if (controller instanceof IDEBridgeController)
			{
				for (ATAChannel channel : controller.Channels())
				{
					if (channel.PortNumber() == port)
					{
						((IDEBridgeController) controller).OnPowerChanged(on);
					}
				}
			}
		}
	}

	/**
	 * Only HDDController instances are told of a new connection; other controllers are skipped.
	 */
	public void OnConnectionEstablished()
	{
		for (ATAController controller : __Controllers)
		{
			if (controller instanceof HDDController)
			{
				((HDDController) controller).OnConnectionEstablished();
			}
		}
	}

	/**
	 * Aborts on every channel of every controller, whatever is selected.
	 */
	public void Stop()
	{
		for (ATAController controller : __Controllers)
		{
			for (ATAChannel channel : controller.Channels())
			{
				channel.AbortCurrentOperation();
			}
		}
	}

	// ---- the device and its channel

	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, Integer timeout)
	{
		return Channel().IdentifyDevice(location, timeout);
	}

	public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
	{
		return Channel().ReadStatusImmediate(location);
	}

	/** A USB flash disk answers by TEST UNIT READY; other drives by the channel's registers. */
	public ATAStatus ReadStatus(ATADeviceLocation location)
	{
		// For a USB flash disk the location is not used.
		return __CurrentDevice instanceof USBFlash ? CurrentDisk().ReadStatusImmediate() : Channel().ReadStatus(location);
	}

	public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
	{
		return __CurrentDevice instanceof USBFlash ? CurrentDisk().ReadStatusImmediate()
				: Channel().ReadStatusImmediate(location);
	}

	public ATAResult WaitReady(ATADeviceLocation location, Integer timeout)
	{
		return __CurrentDevice instanceof USBFlash ? CurrentDisk().WaitRDY(timeout) : Channel().WaitRDY(location, timeout);
	}

	public void InitChannel(ATADeviceLocation location)
	{
		Channel().InitChannel(location);
	}

	public void Reset(ATADeviceLocation location)
	{
		Channel().Reset(location);
	}

	public void HardReset()
	{
		Channel().HardReset();
	}

	public void SetChannelMode(ChannelMode mode)
	{
		Channel().SetChannelMode(mode);
	}

	/** Interrupts of the port are switched with nIEN of the device control register. */
	public void SwitchPortInterrupts(boolean on)
	{
		// on = true writes 0, clearing nIEN so that the device may raise interrupts; on = false
		// writes 0x02.
		Channel().WriteB(IDERegister.AltStatusDeviceControl, on ? 0 : NIEN);
	}

	public boolean IsDeviceAttached()
	{
		return Channel().IsDeviceAttached();
	}

	/**
	 * A LinkedHashMap, so entries come out in controller order and then channel order.
	 */
	public Map<ATAChannel, Boolean> CheckDeviceAttachedForAll()
	{
		Map<ATAChannel, Boolean> result = new LinkedHashMap<ATAChannel, Boolean>();
		for (ATAController controller : __Controllers)
		{
			for (ATAChannel channel : controller.Channels())
			{
				result.put(channel, channel.IsDeviceAttached());
			}
		}
		return result;
	}

	public void AbortOperation()
	{
		Channel().AbortCurrentOperation();
	}

	public void CancelAbortOperation()
	{
		Channel().CancelAbortCurrentOperation();
	}

	public void FreeAllCopyBuffers()
	{
		CurrentDisk().FreeAllCopyBuffers();
	}

	/** Drops the fill or erase results not yet taken. */
	public void ClearFillOrEraseBuffer()
	{
		// The flushed results are dropped, which empties what a later flush would have returned.
		UnitCore.Instance().FlushFillEraserResults();
	}

	public byte ReadB(IDERegister register)
	{
		return Channel().ReadB(register);
	}

	public short ReadW(IDERegister register, ATADeviceLocation location)
	{
		return Channel().ReadW(register, location);
	}

	public void WriteB(IDERegister register, byte value)
	{
		Channel().WriteB(register, value);
	}

	public void WriteW(IDERegister register, short value)
	{
		Channel().WriteW(register, value);
	}

	public ATAResultWithData ReadSectorDirect()
	{
		return CurrentDisk().ReadSectorDirect();
	}

	public int WriteSectorDirect(byte[] data)
	{
		return CurrentDisk().WriteSectorDirect(data);
	}

	public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] data, DataDirection direction,
			int rdyTimeout, int transferSize)
	{
		return CurrentDisk().ProcessATACommand(registers, data, direction, rdyTimeout, transferSize);
	}

	public ATAResultWithData ProcessATACommand48(ATARegisters low, ATARegisters high, byte[] data,
			DataDirection direction, int rdyTimeout, int transferSize)
	{
		return CurrentDisk().ProcessATACommand48(low, high, data, direction, rdyTimeout, transferSize);
	}

	public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters registers, byte[] data,
			DataDirection direction, int rdyTimeout)
	{
		return CurrentDisk().ProcessATACommandWithUnknownTransferSize(registers, data, direction, rdyTimeout);
	}

	// ---- sectors

	public CopyBuffer ReadSectorsTimeout(ATADeviceLocation location, long lba, int count, IOMode mode, int timeout,
			boolean useReadLong) throws ATADeviceException
	{
		// The location argument is not used; the selected disk does the read. The CopyBuffer it
		// returns is freed by QuickCommandSerializer.TransformReadSectorsCommandToBytes once its
		// sectors are copied out.
		return CurrentDisk().ReadSectors(1, lba, count, mode, timeout, useReadLong);
	}

	public DiskResultWithData WriteSectors(byte[] data, long lba, int count) throws ATADeviceException
	{
		return CurrentDisk().WriteSectors(data, lba, count);
	}

	public ATAResultWithData VerifySectors(ATADeviceLocation location, long lba, short count)
			throws ATADeviceException
	{
		// The location is not used; the verify runs on the selected disk with DEFAULT_TIMEOUT.
		return CurrentDisk().ReadVerify(lba, count, DEFAULT_TIMEOUT);
	}

	/** The disk picks 28- or 48-bit addressing from the LBA itself. */
	public ATAResult ReadVerify(boolean lba48, long lba, int count, int timeout)
	{
		// An ATADeviceException is turned into ataError, so the caller gets a result instead of an
		// exception.
		try
		{
			return CurrentDisk().ReadVerify(lba, (short) count, timeout).Result();
		}
		catch (ATADeviceException e)
		{
			return ATAResult.ataError;
		}
	}

	/** Writes count sectors of the fill; a null or empty pattern writes zeros. */
	public DiskResultWithData EraseWithPattern(ATADeviceLocation location, long lba, int count, int bytesPerLB,
			FillType type, String pattern) throws ATADeviceException
	{
		// The buffer is sized count * bytesPerLB, computed as an int. For example, 8 sectors of
		// 512 bytes make 4096 bytes, filled as block 0..8 of the buffer and then written at lba.
		CopyBuffer buffer = new CopyBuffer(count * bytesPerLB);
		ScriptHelper.FillCopyBufferWithPattern(buffer, new Block(0, count), bytesPerLB, type, pattern);
		return CurrentDisk().WriteSectors(ScriptHelper.GetBytesFromByteBuffer(buffer.Buffer(), count * bytesPerLB),
				lba, count);
	}

	/**
	 * Returns the first sector of the range that differs from the pattern (zeros when null or empty) or cannot be
	 * read, or -1.
	 */
	public long CompareBlockWithPattern(long start, long count, int sectorSize, String pattern)
			throws ATADeviceException
	{
		// Filled once, for BLOCK_SIZE sectors; each chunk is compared from its byte 0, so every
		// chunk is checked against the same expected bytes.
		CopyBuffer expected = new CopyBuffer(BLOCK_SIZE * sectorSize);
		ScriptHelper.FillCopyBufferWithPattern(expected, new Block(0, BLOCK_SIZE), sectorSize, FillType.Pattern, pattern);
		for (long lba = start; lba < start + count; lba += BLOCK_SIZE)
		{
			// The last chunk is shorter. For example, start 100 and count 3000 read 2048 sectors
			// at LBA 100 and then min(2048, 3100 - 2148) = 952 sectors at LBA 2148.
			int sectors = (int) Math.min(BLOCK_SIZE, start + count - lba);
			CopyBuffer read = CurrentDisk().ReadSectors(lba, sectors, IOMode.DMA, DEFAULT_TIMEOUT);
			try
			{
				if (read.DiskResult() != DiskResult.Ok)
				{
					// When the read result is Error, its LongResult is returned; any other failed
					// result returns the chunk's first LBA.
					return read.Result().DiskResult() == DiskResult.Error ? read.Result().LongResult() : lba;
				}
				for (int i = 0; i < sectors * sectorSize; i++)
				{
					if (read.Buffer().get(i) != expected.Buffer().get(i))
					{
						// i / sectorSize is the sector within the chunk. For example, with
						// 512-byte sectors, byte 1030 is sector 2, so lba + 2 is returned.
						return lba + i / sectorSize;
					}
				}
			}
			finally
			{
				// Each chunk's buffer goes back to CopyBufferManager on every path out of the loop
				// body, including the early returns.
				CopyBufferManager.Instance().Free(read);
			}
		}
		// Also returned when count is 0 or negative, because the loop never runs.
		return -1L;
	}

	public ATAResult MakeBad(Long lba, Integer timeout)
	{
		return CurrentDisk().MakeBad(lba, timeout);
	}

	public ATAResultWithData Trim(long lba, long count)
	{
		return CurrentDisk().Trim(lba, count);
	}

	public ATAResultWithData ReadNativeMaxAddress(boolean lba48)
	{
		return CurrentDisk().ReadNativeMaxAddress(lba48);
	}

	public ATAResult SetMaxAddress(long maxAddress, boolean lba48, boolean isVolatile)
	{
		return CurrentDisk().SetMaxAddress(maxAddress, lba48, isVolatile);
	}

	public ATAResult SCSIStartStopUnit(boolean start, boolean unregister)
	{
		// Devices other than USB flash, and no selection at all, get ataError without any command
		// being sent.
		return CurrentDevice() instanceof USBFlash ? ((USBFlash) CurrentDevice()).SCSIStartStopUnit(start, unregister)
				: ATAResult.ataError;
	}

	public String ReadSmart()
	{
		return SmartProccesor.SmartTable(CurrentDisk()).TextResult();
	}

	public int GetSmartStatus()
	{
		return CurrentDisk().SmartReturnStatus();
	}

	// ---- fake bads

	public void MakeFakeBads(long[] starts, long[] ends, boolean[] modifiers, long[] timeouts,
			boolean[] timeoutModifiers)
	{
		CurrentDisk().MakeFakeBads(starts, ends, modifiers, timeouts, timeoutModifiers);
	}

	public void ActivateFakeBads()
	{
		CurrentDisk().ActivateFakeBads();
	}

	public void DeactivateFakeBads()
	{
		CurrentDisk().DeactivateFakeBads();
	}

	public void ClearFakeBads()
	{
		CurrentDisk().ClearFakeBads();
	}

	public Object GetStatusFakeBads()
	{
		return CurrentDisk().FakeBadsActive();
	}

	// ---- files on an exFAT target

	public void FormatDriveExFat()
	{
		Volume().FormatDriveExFat();
	}

	public long GetFreeSpaceExFat()
	{
		return Volume().GetFreeSpaceExFat();
	}

	public long CheckFileOnTarget(String name)
	{
		return Volume().CheckFileOnTarget(name);
	}

	public ExFatFileCreationResult CreateOrPreallocateFileOnTarget(String name, Long size, Boolean preallocate)
	{
		return Volume().CreateOrPreallocateFileOnTarget(name, size, preallocate);
	}

	public ExFatFileNameSizeContainer OpenExistingFileOnTarget(String name)
	{
		return Volume().OpenExistingFileOnTarget(name);
	}

	public ListFilesOnTargetContainer ListFilesOnTarget()
	{
		return Volume().ListFilesOnTarget();
	}

	// ---- jobs, run by UnitCore on the current disk

	private int[] CalculatorIndexes(int count)
	{
		// At least one index is handed out even when count is 0, for example when neither linear
		// nor segmented hashing is asked for.
		int[] result = new int[Math.max(1, count)];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = __NextCalculatorIndex++;
		}
		return result;
	}

	public void MediaScanStart(Long start, Long end, MediaScanType type, Integer timeout)
	{
		UnitCore.Instance().MediaScanStart(start, end, type, timeout);
	}

	public void MediaScanEnd()
	{
		UnitCore.Instance().MediaScanEnd();
	}

	public ATAResultWithData[] MediaScanFlushResults()
	{
		return UnitCore.Instance().MediaScanFlushResults();
	}

	public void StartFillEraser(Long start, Long end, FillType type, String pattern)
	{
		UnitCore.Instance().StartFillEraser(start, end, type, pattern);
	}

	public DiskResultWithData[] FlushFillEraserResults()
	{
		return UnitCore.Instance().FlushFillEraserResults();
	}

	public void StopFillEraser()
	{
		// The same UnitCore.StopWorker call is made by StopComparing, StopProcessWithFiles and
		// StopWriteWorker.
		UnitCore.Instance().StopWorker();
	}

	/** Against the target disks given as {controller, channel, device}, or the pattern when none. */
	public void StartComparing(long start, long end, CompareMethod method, String pattern, List<byte[]> targets,
			short maxPowerCycles)
	{
		if (targets == null || targets.isEmpty())
		{
			// An empty list is treated like null: the range is compared with the pattern, and
			// maxPowerCycles is still passed on.
			UnitCore.Instance().StartComparingWithPattern(start, end, method, pattern, maxPowerCycles);
			return;
		}
		List<ATADisk> disks = new ArrayList<ATADisk>();
		for (byte[] target : targets)
		{
			// DiskAt resolves every target before UnitCore is called, so one bad triple throws
			// before any comparing starts.
			disks.add(DiskAt(target));
		}
		UnitCore.Instance().StartDisksComparing(disks, start, end, maxPowerCycles);
	}

	public Pair<Long[], Object[]> FlushComparingResults()
	{
		return UnitCore.Instance().FlushComparingResults();
	}

	public void StopComparing()
	{
		UnitCore.Instance().StopWorker();
	}

	public void StartProcessWithFiles(ProcessWithFilesType type, int[] settings)
	{
		// The post-increment passes the current value, so the first process started gets 0, then
		// 1, and so on.
		UnitCore.Instance().StartProcessWithFiles(__NextFileProcessIndex++, type, settings);
	}

	public void SuspendFileProcesses()
	{
		UnitCore.Instance().SuspendProcessWithFiles();
	}

	public void ResumeFileProcesses()
	{
		UnitCore.Instance().ResumeProcessWithFiles();
	}

	public void SendFileRangesToProcess(ArrayList<Long[]> ranges)
	{
		UnitCore.Instance().SendFileRangesToProcess(ranges);
	}

	public ArrayList<ProcessedFile> FlushFilesProcess()
	{
		return UnitCore.Instance().FlushFilesProcess();
	}

	public void StopProcessWithFiles()
	{
		UnitCore.Instance().StopWorker();
	}

	/** One calculator index per hash type for each of the linear and the segmented hashes. */
	public void StartCalculateHash(long start, long end, EnumSet<HashType> types, String pattern,
			short maxPowerCycles, long maxConsecutiveErrors, int readyTimeout, boolean stopOnFirstError,
			boolean linear, boolean bySegments, long segmentSize)
	{
		// For example, three hash types with both linear and bySegments set ask for 3 * 2 = 6
		// consecutive indices.
		int[] indexes = CalculatorIndexes(types.size() * ((linear ? 1 : 0) + (bySegments ? 1 : 0)));
		UnitCore.Instance().StartCalculateHash(start, end, indexes, types, pattern, maxPowerCycles,
				maxConsecutiveErrors, readyTimeout, stopOnFirstError, linear, bySegments, segmentSize);
	}

	public ChecksumCollection GetCalculateHashChecksum()
	{
		return UnitCore.Instance().GetCalculateHashChecksum();
	}

	public Object[] FlushCalculateHashResults()
	{
		return UnitCore.Instance().FlushCalculateHashResults();
	}

	public Object[] FlushSegmentedCalculateHashResults(boolean wait)
	{
		return UnitCore.Instance().FlushSegmentedCalculateHashResults(wait);
	}

	public void StopSegmentedCalculateHash()
	{
		UnitCore.Instance().StopSegmentedCaclulateHash();
	}

	public void StopWorkerWithoutRemove()
	{
		UnitCore.Instance().StopWorkerInternal();
	}

	public void StartSegmentedHashVerification(long start, long end, EnumSet<HashType> types,
			short maxPowerCycles, long maxConsecutiveErrors, int readyTimeout)
	{
		// One index per hash type, and still one when the set is empty.
		UnitCore.Instance().StartSegmentedHashVerification(start, end, CalculatorIndexes(types.size()), types,
				maxPowerCycles, maxConsecutiveErrors, readyTimeout);
	}

	/** The router gives the segment's size in sectors; UnitCore takes its last LBA. */
	public void AddSegmentToVerify(long start, long size)
	{
		// For example, start 1000 and size 8 give a last LBA of 1007; a size of 0 gives start - 1.
		UnitCore.Instance().AddSegmentToVerify(start, start + size - 1);
	}

	public String GetVerifyingSegmentChecksum()
	{
		return UnitCore.Instance().GetVerifyingSegmentChecksum();
	}

	public void StartWriteWorker()
	{
		UnitCore.Instance().StartWriteWorker();
	}

	public void PutBlockInWritingQueue(long lba, int count, byte[] data)
	{
		UnitCore.Instance().PutBlockInWritingQueue(lba, count, data);
	}

	public DiskResultWithData[] FlushWritingResults()
	{
		return UnitCore.Instance().FlushWritingResults();
	}

	public void StopWriteWorker()
	{
		UnitCore.Instance().StopWorker();
	}

	public BlockWithData GetLastSectorForHexViewer()
	{
		return UnitCore.Instance().GetLastSectorForHexViewer();
	}
}
