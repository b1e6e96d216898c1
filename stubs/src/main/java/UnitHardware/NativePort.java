/*
 * Emulates one drive port on an image file of 512-byte sectors. Register writes fill the task
 * file, and a write to the command register runs Execute. Execute checks the range against the
 * current max address, then fails, finishes at once, or starts a data phase. Transfer (or a DATA
 * register access) drains that phase, and NextBlock moves it on sector by sector. Power changes,
 * resets and SCSI calls all lock the same object and share its state, and SMART values come from
 * the counters that reads, writes and power changes keep.
 */
package UnitHardware;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Stand-in for one drive port of the unit (SATA, IDE, USB or the IDE bridge) with its drive, as the
 * native driver library shows it: the drive is emulated on an image file. It executes the ATA
 * commands written to its task-file registers (data moves through Transfer) or, on a USB port, the
 * SCSI commands of Scsi. SMART comes from the drive's own state.
 */
public class NativePort
{
	public static final int DATA = 0, ERROR = 1, COUNT = 2, LOW = 3, MID = 4, HIGH = 5, DEVICE = 6, STATUS = 7, CONTROL = 8;
	private static final int BSY = 0x80, DRDY = 0x40, DSC = 0x10, DRQ = 0x08, ERR = 0x01;
	private static final int ABRT = 0x04, IDNF = 0x10, UNC = 0x40;

	private final int __Number;
	private final String __Kind;
	private final String __Image;
	private final String __Model;
	private final String __Serial;
	private final long __NativeSectors;
	private final boolean __Ssd;
	private final RandomAccessFile __File;
	private final int[] __Cur = new int[9];
	private final int[] __Prev = new int[9];
	private final TreeSet<Long> __Bad = new TreeSet<Long>();
	private long __Max;
	private boolean __MaxVolatile;
	private int __Status = DRDY | DSC;
	private int __Error;
	private boolean __Powered = true;
	private boolean __Ready;
	private boolean __SmartOn = true;
	private boolean __Started = true;
	// data phase: 1 read sectors, 2 write sectors, 3 one block in, 4 trim ranges out
	private int __Phase;
	private byte[] __Buf;
	private int __Pos;
	private long __Lba;
	private int __Left;
	private int[] __Sense = new int[3];
	private long __SenseInfo = -1;
	// SMART state
	private int __PowerCycles = 1;
	private long __PowerOnMs;
	private long __PoweredSince = System.currentTimeMillis();
	private long __ReadErrors;
	private long __Reallocated;
	private long __SectorsRead;
	private long __SectorsWritten;

