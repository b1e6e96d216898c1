package ComPort;

import Common.IDataReceivedHandler;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The unit's serial port for the client (8 data bits, no parity, one stop bit). Text goes as ISO-8859-1, one byte a
 * character. What arrives is kept until read; the handler's DataReceived is called on each arrival that leaves at least
 * ReceiveThreshold bytes waiting.
 * The port name starts as the setting unit.com.port; a new name or baud rate applies at the next Open.
 */
public class SerialPortMediator
{
	private final IDataReceivedHandler __Handler;
	/**
	 * Read once per instance from the setting; SetPortName replaces it, and the new name applies
	 * at the next Open.
	 */
	private volatile String __PortName = System.getProperty("unit.com.port", "/dev/ttyS0");
	private volatile int __BaudRate = 9600;
	private volatile int __ReceiveThreshold = 1;
	private SerialPort __Port;
	/** Bytes received and not read yet; also the lock for reading. */
	private final ByteArrayOutputStream __Received = new ByteArrayOutputStream();

	public SerialPortMediator(IDataReceivedHandler handler)
	{
		__Handler = handler;
	}

	public synchronized void Open() throws SerialPortException
	{
		// A second Open throws instead of replacing the port in use.
		if (IsOpen())
			throw new SerialPortException("Port " + __PortName + " is already open");
		SerialPort port = SerialPort.getCommPort(__PortName);
		// Parameters are set before openPort so the port opens with them.
		port.setComPortParameters(__BaudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		if (!port.openPort())
			throw new SerialPortException("Cannot open port " + __PortName + " (error " + port.getLastErrorCode() + ")");
		// Drops bytes left from an earlier session before the new listener can add any.
		synchronized (__Received)
		{
			__Received.reset();
		}
		port.addDataListener(new SerialPortDataListener()
		{
			@Override
			public int getListeningEvents()
			{
				return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
			}

			@Override
			public void serialEvent(SerialPortEvent event)
			{
				Received(event.getReceivedData());
			}
		});
		// Set only after openPort succeeded, so IsOpen stays false when opening fails.
		__Port = port;
	}

	public synchronized void Close()
	{
		if (__Port == null)
			return;
		// The listener goes first so no callback adds data while or after the port closes.
		__Port.removeDataListener();
		__Port.closePort();
		__Port = null;
	}

	public void Stop()
	{
		Close();
	}

	public synchronized boolean IsOpen()
	{
		return __Port != null && __Port.isOpen();
	}

	public String PortName()
	{
		return __PortName;
	}

	public void SetPortName(String value)
	{
		__PortName = value;
	}

	public int BaudRate()
	{
		return __BaudRate;
	}

	public void SetBaudRate(int value)
	{
		__BaudRate = value;
	}

	public int ReceiveThreshold()
	{
		return __ReceiveThreshold;
	}

	public void SetReceiveThreshold(int value)
	{
		// Below 1 the handler would fire even with nothing waiting.
		if (value < 1)
			throw new IllegalArgumentException("ReceiveThreshold must be at least 1");
		__ReceiveThreshold = value;
	}

	/**
	 * @return the text waiting to be read, without waiting for more
	 */
	public String Read() throws SerialPortException
	{
		return new String(ReadBytes(0), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Waits up to timeout ms for data and returns what is there (nothing, if none came); 0 does not wait.
	 */
	public byte[] ReadBytes(int timeout) throws SerialPortException
	{
		OpenPort();
		long deadline = System.currentTimeMillis() + timeout;
		synchronized (__Received)
		{
			try
			{
				// Loops because wait can return early; each pass waits only for the time left. A
				// timeout of 0 or less skips waiting.
				for (long wait; __Received.size() == 0 && (wait = deadline - System.currentTimeMillis()) > 0; )
					__Received.wait(wait);
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt flag set and returns what has arrived so far.
				Thread.currentThread().interrupt();
			}
			// Hands over everything waiting and empties the store. With nothing waiting this is an
			// empty array.
			byte[] data = __Received.toByteArray();
			__Received.reset();
			return data;
		}
	}

	private void Received(byte[] data)
	{
		boolean notify;
		synchronized (__Received)
		{
			__Received.writeBytes(data);
			// Wakes ReadBytes callers blocked on this lock.
			__Received.notifyAll();
			// Counts all bytes waiting, not only this arrival. With threshold 4, arrivals of 2
			// then 3 bytes call the handler on the second (5 waiting).
			notify = __Received.size() >= __ReceiveThreshold;
		}
		// Called outside the lock so a slow handler does not hold back readers.
		if (notify)
			__Handler.DataReceived();
	}

	public void Write(String data) throws SerialPortException
	{
		WriteBytes(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void WriteBytes(byte[] data) throws SerialPortException
	{
		SerialPort port = OpenPort();
		// A short write counts as a failure.
		if (port.writeBytes(data, data.length) != data.length)
			throw new SerialPortException("Cannot write port " + __PortName + " (error " + port.getLastErrorCode() + ")");
	}

	private synchronized SerialPort OpenPort() throws SerialPortException
	{
		if (!IsOpen())
			throw new SerialPortException("Port " + __PortName + " is not open");
		return __Port;
	}
}
