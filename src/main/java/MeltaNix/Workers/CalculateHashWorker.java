package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IntermediateResult;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.AtolaLogType;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import ScriptEngine.ScriptHelper;

import MeltaNix.Loggable;
import MeltaNix.StopCheckable;
import MeltaNix.TimeoutRecoverySystem;

import Hashing.Calculators.ChecksumCalculator;
import Hashing.Calculators.SegmentedChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.ChecksumSegment;
import Hashing.HashType;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A worker for the process of calculating hashes of selected ranges of disks.
 */
public class CalculateHashWorker extends Thread implements IDiskWorker, Loggable
{
    /**
     * A standard size for block used during hash calculation.
     */
    protected final int STANDART_BLOCK_SIZE = 4096;
    /**
     * The block size used for re-reading a range after a read error.
     */
    private final int SMALL_BLOCK_SIZE = 256;
    /**
     * The pattern used for generating checksum in error sectors.
     */
    private final String DEFAULT_PATTERN = "00";
    private final int RECOVERY_TIMEOUT = 10000;
    private final int MAX_RESULTS_COUNT = 1000;
    private ArrayList<ChecksumCalculator> __ChecksumCalculators;
    private final ATADisk __Disk;
    private final long __StartSector;
    private final long __EndSector;
    private final Object __ResultsMonitor;
    private volatile boolean __Stopped = false;
    private String __Pattern;
    private ChecksumCollection __Checksums;
    private long __CalculatedSectorsNumber = 0;
    private final ArrayList<Object> __Results;
    private final CopyBuffer __PatternStandartCopyBuffer;
    private final boolean __StopOnFirstError;
    private ArrayList<SegmentedChecksumCalculator> __SegmentedCalculators;
    private long __SectorsToSkip = 0;
    private int __ConsecutivePowerCycles = 0;
    private int __ConsecutiveErrorsCount = 0;
    private short __MaxPowerCycles = 2;
    private long __MaxConsecutiveErrorsCount = 1500;
    private final int __ReadyTimeoutAfterPowerCycle;
    private volatile boolean __IsFinished = false;
    private final Object __FinishedMonitor = new Object();

    /**
     * @param disk The disk for hashing.
     * @param startSector The number of the sector with which the hashing have to be started.
     * @param endSector The number of the sector on which the hashing have to be stopped.
     * @param hashTypes The types of hashes that have to be calculated.
     * @param HashCalculatorIndexes The indexes of hash calculators.
     * @param pattern The pattern used for generating checksums in error sectors.
     * @param maxPowerCyclesIfTimeout The maximum number of power cycles allowed in case of occurred timeouts.
     * @param maxConsecutiveErrorsCount The maximum number of consecutive errors allowed.
     * @param readyTimeoutAfterPowerCycle The timeout (in milliseconds) after which the hashing process have to be continued.
     * @param stopOnFirstError If positive, the hashing stops on the first bad sector.
     * @param calculateLinearHash If positive, the standart hash of the range of the disk will be calculated.
     * @param calculateBySegments If positive, the hash up to error will be calculated.
     * @param segmentSizeInBytes The size of a segment for the segmented calculators.
     */
    public CalculateHashWorker(final ATADisk disk, final long startSector, final long endSector, final EnumSet<HashType> hashTypes,
            final int[] HashCalculatorIndexes, final String pattern, final short maxPowerCyclesIfTimeout, final long maxConsecutiveErrorsCount,
            final int readyTimeoutAfterPowerCycle, final boolean stopOnFirstError, final boolean calculateLinearHash, final boolean calculateBySegments, long segmentSizeInBytes) {
        // The array must have at least one element; the thread is named after the first index.
        setName("CalculateHashWorker - " + HashCalculatorIndexes[0]);
        __Disk = disk;
        __StartSector = startSector;
        __EndSector = endSector;
        __ResultsMonitor = new Object();
        __StopOnFirstError = stopOnFirstError;
        InitCalculators(HashCalculatorIndexes, hashTypes, calculateLinearHash, calculateBySegments, segmentSizeInBytes);
        __Pattern = pattern;
        // An empty pattern falls back to "00". A null pattern is not accepted here.
        if (__Pattern.isEmpty()) {
            __Pattern = DEFAULT_PATTERN;
        }
        __PatternStandartCopyBuffer = new CopyBuffer(512);
        // The pattern buffer holds one 512-byte sector and is reused for every bad sector.
        ScriptHelper.FillCopyBufferWithPattern(__PatternStandartCopyBuffer, new Block(0, 1), 512, FillType.Pattern, __Pattern);
        __Results = new ArrayList<Object>();
        __MaxPowerCycles = maxPowerCyclesIfTimeout;
        __MaxConsecutiveErrorsCount = maxConsecutiveErrorsCount;
        __ReadyTimeoutAfterPowerCycle = readyTimeoutAfterPowerCycle;
    }

