/*
 * Tracks the position and settings of a multi-pass imaging run. Start, Resume and
 * ProceedToNextPass select a pass, copy its settings into fields and place the cursor and the
 * opposite boundary block. AdvanceCursor then moves the cursor after each imaged block or jump.
 * ReverseDirection and ApplyNewSettings swap the two blocks when the direction flips. Log lines
 * collect in a locked queue until FlushLog drains them, and the indented-cursor flag marks each
 * break in continuity.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.IntermediateResult;

import Common.ATAStatus;
import Common.Block;
import Common.Enums.DiskResult;

import MeltaNix.Loggable;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

class ImagerState implements Loggable
{
	private int __MaxBlockSize;
	private int __Timeout;
	private IOMode __IoMode;
	private int __JumpSectors;
	private boolean __IsReverseDirection;
	private boolean __DisableReadLookAhead;
	private int __ConsecutivePowerCycles;
	private int __ConsecutiveErrors;
	private int __ResetCount;
	private int __PowerCycleCount;
	/**
	 * Index into settings.Passes(); ApplySettings and the reset helpers read the current pass
	 * through it.
	 */
	private int __PassNumber;
	private int __LastSegmentedHashPassNumber;

	/**
	 * Guarded by __LogLock, since AddLogLine and FlushLog may run on different threads.
	 */
	private final Queue<IntermediateResult> __Log = new LinkedList<>();
	private final Object __LogLock = new Object();
	private Block __CurrentCursor;
	private Block __LastBlockBeforeDirectionChange;
	private AtomicReference<Boolean> __IsIndentedCursor = new AtomicReference<>(false);

	//The "indented cursor" flag marks a break in reading continuity:
	//a pass was started or resumed, a manual jump was made or the direction was changed.
	//It is read and cleared by IsIndentedCursor().

	private void ApplySettings(Settings settings) {
		// Copies the selected pass into fields, so every caller must set __PassNumber before
		// calling this.
		final Pass pass = settings.Passes()[__PassNumber];
		__MaxBlockSize = pass.MaxBlockSize();
		__DisableReadLookAhead = pass.DisableReadLookAhead();
		__Timeout = pass.Timeout();
		__IoMode = pass.IOMode();
		__IsReverseDirection = pass.IsReverseDirection();
		__JumpSectors = pass.JumpSectors();
	}

	private void ResetBlocks(Settings settings) {
		// One past EndLba is the bound used for both directions: with StartLba 0 and EndLba 999, a
		// forward pass gets cursor Block(0, size) and boundary Block(1000, size).
		final long endLbaForReverse = 1L + settings.EndLba();

		// Reverse passes start from the top bound and keep StartLba as the boundary. ApplySettings
		// must run first because both blocks take __MaxBlockSize.
		if (settings.Passes()[__PassNumber].IsReverseDirection()) {
			__LastBlockBeforeDirectionChange = new Block(settings.StartLba(), __MaxBlockSize);
			__CurrentCursor = new Block(endLbaForReverse, __MaxBlockSize);
		} else {
			__CurrentCursor = new Block(settings.StartLba(), __MaxBlockSize);
			__LastBlockBeforeDirectionChange = new Block(endLbaForReverse, __MaxBlockSize);
		}

		__IsIndentedCursor.getAndSet(true);
	}

	private void ResetBlockBeforeDirectionChange(Settings settings) {
		if (settings.Passes()[__PassNumber].IsReverseDirection())
			__LastBlockBeforeDirectionChange = new Block(settings.StartLba(), __MaxBlockSize);
		else
			__LastBlockBeforeDirectionChange = new Block(1L + settings.EndLba(), __MaxBlockSize);
	}

	private void SwapBlocks() {
		Block tmp = __CurrentCursor;
		__CurrentCursor = __LastBlockBeforeDirectionChange;
		__LastBlockBeforeDirectionChange = tmp;

		__IsIndentedCursor.getAndSet(true);
	}

	static Block GetNextCursor(Block block, long maxBlockSize, boolean isReverse) {
		// In reverse the new cursor shares block.LBA(); for example, a block at 100 yields a
		// cursor at 100 with maxBlockSize.
		return isReverse ? new Block(block.LBA(), maxBlockSize) : new Block(block.NextAfterLastLBA(), maxBlockSize);
	}

	void AdvanceCursor(Block lastImagedBlock, ImagingJump jump) {
		Block result;

		// Jumps recorded in another pass are ignored, and the cursor advances normally instead.
		if (jump != null && jump.OriginPassNumber() == __PassNumber) {
			OnJump(jump.Lba());

			// In reverse the cursor is placed above the jump target: jump 5000 with MaxBlockSize
			// 256 gives 5256, or 5257 for a manual jump.
			long cursorLba = __IsReverseDirection ? jump.Lba() + __MaxBlockSize : jump.Lba();

			if (jump.IsManualJump()) {
				if (__IsReverseDirection) {
					cursorLba += 1;
				}

				AddLogLine(new IntermediateResult(IntermediateType.ManualJump, jump.Lba()));
				__IsIndentedCursor.getAndSet(true);
			}

			result = new Block(cursorLba, __MaxBlockSize);
		} else {
			result = GetNextCursor(lastImagedBlock, __MaxBlockSize, __IsReverseDirection);
		}

		__CurrentCursor = result;
	}

	Block Cursor() {
		return __CurrentCursor;
	}

	Block GetLastBlockBeforeDirectionChange() {
		return __LastBlockBeforeDirectionChange;
	}

	void SetLastBlockBeforeDirectionChange(Block block) {
		__LastBlockBeforeDirectionChange = block;
	}

	int MaxBlockSize() {
		return __MaxBlockSize;
	}

	int Timeout() {
		return __Timeout;
	}

	IOMode IoMode() {
		return __IoMode;
	}

	int JumpSectors() {
		return __JumpSectors;
	}

	boolean IsReverseDirection() {
		return __IsReverseDirection;
	}

	boolean DisableReadLookAhead() {
		return __DisableReadLookAhead;
	}

	int PassNumber() {
		return __PassNumber;
	}

	int ConsecutivePowerCycles() {
		return __ConsecutivePowerCycles;
	}

	int ConsecutiveErrors() {
		return __ConsecutiveErrors;
	}

	void Start(Settings settings) {
		Preconditions.checkNotNull(settings);
		Preconditions.checkArgument(settings.Passes().length >= 1);

		// ApplySettings before ResetBlocks, because ResetBlocks sizes both blocks from
		// __MaxBlockSize.
		__PassNumber = 0;
		ApplySettings(settings);
		ResetBlocks(settings);
	}

	void Resume(Settings settings) {
		Preconditions.checkNotNull(settings);
		Preconditions.checkArgument(settings.Passes().length >= 1);

		__CurrentCursor = settings.LastBlock();
		__LastBlockBeforeDirectionChange = settings.LastBlockBeforeDirectionChange();
		__PassNumber = settings.CurrentPass();
		ApplySettings(settings);

		// A stored boundary with zero count is rebuilt from the pass direction, as ResetBlocks
		// would place it.
		if (__LastBlockBeforeDirectionChange.Count() == 0) {
			ResetBlockBeforeDirectionChange(settings);
		}

		__IsIndentedCursor.getAndSet(true);
	}

	void ProceedToNextPass(Settings settings) {
		Preconditions.checkNotNull(settings);
		// Requires a following pass: with three passes, calling this from pass 2 fails.
		Preconditions.checkArgument(settings.Passes().length > 1 + __PassNumber);

		__PassNumber++;
		ApplySettings(settings);
		ResetBlocks(settings);
	}

	void ApplyNewSettings(Settings settings) {
		Preconditions.checkNotNull(settings);

		// The comparison must precede ApplySettings, which overwrites __IsReverseDirection with
		// the new value.
		if (settings.Passes()[__PassNumber].IsReverseDirection() != __IsReverseDirection) {
			SwapBlocks();
		}

		ApplySettings(settings);
	}

	void OnPowerCycleMade() {
		__ConsecutivePowerCycles++;
	}

	IntermediateResult[] FlushLog() {
		IntermediateResult[] logsSofar;
		synchronized (__LogLock) {
			// Copy and clear under one lock, so no line added between them is lost.
			logsSofar = __Log.toArray(new IntermediateResult[__Log.size()]);
			__Log.clear();
		}
		return logsSofar;
	}

	@Override
	public void AddLogLine(IntermediateResult result) {
		Preconditions.checkNotNull(result);
		synchronized (__LogLock) {
			__Log.offer(result);
		}
	}

	@Override
	public void AddLogLine(IntermediateType type, int sectorCount) {
		AddLogLine(new IntermediateResult(type, DiskResult.Ok, sectorCount, ATAStatus.ReadyStatus()));
	}

	void ReverseDirection(Block lastBlock) {
		// Going forward the cursor becomes lastBlock.LBA() + 1 (700 gives 701); in reverse it
		// keeps the LBA. SwapBlocks then stores this cursor as the boundary and resumes from the
		// old boundary, before the flag flips.
		__CurrentCursor = new Block(__IsReverseDirection ? lastBlock.LBA() : 1L + lastBlock.LBA(), __CurrentCursor.Count());
		SwapBlocks();
		__IsReverseDirection = !__IsReverseDirection;
	}

	void OnReset() {
		__ResetCount++;
	}

	void OnPowerCycle() {
		__PowerCycleCount++;
	}

	int ResetCount() {
		return __ResetCount;
	}

	int PowerCycleCount() {
		return __PowerCycleCount;
	}

	void OnPassCompleted(int passNumber) {
		// Logged one-based: pass 0 is reported as 1.
		AddLogLine(new IntermediateResult(IntermediateType.PassCompleted, 1 + passNumber));
	}

	void ClearAllConsecutiveCounters() {
		__ConsecutivePowerCycles = 0;
		__ConsecutiveErrors = 0;
	}

	void IncrementConsecutiveErrors() {
		__ConsecutiveErrors++;
	}

	boolean IsIndentedCursor() {
		return __IsIndentedCursor.getAndSet(false);
	}

	boolean IsRereadOnNonLastPass() {
		// True when blocks are larger than the jump, e.g. 256 > 128.
		return  __MaxBlockSize > __JumpSectors;
	}

	void ImagingWasExceptional(Throwable e) {

	}

	void OnJump(long lba) {

	}

	int LashSegmentedHashPassNumber() {
		return __LastSegmentedHashPassNumber;
	}

	void UpdateLastSegmentHashPassNumber() {
		__LastSegmentedHashPassNumber = __PassNumber;
	}
}
