package UnitHardware;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for the unit's GPIO board (USB device 62240): it switches the power of each drive port.
 * Bulk OUT endpoint 0x01 takes 3-byte commands (1 port on: power; 3 ready 0: unit-ready light),
 * bulk IN endpoint 0x81 gives one byte per port (1 powered) and then the ready light. A power
 * change is reported to the listener, as the board's interrupt endpoint would.
 */
public final class GpioBoard
{
	public static final int DEVICE = 62240, ENDPOINT_OUT = 0x01, ENDPOINT_IN = 0x81;
	private static final int ERROR_IO = -1, ERROR_NO_DEVICE = -4;
	private static BiConsumer<Integer, Boolean> __Listener;
	private static boolean __Ready;

	private GpioBoard()
	{
	}

	public static boolean Present()
	{
		return Boolean.parseBoolean(System.getProperty("unit.gpio", "true"));
	}

	public static synchronized void SetListener(BiConsumer<Integer, Boolean> listener)
	{
		__Listener = listener;
	}

	public static int BulkWrite(int device, int endPoint, byte[] bytes, int size)
	{
		if (!Present() || device != DEVICE)
		{
			return ERROR_NO_DEVICE;
		}
		if (endPoint != ENDPOINT_OUT || size % 3 != 0)
		{
			return ERROR_IO;
		}
		List<NativePort> ports = NativeLibrary.Ports();
		for (int i = 0; i < size; i += 3)
		{
			int port = bytes[i + 1];
			boolean on = bytes[i + 2] != 0;
			if (bytes[i] == 3)
			{
				__Ready = on;
			}
			else if (bytes[i] != 1 || port < 0 || port >= ports.size())
			{
				return ERROR_IO;
			}
			else if (ports.get(port).Powered() != on)
			{
				ports.get(port).SetPower(on);
				BiConsumer<Integer, Boolean> listener;
				synchronized (GpioBoard.class)
				{
					listener = __Listener;
				}
				if (listener != null)
				{
					listener.accept(port, on);
				}
			}
		}
		return size;
	}

	public static int BulkRead(int device, int endPoint, byte[] bytes, int size)
	{
		if (!Present() || device != DEVICE)
		{
			return ERROR_NO_DEVICE;
		}
		if (endPoint != ENDPOINT_IN)
		{
			return ERROR_IO;
		}
		List<NativePort> ports = NativeLibrary.Ports();
		byte[] report = new byte[ports.size() + 1];
		for (int i = 0; i < ports.size(); i++)
		{
			report[i] = (byte) (ports.get(i).Powered() ? 1 : 0);
		}
		report[ports.size()] = (byte) (__Ready ? 1 : 0);
		int n = Math.min(size, Math.min(bytes.length, report.length));
		System.arraycopy(report, 0, bytes, 0, n);
		return n;
	}
}
