package MeltaNix.Imaging;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ReadWriteable;

import java.util.Arrays;

/**
 * Finds an imaging's source and targets from its settings.
 */
final class ImagingHelper
{
	private ImagingHelper()
	{
	}

	/** The source disk; the range must lie on it. */
	static ReadWriteable GetSource(ATAController[] controllers, Settings settings) throws ImagerException
	{
		ATADisk source = Disk(controllers, settings.Source());
		// The bounds are inclusive. On a 1000-sector disk EndLba may be at most 999, and StartLba
		// may equal EndLba.
		if (settings.StartLba() < 0 || settings.StartLba() > settings.EndLba() || settings.EndLba() >= source.SectorCount())
			throw new ImagerException("The range " + settings.StartLba() + ".." + settings.EndLba() + " is not on " + source);
		return source;
	}

	/**
	 * The targets, in the order of the settings: the client's files (RemoteTarget), files on a
	 * drive's exFAT volume (ExFatImageFileTarget, number i in NGP) and whole drives, each drive used
	 * once and never the source.
	 */
	static ReadWriteable[] GetTargets(ATAController[] controllers, Settings settings, RemoteImager remote) throws ImagerException
	{
		ATADisk source = Disk(controllers, settings.Source());
		ReadWriteable[] result = new ReadWriteable[settings.TargetCount()];
		// Keeps the drives picked so far; remote slots stay null and never match a disk.
		ATADisk[] disks = new ATADisk[result.length];
		if (result.length == 0)
			throw new ImagerException("No target");
		for (int i = 0; i < result.length; i++)
		{
			byte[] at = settings.Target(i);
			String file = settings.TargetFile(i);
			// REMOTE_TARGET in at[0] marks a client file; otherwise at holds controller, channel
			// and device indices.
			if (at[0] == Settings.REMOTE_TARGET)
			{
				result[i] = new RemoteTarget(file);
				continue;
			}
			ATADisk disk = Disk(controllers, at);
			if (disk == source || Arrays.asList(disks).contains(disk))
				throw new ImagerException(disk + " is the source or another target");
			disks[i] = disk;
			if (file != null)
				result[i] = new ExFatImageFileTarget(disk, file, settings.EndLba() + 1, remote, (byte) i);
			else if (disk.SectorCount() <= settings.EndLba())
				throw new ImagerException(disk + " is smaller than the range");
			else
				result[i] = disk;
		}
		return result;
	}

	private static ATADisk Disk(ATAController[] controllers, byte[] at) throws ImagerException
	{
		ATADevice device = null;
		// Each index is checked before use, so a bad address ends in ImagerException rather than
		// an index exception.
		if (at[0] >= 0 && at[0] < controllers.length && at[1] >= 0 && at[1] < controllers[at[0]].Channels().size())
		{
			ATADevice[] devices = controllers[at[0]].Channels().get(at[1]).Devices();
			if (at[2] >= 0 && at[2] < devices.length)
				device = devices[at[2]];
		}
		// Also rejects null, which is left when any index is out of range.
		if (!(device instanceof ATADisk))
			throw new ImagerException("No disk at " + at[0] + "." + at[1] + "." + at[2]);
		return (ATADisk) device;
	}
}
