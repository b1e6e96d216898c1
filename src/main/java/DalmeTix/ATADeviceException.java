package DalmeTix;

/**
 * A command could not be given to the device at all (device not identified, transfer too large);
 * a bad sector is a result, not this exception.
 */
public class ATADeviceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause is attached.
	 */
	public ATADeviceException(String message)
	{
		super(message);
	}
}
