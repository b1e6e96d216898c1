/*
 * Type tags for the (type, value) result pairs stored in ProcessedFile.
 */
package Common.Enums;

public enum ProcessedFileResultType
{
	BadSectorCount, Checksum
}
