package MeltaNix.Workers;

import DalmeTix.ATADisk;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import ScriptEngine.ScriptHelper;

import java.util.ArrayList;

/**
 * Fills sectors startLBA..endLBA with a hex pattern repeated over each sector, or with random data,
 * block by block; the result of each write is queued for TakeOutAllResults.
 */
public class FillEraser extends DiskWorker
{
	private static final int MAX_RESULTS = 1000;
	private final long __StartLBA;
	private final long __EndLBA;
	private final FillType __Type;
	private final CopyBuffer __Buffer;
	private final int __BlockSize;
	private final ArrayList<DiskResultWithData> __Results = new ArrayList<>();

	/**
	 * @throws Common.CopyBufferAllocationException When no copy buffer can be had.
	 */
	public FillEraser(ATADisk disk, Long startLBA, Long endLBA, FillType type, String pattern)
	{
		// A worker with 0 power cycles and a 0 ready timeout.
		super("FillEraser", disk, (short) 0, 0);
		__StartLBA = startLBA;
		__EndLBA = endLBA;
		__Type = type;
		__Buffer = CopyBufferManager.Instance().Allocate(1);
		// At most BLOCK_SIZE sectors, or fewer if the buffer holds less.
		__BlockSize = Math.min(BLOCK_SIZE, __Buffer.Buffer().capacity() / SECTOR);
		if (type != FillType.Random)
		{
			// The pattern is written once here and reused for every block. Random data is refilled
			// per block in Work.
			ScriptHelper.FillCopyBufferWithPattern(__Buffer, new Block(0, __BlockSize), SECTOR, FillType.Pattern, pattern);
		}
	}

	@Override
	protected void Work()
	{
		try
		{
			int n;
			for (long lba = __StartLBA; lba <= __EndLBA && !__Stopped; lba += n)
			{
				n = (int) Math.min(__BlockSize, __EndLBA - lba + 1);
				if (__Type == FillType.Random)
				{
					ScriptHelper.FillCopyBufferWithPattern(__Buffer, new Block(0, n), SECTOR, FillType.Random, null);
				}
				DiskResultWithData result = __Disk.Write(__Buffer, lba, n, TIMEOUT);
				synchronized (__Lock)
				{
					// Pause waits on __Lock and so releases it, letting TakeOutAllResults drain
					// the queue.
					WaitForRoom(__Results, MAX_RESULTS);
					__Results.add(result);
				}
				// The timed-out write is queued before recovery. A failed recovery ends the fill.
				if (result.DiskResult() == DiskResult.Timeout && !Recover(__Disk, lba))
				{
					break;
				}
			}
		}
		finally
		{
			// The buffer is returned even when Work throws.
			Free(__Buffer, 1);
		}
	}

	/** Takes out the results of the writes so far, in write order. */
	public DiskResultWithData[] TakeOutAllResults()
	{
		synchronized (__Lock)
		{
			DiskResultWithData[] results = __Results.toArray(new DiskResultWithData[0]);
			__Results.clear();
			// Wakes the writer blocked in WaitForRoom.
			__Lock.notifyAll();
			return results;
		}
	}
}
