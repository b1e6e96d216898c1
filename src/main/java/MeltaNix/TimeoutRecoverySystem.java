package MeltaNix;

import DalmeTix.Enums.IntermediateType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ReadWriteable;

import Common.AtolaLogger;
import Common.Block;
import Common.Enums.ATAResult;

import ScriptEngine.ScriptHelper;

/**
 * Brings a device back after a read timed out: a reset first, then power cycles of its port
 * through the GPIO board up to the limit.
 */
public class TimeoutRecoverySystem
{
	/**
	 * This is how long the port stays unpowered before it is switched back on.
	 */
	private static final long POWER_OFF_TIME_MS = 2000L;

	private final ReadWriteable __Device;
	private int __ConsecutivePowerCycles;
	private final int __MaxPowerCycles;
	private final int __RecoveryTimeout;
	private final int __ReadyTimeoutAfterPowerCycle;
	private final Loggable __Log;
	private final GPIOMediator __Gpio;
	private StopCheckable __StopChecker;

	public TimeoutRecoverySystem(ReadWriteable device, int consecutivePowerCycles,
			int maxPowerCycles, int recoveryTimeout, int readyTimeoutAfterPowerCycle, Loggable log,
			GPIOMediator gpio)
	{
		__Device = device;
		// The count only grows here, so the limit applies across all recoveries of the operation,
		// not per timeout.
		__ConsecutivePowerCycles = consecutivePowerCycles;
		__MaxPowerCycles = maxPowerCycles;
		__RecoveryTimeout = recoveryTimeout;
		__ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
		__Log = log;
		__Gpio = gpio;
	}

	public void SetStopChecker(StopCheckable stopChecker)
	{
		__StopChecker = stopChecker;
	}

	public int ConsecutivePowerCycles()
	{
		return __ConsecutivePowerCycles;
	}

	private boolean IsStopped()
	{
		return __StopChecker != null && __StopChecker.IsStopped();
	}

	/**
	 * Returns false when the device does not come back or the process is stopped.
	 */
	public boolean CheckTimeout(Block block)
	{
		// A stopped operation gets no recovery at all, not even a reset.
		if (IsStopped())
		{
			return false;
		}
		AtolaLogger.Write("Timeout at " + block + ": resetting the device");
		__Device.Reset();
		// If the device is ready after the reset alone, no power cycle is made or counted.
		if (__Device.WaitRDY(__RecoveryTimeout) == ATAResult.ataOk)
		{
			return true;
		}
		// Each cycle raises the count, so with a limit of 3 and a starting count of 1 at most two
		// cycles follow. A count at or above the limit skips straight to failure.
		while (__ConsecutivePowerCycles < __MaxPowerCycles && !IsStopped())
		{
			// Error count 0, since a timeout rather than read errors caused this cycle.
			if (MakePowerCycle(0, true))
			{
				return true;
			}
		}
		AtolaLogger.Write("Device did not recover from the timeout at " + block);
		return false;
	}

	/**
	 * Switches the port of the device off and on and waits until it is ready; a cycle made for a
	 * timeout counts against the consecutive limit.
	 */
	public boolean MakePowerCycle(int errorCount, boolean forTimeout)
	{
		int port = __Device.Channel().PortNumber();
		AtolaLogger.Write(String.format("Power cycle of port %d (%d errors)", port, errorCount));
		// The log line comes only after power is back on.
		__Gpio.SetPower(port, false);
		ScriptHelper.ThreadSleep(POWER_OFF_TIME_MS);
		__Gpio.SetPower(port, true);
		__Log.AddLogLine(IntermediateType.ActionOnErrorsPowerCycle, errorCount);
		if (forTimeout)
		{
			__ConsecutivePowerCycles++;
		}
		// The counter has risen even when the device then fails to get ready.
		return __Device.WaitRDY(__ReadyTimeoutAfterPowerCycle) == ATAResult.ataOk;
	}
}
