package Common;

/**
 * The status and error registers of a device after a command.
 */
public class ATAStatus
{
	private static final int BSY = 0x80;
	private static final int DRDY = 0x40;

	private byte __StatusByte;
	private byte __ErrorByte;

	private ATAStatus(byte status, byte error)
	{
		__StatusByte = status;
		__ErrorByte = error;
	}

	public static ATAStatus Create(byte status, byte error)
	{
		return new ATAStatus(status, error);
	}

	/**
	 * DRDY and DSC set, nothing else: what a device shows when it waits for a command.
	 */
	public static ATAStatus ReadyStatus()
	{
		return new ATAStatus((byte) 0x50, (byte) 0);
	}

	public boolean IsReady()
	{
		// Ready means DRDY set and BSY clear. 0x50 is ready; 0xD0 (busy) and 0x10 are not.
		return (__StatusByte & (BSY | DRDY)) == DRDY;
	}

	public byte StatusByte()
	{
		return __StatusByte;
	}

	public byte ErrorByte()
	{
		return __ErrorByte;
	}
}
