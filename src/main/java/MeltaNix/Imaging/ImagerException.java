package MeltaNix.Imaging;

/** An imaging that cannot be set up or go on. */
public class ImagerException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; there is no constructor that takes a cause.
	 */
	public ImagerException(String message)
	{
		super(message);
	}
}
