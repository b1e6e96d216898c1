package DalmeTix.Threading;

import DalmeTix.ReadWriteable;

/** A process that works on one device on its own thread. */
public interface IDiskWorker extends Runnable
{
	/**
	 * Asks the worker to stop; IsStopped reports whether it has.
	 */
	void Stop();

	boolean IsStopped();

	ReadWriteable Device();
}
