package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The pool of fixed-size copy buffers. A buffer allocated for N consumers goes back to the pool
 * after N calls of Free.
 */
public final class CopyBufferManager
{
	private static final long ALLOCATION_TIMEOUT_MS = 30000L;
	private static final CopyBufferManager __Instance = new CopyBufferManager();

	private final ArrayList<CopyBuffer> __All = new ArrayList<CopyBuffer>();
	private final ArrayDeque<CopyBuffer> __Free = new ArrayDeque<CopyBuffer>();
	private int __BufferSize;

	private CopyBufferManager()
	{
	}

	public static CopyBufferManager Instance()
	{
		return __Instance;
	}

	/**
	 * Sets up count buffers of sizeBytes over the controller's native buffers; a missing or too
	 * small native buffer is replaced by a direct buffer of its own.
	 */
	public synchronized void Configure(int count, int sizeBytes, ByteBuffer[] nativeBuffers)
	{
		__All.clear();
		__Free.clear();
		__BufferSize = sizeBytes;
		// Native buffer i backs copy buffer i. For 4 buffers of 64 KiB with two native buffers of
		// 32 KiB, all 4 get direct buffers of their own.
		for (int i = 0; i < count; i++)
		{
			ByteBuffer buffer = nativeBuffers != null && i < nativeBuffers.length
					&& nativeBuffers[i] != null && nativeBuffers[i].capacity() >= sizeBytes
					? nativeBuffers[i] : ByteBuffer.allocateDirect(sizeBytes);
			CopyBuffer copyBuffer = new CopyBuffer(buffer, true);
			__All.add(copyBuffer);
			__Free.add(copyBuffer);
		}
		// Wakes callers waiting in Allocate.
		notifyAll();
	}

	public int BufferSize()
	{
		return __BufferSize;
	}

	/**
	 * Waits for a free buffer; throws when none is freed in time or the pool is not configured.
	 */
	public synchronized CopyBuffer Allocate(int consumers)
	{
		// An unconfigured pool fails at once rather than waiting out the 30 s.
		if (__All.isEmpty())
		{
			throw new CopyBufferAllocationException("Copy buffers are not configured");
		}
		long deadline = System.currentTimeMillis() + ALLOCATION_TIMEOUT_MS;
		// Loops because wait can return early or another caller can take the freed buffer. The
		// deadline stays 30 s from the first try.
		while (__Free.isEmpty())
		{
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
			{
				throw new CopyBufferAllocationException("No free copy buffer: " + GetBuffersState());
			}
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				throw new CopyBufferAllocationException("Interrupted while waiting for a copy buffer");
			}
		}
		CopyBuffer result = __Free.poll();
		// A count below 1 is taken as 1, so one Free returns the buffer.
		result.__Consumers = Math.max(1, consumers);
		// Clears size, result and position/limit left by the previous user.
		result.SetSize(__BufferSize);
		result.SetResult(null);
		result.Buffer().clear();
		return result;
	}

	/**
	 * One consumer is done with the buffer. A buffer that is not from the pool, or is already
	 * free, is left alone.
	 */
	public synchronized void Free(CopyBuffer buffer)
	{
		// Free calls beyond the consumer count are ignored.
		if (buffer == null || !buffer.IsPooled() || buffer.__Consumers <= 0)
		{
			return;
		}
		if (--buffer.__Consumers == 0)
		{
			__Free.add(buffer);
			notifyAll();
		}
	}

	public synchronized void FreeAllIgnoringOwners()
	{
		// Every buffer goes back and its count is zeroed, whether or not its consumers have
		// finished.
		__Free.clear();
		for (CopyBuffer buffer : __All)
		{
			buffer.__Consumers = 0;
			__Free.add(buffer);
		}
		notifyAll();
	}

	public synchronized String GetBuffersState()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Copy buffers: %d of %d free, %d bytes each", __Free.size(),
				__All.size(), __BufferSize));
		for (int i = 0; i < __All.size(); i++)
		{
			sb.append(String.format("%n#%d consumers %d", i, __All.get(i).__Consumers));
		}
		return sb.toString();
	}
}