    /**
     * @param disk The disk for hashing.
     * @param startSector The number of the sector with which the hashing have to be started.
     * @param endSector The number of the sector on which the hashing have to be stopped.
     * @param hashTypes The types of hashes that have to be calculated.
     * @param HashCalculatorIndexes The indexes of hash calculators.
     * @param pattern The pattern used for generating checksums in error sectors.
     * @param maxPowerCyclesIfTimeout The maximum number of power cycles allowed in case of occurred timeouts.
     * @param maxConsecutiveErrorsCount The maximum number of consecutive errors allowed.
     * @param readyTimeoutAfterPowerCycle The timeout (in milliseconds) after which the hashing process have to be continued.
     * @param stopOnFirstError If positive, the hashing stops on the first bad sector.
     */
    public CalculateHashWorker(final ATADisk disk, final long startSector, final long endSector, final EnumSet<HashType> hashTypes,
            final int[] HashCalculatorIndexes, final String pattern, final short maxPowerCyclesIfTimeout, final long maxConsecutiveErrorsCount,
            final int readyTimeoutAfterPowerCycle, final boolean stopOnFirstError) {
        this(disk, startSector, endSector, hashTypes, HashCalculatorIndexes, pattern, maxPowerCyclesIfTimeout,
             maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle, stopOnFirstError, true, false, 0);
    }

