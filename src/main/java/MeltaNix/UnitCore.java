/*
 * Runs and tracks the long disk jobs of one unit (media scans, fill erasing, comparing, hashing,
 * writing, file processing, imaging, scripts and segment verification) as workers, each recorded
 * in a map under the device it works on. Most start methods first stop and unregister the worker
 * of the mediator's current disk, then launch the new worker, by its start method or on the
 * long-task pool, and register it. Flush and control methods look up the current disk's worker and
 * return an empty or null result when none is registered. Initialize must run first, since the
 * current disk, the packet router and the copy buffers all come from it. A separate fork-join pool
 * runs short asynchronous tasks.
 */
package MeltaNix;

import DalmeTix.ATADisk;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.BlockWithData;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import ScriptEngine.ScriptHelper;
import Common.Pair;
import Common.ProcessedFile;

import Communication.CommunicationClassMapping;
import Communication.CommunicationException;
import Communication.IOtherCommandPacketRouter;
import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.Imaging.Imager;
import MeltaNix.Imaging.RemoteImager;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;
import MeltaNix.Scripts.ScriptWorker;
import MeltaNix.Workers.CalculateHashWorker;
import MeltaNix.Workers.CompareWorker;
import MeltaNix.Workers.FillEraser;
import MeltaNix.Workers.MediaScanner;
import MeltaNix.Workers.ProcessWithFilesWorker;
import MeltaNix.Workers.VerifySegmentedHashWorker;
import MeltaNix.Workers.WriteWorker;

import Hashing.ChecksumCollection;
import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashType;

import ScriptEngine.ScriptLog;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

/**
 * Process-wide singleton reached through Instance(); it also serves as the connection cleaner
 * handed to the command packet router.
 */
public final class UnitCore implements IConnectionCleaner
{
	/**
	 * Initialize configures this many copy buffers of 2 MB each, so 20 MB in all.
	 */
	private static final int COPY_BUFFER_COUNT = 10;
	/**
	 * Thread count of the long-task pool; workers launched through their own start method do not
	 * run on this pool.
	 */
	private static final int MAX_WORKER_COUNT = 16;
	/**
	 * Created lazily by Instance().
	 */
	private static UnitCore __Instance;
	private static final Object __InstanceLock = new Object();
	private CommandPacketRouter __Router;
	private DrivesMediator __DrivesMediator;
	/**
	 * Set only as the last step of Initialize, so it stays false if any earlier step there throws.
	 */
	private boolean __IsInitialized = false;
	/**
	 * Entries are overwritten with null rather than removed, so after the first job the map is
	 * never empty and lookups can yield null.
	 */
	private final HashMap<ReadWriteable, IDiskWorker> __DiskToWorkerMap = new HashMap<>();
	private final ExecutorService __LongTaskPool;
	/**
	 * Parallelism of 9; backs RunAsync and is exposed by ShortTaskPool().
	 */
	private final ExecutorService __ShortTaskPool = new ForkJoinPool(9);

	/**
	 * Private so the only instance comes from Instance(); the boot device lookup runs once, at
	 * creation.
	 */
	private UnitCore()
	{
		__LongTaskPool = Executors.newFixedThreadPool(MAX_WORKER_COUNT);
		ScriptHelper.FindBootDevice();		
	}

