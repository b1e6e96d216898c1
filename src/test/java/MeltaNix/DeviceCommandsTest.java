/*
 * Sends the router's drive commands through UnitServer's helpers. Send, Quick and Answer take a
 * device such as SOURCE or TARGET, a command name and parameters, and return the answer's
 * parameters. Steps build on earlier ones within a test. Sectors are written, then read, erased or
 * compared. MB makes a sector bad, so later verify, read and raw commands at that LBA answer with
 * an error. Fake bad ranges only count while they are activated. Posted commands get no answer;
 * they change how the next sent command is handled.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Communication.Tcp.TcpPacketManager;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.SmartTableHolder;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

/** The drive commands of the router, on drives of the hardware stand-in, from the program's start. */
class DeviceCommandsTest extends UnitServer
{
	private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;

	/**
	 * Builds LBA registers from the count, the three low LBA bytes and lba >> 24 ORed into 0x40:
	 * for example, lba 61 gives 61, 0, 0 with the byte 0x40.
	 */
	private static ATARegisters Registers(int count, long lba, int command)
	{
		return new ATARegisters((byte) 0, (byte) count, (byte) lba, (byte) (lba >> 8), (byte) (lba >> 16),
				(byte) (0x40 | (lba >> 24)), (byte) command);
	}

	@Test
	void IdentifySmartAndFamily() throws Exception
	{
		Object[] identify = Send(SOURCE, "ID", MASTER, 5000);
		assertEquals(ATAIdentifyStatus.idsDiskDetected, identify[0]);
		assertTrue(UnitClientText(identify[1]).contains("SOURCE DISK"));
		// Addressed through the client directly, this answer starts with the status and two
		// strings and has 8192 at index 4.
		Object[] usb = Answer(Client.Send(Packet(1, 0, "ID", MASTER, 5000)));
		assertEquals(Arrays.asList(ATAIdentifyStatus.idsDiskDetected, "USB FLASH", "U-1"), Arrays.asList(usb).subList(0, 3));
		assertEquals(8192L, usb[4]);

		assertTrue(((String) Send(SOURCE, "RSMART")[0]).contains("Power Cycle Count"));
		assertEquals(0, Send(SOURCE, "SSTATUS")[0]);
		assertEquals(12, ((SmartTableHolder) Send(SOURCE, "GSTH")[0]).SmartAttributesId()[12]);
		// SDF is posted without an answer; the GSAN after it relies on the family being set by
		// then to name attribute 183.
		Client.Post(TcpPacketManager.COMMAND, Packet(0, SOURCE, "SDF", DriveFamily.Wdm));
		assertEquals("Runtime Bad Block", Send(SOURCE, "GSAN", 183)[0]);
	}

	private static String UnitClientText(Object value)
	{
		return Stubs.UnitClient.Describe(value);
	}

