package MeltaNix.Scripts;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;
import ScriptEngine.ScriptDiskInformation;
import ScriptEngine.ScriptLog;
import ScriptEngine.ScriptMethod;

import java.util.HashMap;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Runs a script's code (JavaScript, by the Nashorn JSR-223 engine) on one drive. The script sees:
 * <ul>
 * <li>{@code Disk}: the drive's ScriptDiskInformation ({@code Model()}, {@code Serial()}, {@code Revision()},
 * {@code SectorCount()}, {@code DiskSizeAsString()});</li>
 * <li>{@code Log}: the ScriptLog, {@code Log.Append(text)} adds a line;</li>
 * <li>{@code Drive}: this worker: {@code ReadSector(lba)} gives the sector's 512 bytes (a Java byte[], null when
 * the drive reports an error), {@code WriteSector(lba, bytes)} writes 512 bytes and tells whether it worked,
 * {@code Method(name)} gives the ScriptMethod of that name (one per name) for its progress.</li>
 * </ul>
 * An error of the script ends it with the log line "Error: " and the message. Stop ends the script at its next
 * call to Drive.
 */
public class ScriptWorker implements IDiskWorker
{
	private static final int SECTOR = 512;
	private static final int TIMEOUT = 5000;

	private final ATADisk __Disk;
	private final String __Code;
	private final ScriptLog __Log = new ScriptLog("");
	private final HashMap<String, ScriptMethod> __Methods = new HashMap<String, ScriptMethod>();
	private volatile boolean __Stopping = false;
	private volatile boolean __Ended = false;
	private Thread __Thread;

	public ScriptWorker(ATADisk disk, String scriptCode)
	{
		__Disk = disk;
		__Code = scriptCode;
	}

	@Override
	public void run()
	{
		// The thread is published under the lock. Stop then either sees it and interrupts it, or
		// sets __Stopping before the check below.
		synchronized (this)
		{
			__Thread = Thread.currentThread();
		}
		try
		{
			// A Stop that came before the pool ran this ends the script here, and the log shows it
			// as an error.
			CheckStopped();
			ScriptDiskInformation info = new ScriptDiskInformation();
			info.SetModel(__Disk.Model());
			info.SetRevision(__Disk.FirmwareRevision());
			info.SetSerial(__Disk.Serial());
			info.SetSectorCount(__Disk.SectorCount());
			// Each run gets a fresh engine, so no script globals carry over to the next run.
			ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
			engine.put("Disk", info);
			engine.put("Log", __Log);
			engine.put("Drive", this);
			engine.eval(__Code);
		}
		catch (Exception e)
		{
			// Some exceptions have no message, and toString then gives at least the class name.
			__Log.Append("Error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
		}
		finally
		{
			// __Ended is set under the same lock IsStopped reads, so IsStopped never sees a
			// half-finished end.
			synchronized (this)
			{
				__Thread = null;
				__Ended = true;
				// An interrupt of Stop must not outlive the script on the pool's thread.
				Thread.interrupted();
			}
		}
	}

	/** The sector's 512 bytes, or null when the drive reports an error. */
	public byte[] ReadSector(long lba) throws ATADeviceException
	{
		CheckStopped();
		CopyBuffer buffer = __Disk.ReadSectors(lba, 1, IOMode.DMA, TIMEOUT);
		try
		{
			if (buffer.DiskResult() != DiskResult.Ok)
			{
				return null;
			}
			byte[] data = new byte[SECTOR];
			buffer.Buffer().get(0, data);
			return data;
		}
		finally
		{
			// The buffer goes back to the manager on every path, the error return included.
			CopyBufferManager.Instance().Free(buffer);
		}
	}

	/** Writes the first 512 bytes of data to the sector; true when the drive reports no error. */
	public boolean WriteSector(long lba, byte[] data)
	{
		CheckStopped();
		// Unlike ReadSector, a failed write gives false, not null.
		return __Disk.WriteSectors(data, lba, 1).DiskResult() == DiskResult.Ok;
	}

	/** The named step of the script, whose progress the script updates. */
	public synchronized ScriptMethod Method(String name)
	{
		// The same name always gives the same ScriptMethod, so repeated calls update one progress.
		return __Methods.computeIfAbsent(name, ScriptMethod::new);
	}

	private void CheckStopped()
	{
		if (__Stopping)
		{
			// This is thrown into the script's call. eval then fails, and run logs "Error: " with
			// this message.
			throw new IllegalStateException("The script was stopped");
		}
	}

	public ScriptLog GetLog()
	{
		return __Log;
	}

	@Override
	public synchronized void Stop()
	{
		// The flag is set before the interrupt, so a script woken by the interrupt fails at its
		// next Drive call.
		__Stopping = true;
		if (__Thread != null)
		{
			__Thread.interrupt();
		}
	}

	/** True once the script has ended, or when it was stopped before it started. */
	@Override
	public synchronized boolean IsStopped()
	{
		// A stop with no thread means run has not yet published its thread or has already cleared
		// it.
		return __Ended || (__Stopping && __Thread == null);
	}

	@Override
	public ReadWriteable Device()
	{
		return __Disk;
	}
}
