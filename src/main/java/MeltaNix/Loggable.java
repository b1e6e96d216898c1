package MeltaNix;

import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

/**
 * Takes the log lines of a long operation for the client.
 */
public interface Loggable
{
	void AddLogLine(IntermediateResult result);

	/**
	 * MakePowerCycle passes its error count here as the count.
	 */
	void AddLogLine(IntermediateType type, int sectorCount);
}
