/*
 * Carries the ATADisk operations over SCSI. Transfer and Verify build a CDB in Scsi, send it
 * through the channel's shared USBDevice, and turn the status and sense into a DiskResultWithData
 * with ATA-style status and error bytes. The SMART methods report no support and throw, so
 * SmartTableHolder.CreateForDisk returns null for these drives.
 */
package DalmeTix.USB;

import Common.ATAStatus;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.IdentifyDeviceInfo;
import DalmeTix.SmartData;

import ScriptEngine.ScriptHelper;

import java.nio.ByteBuffer;

/**
 * A USB flash disk: the disk's work done with SCSI commands (READ/WRITE/VERIFY 10 or 16, TEST UNIT
 * READY, START STOP UNIT). It has no SMART. Status and error are made from the sense data.
 */
public class USBFlash extends ATADisk
{
	public USBFlash(USBChannel channel, ATADeviceLocation location, int osDeviceId, IdentifyDeviceInfo info)
	{
		super(channel, location, osDeviceId, info);
	}

	private USBDevice Device()
	{
		return ((USBChannel) Channel()).USBDevice();
	}

	private DiskResultWithData Scsi(int op10, int op16, long lba, int count, ByteBuffer data, long start)
	{
		// The 16-byte form is needed once the end passes 32 bits or the count passes 16 bits: lba
		// 0xFFFFFFF0 with count 32 ends at 0x100000010, so 16 is used.
		boolean sixteen = lba + count > 0xFFFFFFFFL || count > 0xFFFF;
		ByteBuffer cdb = ByteBuffer.allocate(sixteen ? 16 : 10).put((byte) (sixteen ? op16 : op10)).put((byte) 0);
		if (sixteen)
		{
			cdb.putLong(lba).putInt(count);
		}
		else
		{
			// Big-endian LBA, a group byte, then a 16-bit count; the allocated buffer leaves the
			// control byte zero.
			cdb.putInt((int) lba).put((byte) 0).putShort((short) count);
		}
		// An aborted channel sends nothing and takes -2, which maps to Aborted below.
		int status = Channel().IsAborted() ? -2 : Device().Command(cdb.array(), data, data == null ? 0 : count * SECTOR);
		// Sense is read only when the status is neither GOOD, -2 nor NO_DEVICE; sense key 2 (not
		// ready) counts as a timeout.
		DiskResult result = status == USBDevice.GOOD ? DiskResult.Ok : status == -2 ? DiskResult.Aborted
				: status == USBDevice.NO_DEVICE || Device().SenseKey() == 2 ? DiskResult.Timeout : DiskResult.Error;
		// A medium error (sense key 3) reports the failing LBA from the sense information with
		// error byte 40h; other failures keep the requested lba and use 04h, all with status 51h.
		boolean medium = result == DiskResult.Error && Device().SenseKey() == 3;
		// Bytes moved count only for a successful data transfer; the elapsed time is in
		// microseconds.
		return new DiskResultWithData(result, result == DiskResult.Ok && data != null ? count * SECTOR : 0,
				medium ? Device().SenseInformation() : lba, (byte) (result == DiskResult.Ok ? 0x50 : 0x51),
				(byte) (result == DiskResult.Ok ? 0 : medium ? 0x40 : 0x04), (System.nanoTime() - start) / 1000);
	}

	@Override
	protected DiskResultWithData Transfer(ByteBuffer data, long lba, int count, IOMode mode, int timeout,
			boolean readLong, boolean out)
	{
		return Scsi(out ? 0x2A : 0x28, out ? 0x8A : 0x88, lba, count, data, System.nanoTime());
	}

	@Override
	protected DiskResultWithData Verify(long lba, int count, int timeout)
	{
		return Scsi(0x2F, 0x8F, lba, count, null, System.nanoTime());
	}

	/** START STOP UNIT; an unregistered drive is identified anew on its next use. */
	public ATAResult SCSIStartStopUnit(boolean start, boolean unregister)
	{
		// Bit 0 of byte 4 asks to start; Forget runs whatever the status.
		int status = Device().Command(new byte[] { 0x1B, 0, 0, 0, (byte) (start ? 1 : 0), 0 }, null, 0);
		if (unregister)
		{
			Forget();
		}
		return status == USBDevice.GOOD ? ATAResult.ataOk : ATAResult.ataError;
	}

	/** TEST UNIT READY. */
	@Override
	public ATAStatus ReadStatusImmediate()
	{
		int status = TestUnitReady();
		return status == USBDevice.GOOD ? ATAStatus.ReadyStatus()
				: ATAStatus.Create((byte) (status == USBDevice.NO_DEVICE ? 0xFF : 0x51), (byte) 0x04);
	}

	private int TestUnitReady()
	{
		return Device().Command(new byte[6], null, 0);
	}

	/** Repeats TEST UNIT READY until it passes (its failure's status 51h still has DRDY set). */
	@Override
	public ATAResult WaitRDY(int timeoutMs)
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		// The deadline is checked only after a failed test, so even a zero timeout tries once; an
		// aborted channel also returns ataRDYTimeout.
		while (TestUnitReady() != USBDevice.GOOD)
		{
			if (Channel().IsAborted() || System.currentTimeMillis() > deadline)
			{
				return ATAResult.ataRDYTimeout;
			}
			ScriptHelper.ThreadSleep(1);
		}
		return ATAResult.ataOk;
	}

	@Override
	public void Reset()
	{
		Device().HardAbortOperation();
	}

	@Override
	public boolean SmartSupported()
	{
		return false;
	}

	@Override
	public void SwitchSmart(boolean on)
	{
	}

	@Override
	public SmartData ReadSmartFeatureReadData() throws ATADeviceException
	{
		throw new ATADeviceException("No SMART over USB");
	}

	@Override
	public SmartData ReadSmartFeatureThreshold() throws ATADeviceException
	{
		throw new ATADeviceException("No SMART over USB");
	}
}
