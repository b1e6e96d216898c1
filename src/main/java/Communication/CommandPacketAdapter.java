/*
 * Converts packets field by field, passing the same six fields in the same order in each
 * direction.
 */
package Communication;

/**
 * Converts between the router's CommandPacket and the wire's DataPacket.
 */
public class CommandPacketAdapter
{
	public DataPacket TransformToDataPacket(CommandPacket command)
	{
		return new DataPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
				command.DeviceIndex(), command.IsException(), command.Parameters());
	}

	public CommandPacket TransformToCommandPacket(DataPacket packet)
	{
		// Reads the package-private fields directly, which works because both classes share a
		// package.
		return new CommandPacket(packet.__CommandName, packet.__ControllerIndex, packet.__ChannelIndex,
				packet.__DeviceIndex, packet.__IsException, packet.__Parameters);
	}
}
