/*
 * Holds the outcome of an ATA command, its time in microseconds and any bytes it returned. The
 * sector count and sector info start at zero and are set after construction.
 */
package Common;

import Common.Enums.ATAResult;

/**
 * Result of an ATA command: outcome, time in microseconds, and what the command gave back.
 */
public class ATAResultWithData
{
	private ATAResult __Result;
	private long __Time;
	private int __SectorCount;
	private long __SectorInfo;
	private byte[] __Data;

	public ATAResultWithData(ATAResult result, long time)
	{
		// No returned bytes: Data() gives null for results built with this constructor.
		this(result, time, null);
	}

	public ATAResultWithData(ATAResult result, long time, byte[] data)
	{
		__Result = result;
		__Time = time;
		__Data = data;
	}

	public ATAResult Result()
	{
		return __Result;
	}

	public long Time()
	{
		return __Time;
	}

	/**
	 * Time can be replaced after construction, so Time() reports the last value set.
	 */
	public void SetTime(long value)
	{
		__Time = value;
	}

	public void SetSectorCount(int value)
	{
		__SectorCount = value;
	}

	public long SectorInfo()
	{
		return __SectorInfo;
	}

	public void SetSectorInfo(long value)
	{
		__SectorInfo = value;
	}

	public byte[] Data()
	{
		return __Data;
	}
}