	@Test
	void SectorsWrittenReadVerifiedErasedAndCompared() throws Exception
	{
		byte[] data = new byte[512];
		Arrays.fill(data, (byte) 0x11);
		// A write answers Ok with the byte count: 512 for one sector.
		assertEquals(Arrays.asList(DiskResult.Ok, 512), Arrays.asList(Send(SOURCE, "9", data, 20L, 1)));
		// The read goes over the quick channel and returns its data at index 5, as the
		// serializer's read layout sends it.
		assertArrayEquals(data, (byte[]) Quick(SOURCE, "2", MASTER, 20L, 1, IOMode.PIO, 5000, false)[5]);
		assertEquals(Arrays.asList(DiskResult.Ok, 2 * 512),
				Arrays.asList(Send(SOURCE, "SEWP", MASTER, 30L, 2, 512, FillType.Pattern, "EE")));
		// CBWP answers -1 when every sector matches, and otherwise the first LBA that differs:
		// only sector 20 was written with 11, so 21.
		assertEquals(-1L, Send(SOURCE, "CBWP", 30L, 2L, 512, "EE")[0]);
		assertEquals(21L, Send(SOURCE, "CBWP", 20L, 2L, 512, "11")[0]);
		// An empty pattern writes zeros, as the image read of 30..31 confirms.
		assertEquals(Arrays.asList(DiskResult.Ok, 2 * 512),
				Arrays.asList(Send(SOURCE, "SEWP", MASTER, 30L, 2, 512, FillType.Pattern, "")));
		assertEquals(-1L, Send(SOURCE, "CBWP", 30L, 2L, 512, "")[0]);
		assertArrayEquals(new byte[1024], ReadImage("s.img", 30, 2));

		assertEquals(ATAResult.ataOk, Send(SOURCE, "MB", 40L, 5000)[0]);
		// The verify of 38..41 stops at the bad sector and returns its LBA, 40; a range from 41
		// lies past it and passes.
		assertEquals(Arrays.asList(ATAResult.ataError, 40L), Arrays.asList(Send(SOURCE, "SVC", MASTER, 38L, (short) 4)));
		assertEquals(ATAResult.ataError, Send(SOURCE, "RVERIFY", false, 38L, 4, 5000)[0]);
		assertEquals(ATAResult.ataOk, Send(SOURCE, "RVERIFY", false, 41L, 4, 5000)[0]);
		assertEquals((byte) DiskResult.Error.ordinal(), Quick(SOURCE, "2", MASTER, 40L, 1, IOMode.DMA, 5000, false)[0]);
		Send(SOURCE, "9", data, 40L, 1);
		assertEquals(ATAResult.ataError, Send(SOURCE, "TRIM", 50L, 8L)[0]);
	}

	@Test
	void FakeBadsReadAsErrorsWhileActive() throws Exception
	{
		// One fake bad range, 100..109, passed as parallel arrays; verify over it passes until
		// AFBAD activates it.
		Send(SOURCE, "MFBAD", new long[] { 100 }, new long[] { 109 }, new boolean[] { true }, new long[] { 0 },
				new boolean[] { false });
		assertEquals(ATAResult.ataOk, Send(SOURCE, "SVC", MASTER, 100L, (short) 10)[0]);
		Send(SOURCE, "AFBAD");
		assertEquals(true, Send(SOURCE, "STATFBAD")[0]);
		// Verify of 95..104 runs into the range and reports its first LBA, 100.
		assertEquals(Arrays.asList(ATAResult.ataError, 100L), Arrays.asList(Send(SOURCE, "SVC", MASTER, 95L, (short) 10)));
		Send(SOURCE, "DFBAD");
		assertEquals(ATAResult.ataOk, Send(SOURCE, "SVC", MASTER, 95L, (short) 10)[0]);
		Send(SOURCE, "AFBAD");
		// After CFBAD the range no longer fails, even though AFBAD came just before.
		Send(SOURCE, "CFBAD");
		assertEquals(ATAResult.ataOk, Send(SOURCE, "SVC", MASTER, 95L, (short) 10)[0]);
	}

