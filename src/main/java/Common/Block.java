/*
 * Describes a sector range by its first LBA and a count. LastLBA is inclusive and NextAfterLastLBA
 * exclusive: LBA 100 with Count 8 gives 107 and 108. Equality and hashing use both fields.
 */
package Common;

/**
 * A run of sectors: its first LBA and how many sectors it holds.
 */
public class Block
{
	private long __LBA;
	private long __Count;

	public Block(long lba, long count)
	{
		__LBA = lba;
		__Count = count;
	}

	public long LBA()
	{
		return __LBA;
	}

	public long Count()
	{
		return __Count;
	}

	public int CountAsInt()
	{
		// This narrowing cast is exact only while Count fits in an int.
		return (int) __Count;
	}

	public long LastLBA()
	{
		return __LBA + __Count - 1;
	}

	public long NextAfterLastLBA()
	{
		return __LBA + __Count;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Block))
		{
			return false;
		}
		Block other = (Block) obj;
		return other.__LBA == __LBA && other.__Count == __Count;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(__LBA) * 31 + Long.hashCode(__Count);
	}

	@Override
	public String toString()
	{
		return "Block [" + __LBA + ", " + __Count + "]";
	}
}
