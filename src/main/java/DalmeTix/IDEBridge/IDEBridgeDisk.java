/*
 * A disk on the IDE bridge channel; it adds nothing to ATADisk and only narrows the constructor's
 * channel type.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.IdentifyDeviceInfo;

/** A disk behind the IDE bridge. */
public class IDEBridgeDisk extends ATADisk
{
	public IDEBridgeDisk(IDEBridgeChannel channel, ATADeviceLocation location, int osDeviceId, IdentifyDeviceInfo info)
	{
		super(channel, location, osDeviceId, info);
	}
}
