package MeltaNix.Workers;

import DalmeTix.ATADisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;

import Hashing.Calculators.ChecksumCalculator;
import Hashing.HashType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Hashes the segments handed with AddSegmentToVerify (clipped to startLba..endLba), one after
 * another, with a ChecksumCalculator per hash type; unreadable sectors are hashed as zeros, as
 * CalculateHashWorker does with its default pattern. More than maxConsecutiveErrorsCount unreadable
 * sectors in a row stop the worker.
 */
public class VerifySegmentedHashWorker extends DiskWorker
{
	private final long __StartLba;
	private final long __EndLba;
	private final EnumSet<HashType> __HashTypes;
	private final int[] __HashCalculatorIndexes;
	private final long __MaxConsecutiveErrorsCount;
	/** Segments { startLba, endLba } handed and not yet hashed; the head is being hashed. */
	private final ArrayDeque<long[]> __Segments = new ArrayDeque<>();
	private String __Checksum = "";
	/**
	 * This is not reset between segments. Only a readable sector sets it back to 0, so a run of
	 * errors carries over into the next segment.
	 */
	private long __ConsecutiveErrorsCount;

	public VerifySegmentedHashWorker(ATADisk disk, long startLba, long endLba, EnumSet<HashType> hashTypes,
			int[] hashCalculatorIndexes, short maxPowerCyclesIfTimeout, long maxConsecutiveErrorsCount,
			int readyTimeoutAfterPowerCycle)
	{
		super("VerifySegmentedHashWorker", disk, maxPowerCyclesIfTimeout, readyTimeoutAfterPowerCycle);
		__StartLba = startLba;
		__EndLba = endLba;
		__HashTypes = hashTypes;
		// Without indexes, each calculator's index is its position among the hash types.
		__HashCalculatorIndexes = hashCalculatorIndexes == null ? new int[0] : hashCalculatorIndexes;
		__MaxConsecutiveErrorsCount = maxConsecutiveErrorsCount;
	}

	public void AddSegmentToVerify(long startLba, long endLba)
	{
		synchronized (__Lock)
		{
			__Segments.add(new long[] { startLba, endLba });
			__Lock.notifyAll();
		}
	}

	/**
	 * Waits until every segment handed is hashed and gives the checksum of the last one (the checksums
	 * of several hash types joined by ','); "" when the worker stopped before.
	 */
	public String GetVerifyingSegmentChecksum()
	{
		synchronized (__Lock)
		{
			while (!__Segments.isEmpty() && !__Stopped)
			{
				Pause();
			}
			return __Segments.isEmpty() ? __Checksum : "";
		}
	}

	@Override
	protected void Work()
	{
		while (!__Stopped)
		{
			long[] segment;
			synchronized (__Lock)
			{
				while (__Segments.isEmpty() && !__Stopped)
				{
					Pause();
				}
				// This is peek, not poll: the segment stays queued while it is hashed, so
				// GetVerifyingSegmentChecksum keeps waiting until its checksum is set.
				segment = __Segments.peek();
				// This also runs when a stop ends the wait with nothing queued, so any later
				// GetVerifyingSegmentChecksum returns "".
				__Checksum = "";
			}
			if (segment == null)
			{
				return;
			}
			// Clipping can leave the end below the start, and the length then becomes 0 in Hash.
			String checksum = Hash(Math.max(segment[0], __StartLba), Math.min(segment[1], __EndLba));
			synchronized (__Lock)
			{
				// A stop during Hash, for example from too many errors, leaves the segment queued
				// and discards its checksum.
				if (!__Stopped)
				{
					__Checksum = checksum;
					__Segments.poll();
				}
			}
		}
	}

	private String Hash(long startLba, long endLba)
	{
		ArrayList<ChecksumCalculator> calculators = new ArrayList<>();
		for (HashType type : __HashTypes)
		{
			// EnumSet iterates in ordinal order, so the i-th index goes to the i-th hash type by
			// ordinal.
			int i = calculators.size();
			ChecksumCalculator calculator = new ChecksumCalculator(
					i < __HashCalculatorIndexes.length ? __HashCalculatorIndexes[i] : i, type);
			calculator.start();
			calculators.add(calculator);
		}
		ReadRange(__Disk, calculators.size(), startLba, Math.max(0, endLba - startLba + 1), new ReadSink()
		{
			@Override
			public void Good(CopyBuffer buffer, long lba, int count)
			{
				__ConsecutiveErrorsCount = 0;
				for (ChecksumCalculator calculator : calculators)
				{
					calculator.Update(buffer, count * SECTOR, lba);
				}
			}

			@Override
			public void Bad(long lba, DiskResult result)
			{
				for (ChecksumCalculator calculator : calculators)
				{
					calculator.Update(ZERO_SECTOR, SECTOR, lba);
				}
				// The count must exceed the maximum. With a maximum of 3, the 4th unreadable
				// sector in a row stops the worker, after it has been hashed as zeros.
				if (++__ConsecutiveErrorsCount > __MaxConsecutiveErrorsCount)
				{
					AtolaLogger.Write(getName() + ": too many consecutive errors at " + lba);
					__Stopped = true;
				}
			}
		});
		StringBuilder checksums = new StringBuilder();
		for (ChecksumCalculator calculator : calculators)
		{
			calculator.Stop();
			checksums.append(checksums.length() > 0 ? "," : "").append(calculator.GetChecksum());
		}
		return checksums.toString();
	}
}
