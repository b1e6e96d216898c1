/*
 * Unchecked error that CopyBufferManager throws when no copy buffer is obtained.
 */
package Common;

public class CopyBufferAllocationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public CopyBufferAllocationException(String message)
	{
		super(message);
	}
}
