package DalmeTix;

import Common.ATAStatus;
import Common.Enums.ATAResult;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;

import ScriptEngine.ScriptHelper;
import UnitHardware.NativePort;

import java.nio.ByteBuffer;

/**
 * One port of a controller: it gives ATA commands through the port's task-file registers, moves
 * their data and reads status and error back.
 */
public class ATAChannel
{
	/**
	 * Bits of the status register.
	 */
	static final int BSY = 0x80, DRDY = 0x40, DRQ = 0x08, ERR = 0x01;

	private final ATAController __Controller;
	private final NativePort __Port;
	private final PortCommutation __Kind;
	private final int __MappedIndex;
	private final ATADevice[] __Devices;
	private volatile ChannelMode __Mode = ChannelMode.Default;
	private volatile boolean __Aborted;
	private byte __Status;
	private byte __Error;
	private int __Moved;

	public ATAChannel(ATAController controller, NativePort port, PortCommutation kind, int mappedIndex)
	{
		__Controller = controller;
		__Port = port;
		__Kind = kind;
		__MappedIndex = mappedIndex;
		// One device per channel, the master.
		__Devices = new ATADevice[] { CreateDisk() };
	}

	protected ATADisk CreateDisk()
	{
		return new ATADisk(this, ATADeviceLocation.dlMaster, __Port.Number(), null);
	}

	public ATAController Controller()
	{
		return __Controller;
	}

	/** The channel's index in its controller. */
	public int GetMappedIndex()
	{
		return __MappedIndex;
	}

	/** The port's number on the GPIO board. */
	public int PortNumber()
	{
		return __Port.Number();
	}

	protected NativePort NativePort()
	{
		return __Port;
	}

	public PortCommutation Port()
	{
		return __Kind;
	}

	public ATADevice[] Devices()
	{
		return __Devices;
	}

	public ChannelMode Mode()
	{
		return __Mode;
	}

	public void SetChannelMode(ChannelMode mode)
	{
		__Mode = mode;
	}

	public void SetDefaultChannelMode()
	{
		__Mode = ChannelMode.Default;
	}

	public boolean IsDeviceAttached()
	{
		return __Port.LinkUp();
	}

	public boolean Power()
	{
		return GPIOMediator.Instance().Power(PortNumber());
	}

	/** Makes waits end and new transfers give Aborted until CancelAbortCurrentOperation. */
	public void AbortCurrentOperation()
	{
		__Aborted = true;
	}

	public void CancelAbortCurrentOperation()
	{
		__Aborted = false;
	}

	public boolean IsAborted()
	{
		return __Aborted;
	}

	/** Status and error of the last command. */
	public ATAStatus LastStatus()
	{
		return ATAStatus.Create(__Status, __Error);
	}

	/** Bytes the last command moved. */
	public int Moved()
	{
		return __Moved;
	}

	/**
	 * Gives one command. regs: features, count, LBA low, mid, high, device, command; hob: the high
	 * bytes (features ... LBA high) of a 48-bit command, or null. The data phase runs per sector while
	 * the device sets DRQ (PIO) or in one transfer (DMA); then status and error are read.
	 */
	public synchronized ATAResult Issue(int[] hob, int[] regs, ByteBuffer data, int bytes, boolean out, boolean dma,
			int timeoutMs)
	{
		// Reset so that Moved counts this command only.
		__Moved = 0;
		// The device is selected first, and the task file is written only once BSY is clear.
		__Port.WriteRegister(NativePort.DEVICE, regs[5]);
		ATAResult result = WaitNotBusy(timeoutMs);
		if (result != ATAResult.ataOk)
		{
			return result;
		}
		// With hob, the high bytes are written first: each 48-bit register takes two writes, high
		// byte first.
		for (int[] file : hob == null ? new int[][] { regs } : new int[][] { hob, regs })
		{
			for (int i = 0; i < 5; i++)
			{
				// Assumes features, count and LBA low, mid and high follow ERROR in NativePort's
				// register numbering.
				__Port.WriteRegister(NativePort.ERROR + i, file[i]);
			}
		}
		// The command register shares the status offset; this write starts the command.
		__Port.WriteRegister(NativePort.STATUS, regs[6]);
		while (__Moved < bytes && (result = WaitNotBusy(timeoutMs)) == ATAResult.ataOk && (__Status & DRQ) != 0)
		{
			// PIO moves at most 512 bytes per DRQ and DMA asks for the rest in one go; e.g. 1536
			// bytes by PIO take three passes. A Transfer returning 0 ends the loop.
			int n = __Port.Transfer(data, __Moved, dma ? bytes - __Moved : Math.min(512, bytes - __Moved), out);
			if (n == 0)
			{
				break;
			}
			__Moved += n;
		}
		if (result == ATAResult.ataOk)
		{
			// The final wait picks up the status after the data phase.
			result = WaitNotBusy(timeoutMs);
		}
		// ERR is looked at only when the waits succeeded; a timeout or hang-up is returned as it
		// is.
		return result == ATAResult.ataOk && (__Status & ERR) != 0 ? ATAResult.ataError : result;
	}

