package DalmeTix;

import DalmeTix.Enums.ExFatFileCreationResult;

/** The result of opening a file on the exFAT target and its size in bytes. */
public class ExFatFileNameSizeContainer
{
	/**
	 * Outcome of opening the file; read Size together with it.
	 */
	public ExFatFileCreationResult Result;
	public long Size;
}
