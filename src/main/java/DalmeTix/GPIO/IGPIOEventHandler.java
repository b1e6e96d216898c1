package DalmeTix.GPIO;

/** Told of every power change of a port of the GPIO board. */
public interface IGPIOEventHandler
{
	/**
	 * port is the board port and on is its new power state.
	 */
	void OnPowerChanged(int port, boolean on);
}
