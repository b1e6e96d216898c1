/*
 * Checks ScriptHelper's unsigned little-endian byte-to-long conversions and its per-sector pattern
 * fill of a copy buffer. It also checks that ScriptEngineStrings looks keys up in its bundle,
 * fails on missing ones, and lets added strings override it.
 */
package ScriptEngine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

import org.junit.jupiter.api.Test;

import java.util.MissingResourceException;

class ScriptHelperTest
{
	@Test
	void SmartRawValueOfSixBytesAndSingleByteFieldsAreUnsignedLittleEndian()
	{
		// 0x10, 0x27 give 0x2710. The 0x80 in the sixth byte lands at bit 47 with no sign
		// extension, so the result is 0x800000002710.
		byte[] raw = { (byte) 0x10, 0x27, 0, 0, 0, (byte) 0x80 };
		assertEquals(0x800000002710L, ScriptHelper.ConvertToLong(raw));
		assertEquals(200L, ScriptHelper.ConvertByteParamsToLong(new byte[] { (byte) 200 }));
		// The parameters run from low byte to high byte: 2 and then 1 give 0x0102.
		assertEquals(0x0102L, ScriptHelper.ConvertByteParamsToLong((byte) 2, (byte) 1));
	}

	@Test
	void PatternFillsOnlyTheSectorsOfTheBlock()
	{
		CopyBuffer buffer = new CopyBuffer(3 * 512);
		// Block(1, 2) with 512-byte sectors covers bytes 512 to 1535 of the three-sector buffer,
		// so sector 0 keeps its zero bytes.
		ScriptHelper.FillCopyBufferWithPattern(buffer, new Block(1, 2), 512, FillType.Pattern, "ABC");
		byte[] bytes = ScriptHelper.GetBytesFromByteBuffer(buffer.Buffer(), 3 * 512);
		assertEquals(0, bytes[511]);
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCA, (byte) 0xBC, (byte) 0xAB }, java.util.Arrays.copyOfRange(bytes, 512, 516));
		// each sector starts the pattern anew
		assertEquals((byte) 0xAB, bytes[1024]);
		// The pattern restarts in each sector, so byte 511 of sector 2 uses nibbles 1022 and 1023
		// of ABC repeated. Those nibbles are C and A (1022 mod 3 = 2, 1023 mod 3 = 0), giving
		// 0xCA.
		assertEquals((byte) 0xCA, bytes[1535]);
	}

	@Test
	void LoadedStringsTakePrecedenceOverTheBundle()
	{
		assertEquals("Power-On Hours", ScriptEngineStrings.Get("SMARTAttribute_9"));
		assertThrows(MissingResourceException.class, () -> ScriptEngineStrings.Get("NoSuchKey"));
		// After Add, the added text is returned for SMARTAttribute_12 in place of any bundle
		// entry.
		ScriptEngineStrings.Add(new String[] { "SMARTAttribute_12" }, new String[] { "Einschaltzyklen" });
		assertEquals("Einschaltzyklen", ScriptEngineStrings.Get("SMARTAttribute_12"));
	}
}
