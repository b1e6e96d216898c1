/*
 * Extends the ATA identity with the physical sector size that USBDevice.Identify reports (512
 * shifted by the READ CAPACITY 16 exponent).
 */
package DalmeTix.SCSI;

import DalmeTix.IdentifyDeviceInfo;

/**
 * What INQUIRY and READ CAPACITY tell of a SCSI drive.
 */
public class SCSIDeviceInfo extends IdentifyDeviceInfo
{
	private int __PhysicalSectorSize;

	public SCSIDeviceInfo(String model, String serial, String firmware, long sectors, int physicalSectorSize)
	{
		// The 48-bit flag marks counts above 32 bits; SSD, SMART and TRIM are set false.
		super(model, serial, firmware, sectors, sectors > 0xFFFFFFFFL, false, false, false);
		__PhysicalSectorSize = physicalSectorSize;
	}

	public long SectorsCount()
	{
		return SectorCount();
	}

	public int PhysicalSectorSize()
	{
		return __PhysicalSectorSize;
	}
}
