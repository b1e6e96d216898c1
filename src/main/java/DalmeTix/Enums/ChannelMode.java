/*
 * With PIOOnly, ATADisk.Transfer issues PIO commands even when DMA is asked.
 */
package DalmeTix.Enums;

public enum ChannelMode
{
	Default, PIOOnly
}
