package Hashing;

import ScriptEngine.ScriptHelper;

import Common.Buffers.CopyBuffer;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

import java.nio.ByteBuffer;

/**
 * The hash kinds. The client names them by ordinal, so the order is fixed.
 */
public enum HashType
{
	MD5, SHA1, SHA224, SHA256, SHA384, SHA512;

	/**
	 * A digest of this kind: a fresh one for a null state, else one resumed from a state that
	 * {@link #Save(Digest)} gave.
	 */
	public Digest NewDigest(byte[] state)
	{
		// The default branch takes SHA512, so a kind added to the enum needs its own case here.
		switch (this)
		{
		case MD5:
			return state == null ? new MD5Digest() : new MD5Digest(state);
		case SHA1:
			return state == null ? new SHA1Digest() : new SHA1Digest(state);
		case SHA224:
			return state == null ? new SHA224Digest() : new SHA224Digest(state);
		case SHA256:
			return state == null ? new SHA256Digest() : new SHA256Digest(state);
		case SHA384:
			return state == null ? new SHA384Digest() : new SHA384Digest(state);
		default:
			return state == null ? new SHA512Digest() : new SHA512Digest(state);
		}
	}

	/** The saved state of a digest made by NewDigest. */
	public static byte[] Save(Digest digest)
	{
		// The digests NewDigest makes all implement EncodableDigest. Any other Digest throws
		// ClassCastException here.
		return ((EncodableDigest) digest).getEncodedState();
	}

	/** Hashes length bytes of the buffer's data from offset. */
	public static void Hash(Digest digest, CopyBuffer buffer, int offset, int length)
	{
		// A duplicate, so the buffer's own position and limit stay as they are.
		ByteBuffer data = buffer.Buffer().duplicate();
		// clear comes first so the limit starts from the capacity. offset + length must not pass
		// the capacity.
		data.clear().position(offset).limit(offset + length);
		// At most 64 KiB is copied at a time: 1 MiB takes 16 updates of 65536 bytes. A length of 0
		// hashes nothing; a negative length throws.
		byte[] chunk = new byte[Math.min(length, 1 << 16)];
		while (data.hasRemaining())
		{
			int n = Math.min(chunk.length, data.remaining());
			data.get(chunk, 0, n);
			digest.update(chunk, 0, n);
		}
	}

	/** Ends the digest (which starts over) and gives its value in lower-case hex. */
	public static String Finish(Digest digest)
	{
		// MD5 gives 16 bytes, or 32 hex characters; SHA256 gives 32 bytes, or 64 characters.
		byte[] value = new byte[digest.getDigestSize()];
		digest.doFinal(value, 0);
		return ScriptHelper.ConvertBytesToHexString(value);
	}
}
