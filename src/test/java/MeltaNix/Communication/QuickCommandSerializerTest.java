/*
 * Round-trips command packets through QuickCommandSerializer's fixed layouts. Out serializes a
 * packet with one layout method and reads it back through the formatter's Deserialize and
 * CommandPacketAdapter. It expects the same parameters, and an IllegalArgumentException for a
 * parameter of a wrong type. In and Answer go the other way, starting from bytes built by the
 * generic TransformToBytes. In expects the name, device index and parameters to pass unchanged,
 * even when there are none. Answer expects the layout's parameters back and a refusal of any
 * others.
 */
package MeltaNix.Communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import Common.ATAResultWithData;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.ByteArrayList;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;

import org.junit.jupiter.api.Test;

import java.util.Map;

class QuickCommandSerializerTest
{
	/**
	 * Back reads bytes through this serializer's own Formatter, so both directions share one
	 * BinaryDataFormatter.
	 */
	private final QuickCommandSerializer __Serializer = new QuickCommandSerializer(new BinaryDataFormatter());
	private final CommandPacketAdapter __Adapter = new CommandPacketAdapter();
	private static final ATADeviceLocation M = ATADeviceLocation.dlMaster;
	private static final Block B = new Block(10, 4);

	private byte[] Bytes(String name, Object... parameters)
	{
		// The three bytes after the name are fixed at 1, 2 and 3; In checks that the third arrives
		// as DeviceIndex.
		return __Serializer.TransformToBytes(new CommandPacket(name, (byte) 1, (byte) 2, (byte) 3, false, parameters)).ToArray();
	}

	private CommandPacket Back(ByteArrayList data) throws Exception
	{
		return __Adapter.TransformToCommandPacket(__Serializer.Formatter().Deserialize(data.ToArray()));
	}

	private interface ToBytes
	{
		ByteArrayList Apply(CommandPacket packet);
	}

	private interface FromBytes
	{
		CommandPacket Apply(byte[] data);
	}

	private void Out(ToBytes method, Object... parameters) throws Exception
	{
		CommandPacket back = Back(method.Apply(new CommandPacket("C", parameters)));
		assertArrayEquals(parameters, back.Parameters());
		// A bare Object fits no layout, so every Out call also checks that the layout refuses a
		// wrong type.
		assertThrows(IllegalArgumentException.class, () -> method.Apply(new CommandPacket("C", new Object[] { new Object() })));
	}

	/** A client's request: handed on as it came, also with other parameters (the router checks them). */
	private void In(FromBytes method, String name, Object... parameters)
	{
		CommandPacket packet = method.Apply(Bytes(name, parameters));
		assertEquals(name, packet.CommandName());
		assertEquals(3, packet.DeviceIndex());
		assertArrayEquals(parameters, packet.Parameters());
		// A request without parameters is still handed on, with an empty array rather than a
		// failure.
		assertEquals(0, method.Apply(Bytes(name)).Parameters().length);
	}

	/** A client's answer to the server's request: checked against its layout. */
	private void Answer(FromBytes method, String name, Object... parameters)
	{
		assertArrayEquals(parameters, method.Apply(Bytes(name, parameters)).Parameters());
		// The wrong parameters are a bare Object for a layout that has parameters, or the int 1
		// for one that has none, so each case differs in type or count.
		assertThrows(IllegalArgumentException.class, () -> method.Apply(Bytes(name, parameters.length == 0 ? 1 : new Object())));
	}

