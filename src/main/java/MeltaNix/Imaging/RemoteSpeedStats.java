package MeltaNix.Imaging;

/**
 * The speed of one device of an imaging (sent to the client in IGSS): how many reads or writes it
 * made, their mean and last time in microseconds, and the operations per second that gives.
 */
public class RemoteSpeedStats
{
	private String __Device;
	private long __Operations;
	private long __AverageTime;
	private long __LastTime;
	private double __OperationsPerSecond;

	public RemoteSpeedStats(String device, long operations, long totalTime, long lastTime)
	{
		__Device = device;
		__Operations = operations;
		// Integer division in microseconds, so 3 operations over 1000 µs give 333. With no
		// operations the mean is 0 rather than a division by zero.
		__AverageTime = operations == 0 ? 0 : totalTime / operations;
		__LastTime = lastTime;
		// Times are in microseconds, so 1e6 scales to seconds: 4 operations in 2000 µs give 2000
		// per second. A zero total gives 0.
		__OperationsPerSecond = totalTime == 0 ? 0 : operations * 1e6 / totalTime;
	}

	public long AverageTime()
	{
		return __AverageTime;
	}

	public double OperationsPerSecond()
	{
		return __OperationsPerSecond;
	}
}
