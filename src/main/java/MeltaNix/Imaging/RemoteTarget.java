package MeltaNix.Imaging;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import DalmeTix.ATAChannel;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;

/**
 * A file the client writes. Its sectors do not pass through here: the imager sends each block once
 * for all remote targets on the large channel (RemoteImager.SendBlockRemote), and WRT asks the client
 * for each remote target's result, in the order of the targets.
 */
public class RemoteTarget implements ReadWriteable
{
	private final String __FileName;

	public RemoteTarget(String fileName)
	{
		__FileName = fileName;
	}

	/** An image in the E01 format, which carries its own hash: the imager then hashes anyhow. */
	public boolean IsE01File()
	{
		// The check ignores case, so "IMAGE.E01" counts too. A null name is never E01.
		return __FileName != null && __FileName.toLowerCase().endsWith(".e01");
	}

	/**
	 * This always throws, because no sector of a client file passes through the server.
	 */
	@Override
	public CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean hasRemoteTargets)
	{
		throw new UnsupportedOperationException("The client's file " + __FileName + " is not read here");
	}

	@Override
	public DiskResultWithData Write(CopyBuffer buffer, long lba, int count, int timeout)
	{
		throw new UnsupportedOperationException("The client writes " + __FileName + " (BLOCK_DATA and WRT)");
	}

	/**
	 * There is no port behind a client file, so callers reaching Channel().PortNumber(), as
	 * MakePowerCycle does, must keep remote targets out.
	 */
	@Override
	public ATAChannel Channel()
	{
		return null;
	}

	@Override
	public ATADeviceLocation Location()
	{
		return null;
	}

	/**
	 * There is nothing to reset, and WaitRDY below always reports ready. CheckTimeout therefore
	 * returns true for a remote target right after its reset.
	 */
	@Override
	public void Reset()
	{
	}

	@Override
	public ATAResult WaitRDY(int timeoutMs)
	{
		return ATAResult.ataOk;
	}

	@Override
	public String toString()
	{
		return "Client file " + __FileName;
	}
}