	@Test
	void EveryLayoutGoesBothWaysAndPacketsAndAnswersRefuseOtherParameters() throws Exception
	{
		QuickCommandSerializer s = __Serializer;
		Out(s::TransformFindNextBlockCommandToBytes, B, true, false);
		Out(s::TransformBlockProcessedCommandToBytes, DiskResult.Error, B, true, 5L);
		// Fifteen values in the layout's order; the int and long positions are part of the layout,
		// so a Long in an int slot would not come back equal.
		Out(s::TransformOnProceedToNextPassCommandToBytes, 1, 2, 3, 4, true, false, 5, 6, 7, 8, 9, 10L, 11L, 12L, 13L);
		Out(s::TransformNotifyGrowingProgressToBytes, (byte) 1, (byte) 50, 99L);
		Out(s::TransformWriteRemoteTargetsCommandToBytes, B);
		// The cast passes the array as one parameter instead of letting it spread into the varargs
		// list.
		Out(s::TransformMediaScanFlushResultsCommandToBytes, (Object) new ATAResultWithData[0]);
		Out(s::TransformScsiResultsCommandToBytes, (Object) new DiskResultWithData[0]);
		Out(s::TransformFlushComparingResultsToBytes, new Long[] { 1L }, new Object[] { "x" });
		Out(s::TransformFlushCalculateHashResultsToBytes, (Object) new Object[] { "r", 3L });
		Out(s::TransformGetLastSectorForHexViewerToBytes, 8L, new byte[] { 1 });
		Out(s::TransformFlushSignatureFinderResultsToBytes, Map.of(1L, 2));
		// Nulls in the first and third slots come back as null.
		Out(s::TransformListFileOnTargetCommandToBytes, null, 5L, null);
		Out(s::TransformEraseWithPatternCommandToBytes, DiskResult.Ok, 512);
		Out(s::TransformImagingFlushLogCommandToBytes, (Object) null);
		Out(s::TransformGetChecksumCalculationStateToBytes, null, -1L);
		Out(s::TransformGetScriptLog, (Object) null);

		Answer(s::TransformBytesToDoubleCheckBlockProcessedCommand, "DCBP", true);
		Answer(s::TransformBytesToFindNextBlockCommand, "FNB", B);
		Answer(s::TransformBytesCommandWithoutParameters, "OPTNP");
		Answer(s::TransformBytesToWriteRemoteTargetsCommand, "WRT", (Object) new DiskResult[] { DiskResult.Ok });
		In(s::TransformToCommandWithoutParameters, "MS_FR");
		In(s::TransformBytesToVerifyCommand, "SVC", M, 5L, (short) 8);
		In(s::TransformBytesToReadTimeoutCommand, "2", M, 5L, 8, IOMode.DMA, 1000, false);
		In(s::TransformBytesToWriteCommand, "9", new byte[] { 1 }, 5L, 1);
		In(s::TransformBytesTGPIOCommand, "GR", 2, new byte[4], 4, 100);
		In(s::TransformBytesToFileOnTargetCommands, "COPFOT", "a.img", 10L, true);
		In(s::TransformBytesToFileOnTargetCommands, "CFOTC", "a.img");
		In(s::TransformBytesToOneOfReadStatusCommands, "RS", M);
		// Both PAC forms and PACWUTS share one method with a differing boolean argument; the null
		// register sets come back as null.
		In(d -> s.TransformBytesToProcessAtaCommand(d, true), "PAC", DataDirection.ddOut, null, 1, 2, new byte[] { 3 });
		In(d -> s.TransformBytesToProcessAtaCommand(d, true), "PAC48", DataDirection.ddIn, null, null, 1, 2);
		In(d -> s.TransformBytesToProcessAtaCommand(d, false), "PACWUTS", DataDirection.ddIn, null, 1);
		In(s::TransformBytesToCompareBlocksWithPattern, "CBWP", 0L, 8L, 512, "AA");
		In(s::TransformBytesToEraseWithPatternCommand, "SEWP", M, 0L, 8, 512, FillType.Pattern, null);
		In(s::TransformBytesToMediaScanStartCommand, "MS_START", 0L, 100L, MediaScanType.Fast, 500);
	}

	@Test
	void ReadSectorsSendTheSectorsOfTheCopyBuffer() throws Exception
	{
		CopyBuffer buffer = new CopyBuffer(1024);
		buffer.Buffer().put(0, (byte) 7).put(511, (byte) 9);
		// The buffer holds 1024 bytes, but SetSize(512) marks only the first sector as filled, so
		// exactly 512 bytes go out as a byte[] at index 5; the bytes 7 and 9 mark that sector's
		// first and last positions.
		buffer.SetSize(512);

		Object[] back = Back(__Serializer.TransformReadSectorsCommandToBytes(new CommandPacket("2", new Object[]
		{
			(byte) 0, 512, 0L, (byte) 0x50, (byte) 0, buffer
		}))).Parameters();

		byte[] sectors = (byte[]) back[5];
		assertEquals(512, sectors.length);
		assertEquals(7, sectors[0]);
		assertEquals(9, sectors[511]);
		// The results array must end with the count; a String in the last slot is refused.
		assertThrows(IllegalArgumentException.class, () -> __Serializer.TransformFlushCalculateHashResultsToBytes(
				new CommandPacket("F_CALC_HASH_RES", new Object[] { new Object[] { 3L, "last is not the count" } })));
	}
}