	@Test
	void RawCommandsRegistersAndChannel() throws Exception
	{
		// Command 0xEC with one sector answers Ok with 512 data bytes at index 2.
		Object[] identify = Send(SOURCE, "PAC", DataDirection.ddIn, Registers(1, 0, 0xEC), 5000, 512);
		assertEquals(ATAResult.ataOk, identify[0]);
		assertEquals(512, ((byte[]) identify[2]).length);
		assertEquals(ATAResult.ataOk, Send(SOURCE, "PAC48", DataDirection.ddNone, Registers(1, 61, 0x42),
				Registers(0, 0, 0x42), 5000, 0)[0]);
		assertEquals(Arrays.asList(ATAResult.ataOk, 512L),
				Arrays.asList(Send(SOURCE, "PACWUTS", DataDirection.ddIn, Registers(1, 20, 0x20), 5000)).subList(0, 2));
		Send(SOURCE, "MB", 60L, 5000);
		// A raw command at LBA 60, made bad just before, answers with an error.
		assertEquals(ATAResult.ataError, Send(SOURCE, "PAC", DataDirection.ddNone, Registers(1, 60, 0x40), 5000, 0)[0]);

		Send(SOURCE, "WB", IDERegister.SectorCount, (byte) 0x5A);
		assertEquals((byte) 0x5A, Send(SOURCE, "RB", IDERegister.SectorCount)[0]);
		Send(SOURCE, "WW", IDERegister.LBALow, (short) 0x1234);
		// Only the low byte is compared: the word 0x1234 reads back with 0x34 there.
		assertEquals((short) 0x34, (short) (((Short) Send(SOURCE, "RW", IDERegister.LBALow, MASTER)[0]) & 0xFF));

		byte[] sector = new byte[512];
		sector[0] = 0x22;
		Send(SOURCE, "9", sector, 70L, 1);
		// With sector 70 written, the registers are set one by one and the command byte goes last;
		// RSD then returns the 512 bytes, and a second RSD returns 0, so the data comes out once.
		Send(SOURCE, "WB", IDERegister.SectorCount, (byte) 1);
		Send(SOURCE, "WB", IDERegister.LBALow, (byte) 70);
		Send(SOURCE, "WB", IDERegister.LBAMid, (byte) 0);
		Send(SOURCE, "WB", IDERegister.LBAHigh, (byte) 0);
		Send(SOURCE, "WB", IDERegister.Device, (byte) 0x40);
		Send(SOURCE, "WB", IDERegister.StatusCommand, (byte) 0x20);
		Object[] direct = Send(SOURCE, "RSD");
		assertEquals(512L, direct[0]);
		assertEquals((byte) 0x22, ((byte[]) direct[1])[0]);
		assertEquals(0L, Send(SOURCE, "RSD")[0]);

		for (String status : new String[] { "RS", "RSI", "GSFM" })
			assertEquals(2, Quick(SOURCE, status, MASTER).length);
		assertEquals(ATAResult.ataOk, Send(SOURCE, "WAITRDY", MASTER, 5000)[0]);
		assertEquals(ATAResult.ataHangUp, Send(SOURCE, "WAITRDY", ATADeviceLocation.dlSlave, 100)[0]);
		Send(SOURCE, "R", MASTER);
		Send(SOURCE, "HR");
		Send(SOURCE, "IC", MASTER);
		Send(SOURCE, "SCM", ChannelMode.PIOOnly);
		Send(SOURCE, "SPI", false);
		assertEquals(true, Send(SOURCE, "IDA")[0]);
		// Posted AO makes the next write answer Aborted until CAO is posted.
		Client.Post(TcpPacketManager.COMMAND, Packet(0, SOURCE, "AO"));
		assertEquals(DiskResult.Aborted, Send(SOURCE, "9", sector, 70L, 1)[0]);
		Client.Post(TcpPacketManager.COMMAND, Packet(0, SOURCE, "CAO"));
		assertEquals(DiskResult.Ok, Send(SOURCE, "9", sector, 70L, 1)[0]);
	}

	@Test
	void NativeMaxSetMaxAndUsbStartStop() throws Exception
	{
		// The target reports 65535 as its native max; after SMA to 32767, a read at 40000 no
		// longer answers Ok.
		assertEquals(65535L, ((ATAResultWithData) Send(TARGET, "RNMA", true)[0]).SectorInfo());
		assertEquals(ATAResult.ataOk, Send(TARGET, "SMA", 32767L, true, true)[0]);
		assertNotEquals((byte) DiskResult.Ok.ordinal(), Quick(TARGET, "2", MASTER, 40000L, 1, IOMode.DMA, 5000, false)[0]);
		// After SCSISU with false as its first flag, WAITRDY times out and RS answers 0x51 0x04;
		// with true, WAITRDY answers Ok again.
		assertEquals(ATAResult.ataOk, Answer(Client.Send(Packet(1, 0, "SCSISU", false, false)))[0]);
		assertEquals(ATAResult.ataRDYTimeout, Answer(Client.Send(Packet(1, 0, "WAITRDY", MASTER, 100)))[0]);
		assertEquals(Arrays.asList((byte) 0x51, (byte) 0x04),
				Arrays.asList(Answer(Client.Send(TcpPacketManager.QUICK, Packet(1, 0, "RS", MASTER)))));
		assertEquals(ATAResult.ataOk, Answer(Client.Send(Packet(1, 0, "SCSISU", true, false)))[0]);
		assertEquals(ATAResult.ataOk, Answer(Client.Send(Packet(1, 0, "WAITRDY", MASTER, 100)))[0]);
	}
}
