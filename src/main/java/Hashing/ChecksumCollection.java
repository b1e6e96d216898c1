package Hashing;

import java.util.Collection;
import java.util.EnumMap;

/**
 * The checksums of a hash calculation, one per hash kind, in the order of the kinds.
 */
public class ChecksumCollection
{
	/**
	 * EnumMap iterates in ordinal order, which gives the order of the kinds. Null values are
	 * allowed, so a kind added without a checksum shows up as null in Checksums.
	 */
	private final EnumMap<HashType, String> __Checksums = new EnumMap<>(HashType.class);
	private final EnumMap<HashType, DigestState> __States = new EnumMap<>(HashType.class);

	/**
	 * Adds a hash kind.
	 *
	 * @param checksum Its checksum when known already, else null (Set gives it later).
	 * @param state The digest state the checksum is to go on from, or null.
	 */
	public void Add(HashType type, String checksum, DigestState state)
	{
		__Checksums.put(type, checksum);
		__States.put(type, state);
	}

	public void Set(HashType type, String checksum)
	{
		__Checksums.put(type, checksum);
	}

	public Collection<String> Checksums()
	{
		// A live view of the map, not a copy.
		return __Checksums.values();
	}
}
