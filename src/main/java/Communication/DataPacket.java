package Communication;

/**
 * A packet in the form the formatter writes to the wire and reads from it.
 */
public class DataPacket
{
	/**
	 * Package-private, so the adapter and the formatter in this package read the fields directly.
	 */
	final String __CommandName;
	final byte __ControllerIndex;
	final byte __ChannelIndex;
	final byte __DeviceIndex;
	final boolean __IsException;
	final Object[] __Parameters;

	DataPacket(String name, byte controller, byte channel, byte device, boolean isException, Object[] parameters)
	{
		__CommandName = name;
		__ControllerIndex = controller;
		__ChannelIndex = channel;
		__DeviceIndex = device;
		__IsException = isException;
		// The array is held as given, not copied.
		__Parameters = parameters;
	}
}
