package Common;

import Common.Enums.DiskResult;

/**
 * Result of a disk transfer: outcome, bytes moved, a value the operation returns, the registers
 * read after it and its time in microseconds.
 */
public class DiskResultWithData
{
	private DiskResult __DiskResult;
	private int __BytesProcessed;
	private long __LongResult;
	private byte __StatusRegister;
	private byte __ErrorRegister;
	private long __OperationTime;

	/**
	 * There are no setters, so a result never changes once made. The operation time is in
	 * microseconds.
	 */
	public DiskResultWithData(DiskResult result, int bytesProcessed, long longResult,
			byte statusRegister, byte errorRegister, long operationTime)
	{
		__DiskResult = result;
		__BytesProcessed = bytesProcessed;
		__LongResult = longResult;
		__StatusRegister = statusRegister;
		__ErrorRegister = errorRegister;
		__OperationTime = operationTime;
	}

	public DiskResult DiskResult()
	{
		return __DiskResult;
	}

	public int BytesProcessed()
	{
		return __BytesProcessed;
	}

	public long LongResult()
	{
		return __LongResult;
	}

	public byte StatusRegister()
	{
		return __StatusRegister;
	}

	public byte ErrorRegister()
	{
		return __ErrorRegister;
	}

	public long OperationTime()
	{
		return __OperationTime;
	}
}
