/*
 * A channel whose single master disk is a USBFlash; identify goes through one lazily made
 * USBDevice per channel, which USBFlash also uses for every command.
 */
package DalmeTix.USB;

import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.ATAChannel;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;

import UnitHardware.NativePort;

/**
 * A USB port: its drive is a USB flash disk that takes SCSI commands.
 */
public class USBChannel extends ATAChannel
{
	private USBDevice __Device;

	public USBChannel(ATAController controller, NativePort port, int mappedIndex)
	{
		super(controller, port, PortCommutation.USB, mappedIndex);
	}

	@Override
	protected ATADisk CreateDisk()
	{
		return new USBFlash(this, ATADeviceLocation.dlMaster, NativePort().Number(), null);
	}

	/**
	 * Synchronized so that threads asking at the same time share one device, with its lock and
	 * sense data.
	 */
	public synchronized USBDevice USBDevice()
	{
		if (__Device == null)
		{
			__Device = new USBDevice(NativePort());
		}
		return __Device;
	}

	@Override
	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeoutMs)
	{
		// Location and timeout are not used; INQUIRY and READ CAPACITY run through the device.
		return USBDevice().Identify();
	}
}
