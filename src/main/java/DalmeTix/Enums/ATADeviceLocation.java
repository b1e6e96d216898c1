/*
 * Which of a channel's two device positions an ATADevice occupies.
 */
package DalmeTix.Enums;

public enum ATADeviceLocation
{
	dlMaster, dlSlave
}
