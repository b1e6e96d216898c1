package MeltaNix.Imaging;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

/**
 * Holds the imaging loop's current copy buffer, so that it is freed once whatever way the loop ends.
 */
class ImagingBufferContainer
{
	private CopyBuffer __Buffer;

	void SetAllocatedBuffer(CopyBuffer buffer)
	{
		__Buffer = buffer;
	}

	CopyBuffer Buffer()
	{
		return __Buffer;
	}

	/**
	 * A second call does nothing, since Remove clears the field before Free gets the buffer.
	 */
	void FreeIfNeeded()
	{
		if (__Buffer != null)
			CopyBufferManager.Instance().Free(Remove());
	}

	/** Hands the buffer to the caller, who frees it from then on. */
	CopyBuffer Remove()
	{
		CopyBuffer buffer = __Buffer;
		__Buffer = null;
		return buffer;
	}
}
