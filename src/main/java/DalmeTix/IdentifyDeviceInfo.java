/*
 * Holds a drive's identity and capability flags, either given directly or parsed by FromIdentify
 * from the raw 512-byte IDENTIFY DEVICE block; SCSIDeviceInfo reuses it for SCSI drives. The
 * constructor sets every value, and the class only reads them afterwards.
 */
package DalmeTix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * What IDENTIFY DEVICE tells of a drive.
 */
public class IdentifyDeviceInfo
{
	/**
	 * Empty strings, zero sectors and every flag false, for a drive without identify data.
	 */
	static final IdentifyDeviceInfo NONE = new IdentifyDeviceInfo("", "", "", 0L, false, false, false, false);

	private String __Model;
	private String __Serial;
	private String __FirmwareRevision;
	private long __SectorCount;
	private boolean __Lba48;
	private boolean __SSD;
	private boolean __SmartEnabled;
	private boolean __TrimSupported;

	public IdentifyDeviceInfo(String model, String serial, String firmware, long sectorCount, boolean lba48,
			boolean ssd, boolean smartEnabled, boolean trimSupported)
	{
		__Model = model;
		__Serial = serial;
		__FirmwareRevision = firmware;
		__SectorCount = sectorCount;
		__Lba48 = lba48;
		__SSD = ssd;
		__SmartEnabled = smartEnabled;
		__TrimSupported = trimSupported;
	}

	/** From the 256 words of IDENTIFY DEVICE. */
	static IdentifyDeviceInfo FromIdentify(byte[] data)
	{
		// IDENTIFY words are little-endian, so word n starts at byte offset n*2.
		ByteBuffer w = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		boolean lba48 = (w.getShort(83 * 2) & 0x0400) != 0;
		// When bit 10 of word 83 is set, words 100–103 hold a 64-bit count; otherwise words 60–61
		// hold 32 bits, masked so that 0xFFFFFFFF reads as 4294967295, not -1.
		long sectors = lba48 ? w.getLong(100 * 2) : w.getInt(60 * 2) & 0xFFFFFFFFL;
		return new IdentifyDeviceInfo(Text(data, 27, 40), Text(data, 10, 20), Text(data, 23, 8), sectors, lba48,
				w.getShort(217 * 2) == 1, (w.getShort(85 * 2) & 1) != 0, (w.getShort(169 * 2) & 1) != 0);
	}

	/** ATA strings hold two characters a word, the first in the high byte. */
	private static String Text(byte[] data, int word, int length)
	{
		byte[] text = new byte[length];
		for (int i = 0; i < length; i += 2)
		{
			// Swaps each byte pair: if the word holds 'B','A', the text becomes "AB". The length
			// must be even, as 40, 20 and 8 are.
			text[i] = data[word * 2 + i + 1];
			text[i + 1] = data[word * 2 + i];
		}
		return new String(text, StandardCharsets.US_ASCII).trim();
	}

	public String Model()
	{
		return __Model;
	}

	public String Serial()
	{
		return __Serial;
	}

	public String FirmwareRevision()
	{
		return __FirmwareRevision;
	}

	public long SectorCount()
	{
		return __SectorCount;
	}

	public boolean IsLba48Supported()
	{
		return __Lba48;
	}

	public boolean IsSSD()
	{
		return __SSD;
	}

	public boolean SmartEnabled()
	{
		return __SmartEnabled;
	}
}
