/*
 * Thrown when the TCP server cannot open its port; it wraps the I/O cause.
 */
package Communication.Tcp;

import Communication.CommunicationException;

public class TcpCommunicationException extends CommunicationException
{
	public TcpCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
