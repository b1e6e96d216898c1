package DalmeTix;

/**
 * The 512 bytes of SMART READ DATA or READ THRESHOLDS.
 */
public class SmartData
{
	private final byte[] __Bytes;

	public SmartData(byte[] bytes)
	{
		// The array is kept, not copied, and Bytes returns that same array.
		__Bytes = bytes;
	}

	public byte[] Bytes()
	{
		return __Bytes;
	}
}
