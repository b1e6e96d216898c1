package DalmeTix.Information;

import DalmeTix.Enums.PortCommutation;

/** A channel of a controller, as the client is told of it. */
public class ATAChannelInfo
{
	private ATADeviceInfo[] __Devices;
	/**
	 * Held as a byte, so indexes above 127 read back negative.
	 */
	private byte __ChannelIndex;
	private PortCommutation __Port;

	public ATAChannelInfo(ATADeviceInfo[] devices, byte channelIndex, PortCommutation port)
	{
		__Devices = devices;
		__ChannelIndex = channelIndex;
		__Port = port;
	}
}
