package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import UnitHardware.NativeLibrary;

import java.nio.ByteBuffer;

/**
 * The unit's SATA/IDE controller; its DMA buffers back the copy buffers.
 */
public class AHCIController extends HDDController
{
	public AHCIController()
	{
		// Controller index 0.
		super(0, "AHCI Controller", DeviceRecognizer.AddUnitTypeToName("AHCI Controller"), false);
	}

	public ByteBuffer[] NativeBuffers()
	{
		return NativeLibrary.DmaBuffers();
	}

	/** The first channel's disk that identifies. */
	@Override
	public ATADisk FindSourceDisk()
	{
		for (ATAChannel channel : Channels())
		{
			// Only the first device of each channel is tried, in channel order; the first that
			// identifies wins, and null is returned when none does.
			ATADisk disk = (ATADisk) channel.Devices()[0];
			if (disk.Identify())
			{
				return disk;
			}
		}
		return null;
	}
}
