/*
 * Scans an LBA range of an ATA disk on its own thread. It checks the range block by block and
 * posts each block's status into a bounded map keyed by the block's first LBA, from which
 * consumers take results with TakeOutResult or TakeOutAllResults. run chooses either the fast
 * sampling pass or the linear/backward pass, and both passes share the stop flag, the result map
 * and the last-take-out time. A pass ends when its range is done, when Stop is called, when the
 * map goes undrained for 40000 ms, or when a timeout leaves the disk unready or detached; the
 * linear/backward pass also ends on a device exception, and each pass closes with a final status
 * entry. Stop blocks until run has marked the scanner completed.
 */
package MeltaNix.Workers;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.ReadWriteable;
import DalmeTix.Threading.IDiskWorker;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBDevice;
import DalmeTix.USB.USBFlash;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import ScriptEngine.ScriptHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MediaScanner
        implements IDiskWorker, Runnable {
    /**
     * Largest number of sectors sent in one verify or read command; SetVerifiedBlockChange caps
     * every step at it, and it still fits the short cast used for ReadVerify.
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * In fast mode the jump between sampled areas is the disk's sector count divided by this, e.g.
     * 2,000,000 sectors give a 1000-sector jump.
     */
    private static final long SKIP_SECTORS_DIVIDER = 2000;
    /**
     * Compared with the milliseconds elapsed since the last take-out, and also passed to WaitRDY
     * when recovering from a ready timeout.
     */
    private static final int MEDIA_SCAN_TAKEOUT_TIMEOUT = 40000;
    /**
     * Bounds both the result map, at which PutResultToCache waits, and the number of results one
     * TakeOutAllResults call returns.
     */
    private static final int MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;

    private final long __StartLBA;
    private final long __EndLBA;
    private final int __Timeout;
    private final MediaScanType __Type;
    private final ATADisk __Disk;
    /**
     * Set by Stop, by the take-out timeout or by ProcessTimeout; the scan loops and
     * PutResultToCache poll it from the scanner thread, hence volatile.
     */
    private volatile boolean __Stopped;
    /**
     * Holds each block's status keyed by the block's first LBA until a consumer removes it; the
     * scanner thread writes while consumer threads remove, hence the concurrent map.
     */
    private final ConcurrentHashMap<Long, ATAResultWithData> __LBAToVerifyResultMap;
    /**
     * System.nanoTime of the last take-out call, or of scan start; the scan loops compare it with
     * the current time to detect a consumer that stopped collecting.
     */
    private volatile long __LastTakeOutTime;
    /**
     * Set only in run's finally, so it becomes true even when the scan threw; Stop waits on it.
     */
    private volatile boolean __Completed;


    /**
     * Rejects an inverted range or a null type or disk; startLBA equal to endLBA is accepted and
     * scans one sector. timeout is passed unchanged to every device command.
     */
    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type, int timeout) {
        if (endLBA < startLBA) {
            throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
        }

        if (type == null) {
            throw new IllegalArgumentException("type");
        }

        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }

        this.__Disk = disk;
        this.__StartLBA = startLBA;
        this.__EndLBA = endLBA;
        this.__Timeout = timeout;
        this.__Type = type;

        this.__Stopped = false;
        this.__LBAToVerifyResultMap = new ConcurrentHashMap<>();
        this.__Completed = false;
    }

    /**
     * Applies back-pressure: while the map holds 1000 entries the scanner thread sleeps in 1-unit
     * steps until consumers remove some. If the scanner is stopped while waiting, the result is
     * dropped. A second result for the same LBA replaces the first.
     */
    private void PutResultToCache(long currentLBA, ATAResultWithData res) {
        while (this.__LBAToVerifyResultMap.size() >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT) {
            if (this.__Stopped) {
                return;
            }
            ScriptHelper.ThreadSleep(1);
        }

        this.__LBAToVerifyResultMap.put(currentLBA, res);
    }

    /**
     * The end is passed once the position moves past EndLBA going forward, or below StartLBA going
     * backward; any other scan type throws.
     */
    private boolean IsEndReached(long currentLBA) {
        boolean result;

        if (this.__Type == MediaScanType.Linear || this.__Type == MediaScanType.Fast) {
            result = (currentLBA > this.__EndLBA);
        } else if (this.__Type == MediaScanType.Backward) {
            result = (currentLBA < this.__StartLBA);
        } else {
            throw new UnsupportedOperationException("MediaScanType: " + this.__Type);
        }

        return result;
    }

    /**
     * Returns the signed step for the next block: the sectors left between currentLBA and lastLBA,
     * capped at BLOCK_SIZE and negated for Backward. For range 0..4999 forward it gives 2048 at 0,
     * 904 at 4096 and 0 at 5000; backward toward 0 it gives -2048 at 5000, -904 at 904 and 0 at 0.
     */
    private long SetVerifiedBlockChange(long currentLBA, long lastLBA) {
        long lbaDifference = this.__Type.equals(MediaScanType.Backward)
                ? currentLBA - lastLBA
                : lastLBA - currentLBA + 1;
        long size = lbaDifference < BLOCK_SIZE ? lbaDifference : BLOCK_SIZE;
        return this.__Type.equals(MediaScanType.Backward) ? -size : size;
    }

    private void ScanLinearOrBackward() {
        // Backward starts one past EndLBA and steps down by the first block before reading, so for
        // 0..4999 it verifies 2952..4999, then 904..2951, then 0..903.
        long currentLBA = this.__Type.equals(MediaScanType.Backward) ? this.__EndLBA + 1 : this.__StartLBA;
        long lastLBA = this.__Type.equals(MediaScanType.Backward) ? this.__StartLBA : this.__EndLBA;
        long verifyChange = this.SetVerifiedBlockChange(currentLBA, lastLBA);

        if (this.__Type.equals(MediaScanType.Backward)) {
            currentLBA += verifyChange;
        }

        this.__LastTakeOutTime = System.nanoTime();
        boolean isDiskHangUp = false;
        boolean readSectorsInstead = false;
        ATAResult endResult = ATAResult.ataOk;

        try {
            do {
                if (IsEndReached(currentLBA)) {
                    break;
                }
                if (__Stopped) {
                    return;
                }

                ATAResultWithData res;
                long verifySize = Math.abs(verifyChange);
                if (__Stopped) {
                    return;
                }

                // Once a verify on an SSD or USB flash drive finished implausibly fast, every
                // remaining block in this pass is read with ReadSectors instead of verified.
                if (readSectorsInstead) {
                    res = ReadSectors(currentLBA, verifySize);
                }
                else {
                    res = this.__Disk.ReadVerify(currentLBA, (short) verifySize, this.__Timeout);

                    if (IsSSDWithUnrealVerifySpeed(res)){
                        readSectorsInstead = true;
                    }
                }

                // Records the sector count actually covered, which can be smaller than BLOCK_SIZE
                // for the last block.
                res.SetSectorCount((int) verifySize);
                this.PutResultToCache(currentLBA, res);

                // A ready timeout triggers a channel reset; if the disk does not come back,
                // ProcessTimeout sets the stop flag and the hang-up flag that selects the final
                // entry.
                if (res.Result() == ATAResult.ataRDYTimeout) {
                    isDiskHangUp = this.ProcessTimeout();
                }

                if (__Stopped) {
                    return;
                }

                // Linear advances after the read by the block just verified; Backward, below,
                // moves down by the next block's size before reading, because a backward block
                // starts at its lowest LBA.
                if (this.__Type == MediaScanType.Linear) {
                    currentLBA += verifyChange;

                    if (verifyChange == 0) {
                        currentLBA++;
                    }
                }

                verifyChange = this.SetVerifiedBlockChange(currentLBA, lastLBA);

                if (this.__Type == MediaScanType.Backward) {
                    currentLBA += verifyChange;

                    // At a zero step the position is pushed below StartLBA so IsEndReached ends
                    // the loop, e.g. 0 becomes -1.
                    if (verifyChange == 0) {
                        currentLBA--;
                    }
                }

                long currentTakeOutTime = System.nanoTime();
                // Milliseconds since the last take-out; the int cast holds far beyond the 40000 ms
                // limit.
                int time = (int) ((currentTakeOutTime - this.__LastTakeOutTime) / 1000000);

                // Nobody has collected results for too long: stop scanning
                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {
                    this.__Stopped = true;
                }
            }
            while (true);
        }
        catch (ATADeviceException ex) {
            // A device exception ends the scan and makes the final entry ataError unless a hang-up
            // was already recorded.
            AtolaLogger.Write(ex);
            endResult = ATAResult.ataError;
        }
        finally {
            // A final entry always closes the scan: ataHangUp if the disk stopped responding,
            // ataError if the device failed, otherwise ataOk. After a stop it is dropped whenever
            // the cache is full.
            if (isDiskHangUp) {
                this.PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0L));
            }
            else {
                this.PutResultToCache(currentLBA, new ATAResultWithData(endResult, 0L));
            }
        }
    }

    // Some SSDs and USB flash drives report verify as done without actually reading the media
    private boolean IsSSDWithUnrealVerifySpeed(ATAResultWithData res) {
        // Only a successful verify with a stored time below 1000000 counts; failed or slower
        // verifies keep the verify path.
        return ((__Disk.IsSSD() || __Disk instanceof USBFlash)
                && res.Result() == ATAResult.ataOk
                && res.Time() < 1000000L);
    }

    private ATAResultWithData ReadSectors(long currentLBA, long verifySize)
            throws ATADeviceException {
        // The data itself is discarded: only the buffer's status is converted, and the buffer goes
        // back to the shared manager before the result is returned.
        CopyBuffer buffer = __Disk.ReadSectors(currentLBA, (int) verifySize, IOMode.DMA, __Timeout);
        ATAResultWithData res = ScriptHelper.ConvertToATAResultWithData(buffer.Result());
        CopyBufferManager.Instance().Free(buffer);
        return res;
    }

    /**
     * Samples the disk rather than covering it: each round reports up to two blocks, jumps ahead
     * by SectorCount / 2000 sectors, then verifies up to three more blocks whose results are
     * discarded except for timeout handling. With 2,000,000 sectors from 0 it reports 0 and 2048,
     * jumps from 4096 to 5096, silently verifies 5096, 7144 and 9192, then reports again from
     * 11240.
     */
    private void ScanFast() {
        long currentLBA = this.__StartLBA;
        long lastLBA = this.__EndLBA;
        long verifyChange = this.SetVerifiedBlockChange(currentLBA, lastLBA);
        this.__LastTakeOutTime = System.nanoTime();
        // run calls this method only for Fast, so the zero branch is not taken from there.
        long skipChange =
                this.__Type.equals(MediaScanType.Fast) ?
                        this.__Disk.SectorCount() / SKIP_SECTORS_DIVIDER : 0;
        boolean isDiskHangUp = false;
        boolean readSectorsInstead = false;

        try {
            while (!this.IsEndReached(currentLBA)) {
                if (this.__Stopped) {
                    return;
                }

                // Verify a couple of blocks and report their results
                for (int i = 0; i < 2; i++) {
                    ATAResultWithData res;
                    long verifySize = Math.abs(verifyChange);
                    __Disk.ReadStatusImmediate();
                    if (this.__Stopped)
                        return;

                    if (readSectorsInstead) {
                        res = ReadSectors(currentLBA, verifySize);
                    }
                    else {
                        res = this.__Disk.ReadVerify(currentLBA, (short) verifySize, this.__Timeout);
                        if (IsSSDWithUnrealVerifySpeed(res)){
                            readSectorsInstead = true;
                        }
                    }

                    res.SetSectorCount((int) verifySize);
                    this.PutResultToCache(currentLBA, res);

                    if (res.Result() == ATAResult.ataRDYTimeout) {
                        isDiskHangUp = this.ProcessTimeout();
                    }

                    if (this.__Stopped) {
                        return;
                    }

                    currentLBA += verifyChange;
                    verifyChange = this.SetVerifiedBlockChange(currentLBA, lastLBA);
                    // A zero step means the range end was reached inside this pair.
                    if (verifyChange == 0) {
                        break;
                    }
                }
                currentLBA += skipChange;

                // A jump past the range end finishes the scan, and since IsEndReached then holds,
                // the final entry reports ataOk.
                if (currentLBA > lastLBA) {
                    break;
                }

                verifyChange = this.SetVerifiedBlockChange(currentLBA, lastLBA);

                if (verifyChange == 0) {
                    break;
                }

                // Verify a few blocks after the jump without reporting their results
                for (int i = 0; i < 3; i++) {
                    long verifySize = Math.abs(verifyChange);
                    __Disk.ReadStatusImmediate();
                    if (this.__Stopped) {
                        return;
                    }

                    // These unreported blocks always use ReadVerify, whatever readSectorsInstead
                    // holds.
                    ATAResultWithData res = this.__Disk.ReadVerify(currentLBA, (short) verifySize, this.__Timeout);


                    if (res.Result() == ATAResult.ataRDYTimeout) {
                        isDiskHangUp = this.ProcessTimeout();
                    }

                    if (this.__Stopped) {
                        return;
                    }

                    currentLBA += verifyChange;
                    verifyChange = this.SetVerifiedBlockChange(currentLBA, lastLBA);
                    if (verifyChange == 0) {
                        break;
                    }
                }
                long currentTakeOutTime = System.nanoTime();
                int time = (int) ((currentTakeOutTime - this.__LastTakeOutTime) / 1000000);
                // This returns at once, and the finally block then posts ataError unless the end
                // was reached.
                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT) {
                    this.__Stopped = true;
                    return;
                }
            }
        }
        catch (ATADeviceException ex) {
            AtolaLogger.Write(ex);
        }
        finally {
            if (isDiskHangUp) {
                this.PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0L));
            }
            else {
                // The end reports at EndLBA + 1 rather than the current position, giving consumers
                // a fixed key to watch for completion: ataOk once the range is scanned, ataError
                // if the scan ended before.
                this.PutResultToCache(this.__EndLBA + 1, new ATAResultWithData(
                        this.IsEndReached(currentLBA) ? ATAResult.ataOk : ATAResult.ataError, 0L));
            }
        }
    }

    /**
     * Resets the channel at the disk's location and returns true only when the device is still
     * attached but not ready within the wait; a detached device stops the scan without the hang-up
     * flag. Returns false without resetting once already stopped.
     */
    private boolean ProcessTimeout() {
        if (this.__Stopped) {
            return false;
        }

        boolean isDiskHangUp = false;
        this.__Disk.Channel().Reset(this.__Disk.Location());
        if (!this.__Disk.Channel().IsDeviceAttached()) {
            this.__Stopped = true;
        }
        else if (this.__Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT) != ATAResult.ataOk) {
            isDiskHangUp = true;
            this.__Stopped = true;
        }

        return isDiskHangUp;
    }

    @Override
    public void run() {
        try {
            // Clears any pending abort on the disk before scanning, and again in finally after
            // either pass ends.
            this.__Disk.CancelAbortCurrentOperation();

            if (this.__Type.equals(MediaScanType.Fast)) {
                this.ScanFast();
            }
            else {
                this.ScanLinearOrBackward();
            }
        }
        catch (Throwable e) {
            // Any throwable from either pass is logged here rather than escaping the thread, and
            // the finally block still marks the scanner completed.
            AtolaLogger.WriteError(e);
        }
        finally {
            this.__Completed = true;
            this.__Disk.CancelAbortCurrentOperation();
        }
    }

    /**
     * Aborts the command in progress, raises the stop flag, then waits until run has set
     * __Completed, so it returns only after run has finished.
     */
    @Override
    public void Stop() {
        this.__Disk.AbortCurrentOperation();
        this.__Stopped = true;
        int counter = 0;
        boolean isUsb = this.__Disk.Channel().Port() == PortCommutation.USB;

        while (!this.__Completed) {
            ScriptHelper.ThreadSleep(1);

            if (counter >= 0) {
                counter++;
            }

            // On a USB port, after 1000 sleep steps without completion, the USB device is
            // hard-aborted once; setting counter to -1 stops the counting so this is not repeated.
            // The cast relies on a USB port implying a USBChannel.
            if (isUsb && counter >= 1000) {
                counter = -1;
                USBChannel channel = (USBChannel)this.__Disk.Channel();
                USBDevice device = channel.USBDevice();

                if (device != null) {
                    device.HardAbortOperation();
                }
            }
        }

        // Clears the abort again once the worker has finished.
        this.__Disk.CancelAbortCurrentOperation();
    }

    @Override
    public boolean IsStopped() {
        return this.__Stopped;
    }

    @Override
    public ReadWriteable Device() {
        return this.__Disk;
    }

    /**
     * Removes and returns the result stored under exactly this block start LBA, or null if there
     * is none. It also resets the take-out timer, so polling keeps the scan alive even when
     * nothing is ready. Unlike TakeOutAllResults it leaves sector info and time unchanged.
     */
    public ATAResultWithData TakeOutResult(long LBA) {
        this.__LastTakeOutTime = System.nanoTime();
        ATAResultWithData result = this.__LBAToVerifyResultMap.get(LBA);

        // Only the caller whose remove takes this very result returns it.
        if (result != null && !this.__LBAToVerifyResultMap.remove(LBA, result)) {
            result = null;
        }

        return result;
    }

    public ATAResultWithData[] TakeOutAllResults() {
        this.__LastTakeOutTime = System.nanoTime();
        int currentResultCount = 0;
        // Keys are copied first so the map can keep changing while they are sorted; results come
        // out in scan order, ascending or, for Backward, descending.
        List<Long> sortedKeys = new ArrayList<>(this.__LBAToVerifyResultMap.keySet());
        int size = sortedKeys.size();

        // size only presizes the list; the loop enforces the same cap itself.
        if (size > MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT) {
            size = MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT;
        }

        Collections.sort(sortedKeys);

        if (this.__Type == MediaScanType.Backward) {
            Collections.reverse(sortedKeys);
        }

        ArrayList<ATAResultWithData> result = new ArrayList<>(size);

        for (Long l : sortedKeys) {
            long lba = l;
            ATAResultWithData ataRes = this.__LBAToVerifyResultMap.get(lba);

            // Returns early if a key vanished between the snapshot and this read, or another
            // caller took the result first, which happens when TakeOutResult ran at the same time.
            if (ataRes == null || !this.__LBAToVerifyResultMap.remove(lba, ataRes)) {
                break;
            }

            // Stamps each result with its block start LBA, since the returned array carries no
            // keys.
            ataRes.SetSectorInfo(lba);
            // Divides the stored time by 1000 once per result; each result has left the map above,
            // so it is never divided twice.
            ataRes.SetTime(ataRes.Time() / 1000);
            result.add(ataRes);
            currentResultCount++;

            if (currentResultCount >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT) {
                break;
            }
        }

        return ScriptHelper.ConvertToArray(result, ATAResultWithData.class);
    }

    /**
     * Becomes true once run has returned from either pass, including after a stop or an error; the
     * final status entry may still be waiting in the map.
     */
    public boolean IsCompleted() {
        return this.__Completed;
    }
}
