/*
 * Holds two final references of independent types; ProcessedFile stores its results as these.
 */
package Common;

public class Pair<A, B>
{
	private final A __First;
	private final B __Second;

	public Pair(A first, B second)
	{
		__First = first;
		__Second = second;
	}

	public A GetFirst()
	{
		return __First;
	}

	public B GetSecond()
	{
		return __Second;
	}
}
