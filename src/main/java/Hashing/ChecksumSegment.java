package Hashing;

/**
 * The hash of a run of sectors: from StartLba to EndLba, both included. ClosedByError tells that
 * a read error at EndLba + 1 ended it (the hash up to error).
 */
public class ChecksumSegment
{
	private final HashType __Type;
	private final long __StartLba;
	private final long __EndLba;
	private final String __Checksum;
	private final boolean __ClosedByError;

	/**
	 * Segmenter builds these only for segments of at least one sector, so StartLba is never above
	 * EndLba there.
	 */
	public ChecksumSegment(HashType type, long startLba, long endLba, String checksum, boolean closedByError)
	{
		__Type = type;
		__StartLba = startLba;
		__EndLba = endLba;
		__Checksum = checksum;
		__ClosedByError = closedByError;
	}

	/**
	 * The form the client reads: one Object[] per segment, { HashType, Long startLba,
	 * Long endLba, String checksum (hex), Boolean closedByError }.
	 */
	public static Object[] Pack(ChecksumSegment[] segments)
	{
		Object[] result = new Object[segments.length];
		for (int i = 0; i < segments.length; i++)
		{
			ChecksumSegment s = segments[i];
			// The longs and the boolean are boxed to Long and Boolean here. An empty array gives
			// an empty array.
			result[i] = new Object[] { s.__Type, s.__StartLba, s.__EndLba, s.__Checksum, s.__ClosedByError };
		}
		return result;
	}
}
