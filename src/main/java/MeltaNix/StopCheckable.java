package MeltaNix;

/**
 * Tells whether the operation that waits has been stopped.
 */
public interface StopCheckable
{
	/**
	 * Waiting loops, such as the power cycles of TimeoutRecoverySystem, poll this between steps.
	 */
	boolean IsStopped();
}
