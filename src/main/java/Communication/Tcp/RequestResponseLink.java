package Communication.Tcp;

import Common.ByteArrayList;
import Communication.DataPacket;

/**
 * Ties a request to the connection it came by; the response set here goes back by that connection.
 */
public class RequestResponseLink
{
	final TcpPacketManager.Connection __Connection;
	private DataPacket __ResponsePacket;
	private ByteArrayList __Response;

	RequestResponseLink(TcpPacketManager.Connection connection)
	{
		__Connection = connection;
	}

	/**
	 * Setting one kind of response clears the other, so Send uses only the one set last.
	 */
	public void SetResponsePacket(DataPacket packet)
	{
		__ResponsePacket = packet;
		__Response = null;
	}

	public void SetResponse(ByteArrayList response)
	{
		__Response = response;
		__ResponsePacket = null;
	}

	DataPacket ResponsePacket()
	{
		return __ResponsePacket;
	}

	ByteArrayList Response()
	{
		return __Response;
	}
}
