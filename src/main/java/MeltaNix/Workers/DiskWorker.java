package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import MeltaNix.Loggable;
import MeltaNix.TimeoutRecoverySystem;

import java.util.Collection;

/**
 * What the disk workers share: the disk, the stop flag, a Stop that waits for the thread, and
 * reads that take a timed-out sector through reset and power-cycle recovery.
 */
abstract class DiskWorker extends Thread implements IDiskWorker, Loggable
{
	protected static final int SECTOR = 512;
	/** Sectors per read or write. */
	protected static final int BLOCK_SIZE = 2048;
	protected static final int TIMEOUT = 20000;
	/** Stands for an unreadable sector where its data is hashed. */
	protected static final CopyBuffer ZERO_SECTOR = new CopyBuffer(SECTOR);
	private static final int RECOVERY_TIMEOUT = 10000;

	protected final ATADisk __Disk;
	/** Guards the queues and results of the worker; waits on it are short polls. */
	protected final Object __Lock = new Object();
	protected volatile boolean __Stopped;
	protected volatile boolean __Finished;
	private final short __MaxPowerCycles;
	private final int __ReadyTimeoutAfterPowerCycle;
	/**
	 * Reset by every good read and passed into recovery, so power cycles count only while timeouts
	 * follow each other without a good read.
	 */
	private int __ConsecutivePowerCycles;

	/** Takes what a read gives: readable runs (the sink frees the buffer) and unreadable sectors. */
	protected interface ReadSink
	{
		void Good(CopyBuffer buffer, long lba, int count);

		void Bad(long lba, DiskResult result);
	}

	protected DiskWorker(String name, ATADisk disk, short maxPowerCycles, int readyTimeoutAfterPowerCycle)
	{
		super(name);
		if (disk == null)
		{
			throw new IllegalArgumentException("disk");
		}
		__Disk = disk;
		__MaxPowerCycles = maxPowerCycles;
		__ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
	}

	protected abstract void Work();

	@Override
	public final void run()
	{
		try
		{
			Work();
		}
		catch (Throwable e)
		{
			// Any throwable ends up here, and the finally block still sets __Finished, so a failed
			// run reports itself as finished.
			AtolaLogger.WriteError(e);
		}
		finally
		{
			synchronized (__Lock)
			{
				__Finished = true;
				__Lock.notifyAll();
			}
		}
	}

	/** Stops the work and waits until the thread has ended. */
	@Override
	public void Stop()
	{
		__Stopped = true;
		// Aborting lets a command that is blocked in the disk return, so the thread can see
		// __Stopped.
		__Disk.AbortCurrentOperation();
		synchronized (__Lock)
		{
			__Lock.notifyAll();
		}
		try
		{
			// Stop called from the worker's own thread skips join, which would otherwise wait on
			// itself forever.
			if (Thread.currentThread() != this)
			{
				join();
			}
		}
		catch (InterruptedException e)
		{
			AtolaLogger.Write(e);
		}
		// Cleared only after the thread has ended, so the abort cannot reach a command of this
		// worker.
		__Disk.CancelAbortCurrentOperation();
	}

	@Override
	public boolean IsStopped()
	{
		return __Stopped;
	}

	@Override
	public ReadWriteable Device()
	{
		return __Disk;
	}

	@Override
	public void AddLogLine(IntermediateResult result)
	{
		AtolaLogger.Write(getName() + ": " + result);
	}

	@Override
	public void AddLogLine(IntermediateType type, int sectorCount)
	{
		AtolaLogger.Write(getName() + ": " + type + " " + sectorCount);
	}

	/** Waits a little on __Lock, which the caller holds. */
	protected void Pause()
	{
		try
		{
			__Lock.wait(10);
		}
		catch (InterruptedException e)
		{
			// An interrupt is treated as a stop request.
			__Stopped = true;
		}
	}

