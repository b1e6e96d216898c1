/*
 * Holds what identifies a device on a channel, all set once by the constructor: its channel,
 * master or slave location and OS device id. ATADisk extends it with the commands.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DriveFamily;

/**
 * A device on a channel.
 */
public class ATADevice
{
	private final ATAChannel __Channel;
	private final ATADeviceLocation __Location;
	private final int __OSDeviceId;
	/**
	 * Volatile, so a family set by SetFamily on one thread is seen by readers on other threads.
	 */
	private volatile DriveFamily __Family;

	public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId)
	{
		__Channel = channel;
		__Location = location;
		__OSDeviceId = osDeviceId;
	}

	public ATAChannel Channel()
	{
		return __Channel;
	}

	public ATADeviceLocation Location()
	{
		return __Location;
	}

	public int OSDeviceId()
	{
		return __OSDeviceId;
	}

	/** What the client set with SDF; null until then. */
	public DriveFamily Family()
	{
		return __Family;
	}

	public void SetFamily(DriveFamily family)
	{
		__Family = family;
	}
}
