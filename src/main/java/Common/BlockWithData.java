/*
 * Sector range carrying its bytes; equality still compares only LBA and count.
 */
package Common;

public class BlockWithData extends Block
{
	private byte[] __Data;

	public BlockWithData(long lba, long count, byte[] data)
	{
		super(lba, count);
		__Data = data;
	}

	public byte[] GetData()
	{
		return __Data;
	}
}