	/** Waits (holding __Lock) while the collection holds max entries, unless stopped. */
	protected void WaitForRoom(Collection<?> results, int max)
	{
		while (results.size() >= max && !__Stopped)
		{
			Pause();
		}
	}

	/** Called before each read; a worker that can be suspended waits here. */
	protected void BeforeRead()
	{
	}

	protected static void Free(CopyBuffer buffer, int consumers)
	{
		for (int i = 0; i < consumers; i++)
		{
			CopyBufferManager.Instance().Free(buffer);
		}
	}

	/**
	 * Reads count sectors from lba in blocks, each buffer read for consumers. A block with an error
	 * hands on its readable head, then the failing sector as bad, and goes on after it. A timed-out
	 * sector goes through recovery first; when the disk does not come back the worker stops.
	 *
	 * @return false when the worker stopped.
	 */
	protected boolean ReadRange(ATADisk disk, int consumers, long lba, long count, ReadSink sink)
	{
		long end = lba + count;
		// Sectors per read come from the copy buffer size, clamped to 1..BLOCK_SIZE. A 1 MiB
		// buffer gives 2048, and a buffer smaller than one sector still gives 1.
		int block = Math.max(1, Math.min(BLOCK_SIZE, CopyBufferManager.Instance().BufferSize() / SECTOR));
		while (lba < end && !__Stopped)
		{
			BeforeRead();
			int n = (int) Math.min(block, end - lba);
			CopyBuffer buffer;
			try
			{
				buffer = disk.ReadSectors(consumers, lba, n, IOMode.DMA, TIMEOUT, false);
			}
			catch (ATADeviceException e)
			{
				AtolaLogger.Write(e);
				__Stopped = true;
				break;
			}
			DiskResult result = buffer.DiskResult();
			if (result == DiskResult.Ok)
			{
				__ConsecutivePowerCycles = 0;
				sink.Good(buffer, lba, n);
				lba += n;
				continue;
			}
			DiskResultWithData data = buffer.Result();
			// On Error, LongResult is taken as the failing LBA. Otherwise the bytes processed give
			// the readable head.
			long good = result == DiskResult.Error ? data.LongResult() - lba : data.BytesProcessed() / SECTOR;
			// The clamp to 0..n-1 always leaves at least one sector to report as bad and keeps the
			// head inside the block.
			good = Math.max(0, Math.min(n - 1, good));
			if (good > 0)
			{
				sink.Good(buffer, lba, (int) good);
			}
			else
			{
				Free(buffer, consumers);
			}
			lba += good;
			// Aborted, a stop, or a timeout that recovery cannot clear ends the read without
			// reporting the sector as bad.
			if (result == DiskResult.Aborted || __Stopped || (result == DiskResult.Timeout && !Recover(disk, lba)))
			{
				__Stopped = true;
				break;
			}
			// For a block at 1000 that fails at 1003, sectors 1000..1002 are good, 1003 is bad,
			// and the next read starts at 1004.
			sink.Bad(lba++, result);
		}
		return !__Stopped;
	}

	/** Recovery after a timeout at lba: false when the disk was powered off or does not come back. */
	protected boolean Recover(ATADisk disk, long lba)
	{
		// A disk with no power on its channel is not recovered.
		if (!disk.GetPowerOnChannel())
		{
			AddLogLine(IntermediateType.DiskPoweredOff, 0);
			return false;
		}
		TimeoutRecoverySystem trs = new TimeoutRecoverySystem(disk, __ConsecutivePowerCycles, __MaxPowerCycles,
				RECOVERY_TIMEOUT, __ReadyTimeoutAfterPowerCycle, this, GPIOMediator.Instance());
		trs.SetStopChecker(this::IsStopped);
		boolean recovered = trs.CheckTimeout(new Block(lba, 1));
		// The count carries over to the next timeout's recovery.
		__ConsecutivePowerCycles = trs.ConsecutivePowerCycles();
		return recovered;
	}
}
