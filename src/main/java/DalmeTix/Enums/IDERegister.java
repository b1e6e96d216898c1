/*
 * Registers that ATADisk's ReadB, ReadW, WriteB and WriteW hand to the channel.
 */
package DalmeTix.Enums;

public enum IDERegister
{
	Data, ErrorFeatures, SectorCount, LBALow, LBAMid, LBAHigh, Device, StatusCommand, AltStatusDeviceControl
}
