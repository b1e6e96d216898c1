/*
 * ExFatVolume's outcomes for creating, opening and listing files on the disk.
 */
package DalmeTix.Enums;

public enum ExFatFileCreationResult
{
	Created, AlreadyExists, NoSpace, NotFormatted, Ok, NotFound
}
