package Communication;

/**
 * A command, or its response, as the router handles it: name, the indices of the device it is for,
 * whether it reports an exception, and its parameters.
 */
public class CommandPacket
{
	private final String __CommandName;
	private final byte __ControllerIndex;
	private final byte __ChannelIndex;
	private final byte __DeviceIndex;
	private final boolean __IsException;
	private final Object[] __Parameters;

	public CommandPacket(String name, Object[] parameters)
	{
		this(name, (byte) 0, (byte) 0, (byte) 0, false, parameters);
	}

	/**
	 * The name must be non-empty. Null parameters become an empty array, so Parameters never
	 * returns null.
	 */
	public CommandPacket(String name, byte controller, byte channel, byte device, boolean isException, Object[] parameters)
	{
		if (name == null || name.isEmpty())
			throw new IllegalArgumentException("name");

		__CommandName = name;
		__ControllerIndex = controller;
		__ChannelIndex = channel;
		__DeviceIndex = device;
		__IsException = isException;
		__Parameters = parameters == null ? new Object[0] : parameters;
	}

	/**
	 * The response to a request: its name and indices, no exception.
	 */
	public CommandPacket(CommandPacket request, Object[] parameters)
	{
		// The reply carries the request's name and indices, and its exception flag is always
		// false.
		this(request.__CommandName, request.__ControllerIndex, request.__ChannelIndex, request.__DeviceIndex, false, parameters);
	}

	public String CommandName()
	{
		return __CommandName;
	}

	public byte ControllerIndex()
	{
		return __ControllerIndex;
	}

	public byte ChannelIndex()
	{
		return __ChannelIndex;
	}

	public byte DeviceIndex()
	{
		return __DeviceIndex;
	}

	public boolean IsException()
	{
		return __IsException;
	}

	/**
	 * Returns the held array, not a copy.
	 */
	public Object[] Parameters()
	{
		return __Parameters;
	}
}
