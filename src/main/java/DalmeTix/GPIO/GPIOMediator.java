package DalmeTix.GPIO;

import UnitHardware.GpioBoard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The unit's GPIO board: per-port power through its bulk endpoints, the unit-ready light, and who
 * (server or client) is using the board just now. Power changes go to the attached handlers.
 */
public final class GPIOMediator
{
	/** The port of the source drive. */
	public static final int SOURCE_PORT = 0;
	private static final int TIMEOUT = 1000;
	/**
	 * Created once when the class loads, so the board listener is registered only once for the
	 * process.
	 */
	private static final GPIOMediator __Instance = new GPIOMediator();

	/**
	 * Copy-on-write, so handlers can be attached or cleared while PowerChanged is iterating,
	 * without locks.
	 */
	private final List<IGPIOEventHandler> __Handlers = new CopyOnWriteArrayList<IGPIOEventHandler>();
	/**
	 * Volatile, so other threads see a change without locking.
	 */
	private volatile boolean __ServerOperation;
	private volatile boolean __ClientOperation;

	private GPIOMediator()
	{
		// From here on, GpioBoard reports power changes to PowerChanged.
		GpioBoard.SetListener(this::PowerChanged);
	}

	public static GPIOMediator Instance()
	{
		return __Instance;
	}

	/**
	 * Called by GpioBoard. Handlers run in the order they were attached, on the thread that
	 * reports the change.
	 */
	private void PowerChanged(int port, boolean on)
	{
		for (IGPIOEventHandler handler : __Handlers)
		{
			handler.OnPowerChanged(port, on);
		}
	}

	/**
	 * Duplicates are not filtered, so a handler attached twice is called twice per change.
	 */
	public void AttachEventHander(IGPIOEventHandler handler)
	{
		__Handlers.add(handler);
	}

	/** The board answers on its endpoints. */
	public boolean IsInitialized()
	{
		// Does a full bulk read of the report. An error and a zero-byte read both give false.
		return Report() != null;
	}

	public void SetUnitReady(boolean ready)
	{
		// Throws IllegalStateException when the board does not take all 3 bytes of the frame.
		Write(3, 0, ready);
	}

	public void ResetOperations()
	{
		// Clears both flags at once, even while an operation is still running.
		__ServerOperation = false;
		__ClientOperation = false;
	}

	public boolean IsServerOperationPerforming()
	{
		return __ServerOperation;
	}

	public boolean IsClientOperationPerforming()
	{
		return __ClientOperation;
	}

	public void SetClientOperationPerforming(boolean value)
	{
		__ClientOperation = value;
	}

	/** Bytes read, or a negative libusb error. */
	public int UsbBulkRead(int device, int endPoint, byte[] bytes, int size, int timeout)
	{
		return GpioBoard.BulkRead(device, endPoint, bytes, size);
	}

	/** Bytes written, or a negative libusb error. */
	public int UsbBulkWrite(int device, int endPoint, byte[] bytes, int size, int timeout)
	{
		return GpioBoard.BulkWrite(device, endPoint, bytes, size);
	}

	/** Detaches the handlers. */
	public void Stop()
	{
		__Handlers.clear();
	}

	/** Switches a port's power (a server operation while it lasts). */
	public void SetPower(int port, boolean on)
	{
		// Set before the write and cleared in finally, so a failed write still clears it.
		__ServerOperation = true;
		try
		{
			Write(1, port, on);
		}
		finally
		{
			__ServerOperation = false;
		}
	}

	public boolean Power(int port)
	{
		byte[] report = Report();
		// The report's last byte is not a port, so valid ports run from 0 to length - 2. Any other
		// port reads as off.
		return report != null && port >= 0 && port < report.length - 1 && report[port] != 0;
	}

	/** Number of ports the board switches. */
	public int PortCount()
	{
		byte[] report = Report();
		// For example, a 5-byte report gives 4 ports. When the board does not answer, the count is
		// 0.
		return report == null ? 0 : report.length - 1;
	}

	public boolean SourceDevicePower()
	{
		return Power(SOURCE_PORT);
	}

	private void Write(int command, int port, boolean on)
	{
		// Three-byte frame: command, port, then 1 for on or 0 for off. The port is cast to a byte.
		byte[] bytes = { (byte) command, (byte) port, (byte) (on ? 1 : 0) };
		int result = UsbBulkWrite(GpioBoard.DEVICE, GpioBoard.ENDPOINT_OUT, bytes, bytes.length, TIMEOUT);
		// A short write and a negative error both throw.
		if (result != bytes.length)
		{
			throw new IllegalStateException("GPIO board write failed: " + result);
		}
	}

	private byte[] Report()
	{
		// 256 bytes is the largest report taken. The copy trims it to the bytes actually read.
		byte[] bytes = new byte[256];
		int n = UsbBulkRead(GpioBoard.DEVICE, GpioBoard.ENDPOINT_IN, bytes, bytes.length, TIMEOUT);
		// A zero-byte read counts as no answer, the same as an error.
		return n > 0 ? java.util.Arrays.copyOf(bytes, n) : null;
	}
}
