package MeltaNix.Workers;

import DalmeTix.ATADisk;

import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.ProcessedFileResultType;
import Common.ProcessedFile;

import Hashing.HashType;

import org.bouncycastle.crypto.Digest;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Processes the files handed with AddFilesToProcessList, one after another. A file is a Long[]
 * { size in bytes, first LBA, sector count, first LBA, sector count, ... }: its runs in file order.
 * CheckReadability gives each file its BadSectorCount (Long); CalculateHash gives its Checksum (hex
 * String) of the first size bytes of its runs, with the HashType whose ordinal is settings[0],
 * unreadable sectors hashed as zeros. A file with an unreadable sector is marked WasError; its
 * StartSector is the first LBA of its first run.
 */
public class ProcessWithFilesWorker extends DiskWorker
{
	private final HashType __HashType;
	private final ArrayDeque<Long[]> __Files = new ArrayDeque<>();
	private final ArrayList<ProcessedFile> __Results = new ArrayList<>();
	private volatile boolean __Suspended;

	/**
	 * @param index Names the worker's thread.
	 */
	public ProcessWithFilesWorker(ATADisk disk, int index, ProcessWithFilesType type, int[] settings)
	{
		super("ProcessWithFilesWorker - " + index, disk, (short) 0, 0);
		// settings is read only for CalculateHash, and then settings[0] must be a valid HashType
		// ordinal or this throws ArrayIndexOutOfBoundsException.
		__HashType = type == ProcessWithFilesType.CalculateHash ? HashType.values()[settings[0]] : null;
	}

	/** Holds the work before its next read until Resume. */
	public void Suspend()
	{
		// No lock is taken here. The volatile flag is seen at the worker's next BeforeRead, so
		// work already past that point is not held.
		__Suspended = true;
	}

	public void Resume()
	{
		synchronized (__Lock)
		{
			__Suspended = false;
			__Lock.notifyAll();
		}
	}

	public void AddFilesToProcessList(ArrayList<Long[]> ranges)
	{
		synchronized (__Lock)
		{
			__Files.addAll(ranges);
			__Lock.notifyAll();
		}
	}

	/** Takes out the files processed so far, in the order handed. */
	public ArrayList<ProcessedFile> TakeOutResults()
	{
		synchronized (__Lock)
		{
			ArrayList<ProcessedFile> results = new ArrayList<>(__Results);
			__Results.clear();
			return results;
		}
	}

	@Override
	protected void BeforeRead()
	{
		synchronized (__Lock)
		{
			while (__Suspended && !__Stopped)
			{
				Pause();
			}
		}
	}

	@Override
	protected void Work()
	{
		while (!__Stopped)
		{
			Long[] file;
			synchronized (__Lock)
			{
				while (__Files.isEmpty() && !__Stopped)
				{
					Pause();
				}
				// This is null only when the worker stopped with nothing queued, and the loop then
				// ends.
				file = __Files.poll();
			}
			if (file != null)
			{
				Process(file);
			}
		}
	}

	private void Process(Long[] file)
	{
		Digest digest = __HashType == null ? null : __HashType.NewDigest(null);
		// The bytes of the file still to hash, and the unreadable sectors
		long[] left = { file[0] };
		long[] bad = { 0 };
		ReadSink sink = new ReadSink()
		{
			@Override
			public void Good(CopyBuffer buffer, long lba, int count)
			{
				Hash(buffer, count);
				Free(buffer, 1);
			}

			@Override
			public void Bad(long lba, DiskResult result)
			{
				bad[0]++;
				// Each Bad call stands for one sector: it is counted and hashed as one zero
				// sector.
				Hash(ZERO_SECTOR, 1);
			}

			private void Hash(CopyBuffer buffer, int count)
			{
				// This clips to the bytes still left in the file, so the slack after its end in
				// the last sector is not hashed. Example: with 512-byte sectors, a 1000-byte file
				// hashes 512 bytes and then 488.
				int bytes = (int) Math.min((long) count * SECTOR, left[0]);
				if (digest != null && bytes > 0)
				{
					HashType.Hash(digest, buffer, 0, bytes);
				}
				// Once left reaches 0, later sectors change nothing here, but bad ones are still
				// counted.
				left[0] -= Math.max(0, bytes);
			}
		};
		// Runs come in pairs of LBA and count, and an odd element left at the end is ignored.
		for (int i = 1; i + 1 < file.length; i += 2)
		{
			if (!ReadRange(__Disk, 1, file[i], file[i + 1], sink))
			{
				// A failed range drops the file, so it never gets a ProcessedFile.
				return;
			}
		}
		// A file with no runs gets StartSector 0.
		ProcessedFile result = new ProcessedFile(file.length > 1 ? file[1] : 0, file[0]);
		result.SetWasError(bad[0] > 0);
		if (digest == null)
		{
			result.AddResult(ProcessedFileResultType.BadSectorCount, bad[0]);
		}
		else
		{
			result.AddResult(ProcessedFileResultType.Checksum, HashType.Finish(digest));
		}
		synchronized (__Lock)
		{
			__Results.add(result);
		}
	}
}
