package DalmeTix;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

/**
 * What sectors can be read from and written to.
 */
public interface ReadWriteable
{
	/** Reads the block into a copy buffer for 2 consumers when there are remote targets, else 1. */
	CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean hasRemoteTargets)
			throws ATADeviceException;

	/**
	 * Reports failure through the returned result. Unlike Read, it declares no ATADeviceException.
	 */
	DiskResultWithData Write(CopyBuffer buffer, long lba, int count, int timeout);

	ATAChannel Channel();

	ATADeviceLocation Location();

	void Reset();

	/**
	 * Waits at most timeoutMs for the drive to report ready.
	 */
	ATAResult WaitRDY(int timeoutMs);
}
