package Hashing;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;

import org.bouncycastle.crypto.Digest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The hashes of an imaging: a linear hash of every chosen kind and, if asked, segmented hashes
 * (see Segmenter). Updates run on the engine's own threads; WaitForCalculation waits for them.
 * The engine does not free the buffers: the imager does, after WaitForCalculation.
 */
public class HashEngine
{
	/**
	 * Keys iterate in ordinal order, which gives GetStates the order of the kinds.
	 */
	private final EnumMap<HashType, Digest> __Linear = new EnumMap<>(HashType.class);
	private final ArrayList<Segmenter> __Segmented = new ArrayList<>();
	private final EnumMap<HashType, byte[]> __SavedLinear = new EnumMap<>(HashType.class);
	private final ArrayList<Object> __SavedSegmented = new ArrayList<>();
	/**
	 * The futures of work handed since the last WaitForCalculation.
	 */
	private final ArrayList<Future<?>> __Tasks = new ArrayList<>();
	private ExecutorService __Pool;
	private long __LastSector = -1, __SavedLastSector = -1;
	/**
	 * True only between an update and its rollback. A second rollback, or one after SetState, does
	 * nothing.
	 */
	private boolean __CanRollback;

	/**
	 * @param segmentSizeInBytes The size of a segment of the segmented hashes, in bytes (as for
	 *            CalculateHashWorker).
	 * @param multipleSegments If set, the segmented hashes are calculated.
	 * @param linear If set, the linear hashes are calculated.
	 */
	public HashEngine(EnumSet<HashType> types, long segmentSizeInBytes, boolean multipleSegments, boolean linear)
	{
		for (HashType type : types)
		{
			if (linear)
			{
				__Linear.put(type, type.NewDigest(null));
			}
			if (multipleSegments)
			{
				__Segmented.add(new Segmenter(type, segmentSizeInBytes));
			}
		}
	}

	/** Starts the threads; before Start the updates run on the caller's thread. */
	public synchronized void Start()
	{
		if (__Pool == null)
		{
			// newFixedThreadPool refuses zero threads, hence at least one. One thread per digest
			// and per segmenter lets them all run at once. The threads are daemons, so they do not
			// keep the JVM alive.
			__Pool = Executors.newFixedThreadPool(Math.max(1, __Linear.size() + __Segmented.size()), r ->
			{
				Thread thread = new Thread(r, "HashEngine");
				thread.setDaemon(true);
				return thread;
			});
		}
	}

	public synchronized void Stop()
	{
		// Waits first, so no handed work is lost at shutdown. A later Start makes a new pool.
		WaitForCalculation();
		if (__Pool != null)
		{
			__Pool.shutdown();
			__Pool = null;
		}
	}

	/**
	 * Hashes the block (its data from the buffer's offset 0) into the segmented hashes, and into
	 * the linear ones when it follows the last sector hashed (or is the first). Returns at once.
	 */
	public synchronized void Update(CopyBuffer buffer, Block block, boolean isError)
	{
		// Waits for the previous update's work. So each digest and segmenter has at most one task
		// in flight, and the saved state is final.
		SaveState();
		// A block that does not follow the last sector (a gap or a re-read) leaves the linear
		// hashes as they are.
		if (__LastSector < 0 || block.LBA() == __LastSector + 1)
		{
			__LastSector = block.LastLBA();
			// CountAsInt() * 512 must fit an int. 4194303 sectors give 2147483136 bytes; 4194304
			// would overflow.
			int length = block.CountAsInt() * 512;
			for (Digest digest : __Linear.values())
			{
				// One task per kind. The digests are distinct objects, so these tasks run side by
				// side.
				Submit(() -> HashType.Hash(digest, buffer, 0, length));
			}
		}
		UpdateSegments(buffer, block, isError);
	}

	/** Hashes the block into the segmented hashes only (byteCount is its size; the block decides). */
	public synchronized void UpdateSegementedCalculators(CopyBuffer buffer, int byteCount, Block block, boolean isError)
	{
		SaveState();
		UpdateSegments(buffer, block, isError);
	}

