/*
 * SMART access for a drive; SmartTableHolder.CreateForDisk switches it on, reads data and
 * thresholds, then restores it.
 */
package DalmeTix;

public interface ISmartSupportedDevice
{
	/** SMART is switched on. */
	boolean SmartSupported();

	void SwitchSmart(boolean on);

	SmartData ReadSmartFeatureReadData() throws ATADeviceException;

	SmartData ReadSmartFeatureThreshold() throws ATADeviceException;
}
