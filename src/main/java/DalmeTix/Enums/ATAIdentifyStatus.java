/*
 * Outcome of an identify, carried beside its info in ATAIdentifyStatusWithData.
 */
package DalmeTix.Enums;

public enum ATAIdentifyStatus
{
	idsDiskDetected, idsNoDisk, idsTimeout, idsError
}
