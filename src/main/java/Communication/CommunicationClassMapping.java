package Communication;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs of class names: the server's and the client's, for the classes whose values go over the wire.
 * Unmapped classes keep their own name.
 */
public final class CommunicationClassMapping
{
	private static final ConcurrentHashMap<String, String> __ToClient = new ConcurrentHashMap<String, String>();
	private static final ConcurrentHashMap<String, String> __ToServer = new ConcurrentHashMap<String, String>();

	private CommunicationClassMapping()
	{
	}

	/**
	 * @throws CommunicationException when a name is empty or already mapped to another one
	 */
	public static synchronized void Map(String serverClass, String clientClass) throws CommunicationException
	{
		// Null and empty names are rejected alike, in either position.
		if (serverClass == null || serverClass.isEmpty() || clientClass == null || clientClass.isEmpty())
			throw new CommunicationException("Empty class name in mapping");

		// Both directions are checked, so each name pairs with one other; mapping the same pair
		// again is accepted.
		String client = __ToClient.get(serverClass);
		String server = __ToServer.get(clientClass);

		if ((client != null && !client.equals(clientClass)) || (server != null && !server.equals(serverClass)))
			throw new CommunicationException("Class already mapped: " + serverClass + " / " + clientClass);

		// Both puts happen under the class lock, but the readers take no lock and may briefly see
		// one direction without the other.
		__ToClient.put(serverClass, clientClass);
		__ToServer.put(clientClass, serverClass);
	}

	public static String ClientName(String serverClass)
	{
		return __ToClient.getOrDefault(serverClass, serverClass);
	}

	public static String ServerName(String clientClass)
	{
		return __ToServer.getOrDefault(clientClass, clientClass);
	}
}
