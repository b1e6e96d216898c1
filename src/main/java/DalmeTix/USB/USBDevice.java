package DalmeTix.USB;

import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;

import UnitHardware.NativePort;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A USB mass-storage device: SCSI commands through its bulk-only transport, with the sense data
 * of the last failed one.
 */
public class USBDevice
{
	/**
	 * Statuses of the port's Scsi call.
	 */
	public static final int GOOD = 0, CHECK_CONDITION = 2, NO_DEVICE = -1;
	private final NativePort __Port;
	private byte[] __Sense = new byte[18];

	public USBDevice(NativePort port)
	{
		__Port = port;
	}

	/** Gives the command; on CHECK CONDITION the sense is fetched with REQUEST SENSE. */
	public synchronized int Command(byte[] cdb, ByteBuffer data, int length)
	{
		int status = __Port.Scsi(cdb, data, 0, length);
		if (status == CHECK_CONDITION)
		{
			// The sense is replaced only on CHECK CONDITION, so a GOOD command leaves the previous
			// sense in place. The status of REQUEST SENSE is not checked.
			__Sense = new byte[18];
			__Port.Scsi(new byte[] { 0x03, 0, 0, 0, 18, 0 }, ByteBuffer.wrap(__Sense), 0, 18);
		}
		return status;
	}

	public int SenseKey()
	{
		// Fixed-format sense: the key is the low nibble of byte 2.
		return __Sense[2] & 0x0F;
	}

	/** The information field (the failing LBA of a medium error). */
	public long SenseInformation()
	{
		// Bytes 3-6, big-endian, read unsigned.
		return ByteBuffer.wrap(__Sense, 3, 4).getInt() & 0xFFFFFFFFL;
	}

	/** Resets the transport, dropping what is in progress. */
	public void HardAbortOperation()
	{
		__Port.ResetTransport();
	}

	/** INQUIRY (standard and serial page) and READ CAPACITY (16 when 10 overflows). */
	public SCSIIdentifyStatusWithData Identify()
	{
		byte[] inquiry = new byte[36];
		byte[] serial = new byte[255];
		byte[] capacity = new byte[32];
		int status = Command(new byte[] { 0x12, 0, 0, 0, 36, 0 }, ByteBuffer.wrap(inquiry), 36);
		if (status == GOOD)
		{
			// EVPD page 80h (unit serial number): its length is at byte 3 and its text starts at
			// byte 4.
			status = Command(new byte[] { 0x12, 1, (byte) 0x80, 0, (byte) 255, 0 }, ByteBuffer.wrap(serial), 255);
		}
		if (status == GOOD)
		{
			// READ CAPACITY(10) gives the last LBA in its first 4 bytes.
			status = Command(new byte[] { 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, ByteBuffer.wrap(capacity), 8);
		}
		// Last LBA + 1. FFFFFFFFh gives 0x100000000, which means the count does not fit and READ
		// CAPACITY(16) is needed. The value goes unused when a command failed.
		long sectors = (ByteBuffer.wrap(capacity).getInt() & 0xFFFFFFFFL) + 1;
		int exponent = 0;
		if (status == GOOD && sectors == 0x100000000L)
		{
			byte[] cdb = new byte[16];
			cdb[0] = (byte) 0x9E;
			// Service action 10h of 9Eh is READ CAPACITY(16); byte 13 is the low byte of the
			// allocation length.
			cdb[1] = 0x10;
			cdb[13] = 32;
			status = Command(cdb, ByteBuffer.wrap(capacity), 32);
			sectors = ByteBuffer.wrap(capacity).getLong() + 1;
			// Low nibble of byte 13: logical blocks per physical block as a power of two. Exponent
			// 3 gives 512 << 3 = 4096.
			exponent = capacity[13] & 0x0F;
		}
		if (status != GOOD)
		{
			// NO_DEVICE means no disk; any other failure is an error.
			return new SCSIIdentifyStatusWithData(status == NO_DEVICE ? ATAIdentifyStatus.idsNoDisk
					: ATAIdentifyStatus.idsError, null);
		}
		// INQUIRY: vendor at bytes 8-15, product at 16-31, revision at 32-35.
		String model = (Text(inquiry, 8, 8) + " " + Text(inquiry, 16, 16)).trim();
		return new SCSIIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, new SCSIDeviceInfo(model,
				Text(serial, 4, serial[3] & 0xFF), Text(inquiry, 32, 4), sectors, 512 << exponent));
	}

	private static String Text(byte[] data, int offset, int length)
	{
		return new String(data, offset, length, StandardCharsets.US_ASCII).trim();
	}
}