	/** A command with its LBA and count put into the registers (high bytes first when ext). */
	public ATAResult Command(ATADeviceLocation location, int command, int features, long lba, int count,
			boolean ext, ByteBuffer data, int bytes, boolean out, boolean dma, int timeoutMs)
	{
		// 0x40 is the LBA bit and 0x10 selects the slave; a 28-bit command puts LBA bits 24..27 in
		// the low nibble. E.g. LBA 0x0ABCDEF0 on the master gives 0x4A.
		int device = 0x40 | (location == ATADeviceLocation.dlSlave ? 0x10 : 0) | (ext ? 0 : (int) (lba >>> 24) & 0x0F);
		int[] regs = { features & 0xFF, count & 0xFF, (int) lba & 0xFF, (int) (lba >>> 8) & 0xFF,
				(int) (lba >>> 16) & 0xFF, device, command };
		// 48-bit: the high bytes of features and count, and LBA bits 24..47. E.g. LBA 0x123456789A
		// gives 0x34, 0x12, 0x00.
		int[] hob = ext ? new int[] { (features >>> 8) & 0xFF, (count >>> 8) & 0xFF, (int) (lba >>> 24) & 0xFF,
				(int) (lba >>> 32) & 0xFF, (int) (lba >>> 40) & 0xFF } : null;
		return Issue(hob, regs, data, bytes, out, dma, timeoutMs);
	}

