/*
 * Outcome of an ATA command, as stored in ATAResultWithData.
 */
package Common.Enums;

public enum ATAResult
{
	ataOk, ataError, ataRDYTimeout, ataHangUp
}
