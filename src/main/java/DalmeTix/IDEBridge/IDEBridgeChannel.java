package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;

import UnitHardware.NativePort;

/**
 * The channel of the IDE bridge. The bridge loses its setup when the GPIO board switches its
 * power off, and answers again only after ReinitChannel.
 */
public class IDEBridgeChannel extends ATAChannel
{
	public IDEBridgeChannel(ATAController controller, NativePort port, int mappedIndex)
	{
		// Always registered with IDE port commutation.
		super(controller, port, PortCommutation.IDE, mappedIndex);
	}

	@Override
	protected ATADisk CreateDisk()
	{
		// The default disk sits at master, uses the port number as its OS id, and has no identify
		// data yet.
		return new IDEBridgeDisk(this, ATADeviceLocation.dlMaster, NativePort().Number(), null);
	}

	/** The bridge's power is a slave of the GPIO board (the board switches its port). */
	public boolean IsSlave()
	{
		// Ports below the board's port count are switched by the board. With no board answering,
		// the count is 0 and this gives false.
		return PortNumber() < GPIOMediator.Instance().PortCount();
	}

	/** Sets the bridge up again (COMRESET) and identifies its disk. */
	public void ReinitChannel()
	{
		// The channel is set up first, so that device 0 can then be identified on it.
		InitChannel(ATADeviceLocation.dlMaster);
		((ATADisk) Devices()[0]).Identify();
	}
}
