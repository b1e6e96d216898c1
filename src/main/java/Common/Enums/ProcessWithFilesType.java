/*
 * Two kinds of per-file processing, named CheckReadability and CalculateHash.
 */
package Common.Enums;

public enum ProcessWithFilesType
{
	CheckReadability, CalculateHash
}
