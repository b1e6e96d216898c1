package Hashing.Calculators;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Hashing.HashType;

import org.bouncycastle.crypto.Digest;

/**
 * The linear hash of a range: hashes the CopyBuffers handed to it, in the order handed (the
 * callers hand them in LBA order), and frees each once it is done with it.
 */
public class ChecksumCalculator extends CalculatorThread
{
	private final HashType __Type;
	private final Digest __Digest;
	/**
	 * Volatile because it is written by the caller of Stop and may be read by another thread.
	 */
	private volatile String __Checksum;

	public ChecksumCalculator(int index, HashType type)
	{
		super("ChecksumCalculator - " + index);
		__Type = type;
		// A null state gives a fresh digest.
		__Digest = type.NewDigest(null);
	}

	/**
	 * Hashes the first byteCount bytes of the buffer, the sectors from startSector on; the
	 * buffer is freed once (CopyBufferManager) after that.
	 */
	public void Update(CopyBuffer buffer, int byteCount, long startSector)
	{
		execute(() ->
		{
			try
			{
				HashType.Hash(__Digest, buffer, 0, byteCount);
			}
			finally
			{
				// In finally, so the buffer is freed even when the hash throws.
				CopyBufferManager.Instance().Free(buffer);
			}
		});
	}

	/** Hashes all that was handed and ends the checksum. */
	@Override
	public void Stop()
	{
		super.Stop();
		// Finish resets the digest, so a second Stop keeps the first checksum instead of taking
		// the hash of nothing.
		if (__Checksum == null)
		{
			__Checksum = HashType.Finish(__Digest);
		}
	}

	public HashType GetHashtype()
	{
		return __Type;
	}

	/** The hex checksum; null before Stop. */
	public String GetChecksum()
	{
		return __Checksum;
	}
}
