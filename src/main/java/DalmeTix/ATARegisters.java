package DalmeTix;

/**
 * A task file as the client sends it for PAC, PAC48 and PACWUTS.
 */
public class ATARegisters
{
	private byte __Features;
	private byte __SectorCount;
	private byte __LBALow;
	private byte __LBAMid;
	private byte __LBAHigh;
	private byte __Device;
	private byte __Command;

	/**
	 * All registers zero.
	 */
	public ATARegisters()
	{
	}

	public ATARegisters(byte features, byte sectorCount, byte lbaLow, byte lbaMid, byte lbaHigh, byte device,
			byte command)
	{
		__Features = features;
		__SectorCount = sectorCount;
		__LBALow = lbaLow;
		__LBAMid = lbaMid;
		__LBAHigh = lbaHigh;
		__Device = device;
		__Command = command;
	}

	/** features, count, LBA low, mid, high, device, command; each 0..255. */
	int[] ToArray()
	{
		// Masked since byte is signed: a command of (byte) 0xEC becomes 236, not -20.
		return new int[] { __Features & 0xFF, __SectorCount & 0xFF, __LBALow & 0xFF, __LBAMid & 0xFF,
				__LBAHigh & 0xFF, __Device & 0xFF, __Command & 0xFF };
	}
}
