package DalmeTix;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.DiskResult;
import DalmeTix.Enums.IntermediateType;

/**
 * One line of a process's log for the client: an event, or the result of a block.
 */
public class IntermediateResult
{
	private IntermediateType __Type;
	private long __Lba;
	private int __Count;
	/**
	 * Stored as the DiskResult ordinal, so reordering that enum changes what the client reads.
	 */
	private int __DiskResult;
	/**
	 * Status and error stay 0 when no ATAStatus is given.
	 */
	private byte __Status;
	private byte __Error;
	private boolean __ReadLong;
	private byte __IsReverse;

	public IntermediateResult(IntermediateType type)
	{
		__Type = type;
	}

	/** value is the LBA, or the number the event carries (a pass number). */
	public IntermediateResult(IntermediateType type, long value)
	{
		this(type, value, 0);
	}

	public IntermediateResult(IntermediateType type, long lba, int count)
	{
		__Type = type;
		__Lba = lba;
		__Count = count;
	}

	public IntermediateResult(IntermediateType type, DiskResult result, int count, ATAStatus status)
	{
		// Results built without an LBA record 0 as their LBA.
		this(type, result, 0, count, status);
	}

	/** The result of the block of count sectors from lba. */
	public IntermediateResult(IntermediateType type, DiskResult result, long lba, int count, ATAStatus status)
	{
		__Type = type;
		__Lba = lba;
		__Count = count;
		__DiskResult = result.ordinal();
		if (status != null)
		{
			__Status = status.StatusByte();
			__Error = status.ErrorByte();
		}
	}

	/** A block that read only with READ LONG. */
	public static IntermediateResult CreateReadLongResult(Block block, boolean isReverse)
	{
		// Type None and no disk result are set, so DiskResultAsInt gives 0 for this entry.
		IntermediateResult result = new IntermediateResult(IntermediateType.None, block.LBA(), block.CountAsInt());
		result.__ReadLong = true;
		result.__IsReverse = (byte) (isReverse ? 1 : 0);
		return result;
	}

	public static IntermediateResult CreateError(Block block, DiskResult result, ATAStatus status, byte isReverse)
	{
		IntermediateResult error = new IntermediateResult(IntermediateType.None, result, block.LBA(), block.CountAsInt(), status);
		// Stored exactly as given. The READ LONG factory stores only 1 or 0.
		error.__IsReverse = isReverse;
		return error;
	}

	public int DiskResultAsInt()
	{
		return __DiskResult;
	}
}
