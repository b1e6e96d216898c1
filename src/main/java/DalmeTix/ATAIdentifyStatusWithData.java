/*
 * Pairs an identify outcome with its device info; ATADisk.Identify judges success only by non-null
 * info, never by the status.
 */
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData
{
	private final ATAIdentifyStatus __Status;
	private final IdentifyDeviceInfo __DeviceInfo;

	public ATAIdentifyStatusWithData(ATAIdentifyStatus status, IdentifyDeviceInfo info)
	{
		__Status = status;
		__DeviceInfo = info;
	}

	public ATAIdentifyStatus Status()
	{
		return __Status;
	}

	/** null unless a disk was detected. */
	public IdentifyDeviceInfo DeviceInfo()
	{
		return __DeviceInfo;
	}
}
