package MeltaNix.Workers;

import DalmeTix.ATADisk;

import Common.BlockWithData;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Writes the blocks put with PutBlockToWriteCache, in the order put; the result of each write is
 * queued for TakeOutAllResults. Blocks still waiting when the worker stops are not written.
 */
public class WriteWorker extends DiskWorker
{
	/**
	 * This bounds the memory held by waiting blocks, and PutBlockToWriteCache blocks its caller
	 * once it is reached.
	 */
	private static final int MAX_QUEUED_BLOCKS = 64;
	private final ArrayDeque<BlockWithData> __Queue = new ArrayDeque<>();
	private final ArrayList<DiskResultWithData> __Results = new ArrayList<>();

	public WriteWorker(ATADisk disk)
	{
		super("WriteWorker", disk, (short) 0, 0);
	}

	/** Queues a block; waits while MAX_QUEUED_BLOCKS blocks wait to be written. */
	public void PutBlockToWriteCache(BlockWithData block)
	{
		synchronized (__Lock)
		{
			WaitForRoom(__Queue, MAX_QUEUED_BLOCKS);
			__Queue.add(block);
			__Lock.notifyAll();
		}
	}

	@Override
	protected void Work()
	{
		while (true)
		{
			BlockWithData block;
			synchronized (__Lock)
			{
				while (__Queue.isEmpty() && !__Stopped)
				{
					Pause();
				}
				// The stop is checked before a block is taken, so a stop drops everything still
				// queued.
				if (__Stopped)
				{
					return;
				}
				block = __Queue.poll();
				// This wakes a PutBlockToWriteCache that is waiting for room.
				__Lock.notifyAll();
			}
			DiskResultWithData result;
			try
			{
				// The write runs outside the lock, so putting blocks and taking results never wait
				// on the disk.
				result = __Disk.WriteSectors(block.GetData(), block.LBA(), block.CountAsInt());
			}
			catch (IllegalArgumentException e)
			{
				// less data than the block's sectors: nothing is written
				result = new DiskResultWithData(DiskResult.Error, 0, block.LBA(), (byte) 0, (byte) 0, 0L);
			}
			synchronized (__Lock)
			{
				__Results.add(result);
			}
		}
	}

	/** Takes out the results of the writes so far, in write order. */
	public DiskResultWithData[] TakeOutAllResults()
	{
		synchronized (__Lock)
		{
			DiskResultWithData[] results = __Results.toArray(new DiskResultWithData[0]);
			__Results.clear();
			return results;
		}
	}
}
