/*
 * A value object for one reported block. It holds the disk result, the block, whether the block is
 * indented, and a time, and it is never changed after construction. equals and hashCode both use
 * all four values, so two reports with the same values count as one in hash-based collections.
 */
package MeltaNix.Imaging;

import Common.Block;
import Common.Enums.DiskResult;

import java.util.Objects;

/**
 * A block's result as reported to the client; equal when all four values are.
 */
class BlockProcessedResult
{
	private final DiskResult __Result;
	private final Block __Block;
	private final boolean __IsIndentedBlock;
	private final long __Time;

	BlockProcessedResult(DiskResult result, Block block, boolean isIndentedBlock, long time)
	{
		__Result = result;
		__Block = block;
		__IsIndentedBlock = isIndentedBlock;
		__Time = time;
	}

	DiskResult Result()
	{
		return __Result;
	}

	Block Block()
	{
		return __Block;
	}

	boolean IsIndentedBlock()
	{
		return __IsIndentedBlock;
	}

	long Time()
	{
		return __Time;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof BlockProcessedResult))
			return false;
		BlockProcessedResult other = (BlockProcessedResult) obj;
		// The enum is compared by identity, and the block by Objects.equals, so two null blocks
		// count as equal.
		return __Result == other.__Result && Objects.equals(__Block, other.__Block) && __IsIndentedBlock == other.__IsIndentedBlock
				&& __Time == other.__Time;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(__Result, __Block, __IsIndentedBlock, __Time);
	}
}
