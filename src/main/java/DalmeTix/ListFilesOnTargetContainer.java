package DalmeTix;

import DalmeTix.Enums.ExFatFileCreationResult;

import java.util.ArrayList;

/** The files of the exFAT target and its free space in bytes. */
public class ListFilesOnTargetContainer
{
	public ExFatFileCreationResult Result;
	public long FreeSpace;
	/**
	 * Starts as an empty list, never null.
	 */
	public ArrayList<FileOnTargetContainer> Files = new ArrayList<FileOnTargetContainer>();
}
