package Communication;

/**
 * A router that handles some commands before the main one.
 */
public interface IOtherCommandPacketRouter
{
	/**
	 * @return null when not handled; a CommandPacket to answer with; anything else when handled without answer.
	 */
	Object Route(CommandPacket command);

	boolean IsCommandOverriden(String commandName);

	/**
	 * Builds a packet from a quick command's raw bytes; may throw on data it cannot read.
	 */
	CommandPacket QuickCommandDeserialize(String commandName, byte[] data) throws Exception;
}
