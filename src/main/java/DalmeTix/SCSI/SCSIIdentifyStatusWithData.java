/*
 * Identify result for SCSI drives; its constructor accepts only SCSIDeviceInfo so that
 * SCSIDeviceInformation can cast the stored info back.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class SCSIIdentifyStatusWithData extends ATAIdentifyStatusWithData
{
	public SCSIIdentifyStatusWithData(ATAIdentifyStatus status, SCSIDeviceInfo info)
	{
		super(status, info);
	}

	public SCSIDeviceInfo SCSIDeviceInformation()
	{
		return (SCSIDeviceInfo) DeviceInfo();
	}
}
