package Hashing;

import org.bouncycastle.crypto.Digest;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A hash kind and the saved state of its digest (the encoded state of a Bouncy Castle digest),
 * sent to the client so that a resumed imaging can go on with the same hash.
 */
public class DigestState implements Serializable
{
	/**
	 * Fixed, so saved states stay readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private final HashType __Type;
	private final byte[] __State;

	/**
	 * @param state The saved state; its first length bytes are taken.
	 */
	public DigestState(HashType type, byte[] state, int length)
	{
		__Type = type;
		// The state is copied, so later changes to the caller's array do not reach it. A length
		// beyond the array pads with zeros.
		__State = Arrays.copyOf(state, length);
	}

	/** A digest that goes on from this state. */
	public Digest Restore()
	{
		// Each call gives a new digest; the saved state itself never changes.
		return __Type.NewDigest(__State);
	}
}
