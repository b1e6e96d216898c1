package Communication;

import Communication.Tcp.RequestResponseLink;

/**
 * A command that came in, with the link its response goes back by.
 */
public class CommandReceivedEventObject
{
	private final DataPacket __DataPacket;
	private final RequestResponseLink __Link;

	/**
	 * The link is kept so the response goes back by the connection the request came by.
	 */
	public CommandReceivedEventObject(DataPacket dataPacket, RequestResponseLink link)
	{
		__DataPacket = dataPacket;
		__Link = link;
	}

	public DataPacket GetDataPacket()
	{
		return __DataPacket;
	}

	public RequestResponseLink RequestResponseLink()
	{
		return __Link;
	}
}
