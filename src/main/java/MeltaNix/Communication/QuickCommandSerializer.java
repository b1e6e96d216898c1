package MeltaNix.Communication;

import Common.ATAResultWithData;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;

import java.util.Map;

/**
 * The quick commands and answers: each method names the layout of its packet (the parameters' count and
 * types, checked for the server's packets and the client's answers) and shares the formatter's packet format;
 * the sectors of a CopyBuffer go as plain bytes. A layout entry is a class, or the name of a class that DalmeTix
 * or Hashing hold (null allowed). Null is refused for numbers, booleans and enums. A client's quick request is
 * handed on as it came: the router's handler checks its parameters and answers what is wrong.
 */
public class QuickCommandSerializer
{
	private final BinaryDataFormatter __Formatter;
	private final CommandPacketAdapter __Adapter = new CommandPacketAdapter();

	public QuickCommandSerializer(BinaryDataFormatter formatter)
	{
		if (formatter == null)
			throw new IllegalArgumentException("formatter");

		__Formatter = formatter;
	}

	public BinaryDataFormatter Formatter()
	{
		return __Formatter;
	}

	// Server to client: requests.

	public ByteArrayList TransformFindNextBlockCommandToBytes(CommandPacket command)
	{
		// Layout entries are checked in order: parameter i must fit layout entry i.
		return ToBytes(command, Block.class, Boolean.class, Boolean.class);
	}

	/** DCBP, BP and BPWRT. */
	public ByteArrayList TransformBlockProcessedCommandToBytes(CommandPacket command)
	{
		return ToBytes(command, DiskResult.class, Block.class, Boolean.class, Long.class);
	}

	public ByteArrayList TransformOnProceedToNextPassCommandToBytes(CommandPacket command)
	{
		return ToBytes(command, Integer.class, Integer.class, Integer.class, Integer.class, Boolean.class, Boolean.class,
				Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Long.class, Long.class, Long.class,
				Long.class);
	}

	public ByteArrayList TransformNotifyGrowingProgressToBytes(CommandPacket command)
	{
		return ToBytes(command, Byte.class, Byte.class, Long.class);
	}

	public ByteArrayList TransformWriteRemoteTargetsCommandToBytes(CommandPacket command)
	{
		return ToBytes(command, Block.class);
	}

	// Client's answers to the server's requests.

	public CommandPacket TransformBytesToDoubleCheckBlockProcessedCommand(byte[] data)
	{
		return FromBytes(data, Boolean.class);
	}

	public CommandPacket TransformBytesToFindNextBlockCommand(byte[] data)
	{
		return FromBytes(data, Block.class);
	}

	public CommandPacket TransformBytesCommandWithoutParameters(byte[] data)
	{
		return FromBytes(data);
	}

	public CommandPacket TransformBytesToWriteRemoteTargetsCommand(byte[] data)
	{
		return FromBytes(data, DiskResult[].class);
	}

	// Client to server: quick requests.

	/** A request without parameters. */
	public CommandPacket TransformToCommandWithoutParameters(byte[] data)
	{
		return Packet(data);
	}

	/** SVC: location, LBA, count. */
	public CommandPacket TransformBytesToVerifyCommand(byte[] data)
	{
		return Packet(data);
	}

	/** 2: location, LBA, count, mode, timeout, read long. */
	public CommandPacket TransformBytesToReadTimeoutCommand(byte[] data)
	{
		return Packet(data);
	}

	/** 9 and PBIWQ: data, LBA, count. */
	public CommandPacket TransformBytesToWriteCommand(byte[] data)
	{
		return Packet(data);
	}

	/** GR and GW: end point, bytes, size, timeout. */
	public CommandPacket TransformBytesTGPIOCommand(byte[] data)
	{
		return Packet(data);
	}

	/** COPFOT (name, size, preallocate), OEFOT and CFOTC (name). */
	public CommandPacket TransformBytesToFileOnTargetCommands(byte[] data)
	{
		return Packet(data);
	}

	/** GSFM, RS and RSI: location. */
	public CommandPacket TransformBytesToOneOfReadStatusCommands(byte[] data)
	{
		return Packet(data);
	}

	/**
	 * PAC: direction, registers, ready timeout, transfer size; PAC48: the same with two register sets;
	 * PACWUTS: without transfer size. Sector data last when the direction is ddOut.
	 */
	public CommandPacket TransformBytesToProcessAtaCommand(byte[] data, boolean hasTransferSize)
	{
		// The packet is handed on unchecked, whatever hasTransferSize says.
		return Packet(data);
	}

	/** CBWP: start, count, sector size, pattern. */
	public CommandPacket TransformBytesToCompareBlocksWithPattern(byte[] data)
	{
		return Packet(data);
	}

	/** SEWP: location, LBA, count, bytes per sector, fill type, pattern. */
	public CommandPacket TransformBytesToEraseWithPatternCommand(byte[] data)
	{
		return Packet(data);
	}

	/** MS_START: start, end, scan type, timeout. */
	public CommandPacket TransformBytesToMediaScanStartCommand(byte[] data)
	{
		return Packet(data);
	}

	// Server's responses.

	/**
	 * Any packet, in the formatter's format.
	 */
	public ByteArrayList TransformToBytes(CommandPacket command)
	{
		// No layout check is made here; the ToBytes callers check first.
		return new ByteArrayList(__Formatter.Serialize(__Adapter.TransformToDataPacket(command)));
	}

	public ByteArrayList TransformMediaScanFlushResultsCommandToBytes(CommandPacket response)
	{
		return ToBytes(response, ATAResultWithData[].class);
	}

