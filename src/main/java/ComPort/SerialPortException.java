package ComPort;

/**
 * A serial port that cannot be opened, read or written.
 */
public class SerialPortException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message names the port and, where it is known, the jSerialComm error code.
	 */
	public SerialPortException(String message)
	{
		super(message);
	}
}