	NativePort(int number, String kind, String image, String model, String serial, long sectors, boolean ssd)
	{
		__Number = number;
		__Kind = kind;
		__Image = image;
		__Model = model;
		__Serial = serial;
		__NativeSectors = sectors;
		__Max = sectors;
		__Ssd = ssd;
		__Ready = true;
		try
		{
			// not a FileChannel: a thread interrupt (a stopped script) would close it, and a drive is not closed so
			__File = new RandomAccessFile(image, "rw");
			if (__File.length() < sectors * 512)
			{
				__File.setLength(sectors * 512);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public int Number()
	{
		return __Number;
	}

	/** SATA, IDE, USB or BRIDGE. */
	public String Kind()
	{
		return __Kind;
	}

	public String Image()
	{
		return __Image;
	}

	/** The drive answers: powered and, on a bridge, initialised after its last power-on. */
	public synchronized boolean LinkUp()
	{
		return __Powered && __Ready;
	}

	public synchronized boolean Powered()
	{
		return __Powered;
	}

	synchronized void SetPower(boolean on)
	{
		if (on == __Powered)
		{
			return;
		}
		long now = System.currentTimeMillis();
		__Powered = on;
		__Phase = 0;
		if (on)
		{
			__PowerCycles++;
			__PoweredSince = now;
			__Ready = !__Kind.equals("BRIDGE");
			__Max = __MaxVolatile ? __NativeSectors : __Max;
			__Status = DRDY | DSC;
		}
		else
		{
			__PowerOnMs += now - __PoweredSince;
		}
	}

	/** COMRESET (a bridge is initialised by it). */
	public synchronized void HardReset()
	{
		__Ready = __Powered;
		SoftReset();
	}

	private void SoftReset()
	{
		__Phase = 0;
		// A reset here only sets the diagnostic code in Error and clears status; unlike an ATA
		// device, this stub does not load the device signature into the count and LBA registers.
		__Error = 1;
		__Status = DRDY | DSC;
	}

	public synchronized int ReadRegister(int register)
	{
		if (!LinkUp())
		{
			return 0xFF;
		}
		if ((__Cur[DEVICE] & 0x10) != 0)
		{
			return 0x7F;
		}
		switch (register)
		{
			case STATUS:
			case CONTROL:
				return __Status;
			case ERROR:
				return __Error;
			case DATA:
				byte[] word = new byte[2];
				Transfer(ByteBuffer.wrap(word), 0, 2, false);
				return (word[0] & 0xFF) | (word[1] & 0xFF) << 8;
			default:
				return ((__Cur[CONTROL] & 0x80) != 0 ? __Prev : __Cur)[register];
		}
	}

	public synchronized void WriteRegister(int register, int value)
	{
		if (!LinkUp())
		{
			return;
		}
		value &= 0xFF;
		if (register == DATA)
		{
			Transfer(ByteBuffer.wrap(new byte[] { (byte) value, 0 }), 0, 2, true);
			return;
		}
		__Prev[register] = __Cur[register];
		__Cur[register] = value;
		if (register == CONTROL && (value & 0x04) != 0)
		{
			SoftReset();
		}
		else if (register == STATUS && (__Cur[DEVICE] & 0x10) == 0)
		{
			Execute(value);
		}
	}

	/** The data phase of the current command (PIO or DMA): moves up to length bytes, returns how many. */
	public synchronized int Transfer(ByteBuffer data, int offset, int length, boolean out)
	{
		int done = 0;
		while (done < length && LinkUp() && (__Status & DRQ) != 0 && out == (__Phase == 2 || __Phase == 4))
		{
			int n = Math.min(length - done, __Buf.length - __Pos);
			if (out)
			{
				data.get(offset + done, __Buf, __Pos, n);
			}
			else
			{
				data.put(offset + done, __Buf, __Pos, n);
			}
			__Pos += n;
			done += n;
			if (__Pos == __Buf.length)
			{
				NextBlock();
			}
		}
		return done;
	}

	private void NextBlock()
	{
		__Pos = 0;
		if (__Phase == 2)
		{
			WriteSector(__Lba, __Buf);
		}
		else if (__Phase == 4)
		{
			for (int i = 0; i + 8 <= __Buf.length; i += 8)
			{
				long entry = ByteBuffer.wrap(__Buf, i, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong();
				for (long lba = entry & 0xFFFFFFFFFFFFL, n = entry >>> 48; n > 0 && lba < __Max; n--, lba++)
				{
					WriteSector(lba, new byte[512]);
				}
			}
		}
		if ((__Phase != 1 && __Phase != 2) || --__Left == 0)
		{
			Done();
			return;
		}
		__Lba++;
		if (__Phase == 1)
		{
			LoadSector();
		}
	}

	private void Done()
	{
		__Phase = 0;
		__Status = DRDY | DSC;
	}

	private void Fail(int error, long lba)
	{
		__Phase = 0;
		__Status = DRDY | DSC | ERR;
		__Error = error;
		if (error == UNC)
		{
			__ReadErrors++;
		}
		SetLba(lba);
	}

	private void SetLba(long lba)
	{
		for (int i = 0; i < 3; i++)
		{
			__Cur[LOW + i] = (int) (lba >>> (8 * i)) & 0xFF;
			__Prev[LOW + i] = (int) (lba >>> (24 + 8 * i)) & 0xFF;
		}
		__Cur[DEVICE] = (__Cur[DEVICE] & 0xF0) | (int) (lba >>> 24) & 0x0F;
	}

	private void LoadSector()
	{
		if (__Bad.contains(__Lba))
		{
			Fail(UNC, __Lba);
			return;
		}
		ReadImage(__Lba, __Buf, 512);
		__SectorsRead++;
	}

	private void ReadImage(long lba, byte[] target, int length)
	{
		try
		{
			__File.seek(lba * 512);
			for (int read = 0, n = 0; read < length && n >= 0; read += n)
			{
				n = __File.read(target, read, length - read);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private void WriteSector(long lba, byte[] data)
	{
		try
		{
			__File.seek(lba * 512);
			__File.write(data, 0, 512);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		if (__Bad.remove(lba))
		{
			__Reallocated++;
		}
		__SectorsWritten++;
	}

	private void Block(byte[] data, int phase)
	{
		__Phase = phase;
		__Buf = data;
		__Pos = 0;
		__Status = DRDY | DSC | DRQ;
	}

	private void Execute(int command)
	{
		__Error = 0;
		__Status = DRDY | DSC;
		__Phase = 0;
		boolean ext = command == 0x24 || command == 0x25 || command == 0x34 || command == 0x35 || command == 0x42
				|| command == 0x27 || command == 0x37 || command == 0x45 || command == 0x06;
		long lba = ext ? (long) __Prev[HIGH] << 40 | (long) __Prev[MID] << 32 | (long) __Prev[LOW] << 24
				: (long) (__Cur[DEVICE] & 0x0F) << 24;
		lba |= __Cur[HIGH] << 16 | __Cur[MID] << 8 | __Cur[LOW];
		int count = ext ? __Prev[COUNT] << 8 | __Cur[COUNT] : __Cur[COUNT];
		count = count == 0 ? (ext ? 65536 : 256) : count;
		boolean inRange = lba + count <= __Max;
		switch (command)
		{
			case 0xEC:
				Block(Identify(), 3);
				break;
			case 0x20: case 0x24: case 0xC8: case 0x25: case 0x30: case 0x34: case 0xCA: case 0x35:
				if (!inRange)
				{
					Fail(IDNF, lba);
					break;
				}
				boolean write = command == 0x30 || command == 0x34 || command == 0xCA || command == 0x35;
				Block(new byte[512], write ? 2 : 1);
				__Lba = lba;
				__Left = count;
				if (!write)
				{
					LoadSector();
				}
				break;
			case 0x40: case 0x42:
				Long bad = __Bad.ceiling(lba);
				if (!inRange)
				{
					Fail(IDNF, lba);
				}
				else if (bad != null && bad < lba + count)
				{
					Fail(UNC, bad);
				}
				break;
			case 0x22:
				// READ LONG in this stub appends a CRC-32 of the sector as four extra bytes,
				// whereas a real drive returns its own vendor-specific ECC bytes.
				byte[] sector = new byte[516];
				ReadImage(lba, sector, 512);
				CRC32 crc = new CRC32();
				crc.update(sector, 0, 512);
				ByteBuffer.wrap(sector, 512, 4).putInt((int) crc.getValue());
				if (lba < __Max)
				{
					Block(sector, 3);
				}
				else
				{
					Fail(IDNF, lba);
				}
				break;
			case 0xB0:
				Smart();
				break;
			case 0xF8: case 0x27:
				SetLba(__NativeSectors - 1);
				break;
			case 0xF9: case 0x37:
				if (lba >= __NativeSectors)
				{
					Fail(ABRT, lba);
					break;
				}
				__Max = lba + 1;
				__MaxVolatile = (__Cur[COUNT] & 1) == 0;
				break;
			// WRITE UNCORRECTABLE EXT marks every sector of the range bad and ignores the features
			// register, unlike the ATA command, which uses that register to choose between pseudo
			// and flagged uncorrectable sectors.
			case 0x45:
				if (!inRange)
				{
					Fail(IDNF, lba);
					break;
				}
				for (long i = lba; i < lba + count; i++)
				{
					__Bad.add(i);
				}
				break;
			case 0x06:
				if (__Ssd && __Cur[ERROR] == 1)
				{
					Block(new byte[count * 512], 4);
				}
				else
				{
					Fail(ABRT, 0);
				}
				break;
			case 0xE7: case 0xEA: case 0xE0: case 0xE1:
				break;
			default:
				Fail(ABRT, 0);
		}
	}

	private byte[] Identify()
	{
		short[] w = new short[256];
		Text(w, 10, 20, __Serial);
		Text(w, 23, 8, "EMU1.0");
		Text(w, 27, 40, __Model);
		w[49] = 0x0200;
		w[60] = (short) Math.min(__Max, 0x0FFFFFFF);
		w[61] = (short) (Math.min(__Max, 0x0FFFFFFF) >>> 16);
		w[82] = 1;
		w[83] = 0x0400;
		w[84] = 0x4000;
		w[85] = (short) (__SmartOn ? 1 : 0);
		w[86] = 0x0400;
		for (int i = 0; i < 4; i++)
		{
			w[100 + i] = (short) (__Max >>> (16 * i));
		}
		w[169] = (short) (__Ssd ? 1 : 0);
		w[217] = (short) (__Ssd ? 1 : 7200);
		ByteBuffer result = ByteBuffer.allocate(512).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		result.asShortBuffer().put(w);
		return result.array();
	}

	private static void Text(short[] words, int first, int length, String text)
	{
		byte[] bytes = String.format("%-" + length + "s", text).getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < length / 2; i++)
		{
			words[first + i] = (short) ((bytes[2 * i] & 0xFF) << 8 | bytes[2 * i + 1] & 0xFF);
		}
	}

	/** id, value, threshold and raw of each attribute, from the drive's state. */
	private long[][] Attributes()
	{
		long onHours = (__PowerOnMs + System.currentTimeMillis() - __PoweredSince) / 3600000L;
		return new long[][] {
			{ 1, 100 - Math.min(__ReadErrors, 99), 6, __ReadErrors },
			{ 5, 100 - Math.min(__Reallocated, 99), 36, __Reallocated },
			{ 9, 100, 0, onHours },
			{ 12, 100, 0, __PowerCycles },
			{ 197, 100 - Math.min(__Bad.size(), 99), 0, __Bad.size() },
			{ 241, 100, 0, __SectorsWritten },
			{ 242, 100, 0, __SectorsRead } };
	}

	private void Smart()
	{
		if (__Cur[MID] != 0x4F || __Cur[HIGH] != 0xC2 || (!__SmartOn && __Cur[ERROR] != 0xD8))
		{
			Fail(ABRT, 0);
			return;
		}
		long[][] attributes = Attributes();
		byte[] table = new byte[512];
		switch (__Cur[ERROR])
		{
			case 0xD0: case 0xD1:
				table[0] = 0x10;
				for (int i = 0; i < attributes.length; i++)
				{
					int at = 2 + 12 * i;
					table[at] = (byte) attributes[i][0];
					if (__Cur[ERROR] == 0xD1)
					{
						table[at + 1] = (byte) attributes[i][2];
						continue;
					}
					table[at + 1] = 0x32;
					table[at + 3] = table[at + 4] = (byte) attributes[i][1];
					for (int j = 0; j < 6; j++)
					{
						table[at + 5 + j] = (byte) (attributes[i][3] >>> (8 * j));
					}
				}
				byte sum = 0;
				for (int i = 0; i < 511; i++)
				{
					sum += table[i];
				}
				table[511] = (byte) -sum;
				Block(table, 3);
				break;
			case 0xDA:
				boolean exceeded = false;
				for (long[] attribute : attributes)
				{
					exceeded |= attribute[1] <= attribute[2];
				}
				__Cur[MID] = exceeded ? 0xF4 : 0x4F;
				__Cur[HIGH] = exceeded ? 0x2C : 0xC2;
				break;
			case 0xD8: case 0xD9:
				__SmartOn = __Cur[ERROR] == 0xD8;
				break;
			default:
				Fail(ABRT, 0);
		}
	}

	/** A bulk-only mass storage reset: drops the sense data. */
	public synchronized void ResetTransport()
	{
		__Sense = new int[3];
	}

	/**
	 * One SCSI command on a USB port: 0 GOOD, 2 CHECK CONDITION (REQUEST SENSE tells why), -1 no
	 * device. Data moves through data from offset, at most length bytes.
	 */
	public synchronized int Scsi(byte[] cdb, ByteBuffer data, int offset, int length)
	{
		if (!LinkUp() || !__Kind.equals("USB"))
		{
			return -1;
		}
		int op = cdb[0] & 0xFF;
		boolean sixteen = op == 0x88 || op == 0x8A || op == 0x8F;
		ByteBuffer c = ByteBuffer.wrap(cdb);
		long lba = sixteen ? c.getLong(2) : cdb.length >= 10 ? c.getInt(2) & 0xFFFFFFFFL : 0;
		long count = sixteen ? c.getInt(10) & 0xFFFFFFFFL : cdb.length >= 10 ? c.getShort(7) & 0xFFFF : 0;
		byte[] answer = null;
		switch (op)
		{
			case 0x00:
				return __Started ? 0 : Check(2, 0x04, 0);
			case 0x03:
				answer = new byte[18];
				answer[0] = (byte) (__SenseInfo >= 0 ? 0xF0 : 0x70);
				answer[2] = (byte) __Sense[0];
				ByteBuffer.wrap(answer, 3, 4).putInt((int) __SenseInfo);
				answer[7] = 10;
				answer[12] = (byte) __Sense[1];
				answer[13] = (byte) __Sense[2];
				__Sense = new int[3];
				break;
			case 0x12:
				if ((cdb[1] & 1) != 0)
				{
					byte[] serial = __Serial.getBytes(StandardCharsets.US_ASCII);
					answer = new byte[4 + serial.length];
					answer[1] = (byte) 0x80;
					answer[3] = (byte) serial.length;
					System.arraycopy(serial, 0, answer, 4, serial.length);
					break;
				}
				int space = __Model.indexOf(' ');
				String vendor = space > 0 && space <= 8 ? __Model.substring(0, space) : "";
				String product = __Model.substring(vendor.isEmpty() ? 0 : space + 1);
				answer = String.format("....%-4s%-8.8s%-16.16s%-4s", "", vendor, product, "1.00")
						.getBytes(StandardCharsets.US_ASCII);
				answer[0] = 0;
				answer[1] = (byte) 0x80;
				answer[2] = 6;
				answer[3] = 2;
				answer[4] = 31;
				break;
			case 0x25:
				answer = ByteBuffer.allocate(8).putInt((int) Math.min(__Max - 1, 0xFFFFFFFFL)).putInt(512).array();
				break;
			case 0x9E:
				answer = ByteBuffer.allocate(32).putLong(__Max - 1).putInt(512).array();
				break;
			case 0x1B:
				__Started = (cdb[4] & 1) != 0;
				break;
			case 0x28: case 0x88: case 0x2A: case 0x8A: case 0x2F: case 0x8F:
				if (!__Started)
				{
					return Check(2, 0x04, 0);
				}
				if (lba + count > __Max)
				{
					return Check(5, 0x21, 0);
				}
				boolean out = op == 0x2A || op == 0x8A;
				byte[] sector = new byte[512];
				for (long i = 0; i < count; i++)
				{
					int at = offset + (int) i * 512;
					if (out)
					{
						data.get(at, sector);
						WriteSector(lba + i, sector);
						continue;
					}
					if (__Bad.contains(lba + i))
					{
						__ReadErrors++;
						__SenseInfo = lba + i;
						return Check(3, 0x11, 0);
					}
					ReadImage(lba + i, sector, 512);
					__SectorsRead++;
					if (op == 0x28 || op == 0x88)
					{
						data.put(at, sector);
					}
				}
				break;
			default:
				return Check(5, 0x20, 0);
		}
		if (answer != null)
		{
			data.put(offset, answer, 0, Math.min(length, answer.length));
		}
		return 0;
	}

	private int Check(int key, int asc, int ascq)
	{
		if (key != 3)
		{
			__SenseInfo = -1;
		}
		__Sense = new int[] { key, asc, ascq };
		return 2;
	}
}
