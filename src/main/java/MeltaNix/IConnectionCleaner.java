package MeltaNix;

/**
 * Cleans up what the previous client left running when a client connects.
 */
public interface IConnectionCleaner
{
	/**
	 * It takes no parameters, so the implementer must itself track what the earlier client left
	 * running.
	 */
	void CleanUpOnConnection();
}