	/** BSY clear within the time: ataOk; the bus floats (no device, no power): ataHangUp. */
	private ATAResult WaitNotBusy(int timeoutMs)
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			// The alternate status at the CONTROL offset is read, so polling does not clear a
			// pending interrupt.
			int status = __Port.ReadRegister(NativePort.CONTROL);
			__Status = (byte) status;
			__Error = 0;
			if (Floats(status))
			{
				return ATAResult.ataHangUp;
			}
			if ((status & BSY) == 0)
			{
				// The error register is read only when ERR is set; otherwise it counts as 0.
				__Error = (status & ERR) != 0 ? (byte) __Port.ReadRegister(NativePort.ERROR) : 0;
				return ATAResult.ataOk;
			}
			// An abort is reported as a timeout.
			if (__Aborted || System.currentTimeMillis() > deadline)
			{
				return ATAResult.ataRDYTimeout;
			}
			ScriptHelper.ThreadSleep(1);
		}
	}

	/** The status of a bus that no device drives (none there, or no power). */
	private static boolean Floats(int status)
	{
		return status == 0xFF || status == 0x7F;
	}

	/** The LBA registers (with their high bytes when ext), e.g. the first bad sector after an error. */
	public synchronized long ReadLba(boolean ext)
	{
		long lba = 0;
		for (int i = 0; i < 3; i++)
		{
			lba |= (long) __Port.ReadRegister(NativePort.LOW + i) << (8 * i);
		}
		if (!ext)
		{
			// 28-bit: LBA bits 24..27 come from the device register's low nibble.
			return lba | (long) (__Port.ReadRegister(NativePort.DEVICE) & 0x0F) << 24;
		}
		// With bit 0x80 of device control set, the LBA registers read back the high bytes; the bit
		// is cleared afterwards.
		__Port.WriteRegister(NativePort.CONTROL, 0x80);
		for (int i = 0; i < 3; i++)
		{
			lba |= (long) __Port.ReadRegister(NativePort.LOW + i) << (24 + 8 * i);
		}
		__Port.WriteRegister(NativePort.CONTROL, 0);
		return lba;
	}

	public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeoutMs)
	{
		byte[] data = new byte[512];
		// IDENTIFY DEVICE: 512 bytes in by PIO.
		switch (Command(location, 0xEC, 0, 0, 0, false, ByteBuffer.wrap(data), 512, false, false, timeoutMs))
		{
			case ataOk:
				return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, IdentifyDeviceInfo.FromIdentify(data));
			case ataError:
				return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsError, null);
			case ataRDYTimeout:
				return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeout, null);
			// A hang-up, or any other result, counts as no disk.
			default:
				return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNoDisk, null);
		}
	}

	private void Select(ATADeviceLocation location)
	{
		// The same bits Command uses: LBA mode, plus 0x10 for the slave.
		__Port.WriteRegister(NativePort.DEVICE, location == ATADeviceLocation.dlSlave ? 0x50 : 0x40);
	}

	/** The status register (and error) of the device. */
	public synchronized ATAStatus ReadStatus(ATADeviceLocation location)
	{
		Select(location);
		return ATAStatus.Create((byte) __Port.ReadRegister(NativePort.STATUS), (byte) __Port.ReadRegister(NativePort.ERROR));
	}

	/** The alternate status (and error) as it is now, without waiting. */
	public synchronized ATAStatus ReadStatusImmediate(ATADeviceLocation location)
	{
		Select(location);
		return ATAStatus.Create((byte) __Port.ReadRegister(NativePort.CONTROL), (byte) __Port.ReadRegister(NativePort.ERROR));
	}

	/**
	 * Waits for DRDY without BSY; a bus that still floats at the end (no device, no power, as during a power-up):
	 * ataHangUp, as WaitNotBusy.
	 */
	public ATAResult WaitRDY(ATADeviceLocation location, int timeoutMs)
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		boolean floating;
		do
		{
			ATAStatus status = ReadStatusImmediate(location);
			// Kept from the last read, so after the deadline a bus that still floats reports a
			// hang-up rather than a timeout.
			floating = Floats(status.StatusByte() & 0xFF);
			if (!floating && status.IsReady())
			{
				return ATAResult.ataOk;
			}
			ScriptHelper.ThreadSleep(1);
		}
		while (!__Aborted && System.currentTimeMillis() <= deadline);
		return floating ? ATAResult.ataHangUp : ATAResult.ataRDYTimeout;
	}

	/** Software reset (SRST). */
	public synchronized void Reset(ATADeviceLocation location)
	{
		// SRST is set and then cleared; the device must be selected again afterwards.
		__Port.WriteRegister(NativePort.CONTROL, 0x04);
		__Port.WriteRegister(NativePort.CONTROL, 0x00);
		Select(location);
	}

	/** COMRESET of the port. */
	public void HardReset()
	{
		__Port.HardReset();
	}

	public void InitChannel(ATADeviceLocation location)
	{
		HardReset();
		Select(location);
	}

	public synchronized byte ReadB(IDERegister register)
	{
		// The register offset is the enum ordinal, so IDERegister's order must match the port's
		// numbering.
		return (byte) __Port.ReadRegister(register.ordinal());
	}

	public synchronized short ReadW(IDERegister register, ATADeviceLocation location)
	{
		if (register != IDERegister.Data)
		{
			Select(location);
		}
		return (short) __Port.ReadRegister(register.ordinal());
	}

	public synchronized void WriteB(IDERegister register, byte value)
	{
		__Port.WriteRegister(register.ordinal(), value & 0xFF);
	}

	/** The data register takes a whole word; the others its low byte. */
	public synchronized void WriteW(IDERegister register, short value)
	{
		if (register == IDERegister.Data)
		{
			// Little-endian: the low byte goes out first.
			__Port.Transfer(ByteBuffer.wrap(new byte[] { (byte) value, (byte) (value >> 8) }), 0, 2, true);
		}
		else
		{
			__Port.WriteRegister(register.ordinal(), value & 0xFF);
		}
	}

	/** Moves data through the data port in the current command's data phase; returns the bytes moved. */
	public synchronized int TransferData(byte[] data, boolean out)
	{
		return __Port.Transfer(ByteBuffer.wrap(data), 0, data.length, out);
	}
}
