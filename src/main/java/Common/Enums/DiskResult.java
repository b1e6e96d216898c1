/*
 * Outcome of a disk transfer; CopyBuffer reports Ok before any read.
 */
package Common.Enums;

public enum DiskResult
{
	Ok, Error, Timeout, Aborted
}
