package DataMining;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Finds BitLocker structures in the sectors of a buffer read at an LBA.
 */
public final class EncryptionVolumeFinder
{
	public static final int SECTOR_SIZE = 512;
	/** Second element of a result: the volume boot sector ("-FVE-FS-" at offset 3, 0x55AA at 510). */
	public static final long BOOT_SECTOR = 0;
	/** Second element of a result: an FVE metadata block header ("-FVE-FS-" at offset 0). */
	public static final long METADATA_BLOCK = 1;

	private static final byte[] SIGNATURE = "-FVE-FS-".getBytes(StandardCharsets.US_ASCII);

	private EncryptionVolumeFinder()
	{
	}

	/**
	 * @return null when no sector of the buffer holds a BitLocker structure; else {LBA of the sector, kind},
	 * kind being BOOT_SECTOR or METADATA_BLOCK. A boot sector takes precedence over a metadata block.
	 */
	public static long[] FindEncryptedSignatures(CopyBuffer buf, long lba)
	{
		ByteBuffer data = buf.Buffer();
		long[] metadata = null;
		// Whole sectors only; a trailing partial sector is not searched.
		for (int sector = 0; (sector + 1) * SECTOR_SIZE <= buf.Size(); sector++)
		{
			int start = sector * SECTOR_SIZE;
			// A boot sector is returned at once, even when a metadata block came earlier.
			if (Matches(data, start + 3) && data.get(start + 510) == 0x55 && data.get(start + 511) == (byte) 0xAA)
				return new long[] { lba + sector, BOOT_SECTOR };
			// Only the first metadata block is kept.
			if (metadata == null && Matches(data, start))
				metadata = new long[] { lba + sector, METADATA_BLOCK };
		}
		return metadata;
	}

	private static boolean Matches(ByteBuffer data, int offset)
	{
		for (int i = 0; i < SIGNATURE.length; i++)
			if (data.get(offset + i) != SIGNATURE[i])
				return false;
		return true;
	}
}