    /**
     * Writes a log line with the disk and the indexes of hash calculators.
     *
     * @param disk The disk that is hashed.
     * @param HashCalculatorIndexes The indexes of hash calculators.
     */
    private void LogHashStart(ATADisk disk, int[] HashCalculatorIndexes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < HashCalculatorIndexes.length; ++i) {
            sb.append(HashCalculatorIndexes[i]).append(" ");
        }
        AtolaLogger.Write(AtolaLogType.Hashes, "[INI] %s    Indexes: %s", new Object[] { disk, sb });
    }

    /**
     * Initializes the current class with the set hash calculators to calculate checksum collection and segmented hashes.
     *
     * @param HashCalculatorIndexes The indexes of hash calculators.
     * @param hashTypes The types of hashes that have to be calculated.
     * @param calculateLinearHash If positive, the standard hash of the range of the disk will be calculated.
     * @param calculateBySegments If positive, the hash up to error will be calculated.
     * @param segmentSizeInBytes The size of a segment for the segmented calculators.
     */
    private void InitCalculators(final int[] HashCalculatorIndexes, final EnumSet<HashType> hashTypes, final boolean calculateLinearHash, final boolean calculateBySegments, long segmentSizeInBytes) {
        int i = 0;
        __Checksums = new ChecksumCollection();
        __ChecksumCalculators = new ArrayList<ChecksumCalculator>();
        __SegmentedCalculators = new ArrayList<SegmentedChecksumCalculator>();

        for (final HashType type : hashTypes) {
            if (calculateLinearHash) {
                __ChecksumCalculators.add(new ChecksumCalculator(HashCalculatorIndexes[i], type));
                // Each enabled calculator takes the next index in order: for each hash type, the
                // linear index comes before the segmented one. HashCalculatorIndexes must
                // therefore hold one entry per type for each enabled mode.
                __Checksums.Add(type, null, null);
                ++i;
            }

            if (calculateBySegments) {
                __SegmentedCalculators.add(new SegmentedChecksumCalculator(HashCalculatorIndexes[i], type, segmentSizeInBytes));
                ++i;
            }
        }
    }

    /**
     * Performs reading from the disk the next range of sectors or/and the power cycle if there
     * was a timeout or the power-off occurred.
     *
     * @param lba The LBA of the next block that have to be read.
     * @param lbCount The number of 512-byte blocks in the next block that have to be read.
     * @return The CopyBuffer or null if there was an error.
     * @throws ATADeviceException If the reading fails.
     */
    private CopyBuffer PerformNextReading(final long lba, final int lbCount) throws ATADeviceException {
        final CopyBuffer buffer = __Disk.ReadSectors(__ChecksumCalculators.size() + __SegmentedCalculators.size(),
                lba, lbCount, IOMode.DMA, 20000, false);

        DiskResult readingResult;

        if (buffer == null) {
            readingResult = DiskResult.Error;
        }
        else {
            readingResult = buffer.DiskResult();
        }

        CheckIfPoweredOff();

        // A timeout on a running process goes to power-cycle recovery first. If recovery
        // fails, the process stops for good. The consecutive power-cycle count is carried forward
        // so the limit spans several reads, and DataWasRead resets it.
        if (readingResult.equals(DiskResult.Timeout) && !__Stopped) {
            final TimeoutRecoverySystem trs = new TimeoutRecoverySystem(__Disk, __ConsecutivePowerCycles,
                                                                        __MaxPowerCycles, RECOVERY_TIMEOUT,
                                                                        __ReadyTimeoutAfterPowerCycle, this, GPIOMediator.Instance());
            trs.SetStopChecker(new StopCheckable()
            {
                @Override
                public boolean IsStopped() {
                    return __Stopped;
                }
            });

            CheckIfPoweredOff();

            if (!__Stopped && !trs.CheckTimeout(new Block(lba, lbCount))) {
                // No other options for this operation
                StopProcessAndInformClient();
            }

            __ConsecutivePowerCycles = trs.ConsecutivePowerCycles();
        }
        else {
            // An error here is counted against the consecutive-error limit only; the counter is
            // raised by the caller for each bad single sector.
            if (readingResult.equals(DiskResult.Error)) {

                if (__ConsecutiveErrorsCount >= __MaxConsecutiveErrorsCount) {
                    AddInfoForClient(IntermediateType.TooManyConsecutiveErrors);
                    // No other options to proceed
                    StopProcessAndInformClient();
                }
            }
        }

        return buffer;
    }

    /**
     * Checks is the disk was powered off by the client and if yes, the client is informed about it.
     */
    private void CheckIfPoweredOff() {
        if (!__Disk.GetPowerOnChannel()) {
            AddInfoForClient(IntermediateType.DiskPoweredOff);
            StopProcess();
        }
    }

    /**
     * Has to be called when some data have been read successfully by the method PerformNextReading() etc.
     */
    private void DataWasRead() {
        __ConsecutiveErrorsCount = 0;
        __ConsecutivePowerCycles = 0;
    }

    /**
     * Informs the client about the set result.
     *
     * @param type The result that have to be transfered to the client.
     */
    private void AddInfoForClient(final IntermediateType type) {
        AddLogLine(type, 0);
    }

    /**
     * Stops seeking and performs all needed actions for the event that the process will never continue.
     */
    private void StopProcessAndInformClient() {
        StopProcess();
        AddInfoForClient(IntermediateType.StopProcess);
    }

    /**
     * Sets the proper value to the flag _Stopped, if the process can be or have to be stopped.
     */
    private void StopProcessIfNeeded() {
    	// In segment-only mode the process stops once the first segmented calculator reports too
    	// many hashes.
    	if (__ChecksumCalculators.isEmpty() && !__SegmentedCalculators.isEmpty()) {
    		__Stopped = __SegmentedCalculators.get(0).IsTooMuchHashes();
    	}
    }

    /**
     * The main method of this class for the process of calculation of checksums.
     * 
     * @param startSector The starting LBA that have to be used during the hashing.
     * @param lbCount The number of sectors that have to be hashed, starting from the set sector number.
     * @param blockSize The number of sectors read at once.
     */
    protected void StartProcess(long startSector, long lbCount, long blockSize) {
        long currentStartSector = startSector;
        long sectorsLeft = lbCount;
        // From here lbCount means the size of the next read, not the range length; the range
        // length lives on in sectorsLeft.
        lbCount = blockSize;
        CopyBuffer diskBuffer = null;
        int i;
        boolean isReadingError;

        try {

            while (sectorsLeft > 0 && !__Stopped) {
                if (__SectorsToSkip > 0) {
                    // If some sectors have to be skipped
                    lbCount = Math.min(lbCount, __SectorsToSkip);
                    // Skipped sectors still add to sectorsLeft and the sector count, so progress
                    // reaches the end of the range.
                    PutResultToCache(CreateResult(IntermediateType.ManualJump, currentStartSector, (int)lbCount), lbCount);
                    __SectorsToSkip -= lbCount;
                    sectorsLeft -= lbCount;
                    currentStartSector += lbCount;

                    // The last block is shrunk to what is left, so a read never runs past the
                    // range; e.g. 10000 sectors in 4096-sector blocks read 4096, 4096, then 1808.
                    if (sectorsLeft < lbCount) {
                        lbCount = sectorsLeft;
                    }

                    continue;
                }

                // With segmented calculators only, a read never exceeds what the first segmented
                // calculator can take in one update.
                if (__ChecksumCalculators.isEmpty() && !__SegmentedCalculators.isEmpty()) {
                    lbCount = Math.min(lbCount, __SegmentedCalculators.get(0).MaxPossibleUpdateSize());
                    // Don't download much data from the disk if it is not appropriate!
                }

                diskBuffer = PerformNextReading(currentStartSector, (int)lbCount);

                if (__Stopped) {
                    return;
                }

                // One sector is 512 bytes
                final int bufferSize = (int)lbCount * 512;
                DiskResult scsiResult;

                if (diskBuffer == null) {
                    scsiResult = DiskResult.Error;
                }
                else {
                    scsiResult = diskBuffer.DiskResult();
                }

                isReadingError = !scsiResult.equals(DiskResult.Ok);
                ATAStatus status = __Disk.ReadStatusImmediate();

                if (isReadingError) {
                    // If reading result is not OK then deleting the buffer
                    // and trying to read in smaller blocks
                    if (diskBuffer != null) {
                        // The buffer is freed once per calculator, the same count passed to
                        // ReadSectors.
                        for (i = 0; i < __ChecksumCalculators.size() + __SegmentedCalculators.size(); ++i) {
                            CopyBufferManager.Instance().Free(diskBuffer);
                        }
                    }

                    diskBuffer = null;
                    CheckIfPoweredOff();

                    if (lbCount == 1) {
                        // The bad sector's own result is queued before StopProcess. The later
                        // HashingStoppedOnFirstBad result is queued after it, while the queue
                        // still has room.
                        if (__StopOnFirstError) {
                            // Stopping hashing on the first bad sector: first the result of the sector is put...
                            PutResultToCache(CreateResult(IntermediateType.None, scsiResult, currentStartSector,
                                                          (int)lbCount, status), lbCount);
                            StopProcess();
                            // ... but then we stop hashing and inform user about stopping
                            PutResultToCache(CreateResult(IntermediateType.HashingStoppedOnFirstBad,
                                                          currentStartSector, (int)lbCount), lbCount);

                            return;
                        }
                        else {
                            // Using the buffer with pattern for getting checksum in sectors with errors
                            diskBuffer = __PatternStandartCopyBuffer;
                            ++__ConsecutiveErrorsCount;
                        }
                    }
                    else {
                        // Re-reading the range in smaller blocks
                        StartProcess(currentStartSector, lbCount, lbCount > SMALL_BLOCK_SIZE ? SMALL_BLOCK_SIZE : 1);
                    }
                }
                else {
                    DataWasRead();
                }

                // Here diskBuffer is null only after a recursive re-read, which has already
                // updated the calculators and queued results for those sectors. Skipping both
                // steps keeps them from being counted twice.
                if (diskBuffer != null) {

                    if (__Stopped) {
                        return;
                    }

                    for (final ChecksumCalculator calc : __ChecksumCalculators) {
                        calc.Update(diskBuffer, bufferSize, currentStartSector);
                    }

                    for (final SegmentedChecksumCalculator segmCalc : __SegmentedCalculators) {
                        segmCalc.Update(diskBuffer, bufferSize, currentStartSector, currentStartSector + lbCount - 1, isReadingError);
                    }

                    StopProcessIfNeeded();
                }

                if (diskBuffer != null) {
                    PutResultToCache(CreateResult(IntermediateType.None, scsiResult, currentStartSector,
                                                  (int)lbCount, status), lbCount);
                }

                sectorsLeft -= lbCount;
                currentStartSector += lbCount;
                // In segment-only mode a bad sector can make the segmented calculator move its
                // next start LBA forward. The sectors up to that LBA are then skipped and reported
                // as ManualJump, not read.
                boolean jumpNeeded = isReadingError && lbCount == 1 && __ChecksumCalculators.isEmpty() && __SegmentedCalculators.size() > 0;

                if (sectorsLeft < lbCount) {
                    lbCount = sectorsLeft;
                }

                if (jumpNeeded) {
                    // The difference is positive only when the calculator's next start is past
                    // currentStartSector, because the skip branch runs only while __SectorsToSkip
                    // > 0.
                    __SectorsToSkip = __SegmentedCalculators.get(0).GetCurrentStartLba() - currentStartSector;
                }
            }
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            if (diskBuffer != null) {
                CopyBufferManager.Instance().Free(diskBuffer);
            }
            // The rest of the range is not hashed: the checksums are not those of the range
            StopProcessAndInformClient();
        }
    }

    /**
     * Creates an IntermediateResult object.
     *
     * @param type The type of the result.
     * @param diskResult The result of readings from the disk.
     * @param lba The LBA which have got an error.
     * @param lbCount The number of blocks that was read.
     * @param status The ATA Status byte.
     * @return The created IntermediateResult object.
     */
    protected IntermediateResult CreateResult(final IntermediateType type, final DiskResult diskResult, final long lba,
            final int lbCount, final ATAStatus status) {
        return new IntermediateResult(type, diskResult, lba, lbCount, status);
    }

    protected IntermediateResult CreateResult(final IntermediateType type, final long lba, final int lbCount) {
        return new IntermediateResult(type, lba, lbCount);
    }

    /**
     * Starts hash calculators.
     */
    protected void StartCalculators() {
        for (final ChecksumCalculator calc : __ChecksumCalculators) {
            calc.start();
        }

        for (final SegmentedChecksumCalculator segmCalc : __SegmentedCalculators) {
            segmCalc.start();
        }
    }

    /**
     * Stops seeking and hashing.
     */
    protected void StopProcess() {
        // The flag is set under the results monitor with a notify, so a producer blocked in
        // PutResultToCache wakes up and sees the stop.
        synchronized (__ResultsMonitor) {
            __Stopped = true;
            __ResultsMonitor.notify();
        }
    }

    /**
     * Frees resources owned by this class.
     */
    protected void Finish() {
        __Disk.CancelAbortCurrentOperation();

        for (final ChecksumCalculator calc : __ChecksumCalculators) {
            calc.Stop();
            // The final linear checksums are copied into the collection only after each calculator
            // is stopped.
            __Checksums.Set(calc.GetHashtype(), calc.GetChecksum());
        }
        
        for (final SegmentedChecksumCalculator segmCalc : __SegmentedCalculators)
        {
            segmCalc.Stop();
        }
        __Disk.FreeAllCopyBuffers();

        // __IsFinished is set last, after all resources are released, because Stop waits on it.
        synchronized (__FinishedMonitor) {
            __IsFinished = true;
            __FinishedMonitor.notifyAll();
        }
    }

    protected ArrayList<ChecksumCalculator> ChecksumCalculators() {
        return __ChecksumCalculators;
    }

    protected void ContinueProcess() {
        __Stopped = false;
    }

    public ChecksumCollection ChecksumCollection() {
        return __Checksums;
    }

    /**
     * This method have to be called at the client side, when there is a need of stopping of calculation of hashes.
     */
    @Override
    public void Stop() {
        try {
        	if (__Stopped)
        		return;

            // Aborting the current disk operation lets a long read return early. It is skipped
            // once the worker has finished.
            if (!__IsFinished) {
                __Disk.AbortCurrentOperation();
            }
            
            StopProcess();

            synchronized (__FinishedMonitor) {
                // Waits until Finish has run, so checksums are set and calculators are stopped
                // when Stop returns. The 10 ms timed wait re-checks the flag even if a notify is
                // missed.
                while (!__IsFinished) {
                    __FinishedMonitor.wait(10);
                }
            }
        } catch (final InterruptedException ex) {
            AtolaLogger.Write(ex);
        }
    }

    @Override
    public boolean IsStopped() {
        return __Stopped;
    }

    @Override
    public ReadWriteable Device() {
        return __Disk;
    }

    /**
     * Adds the newly calculated checksum (or information about changes in the process of calculating) to the queue.
     *
     * @param intermediateResult The result that have to be added to the queue of results.
     * @param lbCount The number of sectors covered by the result.
     */
    public void PutResultToCache(final IntermediateResult intermediateResult, long lbCount) {
        synchronized (__ResultsMonitor) {
            while (__Results.size() >= MAX_RESULTS_COUNT) {

                // The producer waits while 1000 results are queued and is woken by
                // TakeOutCalculatedSectorsNumber or StopProcess. Once stopped, the result is
                // dropped so the thread cannot block forever.
                if (__Stopped) {
                    AtolaLogger.Write("[WRONG PLACE!!!]");
                    return;
                }

                try {
                    __ResultsMonitor.wait();
                } catch (final InterruptedException ex)
                {
                    AtolaLogger.WriteError(ex);
                }
            }

            __Results.add(intermediateResult);

            // With stop-on-first-error, only sectors that read Ok are counted as calculated.
            if (!__StopOnFirstError || intermediateResult.DiskResultAsInt() == DiskResult.Ok.ordinal()) {
                __CalculatedSectorsNumber += lbCount;
            }
        }
    }

    /**
     * Creates a copy of the queue of results and clears the source queue simultaneously.
     *
     * @return The copy of the results collection.
     */
    public Object[] TakeOutCalculatedSectorsNumber() {
        Object[] results;
        
        synchronized (__ResultsMonitor) {
            // The sector count since the last take-out is appended as the last element, a Long,
            // after the queued results; both are then reset.
            __Results.add(Long.valueOf(__CalculatedSectorsNumber));
            results = new Object[__Results.size()];
            __Results.toArray(results);
            __Results.clear();
            __CalculatedSectorsNumber = 0;
            // This wakes a producer waiting on a full queue.
            __ResultsMonitor.notify();
            return results;
        }
    }

    @Override
    public void AddLogLine(final IntermediateResult logLine) {
        PutResultToCache(logLine, 0);
    }

    @Override
    public void AddLogLine(final IntermediateType type, final int sectorCount) {
        // Client notices are queued as zero-sector results with a Timeout disk result, so they
        // never add to the sector count.
        PutResultToCache(CreateResult(type, DiskResult.Timeout, 0, sectorCount, ATAStatus.Create((byte)80, (byte)0)), 0);
    }

    @Override
    public void run() {
        StartCalculators();
        final long sectorsLeft = __EndSector - __StartSector + 1;
        // End sector is inclusive, so the count is end - start + 1; e.g. sectors 100..4195 give
        // 4096. The first block is capped by the range so a short range is read in one request.
        StartProcess(__StartSector, sectorsLeft, Math.min(STANDART_BLOCK_SIZE, sectorsLeft));
        Finish();
    }

    public boolean IsFinished() {
        return __IsFinished;
    }
    
    public int ConsecutiveErrorsCount()
    {
    	return __ConsecutiveErrorsCount;
    }
    
    public long CalculatedSectorsNumber() {
    	return __CalculatedSectorsNumber;
    }
    
    public Object[] FlushSegmentedHashes(boolean finalFlush)
    {
    	// Only the first segmented calculator is flushed
    	for (SegmentedChecksumCalculator calculator: __SegmentedCalculators) {
    		// The loop returns on its first pass, so only the first segmented calculator is
    		// flushed. With none, an empty array is returned.
    		return ChecksumSegment.Pack(calculator.FlushHashes(finalFlush || __IsFinished));
    	}
    	
    	return new Object[0];
    }
    
    public void StopSegmentHashing()
    {
    	for (SegmentedChecksumCalculator calculator: __SegmentedCalculators) {
    		calculator.Stop();
    	}
    }
}
