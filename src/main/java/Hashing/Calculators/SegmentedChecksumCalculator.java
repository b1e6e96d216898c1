package Hashing.Calculators;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Hashing.ChecksumSegment;
import Hashing.HashType;
import Hashing.Segmenter;

/**
 * Hashes the CopyBuffers handed to it in LBA order cut into segments of the size given (see
 * Segmenter: a read error closes the segment that holds it, the hash up to error), and frees
 * each buffer once it is done with it.
 */
public class SegmentedChecksumCalculator extends CalculatorThread
{
	private final Segmenter __Segmenter;

	public SegmentedChecksumCalculator(int index, HashType type, long segmentSizeInBytes)
	{
		super("SegmentedChecksumCalculator - " + index);
		__Segmenter = new Segmenter(type, segmentSizeInBytes);
	}

	/**
	 * Takes the sectors startLba..endLba; their data starts at the buffer's offset 0 (byteCount
	 * is their size; the LBAs decide). After Stop the buffer is only freed.
	 */
	public void Update(CopyBuffer buffer, int byteCount, long startLba, long endLba, boolean isError)
	{
		if (!IsStopping())
		{
			// The bookkeeping runs now, on the caller's thread. The hashing it hands to this
			// calculator lands in the queue before the free below.
			__Segmenter.Update(buffer, startLba, endLba, isError, this);
		}
		// Queued after this buffer's hashing, and the queue runs in order, so the buffer is freed
		// only once it has been hashed.
		execute(() -> CopyBufferManager.Instance().Free(buffer));
	}

	/** The sectors left in the open segment: a read of more would cross a segment bound. */
	public long MaxPossibleUpdateSize()
	{
		return __Segmenter.MaxPossibleUpdateSize();
	}

	/** The first LBA of the open segment; after an error it lies past the sectors left out. */
	public long GetCurrentStartLba()
	{
		return __Segmenter.CurrentStartLba();
	}

	/** Too many segments are waiting for FlushHashes. */
	public boolean IsTooMuchHashes()
	{
		return __Segmenter.IsTooMuch();
	}

	/**
	 * The segments hashed since the last flush; a final flush first closes the open segment and
	 * waits for all that was handed.
	 */
	public ChecksumSegment[] FlushHashes(boolean isFinal)
	{
		if (isFinal)
		{
			// Close only queues the finish of the open segment. WaitForWork lets it run, so Take
			// returns that segment too.
			__Segmenter.Close(false, this);
			WaitForWork();
		}
		// A non-final flush returns only the segments whose finish has already run on the thread.
		return __Segmenter.Take();
	}
}
