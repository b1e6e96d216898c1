/*
 * Forwards imaging events from the local imager to a CommandPacketRouter. FindNextBlock answers
 * each query and immediately starts a background query for the block after it; the next call uses
 * that result only when its block equals the cursor predicted for it. BlockProcessed reports each
 * block, then queues it for a single-thread double checker that re-sends results until the router
 * confirms them. ImagingFinished shuts that executor down.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IntermediateType;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.DiskResult;
import ScriptEngine.ScriptHelper;

import Communication.CommunicationException;

import MeltaNix.Communication.CommandPacketRouter;
import MeltaNix.UnitCore;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RemoteImager
{
	protected final CommandPacketRouter __Router;
	/**
	 * Background prefetch started by FindNextBlock; valid only for the cursor held in
	 * __FindNextBlockTaskParameter.
	 */
	private Future<Block> __NextBlockTask;
	private Block __FindNextBlockTaskParameter;
	private Block __LastImagedBlock;
	private boolean __HasRemoteTargets;
	//block results reported to the router but not yet confirmed by the double check
	private final Set<BlockProcessedResult> __UnapprovedProcessedResults;
	/**
	 * Volatile because the checker thread clears it while BlockProcessed reads it.
	 */
	private volatile boolean __IsDoubleCheckInProgress;
	private ExecutorService __DoubleChecker;

	public RemoteImager(CommandPacketRouter router)
	{
		Preconditions.checkNotNull(router);
		__Router = router;
		__UnapprovedProcessedResults = Sets.newConcurrentHashSet();
		__DoubleChecker = Executors.newSingleThreadExecutor();
	}

	private void BlockProcessedInternal(DiskResult result, Block block, 
		boolean isIndentedBlock, long time) throws CommunicationException
	{
		if (__HasRemoteTargets)
		{
			__Router.ImagingBlockProcessedWithRemoteTargets(result, block, isIndentedBlock, time);
		}
		else
		{
			__Router.ImagingBlockProcessed(result, block, isIndentedBlock, time);
		}
	}
	
	
	private Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection, boolean isPassCheck) 
		throws CommunicationException
	{
		Block block;

		try
		{

			// Any exception triggers one immediate retry; a second failure propagates to the
			// caller.
			block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);

		} catch (Exception e)
		{
			block = __Router.ImagingFindNextBlock(currentBlock, isReverseDirection, isPassCheck);
		}

		// An LBA of -1 or a count of 0 both mean nothing is left, returned as null.
		if (block.LBA() == -1)
		{
			return null;
		}
		
		if (block.Count() == 0)
		{
			return null;
		}
		
		return block;
	}
	
	
	private void ClearCachedNextBlock()
	{
		// Clearing only the parameter is enough: FindNextBlock then fails to match and ignores the
		// pending task.
		__FindNextBlockTaskParameter = null;
	}

	public Block FindNextBlockInternal(Block currentBlock, boolean isReverseDirection) throws CommunicationException
	{
		return FindNextBlockInternal(currentBlock, isReverseDirection, false);
	}

	public boolean CheckIfAnythingToRead(Block cursor, boolean isReverseDirection) throws CommunicationException
	{
		return FindNextBlockInternal(cursor, isReverseDirection, true) != null;
	}
	
	
	public Block FindNextBlock(Block currentBlock, final boolean isReverseDirection) throws CommunicationException
	{
		if (currentBlock == null)
		{
			throw new IllegalArgumentException("currentBlock");
		}
		
		Block nextBlock;
		
		// The prefetched result is used only if the caller continued exactly from the predicted
		// cursor; otherwise the router is queried directly.
		if (__NextBlockTask != null && currentBlock.equals(__FindNextBlockTaskParameter))
		{
			try
			{
				nextBlock = __NextBlockTask.get();
			}
			catch (InterruptedException | ExecutionException ex)
			{
				AtolaLogger.Write(ex);
				// A failed or interrupted prefetch is logged and replaced by a direct query, so
				// callers see only direct-query errors.
				nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
			}
		}
		else
		{
			nextBlock = FindNextBlockInternal(currentBlock, isReverseDirection);
		}
		
		// Cleared before the new prefetch starts, so a null result leaves no stale task behind.
		__NextBlockTask = null;
		ClearCachedNextBlock();
		
		if (nextBlock == null)
		{
			return null;
		}
		
		// The predicted cursor uses the caller's block size, not the state's MaxBlockSize.
		final Block nextCursor = ImagerState.GetNextCursor(nextBlock, currentBlock.Count(), isReverseDirection);
		__FindNextBlockTaskParameter = nextCursor;
		__NextBlockTask = UnitCore.Instance().RunAsync(new Callable<Block>()
		{
			@Override
			public Block call() throws CommunicationException
			{
				try
				{
					return FindNextBlockInternal(nextCursor, isReverseDirection);
				}
				catch (Exception e)
				{
					// Rethrown so that FindNextBlock falls back to a direct query; null would mean
					// that nothing is left to read.
					AtolaLogger.Write(e);
					throw e;
				}
			}
		}
		);
		
		return nextBlock;
	}
	
	
	public void BlockProcessed (DiskResult result, Block block, boolean isIndentedBlock, long time) 
		throws CommunicationException 
	{
		__LastImagedBlock = block;
		try
		{
			BlockProcessedInternal(result, block, isIndentedBlock, time);
			// Queued for confirmation only after the first send succeeded.
			__UnapprovedProcessedResults.add(new BlockProcessedResult(result, block, isIndentedBlock, time));
			RunDoubleCheckAsync();
		}
		catch (CommunicationException e)
		{
			// The retry path sends once more but queues nothing for the double check; a second
			// failure propagates.
			BlockProcessedInternal(result, block, isIndentedBlock, time);
		}
	}
	
	
	//re-sends unconfirmed block results until the router confirms each of them
	private void RunDoubleCheckAsync()
	{
		// At most one checker loop is submitted at a time, and results added meanwhile are picked
		// up by the running loop.
		if (__IsDoubleCheckInProgress) { return; }
		
		__IsDoubleCheckInProgress = true;
		
		__DoubleChecker.submit(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				ScriptHelper.ThreadSleep(100);
				while (!__UnapprovedProcessedResults.isEmpty())
				{
					// The concurrent set tolerates removal during iteration; results that fail or
					// stay unconfirmed remain for the next round.
					for (BlockProcessedResult bpr : __UnapprovedProcessedResults)
					{
						try
						{
							boolean blockMarked = __Router.ImagingDoubleCheckBlockProcessed(bpr.Result(),
								bpr.Block(), bpr.IsIndentedBlock(), bpr.Time());
							if (blockMarked) 
							{ 
								__UnapprovedProcessedResults.remove(bpr); 
							}
						}
						catch (CommunicationException ex)
						{
							//no need to break execution, just continue work
						}
					}
					
					ScriptHelper.ThreadSleep(100);
				}
				
				__IsDoubleCheckInProgress = false;
				// A result added after the loop saw the set empty found the flag still set, so no
				// checker was started for it.
				if (!__UnapprovedProcessedResults.isEmpty())
					RunDoubleCheckAsync();
				return true;
			}
		});
	}
	
	
	public void SendBlockRemote(Block block, CopyBuffer buffer)
	{
		__Router.SendToLargeDataSenderAsync(block, buffer);
	}
	
	
	public boolean WriteErrorAskForContinuation(Block block, DiskResult[] results)
	{
		try
		{
			// A communication failure returns false, the same value the router's answer could
			// give.
			return __Router.ImagingWriteError(block, results);
		}
		catch (CommunicationException e)
		{
			//Cannot inform Imager about imaging error!
			return false;
		}
	}
	
	
	public void NotifyGrowingProgress(byte targetNumber, byte progress, long requiredLbCount)
	{
		__Router.ImagingNotifyGrowingProgress(targetNumber, progress, requiredLbCount);
	}
	
	
	public void OnProceedToNextPass(ImagerState state)
	{
		// Sends the full state as flat values, the boundary block split into LBA and count.
		Block block = state.GetLastBlockBeforeDirectionChange();
		__Router.OnProceedToNextPass(state.MaxBlockSize(), state.Timeout(), state.IoMode().ordinal(), 
			state.JumpSectors(), state.IsReverseDirection(), state.DisableReadLookAhead(),
			state.ConsecutivePowerCycles(), state.ConsecutiveErrors(), state.ResetCount(), state.PowerCycleCount(),
			state.PassNumber(), state.Cursor().LBA(), state.Cursor().Count(), 
			block.LBA(), block.Count());
	}
	
	
	public void OnDirectionChanged(boolean isReverse, Block lastBlockBeforeDirectionChange)
	{
		// The predicted cursor no longer holds after a direction change, so the prefetch is
		// discarded.
		ClearCachedNextBlock();
		__Router.OnDirectionChnage(isReverse, lastBlockBeforeDirectionChange);
	}
	
	
	public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException
	{
		return __Router.WriteRemoteTargets(block);
	}
	
	
	public void ImagingFinished(IntermediateType additionalInformation)
	{
		__Router.ImagingFinished(additionalInformation);
		// A double check still running finishes; its thread then ends.
		__DoubleChecker.shutdown();
	}
	
	
	void WaitLastBlockProcessed()
	{
		// Does nothing until BlockProcessed has run at least once.
		if (__LastImagedBlock != null)
		{
			__Router.ImagingIsSectorProcessed(__LastImagedBlock.LBA(), true);
		}
	}
	
	
	int FacedErrors()
	{
		return 0;
	}
	
	
	void SetImagerState(ImagerState state)
	{
		//intentionally ignored: the remote imager does not track the imager state
	}
	
	
	void SetHasRemoteTargets(boolean hasRemoteTargets)
	{
		// Chooses which router call BlockProcessedInternal uses to report a block.
		__HasRemoteTargets = hasRemoteTargets;
	}
}
