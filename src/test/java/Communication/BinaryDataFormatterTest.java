package Communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Block;
import Common.BlockWithData;
import Common.Enums.DiskResult;
import DalmeTix.Enums.IOMode;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

class BinaryDataFormatterTest
{
	private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
	private final CommandPacketAdapter __Adapter = new CommandPacketAdapter();

	private CommandPacket RoundTrip(CommandPacket packet) throws Exception
	{
		return __Adapter.TransformToCommandPacket(__Formatter.Deserialize(__Formatter.Serialize(__Adapter.TransformToDataPacket(packet))));
	}

	@Test
	void EveryKindOfValueComesBackWithNameIndicesAndFlag() throws Exception
	{
		CommunicationClassMapping.Map("Common.Block", "Common.BlockOfSectors");
		CommunicationClassMapping.Map("DalmeTix.Enums.IOMode", "DalmeTix.IOMode");
		Object[] parameters = { null, true, (byte) -3, (short) -300, 70000, -1L << 40, 1.5f, -2.25, 'Ω', "Zürich",
				new byte[] { 1, -1 }, new int[] { 1, -2 }, new Long[] { 5L, null }, new String[] { "a", null },
				new Object[] { 1, new Object[] { "x", null } }, Map.of(7L, 9, 8L, 10), IOMode.DMA, DiskResult.Error,
				new Block(100, 16), new DiskResult[] { DiskResult.Ok, DiskResult.Timeout } };

		CommandPacket back = RoundTrip(new CommandPacket("X", (byte) 1, (byte) 2, (byte) 3, true, parameters));

		assertEquals("X", back.CommandName());
		assertEquals(1, back.ControllerIndex());
		assertEquals(2, back.ChannelIndex());
		assertEquals(3, back.DeviceIndex());
		assertTrue(back.IsException());
		assertArrayEquals(parameters, back.Parameters());
		assertEquals(DiskResult[].class, back.Parameters()[19].getClass());
	}

	@Test
	void ObjectsGoFieldByFieldUnderTheClientsClassName() throws Exception
	{
		CommunicationClassMapping.Map("Common.Block", "Common.BlockOfSectors");
		BlockWithData block = new BlockWithData(5, 2, new byte[] { 9, 8 });
		byte[] data = __Formatter.Serialize(__Adapter.TransformToDataPacket(new CommandPacket("B", new Object[] { block, new Block(1, 2) })));

		String text = new String(data, StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("Common.BlockOfSectors"));
		assertFalse(text.contains("\u000c\0\0\0Common.Block"));
		BlockWithData back = (BlockWithData) __Formatter.Deserialize(data).__Parameters[0];
		assertEquals(block, back);
		assertArrayEquals(block.GetData(), back.GetData());
	}

	@Test
	void BadDataIsRefused() throws Exception
	{
		byte[] data = __Formatter.Serialize(__Adapter.TransformToDataPacket(new CommandPacket("NAME", new Object[] { "abc" })));
		assertEquals("NAME", __Formatter.DeserializeCommandName(data));
		assertThrows(IllegalArgumentException.class, () -> __Formatter.Deserialize(Arrays.copyOf(data, data.length - 1)));

		byte[] unknown = new String(__Formatter.Serialize(__Adapter.TransformToDataPacket(new CommandPacket("N",
				new Object[] { IOMode.PIO }))), StandardCharsets.ISO_8859_1).replace("IOMode", "IOMod_").getBytes(StandardCharsets.ISO_8859_1);
		assertThrows(ClassNotFoundException.class, () -> __Formatter.Deserialize(unknown));
		assertThrows(CommunicationException.class, () -> CommunicationClassMapping.Map("Common.Block", "Other.Block"));
	}
}
