package DataMining;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Finds file signatures at the start of the 512-byte sectors read, on the pool it is given.
 * The signature tree is the client's list of signatures: element i is the leading bytes of the files of signature id i.
 * Where several signatures match a sector, the longest one wins.
 */
public class SignatureFinder
{
	private static final int SECTOR_SIZE = 512;
	private static final int SECTORS_PER_TASK = 256;

	private final byte[][] __Signatures;
	/** Signature ids by their first byte. */
	private final List<List<Integer>> __ByFirstByte = new ArrayList<>(256);
	private final ExecutorService __Pool;
	private final List<Future<Map<Long, Integer>>> __Pending = new ArrayList<>();
	private final Map<Long, Integer> __Results = new TreeMap<>();

	public SignatureFinder(byte[][] signatureTree, ExecutorService pool)
	{
		__Signatures = signatureTree;
		__Pool = pool;
		for (int i = 0; i < 256; i++)
			__ByFirstByte.add(new ArrayList<>());
		// Null or empty signatures, and ones longer than a sector, are never searched, so matching
		// never reads past its sector.
		for (int id = 0; id < signatureTree.length; id++)
			if (signatureTree[id] != null && signatureTree[id].length > 0 && signatureTree[id].length <= SECTOR_SIZE)
				__ByFirstByte.get(signatureTree[id][0] & 0xFF).add(id);
	}

	/**
	 * Starts searching the sectors of the buffer, whose first sector is at lba. The buffer must stay unchanged until
	 * WaitApplySignatures returns.
	 */
	public void BeginCalculateSignatures(CopyBuffer buffer, long lba)
	{
		ByteBuffer data = buffer.Buffer();
		int sectors = buffer.Size() / SECTOR_SIZE;
		// Tasks of 256 sectors; 600 sectors give 0-256, 256-512 and 512-600. A trailing partial
		// sector is dropped.
		for (int first = 0; first < sectors; first += SECTORS_PER_TASK)
		{
			int from = first, to = Math.min(sectors, first + SECTORS_PER_TASK);
			__Pending.add(__Pool.submit(() -> Find(data, from, to, lba)));
		}
	}

	/**
	 * Waits for the searches begun and adds what they found to the results.
	 */
	public void WaitApplySignatures()
	{
		try
		{
			for (Future<Map<Long, Integer>> task : __Pending)
			{
				// Waits in submission order. On a failure, the later tasks' results are not added
				// and the pending list is still cleared.
				Map<Long, Integer> found = task.get();
				synchronized (__Results)
				{
					// A later result for the same LBA replaces the earlier one.
					__Results.putAll(found);
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		catch (ExecutionException e)
		{
			throw new IllegalStateException(e.getCause());
		}
		finally
		{
			__Pending.clear();
		}
	}

	/**
	 * @return the signatures found since the last flush, as LBA to signature id; the results are then cleared.
	 */
	public Map<Long, Integer> FlushResults()
	{
		synchronized (__Results)
		{
			// A copy, so the caller owns the map returned.
			Map<Long, Integer> results = new TreeMap<>(__Results);
			__Results.clear();
			return results;
		}
	}

	private Map<Long, Integer> Find(ByteBuffer data, int fromSector, int toSector, long lba)
	{
		Map<Long, Integer> found = new TreeMap<>();
		for (int sector = fromSector; sector < toSector; sector++)
		{
			int start = sector * SECTOR_SIZE, best = -1;
			for (int id : __ByFirstByte.get(data.get(start) & 0xFF))
				if ((best < 0 || __Signatures[id].length > __Signatures[best].length) && Matches(data, start, __Signatures[id]))
					best = id;
			if (best >= 0)
				found.put(lba + sector, best);
		}
		return found;
	}

	private static boolean Matches(ByteBuffer data, int start, byte[] signature)
	{
		// Starts at 1: the first byte already matched through the first-byte index.
		for (int i = 1; i < signature.length; i++)
			if (data.get(start + i) != signature[i])
				return false;
		return true;
	}
}
