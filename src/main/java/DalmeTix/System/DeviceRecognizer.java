package DalmeTix.System;

import Common.AtolaLogger;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.USB.USBChannel;

import ScriptEngine.ScriptHelper;
import UnitHardware.NativePort;
import UnitHardware.NativeLibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the controllers from the ports the native library reports.
 */
public final class DeviceRecognizer
{
	private DeviceRecognizer()
	{
	}

	/** The name with the unit's type (setting unit.type) in front. */
	public static String AddUnitTypeToName(String name)
	{
		// "Imager" when the setting is not given.
		return System.getProperty("unit.type", "Imager") + " " + name;
	}

	/**
	 * The AHCI controller (SATA and IDE ports; always first), then the USB and IDE bridge
	 * controllers when they have ports. A port whose image is the boot device (ScriptHelper.FindBootDevice,
	 * which UnitCore runs first) is left out.
	 */
	public static ATAController[] FindControllers()
	{
		String boot = ScriptHelper.BootDevice();
		AHCIController ahci = new AHCIController();
		ATAController usb = new ATAController("USB Controller", AddUnitTypeToName("USB Controller"));
		IDEBridgeController bridge = new IDEBridgeController();
		for (NativePort port : NativeLibrary.Ports())
		{
			// An empty boot device skips no port. The image path is made canonical before it is
			// compared.
			if (!boot.isEmpty() && boot.equals(CanonicalPath(port.Image())))
			{
				AtolaLogger.WriteInfo("Port " + port.Number() + " holds the boot device; left out");
				continue;
			}
			switch (port.Kind())
			{
				case "USB":
					// The mapped index is the channel's position in its own controller, counting
					// only the ports kept, so each controller starts at 0.
					usb.Channels().add(new USBChannel(usb, port, usb.Channels().size()));
					break;
				case "BRIDGE":
					bridge.Channels().add(new IDEBridgeChannel(bridge, port, bridge.Channels().size()));
					break;
				// Every kind other than USB and BRIDGE goes to AHCI; only "IDE" gets IDE
				// commutation, all others SATA.
				default:
					ahci.Channels().add(new ATAChannel(ahci, port,
							port.Kind().equals("IDE") ? PortCommutation.IDE : PortCommutation.SATA, ahci.Channels().size()));
			}
		}
		List<ATAController> result = new ArrayList<ATAController>();
		// AHCI is added even with no channels, so the result is never empty and AHCI is always at
		// index 0.
		result.add(ahci);
		for (ATAController controller : new ATAController[] { usb, bridge })
		{
			if (!controller.Channels().isEmpty())
			{
				result.add(controller);
			}
		}
		return result.toArray(new ATAController[0]);
	}

	private static String CanonicalPath(String path)
	{
		try
		{
			return new File(path).getCanonicalPath();
		}
		catch (IOException e)
		{
			// When the path cannot be made canonical, the raw path is compared.
			return path;
		}
	}
}
