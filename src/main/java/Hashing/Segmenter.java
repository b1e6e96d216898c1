package Hashing;

import Common.Buffers.CopyBuffer;

import org.bouncycastle.crypto.Digest;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Cuts the sectors handed to it in LBA order into segments of a fixed size and hashes each one.
 * Segment bounds count from the first LBA of a run; a run starts with the first update, after a
 * gap in the LBAs, and on Restart. A read error closes the open segment just before it (the hash
 * up to error), and the sectors after the error up to the next bound are left out: the next
 * segment starts at that bound. The bookkeeping is done at once on the caller's thread, the
 * digest work is handed, in order, to the executor given (run inline, or a calculator's queue);
 * that work takes no lock but that of the finished list.
 */
public class Segmenter
{
	private static final int MAX_UNFLUSHED = 1000;
	private final HashType __Type;
	private final long __SegmentSectors;
	private final ArrayList<ChecksumSegment> __Done = new ArrayList<>();
	private Digest __Digest;
	/** The first LBA of the run, of the open segment, and the next LBA the open segment takes. */
	private long __Anchor = -1, __Start = -1, __Next = -1;
	/** After an error, the sectors from here up to __Next are left out; else equal to __Next. */
	private long __SkipFrom = -1;
	private int __Closed, __Emitted;

	public Segmenter(HashType type, long segmentSizeInBytes)
	{
		__Type = type;
		// For example, 1073741824 bytes / 512 = 2097152 sectors. Under 512 bytes gives one sector.
		// The 2^48 cap keeps the product in NextBound within a long.
		__SegmentSectors = Math.min(Math.max(1, segmentSizeInBytes / 512), 1L << 48);
		__Digest = type.NewDigest(null);
	}

	/**
	 * Takes the sectors startLba..endLba, whose data starts at the buffer's offset 0.
	 */
	public synchronized void Update(CopyBuffer buffer, long startLba, long endLba, boolean isError, Executor executor)
	{
		// Restarts when no segment is open yet, when the block goes back before __SkipFrom, or
		// when it leaves a gap past __Next. Without a pending error __SkipFrom equals __Next, so
		// only a block starting at __Next goes on. After an error, a block inside the skipped
		// range is not a restart.
		if (__Start < 0 || startLba < __SkipFrom || startLba > __Next)
		{
			Restart(startLba, executor);
		}
		if (isError)
		{
			// An error block lying wholly before __Next was handled already and changes nothing.
			if (endLba >= __Next)
			{
				Close(true, executor);
				// Take segments of 100 sectors from LBA 0 with 0..9 hashed. An error at 10..19
				// closes 0..9 as ended by error, and the next segment starts at 100, so 20..99 are
				// left out.
				__SkipFrom = endLba + 1;
				__Start = __Next = NextBound(endLba);
			}
			return;
		}
		// Starts at __Next, because sectors before it are hashed or left out. Continuing the
		// example above, a block 90..109 hashes 100..109 from offset 5120.
		for (long lba = Math.max(startLba, __Next); lba <= endLba; lba = __Next)
		{
			long end = Math.min(endLba, NextBound(__Start) - 1);
			// The cast applies before * 512, so a block must stay under 4194304 sectors.
			int offset = (int) (lba - startLba) * 512, length = (int) (end - lba + 1) * 512;
			// The lambda reads __Digest when it runs, not when it is queued.
			executor.execute(() -> HashType.Hash(__Digest, buffer, offset, length));
			__SkipFrom = __Next = end + 1;
			// The hash of this range was queued before the close, so Finish covers every sector of
			// the segment.
			if (__Next == NextBound(__Start))
			{
				Close(false, executor);
			}
		}
	}

	/** Closes the open segment and starts a new run at lba. */
	public synchronized void Restart(long lba, Executor executor)
	{
		Close(false, executor);
		__Anchor = __Start = __Next = __SkipFrom = lba;
	}

	/** Closes the open segment, if it holds any sector; the next one starts where it ended. */
	public synchronized void Close(boolean isError, Executor executor)
	{
		// An empty segment is not emitted, but __Start still moves to __Next.
		if (__Next > __Start)
		{
			final long start = __Start, end = __Next - 1;
			// __Closed counts segments closed and not yet taken. __Emitted counts every closed
			// segment, for Restore.
			__Closed++;
			__Emitted++;
			executor.execute(() ->
			{
				String checksum = HashType.Finish(__Digest);
				// Take may run on another thread while this runs without the Segmenter lock.
				synchronized (__Done)
				{
					__Done.add(new ChecksumSegment(__Type, start, end, checksum, isError));
				}
			});
		}
		__Start = __Next;
	}

	/** The segments hashed and not taken yet. */
	public synchronized ChecksumSegment[] Take()
	{
		synchronized (__Done)
		{
			ChecksumSegment[] result = __Done.toArray(new ChecksumSegment[0]);
			__Done.clear();
			// __Closed can stay above the list's size while finishes are still queued.
			__Closed -= result.length;
			return result;
		}
	}

	/** Too many segments closed and not taken yet. */
	public synchronized boolean IsTooMuch()
	{
		return __Closed >= MAX_UNFLUSHED;
	}

	public synchronized long CurrentStartLba()
	{
		return __Start;
	}

	/** The sectors left in the open segment (a whole segment before the first update). */
	public synchronized long MaxPossibleUpdateSize()
	{
		// With segments of 100 from LBA 0 and __Next at 30, 70 sectors are left.
		return __Start < 0 ? __SegmentSectors : NextBound(__Start) - __Next;
	}

	/** The state for Restore; only when the digest work runs inline. */
	public synchronized Object Save()
	{
		// Only with inline work: with queued work, the list and the digest would lag behind the
		// counters.
		return new Object[] { new long[] { __Anchor, __Start, __Next, __SkipFrom, __Emitted }, HashType.Save(__Digest) };
	}

	/** Goes back to a state from Save, dropping the segments closed since, if not taken yet. */
	public synchronized void Restore(Object saved)
	{
		long[] v = (long[]) ((Object[]) saved)[0];
		// Drops the segments closed after Save from the end, as many as are still in the list.
		// Segments already taken stay sent.
		for (long i = v[4]; i < __Emitted && !__Done.isEmpty(); i++)
		{
			__Done.remove(__Done.size() - 1);
		}
		__Anchor = v[0];
		__Start = v[1];
		__Next = v[2];
		__SkipFrom = v[3];
		__Emitted = (int) v[4];
		// With inline work, the segments closed and not taken are exactly those in the list.
		__Closed = __Done.size();
		__Digest = __Type.NewDigest((byte[]) ((Object[]) saved)[1]);
	}

	private long NextBound(long lba)
	{
		// With anchor 10 and 100 sectors, lba 10 or 109 gives 110, and lba 110 gives 210. lba must
		// not be below the anchor.
		return __Anchor + ((lba - __Anchor) / __SegmentSectors + 1) * __SegmentSectors;
	}
}
