package MeltaNix.Imaging;

/**
 * An action taken each time the consecutive read errors reach a multiple of ErrorCount (as the
 * client sends it, field by field).
 */
public class ConsecutiveErrorAction
{
	private int __ErrorCount;
	private Action __Action;

	/**
	 * No range check is made; zero or negative counts are kept as given.
	 */
	public ConsecutiveErrorAction(int errorCount, Action action)
	{
		__ErrorCount = errorCount;
		__Action = action;
	}

	public int ErrorCount()
	{
		return __ErrorCount;
	}

	public Action Action()
	{
		return __Action;
	}

	@Override
	public String toString()
	{
		// For example, "PowerCycle every 5 errors".
		return __Action + " every " + __ErrorCount + " errors";
	}
}
