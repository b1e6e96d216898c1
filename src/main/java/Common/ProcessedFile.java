/*
 * Records a file by its start sector and size, together with an error flag and an ordered list of
 * (result type, value) pairs. The same type may be added more than once. Values are plain Objects,
 * so a reader casts each according to its type tag.
 */
package Common;

import Common.Enums.ProcessedFileResultType;

import java.util.ArrayList;

/**
 * A file that a files process has handled, with its typed results.
 */
public class ProcessedFile
{
	private final long __StartSector;
	private final long __Size;
	private boolean __WasError;
	private final ArrayList<Pair<ProcessedFileResultType, Object>> __Results = new ArrayList<>();

	public ProcessedFile(long startSector, long size)
	{
		__StartSector = startSector;
		__Size = size;
	}

	public long GetStartSector()
	{
		return __StartSector;
	}

	public long GetSize()
	{
		return __Size;
	}

	public boolean GetWasError()
	{
		return __WasError;
	}

	public void SetWasError(boolean value)
	{
		__WasError = value;
	}

	public ArrayList<Pair<ProcessedFileResultType, Object>> GetResults()
	{
		// Returns the live list, so any change made through it changes this file's results.
		return __Results;
	}

	public void AddResult(ProcessedFileResultType type, Object value)
	{
		__Results.add(new Pair<ProcessedFileResultType, Object>(type, value));
	}
}
