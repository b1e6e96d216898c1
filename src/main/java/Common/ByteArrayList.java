package Common;

/**
 * The bytes of one message on their way to the client.
 */
public class ByteArrayList
{
	private final byte[] __Bytes;

	public ByteArrayList(byte[] bytes)
	{
		// The array is kept as given, not copied.
		__Bytes = bytes;
	}

	public byte[] ToArray()
	{
		return __Bytes;
	}
}