    /**
     * All Map calls share one try, so a CommunicationException from any of them is logged and the
     * pairs after it are not registered.
     */
    private void MapCommunicationClasses()
    {
		try
		{
		CommunicationClassMapping.Map("Common.ATAStatus", "DalmeTix.ATAStatus");
		CommunicationClassMapping.Map("DalmeTix.ATARegisters", "DalmeTix.ATARegisters");
		CommunicationClassMapping.Map("DalmeTix.Enums.ATADeviceLocation",
		"DalmeTix.ATADeviceLocation");
		CommunicationClassMapping.Map("DalmeTix.Enums.IDERegister", "DalmeTix.IDERegister");
		CommunicationClassMapping.Map("DalmeTix.Enums.DataDirection",
		"DalmeTix.DataDirection");
		CommunicationClassMapping.Map("Common.Enums.ATAResult", "DalmeTix.ATAResult");
		CommunicationClassMapping.Map("Common.Enums.FillType", "DalmeTix.FillType");
		CommunicationClassMapping.Map("Hashing.HashType", "Common.Hashing.HashType");
		CommunicationClassMapping.Map("DalmeTix.Enums.MediaScanType",
		"DalmeTix.MediaScanType");
		CommunicationClassMapping.Map("DalmeTix.Enums.IOMode", "DalmeTix.IOMode");
		CommunicationClassMapping.Map("DalmeTix.Enums.ATADiskMode", "DalmeTix.ATADiskMode");
		CommunicationClassMapping.Map("DalmeTix.Enums.CompareMethod",
		"MainApplication.GUI.Utils.Compare.CompareMethod");
		CommunicationClassMapping.Map("Common.Enums.ProcessWithFilesType",
		"MainApplication.GUI.Files_Recovery.ProcessWithFilesType");
		CommunicationClassMapping.Map("Common.Enums.ProcessedFileResultType",
		"MainApplication.GUI.Files_Recovery.FilesProcessResultType");
		CommunicationClassMapping.Map("DalmeTix.Enums.ChannelMode", "DalmeTix.ChannelMode");
		CommunicationClassMapping.Map("Common.Enums.AtolaLogType", "Common.AtolaLogType");
		CommunicationClassMapping.Map("MeltaNix.Imaging.Settings",
		"MainApplication.GUI.Imaging.ServerImager.ServerImagingSettings");
		CommunicationClassMapping.Map("MeltaNix.Imaging.ConsecutiveErrorAction",
		"MainApplication.GUI.Imaging.ServerImager.ServerConsecutiveErrorAction");
		CommunicationClassMapping.Map("MeltaNix.Imaging.Action",
		"MainApplication.GUI.Imaging.Settings.ActionOnConsecutiveErrors");
		CommunicationClassMapping.Map("MeltaNix.Imaging.Pass",
		"MainApplication.GUI.Imaging.ServerImager.ServerPass");
		CommunicationClassMapping.Map("Common.Block", "Common.BlockOfSectors");
		CommunicationClassMapping.Map("DalmeTix.Enums.DriveFamily", "DalmeTix.Magic.DriveFamily");
		CommunicationClassMapping.Map("DalmeTix.Enums.IntermediateType", "Common.IntermediateType");
		}
		catch(CommunicationException e)
		{
			AtolaLogger.Write(e);
		}
    }

	/**
	 * Goes through the mediator set in Initialize, so calling it earlier throws
	 * NullPointerException.
	 */
	private ATADisk Disk()
	{
		return __DrivesMediator.CurrentDisk();
	}

	/**
	 * Puts null instead of removing the key; readers treat a null value as no worker.
	 */
	private void RemoveWorker()
	{
		__DiskToWorkerMap.put(Disk(), null);
	}

	private void RemoveWorker(ReadWriteable device)
	{
		__DiskToWorkerMap.put(device, null);
	}

	/**
	 * Keyed by the worker's own Device(); an existing worker for that device is replaced without
	 * being stopped, so callers run StopWorker first.
	 */
	private <T extends IDiskWorker> void AddWorker(T worker)
	{
		__DiskToWorkerMap.put(worker.Device(), worker);
	}

	private <T extends IDiskWorker> T GetWorker()
	{
		return GetWorker(Disk());
	}

	@SuppressWarnings("unchecked")
	private <T extends IDiskWorker> T GetWorker(ReadWriteable device)
	{
		if (__DiskToWorkerMap.isEmpty())
		{
			return null;
		}
		try
		{
			return (T) __DiskToWorkerMap.get(device == null ? Disk() : device);
		}
		catch (ClassCastException e)
		{
			return null;
		}
	}

