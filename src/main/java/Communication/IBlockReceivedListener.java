package Communication;

import Common.Block;
import Common.Buffers.CopyBuffer;

/**
 * Takes the sectors of a block that were read into a copy buffer.
 */
public interface IBlockReceivedListener
{
	/**
	 * Gets the copy buffer the sectors were read into, together with the block they belong to.
	 */
	void Received(CopyBuffer buffer, Block block);
}
