/*
 * Copies one source device to local and remote targets block by block over several passes,
 * retrying failed reads with smaller re-reads, read-long and recovery actions. The run loop asks
 * the remote side for the next block and reads it from the source. It then hands the buffer to an
 * asynchronous task that writes every target, feeds hashing and signature analysis, and reports
 * the block as processed. Only one such task is in flight, because the loop waits for the previous
 * task before submitting the next. Other threads pause, stop, jump or replace settings through
 * volatile flags, atomic references, a barrier and a monitor, which the loop checks between
 * blocks.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import ScriptEngine.ScriptHelper;
import Common.Pair;

import Communication.CommunicationException;

import DataMining.EncryptionVolumeFinder;
import DataMining.SignatureFinder;

import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;
import MeltaNix.UnitCore;

import Hashing.ChecksumSegment;
import Hashing.DigestState;
import Hashing.HashEngine;
import Hashing.HashType;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class Imager implements IDiskWorker
{
	/**
	 * Timeout passed to every local target write.
	 */
	private final static int WRITE_TIMEOUT = 10000;
	/**
	 * Minimum gap between hex-viewer snapshots; good reads within 245 ms of the last snapshot
	 * leave it unchanged.
	 */
	private final static int HEX_VIEWER_REFRESH_RATE_MS = 245;
	/**
	 * Set by Stop and Finalize from any thread; the run loop and the write tasks poll it after
	 * each blocking step.
	 */
	private volatile boolean                                 __IsStopped;
	private volatile boolean                                 __IsPrepared;
	private final RemoteImager                                     __Remote;
	private Settings                                         __Settings;
	/**
	 * Settings handed over by another thread; the run loop swaps them in between blocks, and a
	 * non-null value also ends the current block early.
	 */
	private final AtomicReference<Settings>             __ModifiedSettings = new AtomicReference<>(null);
	private final ReadWriteable                                        __Source;
	/**
	 * Keeps the configured target order; the local and remote arrays are subsets of it in the same
	 * relative order, which CombineResults relies on.
	 */
	private final ReadWriteable[]                                      __AllTargets;
	private final ReadWriteable[]                                      __LocalTargets;
	private final ReadWriteable[]                                      __RemoteTargets;
	private ImagerState                                      __State;
	private ImagerStats                                      __Stats;
	private HashEngine                                       __HashEngine;
	private SignatureFinder                                  __SignatureFinder;
	/**
	 * Last good sector for the viewer; null after any failed read.
	 */
	private BlockWithData                                    __HexViewerSector;
	private Stopwatch                                        __HexViewerSectorStopwatch       = Stopwatch.createUnstarted();
	/**
	 * Pause request flag; the barrier lets Pause return only once the run thread has stopped, and
	 * the monitor parks that thread until resume or Stop.
	 */
	private boolean                                          __PauseImaging                   = false;
	private CyclicBarrier                                    __PauseBarrier                   = new CyclicBarrier(2);
	private final Object                                     __PauseMonitor                   = new Object();
	private ATAStatus                                        __LastErrorStatus                = ATAStatus.ReadyStatus();
	/**
	 * Pending jump, consumed once by MoveReadCursor; a manual jump replaces a pending automatic
	 * one, never the reverse.
	 */
	private AtomicReference<ImagingJump>                     __Jump                           = new AtomicReference<>(null);
	private GPIOMediator                                     __Gpio;
	/**
	 * Read in Finalize so the remote side learns the run ended through a lost connection.
	 */
	private boolean                                          __TerminatedDueToConnectionLoss  = false;

	private boolean HasRemoteTargets()
	{
		return __RemoteTargets.length > 0;
	}

	/**
	 * Splits the targets by one instanceof test each, so both subsets keep the configured order;
	 * state, hashing and signatures are only created later by Prepare.
	 */
	public Imager(RemoteImager remoteImager, Settings settings, ATAController[] controllers) throws ImagerException, IOException, ATADeviceException
	{
		Preconditions.checkNotNull(remoteImager);
		Preconditions.checkNotNull(settings);
		Preconditions.checkNotNull(controllers);
		__Gpio = GPIOMediator.Instance();
		__Remote = remoteImager;
		__Settings = settings;
		__Stats = new ImagerStats();
		__Source = ImagingHelper.GetSource(controllers, settings);
		__AllTargets = ImagingHelper.GetTargets(controllers, settings, __Remote);
		__LocalTargets = Iterables.toArray(Iterables.filter(Arrays.asList(__AllTargets), new Predicate<ReadWriteable>()
		{
			@Override
			public boolean apply(ReadWriteable t)
			{
				return !(t instanceof RemoteTarget);
			}
		}), ReadWriteable.class);
		__RemoteTargets = Iterables.toArray(Iterables.filter(Arrays.asList(__AllTargets), new Predicate<ReadWriteable>()
		{
			@Override
			public boolean apply(ReadWriteable t)
			{
				return t instanceof RemoteTarget;
			}
		}), ReadWriteable.class);
		__IsPrepared = false;
	}

	/**
	 * Runs once from the finally block of run. Clearing the pause flag before resetting the
	 * barrier makes a Pause caller still blocked in await get a broken barrier while no pause is
	 * wanted, which Pause swallows.
	 */
	private void Finalize()
	{

		if (__HashEngine != null)
			__HashEngine.Stop();
		__IsPrepared = false;
		__Remote.ImagingFinished(__TerminatedDueToConnectionLoss ? IntermediateType.ConnectionLost : IntermediateType.None);
		__IsStopped = true;
		__PauseImaging = false;
		__PauseBarrier.reset();
	}

	/**
	 * A re-read chunk is accepted, and the re-read cursor moves past it, when it read fine, when
	 * it was one sector, or on a non-last pass when it is smaller than the state's maximum block
	 * size. Otherwise the run loop reads the same range again.
	 */
	private boolean NoMoreNeedToReRead(CopyBuffer buffer, int reReadCount)
	{
		return buffer.DiskResult() == DiskResult.Ok || reReadCount == 1 || !IsLastPass() && reReadCount < __State.MaxBlockSize();
	}

	/**
	 * Moves pass by pass until a block is found. The loop ends with null at the last pass, when
	 * stopped, or when the remote side reports nothing to read in the new pass. A pass that has
	 * something to read but yields no block is marked completed and the next one is tried.
	 */
	private Block ProceedToNextPass() throws CommunicationException
	{
		try
		{
			boolean isAnythingToRead = true;
			while (isAnythingToRead)
			{
				// Same test as IsLastPass: with three passes this returns null once pass index 2
				// is current.
				if (__State.PassNumber() + 1 >= __Settings.Passes().length)
					return null;
				__State.ProceedToNextPass(__Settings);
				Block cursor = __State.Cursor();
				isAnythingToRead = __Remote.CheckIfAnythingToRead(cursor, __State.IsReverseDirection());
				if (isAnythingToRead)
				{
					__Remote.OnProceedToNextPass(__State);
					Block nextBlock = __Remote.FindNextBlockInternal(cursor, __State.IsReverseDirection());
					if (nextBlock != null)
						return nextBlock;
					if (__IsStopped)
						return null;
					__State.OnPassCompleted(__State.PassNumber());
				}
			}
		}
		catch (Throwable e)
		{
			AtolaLogger.WriteError(e);
			throw e;
		}
		return null;
	}

	/**
	 * Throttled: the first good read starts the stopwatch, and later ones replace the snapshot
	 * only after 245 ms. The snapshot is the first 512 bytes of the buffer, labelled with the
	 * block's first LBA.
	 */
	private void RefreshHexViewerSector(CopyBuffer result, Block block)
	{
		if (result.Result().DiskResult() == DiskResult.Ok)
		{
			if (!__HexViewerSectorStopwatch.isRunning() || __HexViewerSectorStopwatch.elapsed(TimeUnit.MILLISECONDS) >= HEX_VIEWER_REFRESH_RATE_MS)
			{
				byte[] bytes = ScriptHelper.GetBytesFromByteBuffer(result.Buffer(), 512);
				__HexViewerSector = new BlockWithData(block.LBA(), 1L, bytes);
				__HexViewerSectorStopwatch.reset();
				__HexViewerSectorStopwatch.start();
			}
		}
		else
		{
			__HexViewerSector = null;
		}
	}

	/**
	 * A true result means the image task chose to end the run, so Stop is called here as well; an
	 * ExecutionException from the task propagates to the catch in run.
	 */
	private void WaitTargetsAndStopIfNeeded(Future<Boolean> task) throws InterruptedException, ExecutionException
	{
		if (task == null)
		{
			AtolaLogger.WriteWarning("WaitTask: task is null");
			return;
		}
		if (task.get())
			Stop();
	}

	/**
	 * Forward re-reads start at the block's first LBA. In reverse they start at its last LBA and,
	 * after a failure, step back by the first chunk size minus one, so the first chunk ends at the
	 * last LBA. Example: last LBA 115 and a chunk of 4 give 112, covering 112 to 115.
	 */
	private long CalculateReReadLba(Block block, DiskResult readResult)
	{
		long reReadLba = __State.IsReverseDirection() ? block.LastLBA() : block.LBA();
		if (readResult != DiskResult.Ok)
		{
			if (__State.IsReverseDirection())
				reReadLba -= CalculateReReadCount(block, 0) - 1;
		}
		return reReadLba;
	}

	/**
	 * Used before a pass change and before a jump, so the remote side has acknowledged the last
	 * block before the cursor moves.
	 */
	private void WaitTargetsAndBlockProcessed(Future<Boolean> task) throws InterruptedException, ExecutionException
	{
		WaitTargetsAndStopIfNeeded(task);
		if (!__IsStopped)
			__Remote.WaitLastBlockProcessed();
	}

	private void StopImagingDueToConnectionLoss()
	{
		__TerminatedDueToConnectionLoss = true;
		Stop();
	}

	/**
	 * Starts one write task per local target and one task for all remote targets. While they run,
	 * this thread scans for signatures and encrypted volumes and starts the hash update, then
	 * joins the writes and waits for analysis and hashing. When any target fails, the hash state
	 * is rolled back. The results come back in configured target order.
	 */
	private DiskResult[] WriteBlock(final Block block, final CopyBuffer buffer, final DiskResult readResult) throws InterruptedException, BrokenBarrierException, ExecutionException
	{
		ArrayList<Future<DiskResult>> writingTasks = new ArrayList<>(__LocalTargets.length);
		Future<DiskResult[]> remoteWritingTask = null;
		for (final ReadWriteable device : __LocalTargets)
		{
			Future<DiskResult> task = UnitCore.Instance().RunAsync(new Callable<DiskResult>()
			{
				@Override
				public DiskResult call() throws Exception
				{
					DiskResultWithData result = device.Write(buffer, block.LBA(), block.CountAsInt(), WRITE_TIMEOUT);
					__Stats.UpdateSpeedStats(device, result.OperationTime());
					return result.DiskResult();
				}
			});
			writingTasks.add(task);
		}
		if (HasRemoteTargets())
		{
			remoteWritingTask = UnitCore.Instance().RunAsync(new Callable<DiskResult[]>()
			{
				@Override
				public DiskResult[] call() throws Exception
				{
					DiskResult[] results;
					try
					{
						results = __Remote.WriteRemoteTargets(block);
						// A null or mis-sized answer becomes an array of nulls, which
						// CheckDiskResults reports as a non-Ok summary.
						if (results == null || results.length != __RemoteTargets.length)
							results = new DiskResult[__RemoteTargets.length];
					}
					catch (CommunicationException e)
					{
						// Every remote target is marked Aborted, so ImageBlock stops without
						// asking whether to continue.
						StopImagingDueToConnectionLoss();
						results = new DiskResult[__RemoteTargets.length];
						for (int i = 0; i < results.length; i++)
							results[i] = DiskResult.Aborted;
					}
					return results;
				}
			});
		}
		// Signatures come only from data actually read, never from a fill pattern.
		boolean analyseSignatures = __Settings.AnalyseSignatures() && readResult == DiskResult.Ok;
		if (analyseSignatures)
			__SignatureFinder.BeginCalculateSignatures(buffer, block.LBA());
		long[] encryptedBlockSignature;
		encryptedBlockSignature = EncryptionVolumeFinder.FindEncryptedSignatures(buffer, block.LBA());
		if (encryptedBlockSignature != null && encryptedBlockSignature[1] == 0)
			__State.AddLogLine(IntermediateType.BitlockedSector, (int) encryptedBlockSignature[0]);
		// The hash update is started without waiting, so it overlaps the writes; the wait comes
		// after the results are joined.
		boolean updateHash = UpdateHash(block, buffer, readResult);
		DiskResult[] results;
		try
		{
			results = GetAllTasksResult(writingTasks, remoteWritingTask);
		}
		catch (Throwable e)
		{
			// Any failure while joining, including a target CombineResults cannot place, marks
			// every target as Error.
			AtolaLogger.WriteError(e);
			results = GetAllErrorsResults(__AllTargets.length);
		}
		DiskResult resultsSummary = CheckDiskResults(results);
		if (analyseSignatures)
			__SignatureFinder.WaitApplySignatures();
		if (updateHash)
		{
			__HashEngine.WaitForCalculation();
			if (resultsSummary != DiskResult.Ok)
				__HashEngine.RollbackState();
		}
		return results;
	}

	/**
	 * Feeds only the segmented hash calculators and waits for them; used for blocks that are not
	 * written.
	 */
	private void UpdateSegmentedHash(Block block, CopyBuffer buffer, DiskResult readResult)
	{
		UpdateHash(block, buffer, readResult, true, true);
	}

	/**
	 * Blocks ending past HashEndLba are skipped. The first block hashed in each pass opens a new
	 * segment, and the state records that pass. The segmented path passes Count times 512 bytes.
	 * Returns whether hashing ran, so WriteBlock knows whether to wait.
	 */
	private boolean UpdateHash(Block block, CopyBuffer buffer, DiskResult readResult, boolean wait, boolean onlySegmented)
	{
		boolean updateHash = __Settings.IsHashingEnabled() && block.LastLBA() <= __Settings.HashEndLba();
		if (updateHash)
		{
			if (__State.PassNumber() != __State.LashSegmentedHashPassNumber())
				__HashEngine.StartNewHashSegment(block);
			__State.UpdateLastSegmentHashPassNumber();
			boolean isError = readResult != DiskResult.Ok;
			if (onlySegmented)
				__HashEngine.UpdateSegementedCalculators(buffer, block.CountAsInt() * 512, block, isError);
			else
				__HashEngine.Update(buffer, block, isError);
			if (wait)
				__HashEngine.WaitForCalculation();
		}
		return updateHash;
	}

	private boolean UpdateHash(Block block, CopyBuffer buffer, DiskResult readResult)
	{
		return UpdateHash(block, buffer, readResult, false, false);
	}

	/**
	 * With linear hashing or an E01 remote target, a failed sector on the last pass is still
	 * written, so the hash covers every sector.
	 */
	private boolean IsHashingUsedAnyhow()
	{
		return __Settings.IsHashingEnabled() && __Settings.HashLinear() || HasE01Target();
	}

	private boolean HasE01Target()
	{
		for (ReadWriteable target : __RemoteTargets)
		{
			if (target != null && target instanceof RemoteTarget)
				if (((RemoteTarget) target).IsE01File())
					return true;
		}
		return false;
	}

	/**
	 * Decides whether a failed read still reaches the targets. On the last pass, a re-read chunk
	 * or a single sector is written when a fill pattern or hashing needs it. A failed multi-sector
	 * block is not, since it will be split. On other passes a failed block is written only with a
	 * fill pattern and no re-reading. Example: 16 failed sectors on the last pass, not a re-read,
	 * returns false.
	 */
	private boolean MustBlockBeWritten(DiskResult readResult, int sectorCount, boolean isBlockBeingReRead)
	{
		if (readResult == DiskResult.Ok)
			return true;
		if (IsLastPass())
		{
			boolean mustFillOrHash = __Settings.FillWithUnreadablePattern() || IsHashingUsedAnyhow();
			return isBlockBeingReRead ? mustFillOrHash : sectorCount == 1 ? mustFillOrHash : false;
		}
		return __Settings.FillWithUnreadablePattern() && !__State.IsRereadOnNonLastPass();
	}

	private boolean IsLastPass()
	{
		return __State.PassNumber() + 1 >= __Settings.Passes().length;
	}

	/**
	 * Walks the configured order and matches each target by reference against the next unused
	 * local or remote target. Example: targets L1, R1, L2 with local results a, b and remote
	 * result x give a, x, b. A target matching neither throws.
	 */
	private DiskResult[] CombineResults(DiskResult[] localResults, DiskResult[] remoteResults) throws ImagerException
	{
		DiskResult[] allResults = new DiskResult[__AllTargets.length];
		int localIndex = 0;
		int remoteIndex = 0;
		for (int i = 0; i < __AllTargets.length; i++)
		{
			if (localIndex < __LocalTargets.length && __AllTargets[i] == __LocalTargets[localIndex])
			{
				allResults[i] = localResults[localIndex];
				localIndex++;
			}
			else if (remoteIndex < __RemoteTargets.length && __AllTargets[i] == __RemoteTargets[remoteIndex])
			{
				allResults[i] = remoteResults[remoteIndex];
				remoteIndex++;
			}
			else
			{
				throw new ImagerException("Error: target not in __AllTargets array");
			}
		}
		return allResults;
	}

	/**
	 * A failed or interrupted local write counts as Error for that target only.
	 */
	private DiskResult GetLocalTaskResult(Future<DiskResult> future)
	{
		try
		{
			return future.get();
		}
		catch (InterruptedException | ExecutionException ex)
		{
			return DiskResult.Error;
		}
	}

	private DiskResult[] GetRemoteTaskResult(DiskResult[] localResults, Future<DiskResult[]> future) throws ImagerException
	{
		try
		{
			// If the remote task fails, every remote target gets Error.
			return future.get();
		}
		catch (InterruptedException | ExecutionException ex)
		{
			return GetAllErrorsResults(__RemoteTargets.length);
		}
	}

	private DiskResult[] GetAllErrorsResults(int resultsCount)
	{
		DiskResult[] errorResults = new DiskResult[resultsCount];
		Arrays.fill(errorResults, DiskResult.Error);
		return errorResults;
	}

	private boolean CheckForAnyAborted(DiskResult[] results)
	{
		for (int i = 0; i < results.length; i++)
		{
			if (results[i] == DiskResult.Aborted)
				return true;
		}
		return false;
	}

	/**
	 * Returns the first non-Ok result other than Aborted, and Aborted only when nothing else
	 * failed. Example: Ok, Aborted, Error gives Error; Ok, Aborted gives Aborted; an empty array
	 * gives Ok.
	 */
	private DiskResult CheckDiskResults(DiskResult[] results)
	{
		DiskResult resultSummary = DiskResult.Ok;
		for (DiskResult result : results)
		{
			if (result != DiskResult.Ok)
			{
				resultSummary = result;
				if (resultSummary != DiskResult.Aborted)
					return resultSummary;
			}
		}
		return resultSummary;
	}

	private DiskResult[] GetAllTasksResult(ArrayList<Future<DiskResult>> tasks, Future<DiskResult[]> remoteTask) throws ImagerException
	{
		DiskResult[] results = new DiskResult[tasks.size()];
		for (int i = 0; i < tasks.size(); i++)
			results[i] = GetLocalTaskResult(tasks.get(i));
		// Without a remote task the local order already equals the configured order.
		if (remoteTask != null)
			results = CombineResults(results, GetRemoteTaskResult(results, remoteTask));
		return results;
	}

	/**
	 * Reads the whole range once, and on failure retries single sectors with read-long when
	 * allowed. It logs the error and fills the buffer with the pattern if the block must still be
	 * written. The finally block hands a buffer that will be written to the remote side and frees
	 * any other buffer, including on the early returns taken when stopped.
	 */
	private CopyBuffer ReadBlock(Block block, int processedSectorsInBlock, boolean performReread) throws ATADeviceException
	{
		Preconditions.checkArgument(block.Count() > 0);
		boolean blockMustBeWritten = false;
		CopyBuffer result = ReadSectors(block, false);
		try
		{
			if (__IsStopped)
				return result;
			if (result.DiskResult() == DiskResult.Ok)
			{
				blockMustBeWritten = true;
				return result;
			}
			if (CanUseReadLong(block))
			{
				FreeBufferOnceOrTwice(result);
				result = ReadSectors(block, true);
				if (__IsStopped)
					return result;
				if (result.DiskResult() == DiskResult.Ok)
				{
					blockMustBeWritten = true;
					__State.AddLogLine(IntermediateResult.CreateReadLongResult(block, __State.IsReverseDirection()));
					return result;
				}
			}
			// A block that will be split into re-reads is not logged here; its chunks are logged
			// instead, since they pass performReread true.
			boolean logError = CalculateReReadCount(block, processedSectorsInBlock) == 0 || performReread;
			if (logError)
				__State.AddLogLine(IntermediateResult.CreateError(block, result.DiskResult(), __LastErrorStatus, __State.IsReverseDirection() ? (byte) 1 : (byte) 0));
			blockMustBeWritten = FillBufferIfNecessary(block, result, performReread);
			return result;
		}
		finally
		{
			if (HasRemoteTargets())
			{
				if (blockMustBeWritten)
					__Remote.SendBlockRemote(block, result);
				else
					CopyBufferManager.Instance().Free(result);
			}
		}
	}

	/**
	 * Read-long is tried only for one sector on the last pass over a SATA or IDE port.
	 */
	private boolean CanUseReadLong(Block block)
	{
		PortCommutation port = __Source.Channel().Port();
		return __Settings.UseReadLong() && IsLastPass() && block.Count() == 1 && (port == PortCommutation.SATA || port == PortCommutation.IDE);
	}

	/**
	 * With remote targets every buffer is released twice, matching the extra release on the remote
	 * path in ReadBlock.
	 */
	private void FreeBufferOnceOrTwice(CopyBuffer result)
	{
		CopyBufferManager.Instance().Free(result);
		if (HasRemoteTargets())
			CopyBufferManager.Instance().Free(result);
	}

	/**
	 * Every read updates speed stats and the viewer snapshot, and success clears the consecutive
	 * counters. On failure it checks source power, logging and stopping if it is off. Otherwise it
	 * keeps the ATA status for the error log line and runs timeout recovery. The buffer is always
	 * returned, and callers check the stop flag.
	 */
	private CopyBuffer ReadSectors(Block block, boolean useReadLong) throws ATADeviceException
	{
		CopyBuffer result = __Source.Read(block, Pass().IOMode(), Pass().Timeout(), useReadLong, HasRemoteTargets());
		__Stats.UpdateSpeedStats(__Source, result.OperationTimeInMicroseconds());
		DiskResult res = result.DiskResult();
		RefreshHexViewerSector(result, block);
		if (res == DiskResult.Ok)
		{
			__State.ClearAllConsecutiveCounters();
			return result;
		}
		if (__IsStopped)
			return result;
		if (!HasSourcePower() && !__IsStopped)
		{
			__State.AddLogLine(IntermediateType.DiskPoweredOff, 0);
			Stop();
			return result;
		}
		__LastErrorStatus = ReadStatus();
		if (!CheckTimeout(res, block))
			return result;
		return result;
	}

	/**
	 * USB and PCI sources count as always powered; others are asked through GPIO.
	 */
	private boolean HasSourcePower()
	{
		PortCommutation port = __Source.Channel().Port();
		if (port == PortCommutation.USB || port == PortCommutation.PCI)
			return true;
		return __Gpio.SourceDevicePower();
	}

	/**
	 * Only a Timeout starts recovery. When recovery gives up, StopProcess is logged if the source
	 * still has power and DiskPoweredOff if not, unless the run was already stopped; the run then
	 * stops.
	 */
	private boolean CheckTimeout(DiskResult readResult, Block block)
	{
		if (readResult != DiskResult.Timeout)
			return true;
		TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();
		if (!system.CheckTimeout(block))
		{
			if (!__IsStopped)
			{
				IntermediateType type = HasSourcePower() ? IntermediateType.StopProcess : IntermediateType.DiskPoweredOff;
				__State.AddLogLine(new IntermediateResult(type));
			}
			Stop();
			return false;
		}
		return true;
	}

	/**
	 * Built fresh for each use from the current consecutive power-cycle count and limit. The stop
	 * checker lets it abandon its waits once the run is stopped.
	 */
	private TimeoutRecoverySystem CreateTimeoutRecoverySystem()
	{
		TimeoutRecoverySystem result = new TimeoutRecoverySystem(__Source, __State.ConsecutivePowerCycles(), __Settings.MaxConsecutivePowerCycles(), __Settings.GlobalWaitReadyTimeout(), __Settings.GlobalWaitReadyTimeout(), __State, __Gpio);
		result.SetStopChecker(new StopCheckable()
		{
			@Override
			public boolean IsStopped()
			{
				return __IsStopped;
			}
		});
		return result;
	}

	private ATAStatus ReadStatus()
	{
		return __Source.Channel().ReadStatusImmediate(__Source.Location());
	}

	/**
	 * On a resumed run with linear hashing, the saved digest state is restored. The first hash
	 * type in the set's enum order gets FirstChecksumState and every later one
	 * SecondChecksumState, so in a set of two the second type gets the second state.
	 */
	private HashEngine CreateHashEngine()
	{
		EnumSet<HashType> hashSet = __Settings.GetHashTypeEnumSet();
		HashEngine engine = new HashEngine(hashSet, __Settings.HashSegmentSize(), __Settings.HashMultipleSegments(), __Settings.HashLinear());
		if (__Settings.IsImagingResumed() && __Settings.HashLinear())
		{
			byte[] hashState = __Settings.FirstChecksumState();
			for (HashType type : hashSet)
			{
				engine.SetState(type, new DigestState(type, hashState, hashState.length));
				hashState = __Settings.SecondChecksumState();
			}
		}
		return engine;
	}

	/**
	 * A pass number past the configured passes throws instead of indexing out of range.
	 */
	private Pass Pass()
	{
		if (__State.PassNumber() >= __Settings.Passes().length)
			throw new IllegalStateException("Incorrect pass number: " + __State.PassNumber());
		return __Settings.Passes()[__State.PassNumber()];
	}

	/**
	 * Overwrites the whole block with the unreadable pattern, one 512-byte sector at a time, and
	 * sets the size to match. Example: 8 sectors gives 4096 bytes.
	 */
	private boolean FillBufferIfNecessary(Block block, CopyBuffer buffer, boolean isBlockBeingReRead)
	{
		if (MustBlockBeWritten(buffer.DiskResult(), block.CountAsInt(), isBlockBeingReRead))
		{
			ScriptHelper.FillCopyBufferWithPattern(buffer, new Block(0L, block.CountAsInt()), 512, FillType.Pattern, __Settings.UnreadablePattern());
			buffer.SetSize(512 * (int) block.Count());
			return true;
		}
		return false;
	}

	/**
	 * Runs on the core pool. A block that must not be written still feeds the segmented hash.
	 * After a write failure it stops without asking when already stopped or a target aborted;
	 * otherwise the remote side decides whether to continue. The buffer is freed before the block
	 * is reported as processed. Returns true only when it stopped the run, and then nothing is
	 * reported.
	 */
	private Future<Boolean> ImageBlock(final Block block, final CopyBuffer buffer, final DiskResult readResult, final long readTime, final boolean isBlockReRead, final boolean isIndentedBlock)
	{
		return UnitCore.Instance().RunAsync(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws InterruptedException, BrokenBarrierException, ExecutionException
			{
				try
				{
					if (!MustBlockBeWritten(readResult, block.CountAsInt(), isBlockReRead))
					{
						UpdateSegmentedHash(block, buffer, readResult);
					}
					else
					{
						DiskResult[] result = WriteBlock(block, buffer, readResult);
						if (CheckDiskResults(result) != DiskResult.Ok)
						{
							if (__IsStopped || CheckForAnyAborted(result) || !__Remote.WriteErrorAskForContinuation(block, result))
							{
								Stop();
								return true;
							}
						}
					}
				}
				finally
				{
					CopyBufferManager.Instance().Free(buffer);
				}
				try
				{
					__Remote.BlockProcessed(readResult, block, isIndentedBlock, readTime);
				}
				catch (CommunicationException e)
				{
					AtolaLogger.Write(block + " - " + e.getMessage());
				}
				return false;
			}
		});
	}

	/**
	 * Each action fires when the consecutive error count is a multiple of its ErrorCount, so an
	 * ErrorCount of 5 fires at 5, 10 and 15. Several actions can fire for one block, in list
	 * order. Returns true only after a direction change, which tells run to abandon the current
	 * block.
	 */
	private boolean PerformErrorActions(DiskResult readResult, Block block)
	{
		if (readResult == DiskResult.Ok)
			return false;
		if (__Settings.ErrorActions() == null)
			return false;
		int currentErrors = __State.ConsecutiveErrors();
		if (currentErrors == 0)
			return false;
		boolean wasDirectionChanged = false;
		for (ConsecutiveErrorAction errorAction : __Settings.ErrorActions())
		{
			if (currentErrors % errorAction.ErrorCount() == 0)
			{
				switch (errorAction.Action())
				{
				case ChangeImagingDirection:
					__State.ReverseDirection(block);
					// An automatic jump queued for the old direction would point the wrong way, so
					// it is dropped.
					__Jump.set(null);
					__State.AddLogLine(new IntermediateResult(IntermediateType.ActionOnErrorsChangeImagingDirection, __State.IsReverseDirection() ? 1L : 0L, errorAction.ErrorCount()));
					__Remote.OnDirectionChanged(__State.IsReverseDirection(), __State.GetLastBlockBeforeDirectionChange());
					wasDirectionChanged = true;
					break;
				case ResetDevice:
					__Source.Reset();
					__State.AddLogLine(IntermediateType.ActionOnErrorsResetDevice, errorAction.ErrorCount());
					__Source.WaitRDY(__Settings.GlobalWaitReadyTimeout());
					__State.OnReset();
					break;
				case PowerCycle:
					PortCommutation port = __Source.Channel().Port();
					// USB and PCI sources are never power-cycled here.
					if (port != PortCommutation.USB && port != PortCommutation.PCI)
					{
						TimeoutRecoverySystem system = CreateTimeoutRecoverySystem();
						system.MakePowerCycle(errorAction.ErrorCount(), false);
						if (__Settings.MaxConsecutivePowerCycles() > 0)
							__State.OnPowerCycle();
					}
					break;
				case TerminateImaging:
					__State.AddLogLine(IntermediateType.ActionOnErrorsTerminateImaging, errorAction.ErrorCount());
					Stop();
					// Returns at once, so actions listed after termination do not run.
					return false;
				default:
					throw new UnsupportedOperationException(errorAction.toString());
				}
			}
		}
		return wasDirectionChanged;
	}

	/**
	 * Only a single-sector failure inside the hashed range, with the option on, moves the hash end
	 * to the sector before it. Example: a bad sector at 5000 sets HashEndLba to 4999, so
	 * UpdateHash skips later blocks ending above it.
	 */
	private void StopHashingOnFirstBadIfNeeded(DiskResult result, Block block)
	{
		if (result == DiskResult.Ok)
			return;
		if (block == null)
			return;
		if (!__Settings.IsHashingEnabled())
			return;
		if (!__Settings.StopHashingOnFirstError())
			return;
		if (block.Count() != 1)
			return;
		if (block.LBA() > __Settings.HashEndLba())
			return;
		__Settings.SetHashEndLba(block.LBA() - 1);
		__State.AddLogLine(new IntermediateResult(IntermediateType.HashingStoppedOnFirstBad));
	}

	/**
	 * Zero means no re-read. Single sectors are never re-read, and the last pass re-reads one
	 * sector at a time. Other passes re-read chunks of JumpSectors, capped at the sectors left,
	 * only when the state enables it. Example: 64 sectors with 60 done and JumpSectors 16 gives 4.
	 */
	private int CalculateReReadCount(Block block, int processedSectorsInBlock)
	{
		if (block.Count() == 1)
			return 0;
		if (IsLastPass())
			return 1;
		long sectorsLeft = block.Count() - processedSectorsInBlock;
		if (__State.IsRereadOnNonLastPass())
			return (int) Math.min(__State.JumpSectors(), sectorsLeft);
		return 0;
	}

	private boolean IsBlockProcessed(int processedSectorsInBlock, Block block)
	{
		return processedSectorsInBlock >= block.Count();
	}

	/**
	 * When the pass has no next block, waits for the in-flight write and the remote
	 * acknowledgement, marks the pass completed and moves on. If no pass remains, stops and
	 * returns null.
	 */
	private Block FindNextBlock(Block currentBlock, Future<Boolean> targetTask) throws InterruptedException, ExecutionException, CommunicationException
	{
		Block nextBlock = __Remote.FindNextBlock(currentBlock, __State.IsReverseDirection());
		if (nextBlock == null)
		{
			WaitTargetsAndBlockProcessed(targetTask);
			if (__IsStopped)
				return null;
			__State.OnPassCompleted(__State.PassNumber());
			nextBlock = ProceedToNextPass();
			if (nextBlock == null)
				Stop();
		}
		return nextBlock;
	}

	/**
	 * A manual jump replaces any pending jump, and an automatic one is set only when none is
	 * pending.
	 */
	private void GetReadyToJump(ImagingJump jump)
	{
		if (jump.IsManualJump())
			__Jump.set(jump);
		else
			__Jump.compareAndSet(null, jump);
	}

	private boolean MoveReadCursor(Block currentBlock)
	{
		// Taking the jump atomically means one set concurrently is either applied now or left for
		// the next block; true tells run to abandon the rest of the block.
		ImagingJump jump = __Jump.getAndSet(null);
		__State.AdvanceCursor(currentBlock, jump);
		return jump != null;
	}

	private boolean CheckNewSettings()
	{
		return __ModifiedSettings.get() != null;
	}

	/**
	 * Called at each block boundary; returns at once when no pause is requested.
	 */
	private void CheckPause() throws InterruptedException, BrokenBarrierException
	{
		if (__PauseImaging)
		{
			// Meets the barrier party in Pause so that Pause returns only once this thread has
			// actually stopped, then waits until Pause(false) or Stop has cleared the pause.
			__PauseBarrier.await();
			synchronized (__PauseMonitor)
			{
				// Loops against spurious wakeups and also ends on Stop, which notifies the same
				// monitor.
				while (__PauseImaging && !__IsStopped)
					__PauseMonitor.wait();
			}
		}

	}

	/**
	 * Pending settings are swapped in only here, between blocks, and a direction flip they cause
	 * is reported to the remote side. Returns false when the run was stopped during the pause.
	 */
	private boolean CheckPauseAndSettings() throws InterruptedException, BrokenBarrierException
	{
		CheckPause();
		if (__IsStopped)
			return false;
		Settings newSettings = __ModifiedSettings.getAndSet(null);
		if (newSettings != null)
		{
			__Settings = newSettings;
			boolean wasReverse = __State.IsReverseDirection();
			__State.ApplyNewSettings(__Settings);
			if (wasReverse != __State.IsReverseDirection())
				__Remote.OnDirectionChanged(__State.IsReverseDirection(), __State.GetLastBlockBeforeDirectionChange());
		}
		return !__IsStopped;
	}

	/**
	 * Forward steps advance by the chunk. Reverse steps go back but clamp at the block's first
	 * LBA. Example: block 100 to 115, reverse at 112 with 4 gives 108, and at 100 gives 100.
	 */
	private long GetNextReReadLba(Block fullBlock, long reReadLba, int reReadLbCount)
	{
		return __State.IsReverseDirection() ? Math.max(reReadLba - reReadLbCount, fullBlock.LBA()) : reReadLba + reReadLbCount;
	}

	int FacedErrors()
	{
		return __Remote.FacedErrors();
	}

	/**
	 * Runs at most once until Finalize clears the flag. A mock remote gets a mock state. The hash
	 * engine and signature finder exist only when their options are on.
	 */
	public void Prepare()
	{
		if (__IsPrepared)
			return;
		__State = __Remote instanceof RemoteImagerMock ? new ImagerStateMock() : new ImagerState();
		__Remote.SetImagerState(__State);
		if (__Settings.IsHashingEnabled())
		{
			__HashEngine = CreateHashEngine();
			__HashEngine.Start();
		}
		if (__Settings.AnalyseSignatures())
			__SignatureFinder = new SignatureFinder(__Settings.SignatureTree(), UnitCore.Instance().ShortTaskPool());
		__Remote.SetHasRemoteTargets(HasRemoteTargets());
		__IsPrepared = true;
	}

	/**
	 * Callable from any thread. Ends exFAT image writes and aborts the current source command if
	 * the device is not ready. It also wakes a paused run loop so it sees the flag.
	 */
	@Override
	public void Stop()
	{
		__IsStopped = true;
		for (ReadWriteable target : __LocalTargets)
		{
			if (target instanceof ExFatImageFileTarget)
			{
				ExFatImageFileTarget exFat = (ExFatImageFileTarget) target;
				exFat.TerminateWrite();
			}
		}
		if (!__Source.Channel().ReadStatusImmediate(__Source.Location()).IsReady())
			__Source.Channel().AbortCurrentOperation();
		synchronized (__PauseMonitor)
		{
			__PauseMonitor.notify();
		}
	}

	@Override
	public boolean IsStopped()
	{
		return __IsStopped;
	}

	@Override
	public ReadWriteable Device()
	{
		return __Source;
	}

	@Override
	public void run()
	{
		// Holds the current read buffer until Remove hands it to an image task; FreeIfNeeded
		// releases whatever it still holds.
		ImagingBufferContainer bufferContainer = new ImagingBufferContainer();
		try
		{
			if (!__IsPrepared)
				Prepare();
			if (__Settings.IsImagingResumed())
				__State.Resume(__Settings);
			else
				__State.Start(__Settings);
			// The single in-flight image task, waited on before the next one is submitted.
			Future<Boolean> targetsTask = null;
			while (!__IsStopped)
			{
				if (!CheckPauseAndSettings())
					break;
				Block fullBlock = FindNextBlock(__State.Cursor(), targetsTask);
				if (__IsStopped)
					break;
				boolean isBlockReRead = false;
				bufferContainer.SetAllocatedBuffer(ReadBlock(fullBlock, 0, isBlockReRead));
				if (__IsStopped)
					break;
				DiskResult fullBlockResult = bufferContainer.Buffer().DiskResult();
				long reReadLba = CalculateReReadLba(fullBlock, fullBlockResult);
				int processedSectorsInBlock = 0;
				// A good read takes one pass through this loop for the whole block. A failed one
				// is covered either by re-read chunks until every sector is processed, or by
				// imaging the failed block whole.
				while (!IsBlockProcessed(processedSectorsInBlock, fullBlock))
				{
					if (targetsTask != null)
						WaitTargetsAndStopIfNeeded(targetsTask);
					if (__IsStopped)
						break;
					Block blockToImage;
					if (fullBlockResult == DiskResult.Ok)
					{
						blockToImage = fullBlock;
					}
					else
					{
						int reReadLbCount = CalculateReReadCount(fullBlock, processedSectorsInBlock);
						if (reReadLbCount > 0)
						{
							bufferContainer.FreeIfNeeded();
							blockToImage = new Block(reReadLba, reReadLbCount);
							isBlockReRead = true;
							bufferContainer.SetAllocatedBuffer(ReadBlock(blockToImage, processedSectorsInBlock, isBlockReRead));
							if (__IsStopped)
								break;
							// A rejected chunk leaves the counters untouched, so the same range is
							// read again.
							if (NoMoreNeedToReRead(bufferContainer.Buffer(), reReadLbCount))
							{
								reReadLba = GetNextReReadLba(fullBlock, reReadLba, reReadLbCount);
								if (bufferContainer.Buffer().IsErrorDiskResult())
									__State.IncrementConsecutiveErrors();
							}
							else
							{
								continue;
							}
						}
						else
						{
							// The whole failed block counts as one consecutive error. On non-last
							// passes an automatic jump is queued: forward from LBA 1000 with
							// JumpSectors 256 to 1256, reverse to 744.
							__State.IncrementConsecutiveErrors();
							blockToImage = fullBlock;
							if (!IsLastPass())
							{
								int directionSign = __State.IsReverseDirection() ? -1 : 1;
								long jumpLba = fullBlock.LBA() + __State.JumpSectors() * directionSign;
								GetReadyToJump(new ImagingJump(jumpLba, __State.PassNumber()));
							}
						}
					}
					DiskResult lastReadResult = bufferContainer.Buffer().DiskResult();
					long lastReadTime = bufferContainer.Buffer().OperationTimeInMicroseconds();
					if (lastReadResult != DiskResult.Ok)
						StopHashingOnFirstBadIfNeeded(lastReadResult, blockToImage);
					if (__IsStopped)
						break;
					// Remove transfers buffer ownership to the task, which frees it.
					targetsTask = ImageBlock(blockToImage, bufferContainer.Remove(), lastReadResult, lastReadTime, isBlockReRead, __State.IsIndentedCursor());
					processedSectorsInBlock += blockToImage.CountAsInt();
					long moveCursorLba = fullBlock.LBA();
					if (lastReadResult != DiskResult.Ok)
					{
						if (PerformErrorActions(lastReadResult, blockToImage))
							break;
						// In reverse after an error the covered range starts at the last chunk's
						// LBA, since chunks run downward from the block's end.
						moveCursorLba = __State.IsReverseDirection() ? blockToImage.LBA() : fullBlock.LBA();
					}
					// The range covers all sectors processed so far in this block.
					boolean wasJump = MoveReadCursor(new Block(moveCursorLba, processedSectorsInBlock));
					if (wasJump)
					{
						// The in-flight write and its acknowledgement finish before the loop moves
						// to the jump target.
						WaitTargetsAndBlockProcessed(targetsTask);
						break;
					}
					CheckPause();
					// Pending settings end the block here; the outer loop applies them before
					// choosing the next block from the cursor.
					if (CheckNewSettings())
						break;
				}
				bufferContainer.FreeIfNeeded();
			}
			// The last image task must finish before Finalize reports the run as ended.
			WaitTargetsAndStopIfNeeded(targetsTask);
		}
		catch (Throwable e)
		{
			AtolaLogger.WriteCritical(e);
			// Any failure is recorded in the state; the finally block still frees the buffer and
			// finalizes.
			__State.ImagingWasExceptional(e);
		}
		finally
		{
			bufferContainer.FreeIfNeeded();
			Finalize();
		}
	}

	public ImagerState State()
	{
		return __State;
	}

	public IntermediateResult[] FlushLog()
	{
		return __State.FlushLog();
	}

	/**
	 * Queued as manual, so it replaces any pending automatic jump and is applied after the next
	 * block is imaged.
	 */
	public void ManualJump(long lba, int originPassNumber)
	{
		GetReadyToJump(new ImagingJump(lba, originPassNumber, true));
	}

	/**
	 * Pausing blocks the caller until the run thread meets the barrier in CheckPause. A broken
	 * barrier is rethrown only while a pause is still wanted, so one broken by resume or Finalize
	 * is swallowed. Resuming clears the flag, resets the barrier and wakes the run loop.
	 */
	public void Pause(boolean pause) throws BrokenBarrierException, InterruptedException
	{
		if (pause)
		{
			// A finished imaging never meets the barrier again.
			if (__IsStopped)
				return;
			__PauseImaging = true;
			try
			{
				__PauseBarrier.await();
			}
			catch (BrokenBarrierException e)
			{
				if (__PauseImaging)
					throw e;
			}
		}
		else
		{
			__PauseImaging = false;
			synchronized (__PauseMonitor)
			{
				__PauseBarrier.reset();
				__PauseMonitor.notify();
			}
		}
	}

	/**
	 * Null after a failed read or before any good one.
	 */
	public BlockWithData GetHexViewerSector()
	{
		return __HexViewerSector;
	}

	/**
	 * Picked up between blocks; only the last value set before pickup is used.
	 */
	public void ApplySettingsOnServer(Settings newSettings)
	{
		__ModifiedSettings.set(newSettings);
	}

	/**
	 * Null when signature analysis is off.
	 */
	public Map<Long, Integer> FlushSignatures()
	{
		if (__SignatureFinder != null)
			return __SignatureFinder.FlushResults();
		return null;
	}

	public Pair<DigestState[], Long> GetHashEngineState()
	{
		return new Pair<>(__HashEngine.GetStates(), __HashEngine.GetLastCalculatedSector());
	}

	/**
	 * Null when hashing is off; the stop flag is passed so the engine knows whether the run has
	 * ended.
	 */
	public ChecksumSegment[] FlushHashSegments()
	{
		if (__HashEngine == null)
			return null;
		return __HashEngine.FlushSegments(__IsStopped);
	}

	public RemoteSpeedStats[] GetSpeedStats()
	{
		return __Stats.GetRemoteSpeedStats();
	}
}
