/*
 * Drive families a client may set on an ATADevice through SetFamily.
 */
package DalmeTix.Enums;

public enum DriveFamily
{
	SsdTranscend, SsdSandisk, SsdIntel, SsdKingston, SsdCrucial, SsdSamsung, SeagateSt3, SeagatePost2010, Wdm
}
