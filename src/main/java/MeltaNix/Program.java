package MeltaNix;

import DalmeTix.System.DeviceRecognizer;

/**
 * The unit server's start: the controllers of the unit's ports, a mediator over them, and the core
 * that serves the client until the process ends.
 */
public final class Program
{
	public static void main(String[] args) throws Exception
	{
		final UnitCore core = UnitCore.Instance();
		core.Initialize(new DrivesMediator(DeviceRecognizer.FindControllers()), null);
		// Stop runs when the JVM shuts down, closing the router and then the drives mediator.
		Runtime.getRuntime().addShutdownHook(new Thread(core::Stop));
	}
}
