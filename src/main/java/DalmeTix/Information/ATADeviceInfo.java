package DalmeTix.Information;

import DalmeTix.Enums.ATADeviceLocation;

/** A device of a channel, as the client is told of it. */
public class ATADeviceInfo
{
	private ATADeviceLocation __Location;

	public ATADeviceInfo(ATADeviceLocation location)
	{
		// The only thing carried is whether the device is master or slave.
		__Location = location;
	}
}
