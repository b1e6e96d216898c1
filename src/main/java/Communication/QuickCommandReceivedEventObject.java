package Communication;

import Communication.Tcp.RequestResponseLink;

/**
 * A quick command that came in: its name, its bytes, the serializer that reads them (the router's
 * QuickCommandSerializer) and the link its response goes back by.
 */
public class QuickCommandReceivedEventObject
{
	private final String __Command;
	private final byte[] __ByteData;
	/**
	 * Kept as Object; the listener casts it to the type TcpPacketManager was initialized with.
	 */
	private final Object __Serializer;
	private final RequestResponseLink __Link;

	public QuickCommandReceivedEventObject(String command, byte[] byteData, Object serializer, RequestResponseLink link)
	{
		__Command = command;
		// Holds the whole frame, name included, as given.
		__ByteData = byteData;
		__Serializer = serializer;
		__Link = link;
	}

	public String Command()
	{
		return __Command;
	}

	public byte[] ByteData()
	{
		return __ByteData;
	}

	public Object Serializer()
	{
		return __Serializer;
	}

	public RequestResponseLink RequestResponseLink()
	{
		return __Link;
	}
}
