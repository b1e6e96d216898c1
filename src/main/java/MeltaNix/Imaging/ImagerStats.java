package MeltaNix.Imaging;

import DalmeTix.ReadWriteable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The read and write times of an imaging's devices, in microseconds; updated from the writing tasks,
 * so thread-safe.
 */
public class ImagerStats
{
	/** Per device, in the order first seen: operations, total time, last time. */
	private final LinkedHashMap<ReadWriteable, long[]> __Times = new LinkedHashMap<>();

	public synchronized void UpdateSpeedStats(ReadWriteable device, long time)
	{
		// Slot 0 is the count, 1 the summed time and 2 the latest time; a new device starts at
		// zero.
		long[] times = __Times.computeIfAbsent(device, d -> new long[3]);
		times[0]++;
		times[1] += time;
		times[2] = time;
	}

	public synchronized RemoteSpeedStats[] GetRemoteSpeedStats()
	{
		RemoteSpeedStats[] result = new RemoteSpeedStats[__Times.size()];
		int i = 0;
		for (Map.Entry<ReadWriteable, long[]> e : __Times.entrySet())
			result[i++] = new RemoteSpeedStats(e.getKey().toString(), e.getValue()[0], e.getValue()[1], e.getValue()[2]);
		return result;
	}
}
