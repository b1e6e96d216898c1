package Hashing.Calculators;

import Common.AtolaLogger;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * A thread that runs the digest work handed to it, in the order handed. Work handed before
 * start() runs on the caller's thread when someone waits for it, work handed after Stop at once.
 */
public abstract class CalculatorThread extends Thread implements Executor
{
	/**
	 * Guarded by this, as are the counters and __Stopping. This is also the Thread object, so
	 * join() waits on the same monitor.
	 */
	private final ArrayDeque<Runnable> __Queue = new ArrayDeque<>();
	/** How many pieces of work were handed, and how many have run. */
	private long __Handed, __Ran;
	private boolean __Stopping;

	protected CalculatorThread(String name)
	{
		super(name);
		setDaemon(true);
	}

	@Override
	public void execute(Runnable work)
	{
		synchronized (this)
		{
			__Queue.add(work);
			__Handed++;
			// Wakes the run loop waiting in RunNext.
			notifyAll();
			// Once stopping, the thread may already have ended, so WaitForWork runs this work on
			// the caller before execute returns.
			if (!__Stopping)
			{
				return;
			}
		}
		WaitForWork();
	}

	@Override
	public void run()
	{
		// Ends on an empty queue after Stop, or on an interrupt. Work left over then runs on the
		// caller in WaitForWork.
		while (RunNext(true))
		{
		}
	}

	/**
	 * Runs the next piece of work; when wait is set, waits for one unless stopping.
	 *
	 * @return false when there is nothing more to run.
	 */
	private boolean RunNext(boolean wait)
	{
		Runnable work;
		synchronized (this)
		{
			// When stopping, the loop no longer waits. It drains what is queued, then poll gives
			// null and the thread ends.
			while (wait && __Queue.isEmpty() && !__Stopping)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
			work = __Queue.poll();
			if (work == null)
			{
				return false;
			}
		}
		try
		{
			work.run();
		}
		catch (Throwable e)
		{
			// A failing piece is logged, and the next one still runs.
			AtolaLogger.WriteError(e);
		}
		finally
		{
			synchronized (this)
			{
				// Counted even when the work threw, so waiters are never left short.
				__Ran++;
				notifyAll();
			}
		}
		return true;
	}

	/** Waits until all work handed so far has run. */
	protected void WaitForWork()
	{
		long handed;
		synchronized (this)
		{
			// Only work handed before this call is waited for, not work handed meanwhile.
			handed = __Handed;
			while (isAlive() && __Ran < handed)
			{
				try
				{
					// The timed wait rechecks isAlive, so a thread that ended with work left does
					// not keep the caller waiting.
					wait(10);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
		// With no live thread, the rest runs here on the caller, in order.
		while (!isAlive() && Ran() < handed && RunNext(false))
		{
		}
	}

	private synchronized long Ran()
	{
		return __Ran;
	}

	/** Runs all work handed so far and ends the thread. */
	public void Stop()
	{
		synchronized (this)
		{
			__Stopping = true;
			notifyAll();
		}
		try
		{
			// The thread drains its queue first. Anything handed after it ended then runs inline
			// in WaitForWork.
			join();
		}
		catch (InterruptedException e)
		{
			AtolaLogger.WriteError(e);
		}
		WaitForWork();
	}

	protected synchronized boolean IsStopping()
	{
		return __Stopping;
	}
}