	private void UpdateSegments(CopyBuffer buffer, Block block, boolean isError)
	{
		for (Segmenter segmenter : __Segmented)
		{
			// With Runnable::run the segment work runs inside this task, under the segmenter's
			// lock. So after WaitForCalculation it is complete.
			Submit(() -> segmenter.Update(buffer, block.LBA(), block.LastLBA(), isError, Runnable::run));
		}
	}

	private void Submit(Runnable work)
	{
		if (__Pool == null)
		{
			// Before Start, or after Stop, the work runs here before Update returns.
			work.run();
		}
		else
		{
			__Tasks.add(__Pool.submit(work));
		}
	}

	public synchronized void WaitForCalculation()
	{
		for (Future<?> task : __Tasks)
		{
			try
			{
				task.get();
			}
			catch (Exception e)
			{
				// A failed task is logged, and the wait goes on with the rest. Tasks is cleared
				// either way.
				AtolaLogger.WriteError(e);
			}
		}
		__Tasks.clear();
	}

	/**
	 * Snapshots everything after the pending work has run. RollbackState goes back to exactly this
	 * point.
	 */
	private void SaveState()
	{
		WaitForCalculation();
		for (Map.Entry<HashType, Digest> entry : __Linear.entrySet())
		{
			__SavedLinear.put(entry.getKey(), HashType.Save(entry.getValue()));
		}
		__SavedSegmented.clear();
		for (Segmenter segmenter : __Segmented)
		{
			__SavedSegmented.add(segmenter.Save());
		}
		__SavedLastSector = __LastSector;
		__CanRollback = true;
	}

	/** Undoes the last update, when the write of its block failed. */
	public synchronized void RollbackState()
	{
		WaitForCalculation();
		if (!__CanRollback)
		{
			return;
		}
		__CanRollback = false;
		for (Map.Entry<HashType, byte[]> entry : __SavedLinear.entrySet())
		{
			// A new digest built from the saved bytes replaces the current one.
			__Linear.put(entry.getKey(), entry.getKey().NewDigest(entry.getValue()));
		}
		for (int i = 0; i < __Segmented.size(); i++)
		{
			__Segmented.get(i).Restore(__SavedSegmented.get(i));
		}
		__LastSector = __SavedLastSector;
	}

	/** Closes the open segments; new ones start at the block (a new pass). */
	public synchronized void StartNewHashSegment(Block block)
	{
		WaitForCalculation();
		for (Segmenter segmenter : __Segmented)
		{
			// Inline, so the closed segments are in the finished lists at once.
			segmenter.Restart(block.LBA(), Runnable::run);
		}
	}

	/** The states of the linear hashes, in the order of the kinds. */
	public synchronized DigestState[] GetStates()
	{
		WaitForCalculation();
		ArrayList<DigestState> states = new ArrayList<>();
		for (Map.Entry<HashType, Digest> entry : __Linear.entrySet())
		{
			byte[] state = HashType.Save(entry.getValue());
			// state.length takes the whole saved state.
			states.add(new DigestState(entry.getKey(), state, state.length));
		}
		return states.toArray(new DigestState[0]);
	}

	/** Resumes the linear hash of the kind from a saved state. */
	public synchronized void SetState(HashType type, DigestState state)
	{
		WaitForCalculation();
		if (__Linear.containsKey(type))
		{
			__Linear.put(type, state.Restore());
			// The saved states predate this one, so a rollback would undo it.
			__CanRollback = false;
		}
	}

	/** The last sector of the linear hashes; -1 before the first update. */
	public synchronized long GetLastCalculatedSector()
	{
		return __LastSector;
	}

	/**
	 * The segments hashed since the last flush, of every kind; once the imaging has stopped the
	 * open segments are closed first.
	 */
	public synchronized ChecksumSegment[] FlushSegments(boolean isStopped)
	{
		WaitForCalculation();
		ArrayList<ChecksumSegment> result = new ArrayList<>();
		for (Segmenter segmenter : __Segmented)
		{
			if (isStopped)
			{
				// Closes inline, so Take below also returns the last segment.
				segmenter.Close(false, Runnable::run);
			}
			result.addAll(Arrays.asList(segmenter.Take()));
		}
		return result.toArray(new ChecksumSegment[0]);
	}
}
