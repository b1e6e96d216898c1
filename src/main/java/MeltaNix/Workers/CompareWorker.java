package MeltaNix.Workers;

import DalmeTix.ATADisk;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Pair;
import ScriptEngine.ScriptHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compares sectors startSector..endSector of the source disk with the same LBAs of each target
 * disk, or, without targets, with a hex pattern repeated over each sector, or with the sector's LBA
 * number (isLBAPattern: the 8-byte little-endian LBA repeated 64 times over the sector). A sector
 * that cannot be read on either side is a read error, not a difference.
 */
public class CompareWorker extends DiskWorker
{
	private static final int MAX_RESULTS = 100000;
	private static final int READY_TIMEOUT_AFTER_POWER_CYCLE = 30000;
	private final List<ATADisk> __Targets;
	private final long __StartSector;
	private final long __EndSector;
	/** One sector of the pattern; null for targets or the LBA pattern. */
	private final byte[] __Pattern;
	private final ArrayList<Long> __Differences = new ArrayList<>();
	private final ArrayList<Object> __Errors = new ArrayList<>();
	private long __ComparedSectors;

	public CompareWorker(ATADisk src, List<ATADisk> targets, long startSector, long endSector, String pattern,
			boolean isLBAPattern, short maxPowerCycles)
	{
		super("CompareWorker", src, maxPowerCycles, READY_TIMEOUT_AFTER_POWER_CYCLE);
		__Targets = targets == null ? List.of() : targets;
		__StartSector = startSector;
		__EndSector = endSector;
		if (__Targets.isEmpty() && !isLBAPattern)
		{
			CopyBuffer sector = new CopyBuffer(SECTOR);
			ScriptHelper.FillCopyBufferWithPattern(sector, new Block(0, 1), SECTOR, FillType.Pattern, pattern);
			__Pattern = new byte[SECTOR];
			sector.Buffer().get(0, __Pattern);
		}
		else
		{
			__Pattern = null;
		}
	}

	@Override
	protected void Work()
	{
		for (long lba = __StartSector; lba <= __EndSector && !__Stopped; lba += BLOCK_SIZE)
		{
			// The last block may be short: for sectors 0..4999 the block at 4096 holds 904
			// sectors.
			int n = (int) Math.min(BLOCK_SIZE, __EndSector - lba + 1);
			boolean[] bad = new boolean[n];
			boolean[] differs = new boolean[n];
			byte[] source = Read(__Disk, 0, lba, n, bad);
			if (__Targets.isEmpty())
			{
				// Without targets, the source is checked against the expected data, which is never
				// unreadable.
				Compare(source, bad, Expected(lba, n), new boolean[n], differs);
			}
			for (int k = 0; k < __Targets.size() && !__Stopped; k++)
			{
				boolean[] targetBad = new boolean[n];
				// differs is ORed across targets, so a sector that differs on several targets is
				// recorded once.
				Compare(source, bad, Read(__Targets.get(k), k + 1, lba, n, targetBad), targetBad, differs);
			}
			// A block cut short by a stop is neither counted nor searched for differences.
			if (__Stopped)
			{
				break;
			}
			synchronized (__Lock)
			{
				// Waits until TakeOutAllResults drains the results. Read errors are queued in Read
				// without this wait, so they can push the total past MAX_RESULTS.
				while (__Differences.size() + __Errors.size() >= MAX_RESULTS && !__Stopped)
				{
					Pause();
				}
				for (int i = 0; i < n; i++)
				{
					if (differs[i])
					{
						__Differences.add(lba + i);
					}
				}
				__ComparedSectors += n;
			}
		}
	}

	/** The n sectors from lba; unreadable ones are marked in bad and queued as read errors of disk index. */
	private byte[] Read(ATADisk disk, int index, long lba, int n, boolean[] bad)
	{
		// Unreadable sectors stay zero here; bad marks them so Compare skips them.
		byte[] data = new byte[n * SECTOR];
		ReadRange(disk, 1, lba, n, new ReadSink()
		{
			@Override
			public void Good(CopyBuffer buffer, long at, int count)
			{
				// A run starting at lba + 3 with count 5 lands at bytes 1536..4095 of data.
				buffer.Buffer().get(0, data, (int) (at - lba) * SECTOR, count * SECTOR);
				Free(buffer, 1);
			}

			@Override
			public void Bad(long at, DiskResult result)
			{
				bad[(int) (at - lba)] = true;
				synchronized (__Lock)
				{
					// Index 0 is the source and k + 1 the k-th target.
					__Errors.add(new Object[] { index, at, result });
				}
			}
		});
		return data;
	}

	private byte[] Expected(long lba, int n)
	{
		ByteBuffer data = ByteBuffer.allocate(n * SECTOR).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < n; i++)
		{
			if (__Pattern != null)
			{
				data.put(__Pattern);
			}
			else
			{
				// SECTOR / 8 gives 64 little-endian copies of the LBA per sector.
				for (int j = 0; j < SECTOR / 8; j++)
				{
					data.putLong(lba + i);
				}
			}
		}
		return data.array();
	}

	private static void Compare(byte[] a, boolean[] aBad, byte[] b, boolean[] bBad, boolean[] differs)
	{
		for (int i = 0; i < differs.length; i++)
		{
			int from = i * SECTOR;
			// A sector unreadable on either side never counts as a difference.
			differs[i] |= !aBad[i] && !bBad[i] && !Arrays.equals(a, from, from + SECTOR, b, from, from + SECTOR);
		}
	}

	/**
	 * Takes out the results so far: Pair(Long[] the LBAs that differ (on any target), then as the last
	 * element the number of sectors compared since the last take-out; Object[] { Object[] read errors,
	 * each Object[] { Integer disk (0 the source, k the k-th target), Long LBA, DiskResult }, Boolean
	 * finished: the worker has ended and these are its last results }).
	 */
	public Pair<Long[], Object[]> TakeOutAllResults()
	{
		synchronized (__Lock)
		{
			boolean finished = __Finished;
			// The count is always appended, so the array holds at least this last element even
			// when nothing differs.
			__Differences.add(__ComparedSectors);
			Long[] differences = __Differences.toArray(new Long[0]);
			Object[] errors = __Errors.toArray();
			__Differences.clear();
			__Errors.clear();
			__ComparedSectors = 0;
			// Wakes Work if it is blocked on a full result list.
			__Lock.notifyAll();
			return new Pair<>(differences, new Object[] { errors, finished });
		}
	}
}