	/**
	 * The scanner runs on the long-task pool; it is registered after being queued, so it may
	 * already be running when it appears in the map.
	 */
	void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout)
	{
		StopWorker();
		MediaScanner mediaScanner = new MediaScanner(__DrivesMediator.CurrentDisk(), startLBA,
				endLBA, mediaScanType, timeout);
		__LongTaskPool.execute(mediaScanner);
		AddWorker(mediaScanner);
	}

	void MediaScanEnd()
	{
		// Reads the map directly rather than through GetWorker.
		MediaScanner scanner = (MediaScanner) __DiskToWorkerMap.get(Disk());
		if (scanner != null)
		{
			scanner.Stop();
			RemoveWorker();
		}
	}

	ATAResultWithData[] MediaScanFlushResults()
	{
		MediaScanner scanner = GetWorker();
		if (scanner == null)
		{
			return new ATAResultWithData[0];
		}
		return scanner.TakeOutAllResults();
	}

	/**
	 * If buffer allocation fails the error is only logged; the previous worker is already stopped
	 * and unregistered, so the disk is left with no worker.
	 */
	void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern)
	{
		StopWorker();
		FillEraser eraser;
        try
        {
        	eraser = new FillEraser(Disk(), startLBA, endLBA, type, pattern);
        	eraser.start();
        	AddWorker(eraser);
        }
        catch(CopyBufferAllocationException ex)
        {
        	AtolaLogger.WriteError(ex);
        }
	}

	/**
	 * StopWorker runs before the argument check, so a call with null or empty targets still stops
	 * the current job before it throws.
	 */
	void StartDisksComparing(List<ATADisk> targets, long startSector, long endSector,
			short maxPowerCycles)
	{
		StopWorker();
		if (targets == null || targets.isEmpty())
		{
			throw new IllegalArgumentException("targets");
		}
		CompareWorker worker = new CompareWorker(__DrivesMediator.CurrentDisk(), targets,
				startSector, endSector, null, false, maxPowerCycles);
		worker.start();
		AddWorker(worker);
	}

	/**
	 * No target disks are passed; the pattern is treated as an LBA-number pattern only for
	 * CompareMethod.LBANumber, otherwise it is handed over as given.
	 */
	void StartComparingWithPattern(long startSector, long endSector, CompareMethod compareMethod,
			String pattern, short maxPowerCycles)
	{
		StopWorker();
		boolean isLBAPattern = compareMethod == CompareMethod.LBANumber;
		CompareWorker worker = new CompareWorker(__DrivesMediator.CurrentDisk(), null, startSector,
				endSector, pattern, isLBAPattern, maxPowerCycles);
		worker.start();
		AddWorker(worker);
	}

	Pair<Long[], Object[]> FlushComparingResults()
	{
		CompareWorker worker = GetWorker();
		if (worker != null)
		{
			return worker.TakeOutAllResults();
		}
		// With no worker the caller gets an empty Long array and an Object array holding an empty
		// Object array and false.
		return new Pair<>(new Long[0], new Object[] { new Object[0], false });
	}

	void StartCalculateHash(long startSector, long endSector, int[] hashCalculatorIndexes,
			EnumSet<HashType> hashType, String pattern, short maxPowerCyclesIfTimeout,
			long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle,
			boolean stopOnFirstError, boolean calculateLinearHash, boolean calculateBySegments,
			long segmentSize)
	{
		StopWorker();
		CalculateHashWorker worker = new CalculateHashWorker(Disk(), startSector, endSector,
				hashType, hashCalculatorIndexes, pattern, maxPowerCyclesIfTimeout,
				maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle, stopOnFirstError,
				calculateLinearHash, calculateBySegments, segmentSize);
		worker.start();
		AddWorker(worker);
	}

	void StartProcessWithFiles(int index, ProcessWithFilesType processType, int[] settings)
	{
		StopWorker();
		ProcessWithFilesWorker worker = new ProcessWithFilesWorker(Disk(), index, processType,
				settings);
		worker.start();
		AddWorker(worker);
	}

	void SuspendProcessWithFiles()
	{
		ProcessWithFilesWorker worker = GetWorker();
		if (worker != null)
		{
			worker.Suspend();
		}
	}

	void ResumeProcessWithFiles()
	{
		ProcessWithFilesWorker worker = GetWorker();
		if (worker != null)
		{
			worker.Resume();
		}
	}

	void SendFileRangesToProcess(ArrayList<Long[]> ranges)
	{
		ProcessWithFilesWorker worker = GetWorker();
		if (worker != null)
		{
			worker.AddFilesToProcessList(ranges);
		}
	}

	ArrayList<ProcessedFile> FlushFilesProcess()
	{
		ArrayList<ProcessedFile> result = new ArrayList<ProcessedFile>();
		ProcessWithFilesWorker worker = GetWorker();
		if (worker != null)
		{
			result = worker.TakeOutResults();
		}
		return result;
	}

	void StopWorkerInternal()
	{
		IDiskWorker worker = GetWorker();
		if (worker != null)
		{
			worker.Stop();
		}
	}

	void StopWorkerInternal(ReadWriteable device)
	{
		IDiskWorker worker = GetWorker(device);
		if (worker != null)
		{
			worker.Stop();
		}
	}

	/**
	 * join blocks until the hash worker's thread ends, so this returns only after the job finishes
	 * or is stopped; if interrupted, the exception is logged and null is returned.
	 */
	ChecksumCollection GetCalculateHashChecksum()
	{
		ChecksumCollection result = null;
		CalculateHashWorker worker = GetWorker();
		if (worker != null)
		{
			try
			{
				worker.join();
				result = worker.ChecksumCollection();
			}
			catch (InterruptedException ex)
			{
				AtolaLogger.Write(ex);
			}
		}
		return result;
	}

	Object[] FlushCalculateHashResults()
	{
		Object[] result = new Object[] {};
		CalculateHashWorker worker = GetWorker();
		if (worker != null)
		{
			result = worker.TakeOutCalculatedSectorsNumber();
		}
		return result;
	}

	/**
	 * The writer starts empty; data arrives later through PutBlockInWritingQueue.
	 */
	void StartWriteWorker()
	{
		StopWorker();
		WriteWorker writer = new WriteWorker(Disk());
		writer.start();
		AddWorker(writer);
	}

	/**
	 * Without a registered WriteWorker the block is silently dropped.
	 */
	void PutBlockInWritingQueue(long LBA, long LBCount, byte[] data)
	{
		WriteWorker writer = GetWorker();
		if (writer != null)
		{
			writer.PutBlockToWriteCache(new BlockWithData(LBA, LBCount, data));
		}
	}

	DiskResultWithData[] FlushWritingResults()
	{
		DiskResultWithData[] result = new DiskResultWithData[0];
		WriteWorker writer = GetWorker();
		if (writer != null)
		{
			result = writer.TakeOutAllResults();
		}
		return result;
	}

	DiskResultWithData[] FlushFillEraserResults()
	{
		DiskResultWithData[] result = new DiskResultWithData[0];
		FillEraser eraser = GetWorker();
		if (eraser != null)
		{
			result = eraser.TakeOutAllResults();
			if (result.length == 0)
			{

			}
		}
		return result;
	}

	public IntermediateResult[] ImagingFlushLogs()
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			return imager.FlushLog();
		}
		return new IntermediateResult[0];
	}

	/**
	 * Returns null, not an empty map, when no imager is registered.
	 */
	public Map<Long, Integer> ImagingFlushSignatures()
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			return imager.FlushSignatures();
		}
		return null;
	}

	public void ManualJump(long lba, byte originPassNumber)
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			imager.ManualJump(lba, originPassNumber);
		}
	}

	public BlockWithData GetLastSectorForHexViewer()
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			return imager.GetHexViewerSector();
		}
		return null;
	}

	/**
	 * Requires ImagingPrepare to have registered an imager for the current disk; otherwise
	 * checkNotNull throws NullPointerException.
	 */
	public void StartImaging()
	{
		Imager imager = GetWorker();
		Preconditions.checkNotNull(imager);
		__LongTaskPool.execute(imager);
	}

	/**
	 * Does not stop the current worker; the imager is registered under its own Device() only after
	 * Prepare succeeds, so a failing Prepare leaves the map unchanged.
	 */
	public void ImagingPrepare(Settings settings) throws Exception
	{
		Preconditions.checkNotNull(settings);
		RemoteImager remoteImager = new RemoteImager(__Router);
		Imager imager = new Imager(remoteImager, settings, __DrivesMediator.GetControllers());
		imager.Prepare();
		AddWorker(imager);
	}

	public void ImagingPause(boolean pause) throws Exception
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			imager.Pause(pause);
		}
	}

	public void ImagingApplySettingsOnServer(Settings settings) throws Exception
	{
		Preconditions.checkNotNull(settings);
		Imager imager = GetWorker();
		if (imager != null)
		{
			imager.ApplySettingsOnServer(settings);
		}
	}

	/**
	 * Only signals the imager to stop; its map entry stays in place.
	 */
	public void ImagingBeginStop()
	{
		Imager imager = GetWorker();
		if (imager == null)
		{
			return;
		}
		imager.Stop();
	}

	/**
	 * Double-checked locking: the second null test inside the lock stops two threads that both saw
	 * null from each creating an instance.
	 */
	public static UnitCore Instance()
	{
		if (__Instance == null)
		{
			synchronized (__InstanceLock)
			{
				if (__Instance == null)
				{
					__Instance = new UnitCore();
				}
			}
		}
		return __Instance;
	}

	public DrivesMediator Mediator()
	{
		return __DrivesMediator;
	}

	/**
	 * The mediator is stored first because the GPIO handler, the router and the copy buffer setup
	 * all use it; the buffers use the AHCI controller's native buffers.
	 */
	public void Initialize(DrivesMediator mediator, IOtherCommandPacketRouter dseRouter)
			throws TcpCommunicationException
	{
		if (mediator == null)
		{
			throw new IllegalArgumentException("mediator");
		}
		__DrivesMediator = mediator;
		GPIOMediator.Instance().AttachEventHander(__DrivesMediator);
		__Router = new CommandPacketRouter(__DrivesMediator, this, dseRouter);
		MapCommunicationClasses();
		// 2 MB per copy buffer
		CopyBufferManager.Instance().Configure(COPY_BUFFER_COUNT, 2097152,
				mediator.AHCIController().NativeBuffers());
		__IsInitialized = true;
	}

	public boolean IsInitialized()
	{
		return __IsInitialized;
	}

	public int ControllerCount()
	{
		return __DrivesMediator.GetControllers().length;
	}

	/**
	 * The router is stopped before the mediator; any Throwable is logged, and if the router's Stop
	 * throws, the mediator is not stopped.
	 */
	public void Stop()
	{
		try
		{
			__Router.Stop();
			__DrivesMediator.Stop();
		}
		catch (Throwable e)
		{
			AtolaLogger.WriteError(e);
		}
	}

	/**
	 * Signals the current disk's worker to stop without waiting for it, then clears its map entry.
	 */
	public void StopWorker()
	{
		StopWorkerInternal();
		RemoveWorker();
	}

	public void StopWorker(ReadWriteable device)
	{
		StopWorkerInternal(device);
		RemoveWorker(device);
	}

	/**
	 * Every non-null worker is told to stop before all copy buffers are freed, whatever disk the
	 * worker belongs to.
	 */
	@Override
	public void CleanUpOnConnection()
	{
		// The workers are told to stop before the buffers are freed regardless of owner. Workers
		// stay in the map.
		for (IDiskWorker worker : __DiskToWorkerMap.values())
		{
			if (worker != null)
			{
				worker.Stop();
			}
		}
		CopyBufferManager.Instance().FreeAllIgnoringOwners();
	}

	/**
	 * The worker is queued on the long-task pool before it is registered, and any worker already
	 * registered for its device is replaced without being stopped.
	 */
	public void StartWorker(IDiskWorker worker)
	{
		Preconditions.checkNotNull(worker);
		__LongTaskPool.execute(worker);
		AddWorker(worker);
	}

	/**
	 * Runs on the fork-join short-task pool; the Future carries the callable's result or its
	 * exception.
	 */
	public <T> Future<T> RunAsync(Callable<T> callable)
	{
		return __ShortTaskPool.submit(callable);
	}

	public Future<?> RunAsync(Runnable runnable)
	{
		return __ShortTaskPool.submit(runnable);
	}

	public ExecutorService ShortTaskPool()
	{
		return __ShortTaskPool;
	}

	/**
	 * Polls every 100 ms with no timeout, so it blocks the caller until the worker reports
	 * stopped.
	 */
	public void WaitWorker(IDiskWorker worker)
	{
		while (!worker.IsStopped())
		{
			ScriptHelper.ThreadSleep(100L);
		}
	}

	public String GetLocalIP()
	{
		return TcpPacketManager.Instance().GetLocalIP();
	}

	@SuppressWarnings("unchecked")
	public Pair<DigestState[], Long> GetChecksumCalculationState()
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			return imager.GetHashEngineState();
		}
		// With no imager the caller gets an empty state array and -1 as the second element.
		return new Pair<DigestState[], Long>(new DigestState[0], -1l);
	}

	public Object[] GetImagingSegmentedCalculationState()
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			// A null flush result falls through to the empty array below.
			ChecksumSegment[] flushResult = imager.FlushHashSegments();
			if (flushResult != null)
			{
				return ChecksumSegment.Pack(flushResult);
			}
		}
		return new Object[0];
	}

	public RemoteSpeedStats[] ImagingGetSpeedStats()
	{
		Imager imager = GetWorker();
		if (imager != null)
		{
			return imager.GetSpeedStats();
		}
		return new RemoteSpeedStats[0];
	}

	public ScriptLog GetScriptLog()
	{
		// Assigning to Object avoids a cast at the call site, so the instanceof test alone decides
		// whether a script log is returned; otherwise an empty log is returned.
		Object scriptWorker = GetWorker();
		if (scriptWorker instanceof ScriptWorker)
		{
			return ((ScriptWorker) scriptWorker).GetLog();
		}
		else
		{
			return new ScriptLog("");
		}
	}

	/**
	 * The finalFlush flag is handed to the worker unchanged; with no hash worker an empty array is
	 * returned.
	 */
	Object[] FlushSegmentedCalculateHashResults(boolean finalFlush)
	{
		Object[] result = new Object[] {};
		CalculateHashWorker worker = GetWorker();
		if (worker != null)
		{
			result = worker.FlushSegmentedHashes(finalFlush);
		}
		return result;
	}

	/**
	 * Stops only segment hashing in the hash worker; the worker stays registered.
	 */
	public void StopSegmentedCaclulateHash()
	{
		CalculateHashWorker worker = GetWorker();
		if (worker != null)
		{
			worker.StopSegmentHashing();
		}
	}

	/**
	 * Segments are supplied afterwards through AddSegmentToVerify.
	 */
	public void StartSegmentedHashVerification(long startLba, long endLba,
			int[] hashCalculatorIndexes, EnumSet<HashType> hashTypes, short maxPowerCyclesIfTimeout,
			long maxConsecutiveErrorsCount, int readyTimeoutAfterPowerCycle)
	{
		StopWorker();
		VerifySegmentedHashWorker worker = new VerifySegmentedHashWorker(Disk(), startLba, endLba,
				hashTypes, hashCalculatorIndexes, maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount,
				readyTimeoutAfterPowerCycle);
		worker.start();
		AddWorker(worker);
	}

	public void AddSegmentToVerify(long startLba, long endLba)
	{
		VerifySegmentedHashWorker worker = GetWorker();
		if (worker != null)
		{
			worker.AddSegmentToVerify(startLba, endLba);
		}
	}

	public String GetVerifyingSegmentChecksum()
	{
		// Returns an empty string when no verification worker is registered.
		String result = "";
		VerifySegmentedHashWorker worker = GetWorker();
		if (worker != null)
		{
			result = worker.GetVerifyingSegmentChecksum();
		}
		return result;
	}
}
