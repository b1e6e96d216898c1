package Common.Buffers;

import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

/**
 * Sector data on its way from a disk to its consumers, with the result of the read that filled it.
 */
public class CopyBuffer
{
	private final ByteBuffer __Buffer;
	private final boolean __Pooled;
	private int __Size;
	private DiskResultWithData __Result;
	/**
	 * Changed only by CopyBufferManager: the consumers still to call Free. 0 means free, or not
	 * from the pool.
	 */
	int __Consumers;

	/**
	 * Not from the pool, so CopyBufferManager.Free leaves it alone.
	 */
	public CopyBuffer(int size)
	{
		this(ByteBuffer.allocateDirect(size), false);
	}

	CopyBuffer(ByteBuffer buffer, boolean pooled)
	{
		__Buffer = buffer;
		__Pooled = pooled;
		// Size starts as the capacity; Allocate resets it to the pool's buffer size.
		__Size = buffer.capacity();
	}

	boolean IsPooled()
	{
		return __Pooled;
	}

	public ByteBuffer Buffer()
	{
		return __Buffer;
	}

	public int Size()
	{
		return __Size;
	}

	public void SetSize(int value)
	{
		__Size = value;
	}

	public DiskResultWithData Result()
	{
		return __Result;
	}

	public void SetResult(DiskResultWithData value)
	{
		__Result = value;
	}

	/**
	 * A buffer that no read has filled yet counts as Ok.
	 */
	public DiskResult DiskResult()
	{
		return __Result == null ? DiskResult.Ok : __Result.DiskResult();
	}

	public boolean IsErrorDiskResult()
	{
		return DiskResult() != DiskResult.Ok;
	}

	public long OperationTimeInMicroseconds()
	{
		// 0 until a result is set.
		return __Result == null ? 0L : __Result.OperationTime();
	}
}
