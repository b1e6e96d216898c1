package Communication;

/**
 * What the TCP server hands the requests of the client to.
 */
public interface ICommandListener
{
	/**
	 * Requests of the command channel; the listener answers through the event's link.
	 */
	void CommandReceived(CommandReceivedEventObject eventObject);

	/**
	 * Requests of the information channel.
	 */
	void InformationRequestReceived(CommandReceivedEventObject eventObject);

	/**
	 * @return false when the command has no quick layout; the request is then handled as a plain command.
	 */
	boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject);

	void ConnectionEstablished();
}