	/** F_FE_R and FLUSH_WW_RES. */
	public ByteArrayList TransformScsiResultsCommandToBytes(CommandPacket response)
	{
		return ToBytes(response, DiskResultWithData[].class);
	}

	public ByteArrayList TransformFlushComparingResultsToBytes(CommandPacket response)
	{
		// Array covariance lets any reference array fit Object[], and null fits both entries.
		return ToBytes(response, Long[].class, Object[].class);
	}

	/**
	 * One Object[]: the results, and the sector count as a Long last.
	 */
	public ByteArrayList TransformFlushCalculateHashResultsToBytes(CommandPacket response)
	{
		// The layout check refuses a packet that does not hold exactly one Object[] parameter.
		Check(response, Object[].class);
		Object[] results = (Object[]) response.Parameters()[0];
		// A null or empty array is refused, as is one whose last element is not a Long.
		if (results == null || results.length == 0 || !(results[results.length - 1] instanceof Long))
			throw new IllegalArgumentException("F_CALC_HASH_RES: the sector count is not last");

		return TransformToBytes(response);
	}

	public ByteArrayList TransformGetLastSectorForHexViewerToBytes(CommandPacket response)
	{
		return ToBytes(response, Long.class, byte[].class);
	}

	public ByteArrayList TransformFlushSignatureFinderResultsToBytes(CommandPacket response)
	{
		return ToBytes(response, Map.class);
	}

	/**
	 * Disk result ordinal, bytes processed, long result, status, error, and the sectors of the CopyBuffer,
	 * which is freed once they are copied.
	 */
	public ByteArrayList TransformReadSectorsCommandToBytes(CommandPacket response)
	{
		Check(response, Byte.class, Integer.class, Long.class, Byte.class, Byte.class, CopyBuffer.class);
		// The code works on a copy of the parameter array, so the response passed in keeps its
		// CopyBuffer entry.
		Object[] parameters = response.Parameters().clone();
		CopyBuffer buffer = (CopyBuffer) parameters[5];

		// A null buffer passes Check and goes out as null.
		if (buffer != null)
		{
			byte[] sectors = new byte[buffer.Size()];
			buffer.Buffer().get(0, sectors);
			parameters[5] = sectors;
			// The buffer is freed here, so the caller must not use it after this call.
			CopyBufferManager.Instance().Free(buffer);
		}
		return TransformToBytes(new CommandPacket(response, parameters));
	}

	/** Result, free space, files. */
	public ByteArrayList TransformListFileOnTargetCommandToBytes(CommandPacket response)
	{
		// A String entry is matched by exact class name; "[L...;" is the JVM's name for an array
		// of that class.
		return ToBytes(response, Object.class, Object.class, "[LDalmeTix.FileOnTargetContainer;");
	}

	public ByteArrayList TransformEraseWithPatternCommandToBytes(CommandPacket response)
	{
		return ToBytes(response, DiskResult.class, Integer.class);
	}

	public ByteArrayList TransformImagingFlushLogCommandToBytes(CommandPacket response)
	{
		return ToBytes(response, "[LDalmeTix.IntermediateResult;");
	}

	public ByteArrayList TransformGetChecksumCalculationStateToBytes(CommandPacket response)
	{
		return ToBytes(response, "[LHashing.DigestState;", Long.class);
	}

	public ByteArrayList TransformGetScriptLog(CommandPacket response)
	{
		return ToBytes(response, "ScriptEngine.ScriptLog");
	}

	private ByteArrayList ToBytes(CommandPacket command, Object... layout)
	{
		Check(command, layout);
		return TransformToBytes(command);
	}

	private CommandPacket FromBytes(byte[] data, Object... layout)
	{
		// The packet is deserialized before it is checked, so an unknown class fails before the
		// layout is looked at.
		CommandPacket command = Packet(data);
		Check(command, layout);
		return command;
	}

	private CommandPacket Packet(byte[] data)
	{
		try
		{
			return __Adapter.TransformToCommandPacket(__Formatter.Deserialize(data));
		}
		catch (ClassNotFoundException e)
		{
			// This is rethrown as IllegalArgumentException, so a bad packet fails with the same
			// exception type as a layout mismatch.
			throw new IllegalArgumentException("Unknown class in packet: " + e.getMessage(), e);
		}
	}

	/**
	 * @throws IllegalArgumentException when the parameters do not fit the layout
	 */
	static void Check(CommandPacket command, Object... layout)
	{
		Object[] parameters = command.Parameters();
		// The count must match exactly; extra parameters are refused as well as missing ones.
		if (parameters.length != layout.length)
			throw new IllegalArgumentException(command.CommandName() + ": " + parameters.length
					+ " parameters instead of " + layout.length);

		for (int i = 0; i < layout.length; i++)
		{
			Object value = parameters[i];
			boolean fits;
			// A name entry matches that exact class only, never a subclass, and always accepts
			// null.
			if (layout[i] instanceof String)
				fits = value == null || value.getClass().getName().equals(layout[i]);
			else
			{
				Class<?> type = (Class<?>) layout[i];
				// A class entry accepts subclasses; null fits unless the type is a Number, Boolean
				// or an enum, e.g. null fits Object.class and Long[].class but not Byte.class.
				fits = value != null ? type.isInstance(value)
						: !(Number.class.isAssignableFrom(type) || type == Boolean.class || type.isEnum());
			}
			if (!fits)
				throw new IllegalArgumentException(command.CommandName() + ": parameter " + i + " is not "
						+ (layout[i] instanceof Class ? ((Class<?>) layout[i]).getSimpleName() : layout[i]) + " but "
						+ (value == null ? "null" : value.getClass().getSimpleName()));
		}
	}
}
