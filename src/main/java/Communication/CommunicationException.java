/*
 * Checked exception for communication failures, with a message and optionally a cause.
 */
package Communication;

public class CommunicationException extends Exception
{
	public CommunicationException(String message)
	{
		super(message);
	}

	public CommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
