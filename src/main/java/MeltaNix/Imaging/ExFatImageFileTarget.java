package MeltaNix.Imaging;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.IOMode;
import DalmeTix.ExFat.ExFatVolume;
import DalmeTix.ReadWriteable;

/**
 * The image in a file of a drive's exFAT volume: sector LBA at byte LBA * 512 of the file, which is
 * one contiguous run on the drive (created when missing). The file's valid data length grows as the
 * imaging writes: a write beyond it first fills the gap with zeros (reported to the client through
 * NotifyGrowingProgress), and the length is saved in the directory every SAVE_STEP bytes and by
 * TerminateWrite, so the file never shows data that was not written.
 */
public class ExFatImageFileTarget implements ReadWriteable
{
	private static final int SECTOR = 512, FILL_SECTORS = 2048;
	private static final long SAVE_STEP = 64L << 20;

	private final ATADisk __Disk;
	private final ExFatVolume __Volume;
	private final String __Name;
	private final long __FileLba, __Sectors;
	private final RemoteImager __Remote;
	private final byte __Number;
	private long __Valid, __Saved;
	private boolean __Terminated;

	/**
	 * @param sectors the image's size; an existing file must hold as many
	 * @param number the target's number for the client
	 */
	public ExFatImageFileTarget(ATADisk disk, String name, long sectors, RemoteImager remote, byte number) throws ImagerException
	{
		__Disk = disk;
		__Volume = new ExFatVolume(disk);
		__Name = name;
		__Sectors = sectors;
		__Remote = remote;
		__Number = number;
		long size = __Volume.CheckFileOnTarget(name);
		// A negative size means the file is missing; only then is it created at the image's full
		// byte size.
		ExFatFileCreationResult created = size < 0 ? __Volume.CreateOrPreallocateFileOnTarget(name, sectors * SECTOR, false) : null;
		// An existing file larger than the image is accepted; only a failed creation or a smaller
		// file throws.
		if (created != null && created != ExFatFileCreationResult.Created || size >= 0 && size < sectors * SECTOR)
			throw new ImagerException("exFAT file " + name + " on " + disk + ": " + (created != null ? created : "smaller than the image"));
		__FileLba = __Volume.FileStartLba(name);
		// A negative start means the file is not one run, which the plain offset mapping of reads
		// and writes needs.
		if (__FileLba < 0)
			throw new ImagerException("exFAT file " + name + " on " + disk + " is not one run");
		__Valid = __Saved = __Volume.ValidDataLength(name);
	}

	@Override
	public CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean hasRemoteTargets) throws ATADeviceException
	{
		return __Disk.Read(new Block(__FileLba + block.LBA(), block.Count()), mode, timeout, useReadLong, hasRemoteTargets);
	}

	@Override
	public synchronized DiskResultWithData Write(CopyBuffer buffer, long lba, int count, int timeout)
	{
		if (__Terminated || lba < 0 || lba + count > __Sectors)
			return new DiskResultWithData(__Terminated ? DiskResult.Aborted : DiskResult.Error, 0, lba, (byte) 0, (byte) 0, 0L);
		// The gap up to this write is zero-filled first; if that fails, its result is returned and
		// the data is not written.
		DiskResultWithData result = Grow(lba * SECTOR, timeout);
		if (result == null)
			result = __Disk.Write(buffer, __FileLba + lba, count, timeout);
		if (result.DiskResult() == DiskResult.Ok && (lba + count) * SECTOR > __Valid)
		{
			// For example, lba 100 and count 8 give a valid length of 108 * 512 = 55296 bytes.
			__Valid = (lba + count) * SECTOR;
			if (__Valid - __Saved >= SAVE_STEP)
				Save();
		}
		return result;
	}

	/** Zeros from the valid length up to the given byte; null when done, else the failed write. */
	private DiskResultWithData Grow(long to, int timeout)
	{
		if (to <= __Valid)
			return null;
		long from = __Valid;
		CopyBuffer zeros = new CopyBuffer(FILL_SECTORS * SECTOR);
		while (__Valid < to)
		{
			// At most 2048 sectors per write, so a 5000-sector gap takes writes of 2048, 2048 and
			// 904.
			int count = (int) Math.min(FILL_SECTORS, (to - __Valid) / SECTOR);
			DiskResultWithData result = __Disk.Write(zeros, __FileLba + __Valid / SECTOR, count, timeout);
			if (result.DiskResult() != DiskResult.Ok)
				return result;
			__Valid += count * SECTOR;
			__Remote.NotifyGrowingProgress(__Number, (byte) ((__Valid - from) * 100 / (to - from)), (to - from) / SECTOR);
		}
		return null;
	}

	private void Save()
	{
		// __Saved moves only on success, so a failed save is tried again at the next step.
		if (__Volume.SetValidDataLength(__Name, __Valid))
			__Saved = __Valid;
	}

	/** Saves the valid length; later writes are refused (Aborted). */
	public synchronized void TerminateWrite()
	{
		// Only the first call saves.
		if (!__Terminated)
			Save();
		__Terminated = true;
	}

	@Override
	public ATAChannel Channel()
	{
		return __Disk.Channel();
	}

	@Override
	public ATADeviceLocation Location()
	{
		return __Disk.Location();
	}

	@Override
	public void Reset()
	{
		__Disk.Reset();
	}

	@Override
	public ATAResult WaitRDY(int timeoutMs)
	{
		return __Disk.WaitRDY(timeoutMs);
	}

	@Override
	public String toString()
	{
		return __Name + " on " + __Disk;
	}
}
