package MeltaNix.Imaging;

import Common.Block;

import Hashing.HashType;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * An imaging's settings, as the client sends them (field by field, in IP and ASS). The source and
 * each target are a controller, channel and device index; a target whose controller is
 * REMOTE_TARGET is a file the client writes (TargetFiles names it), and a drive target with a
 * name in TargetFiles gets the image in that file of its exFAT volume. Image sector LBA goes to
 * LBA on a target drive and to byte LBA * 512 of a file.
 */
public class Settings
{
	/**
	 * A target whose controller has this value is a client file, not a drive.
	 */
	public static final byte REMOTE_TARGET = -1;

	/**
	 * Only HashEndLba has a setter; every other field keeps what the client sent.
	 */
	private byte __SourceController, __SourceChannel, __SourceDevice;
	private byte[] __TargetControllers, __TargetChannels, __TargetDevices;
	private String[] __TargetFiles;
	private long __StartLba, __EndLba;
	private Pass[] __Passes;
	private ConsecutiveErrorAction[] __ErrorActions;
	private int __MaxConsecutivePowerCycles, __GlobalWaitReadyTimeout;
	private boolean __UseReadLong, __FillWithUnreadablePattern;
	private String __UnreadablePattern;
	private boolean __IsHashingEnabled, __HashLinear, __HashMultipleSegments, __StopHashingOnFirstError;
	private HashType[] __HashTypes;
	private long __HashSegmentSize, __HashEndLba;
	private boolean __AnalyseSignatures;
	private byte[][] __SignatureTree;
	/** Resuming: where the saved imaging stood, and its linear hash states. */
	private boolean __IsImagingResumed;
	private Block __LastBlock, __LastBlockBeforeDirectionChange;
	private int __CurrentPass;
	private byte[] __FirstChecksumState, __SecondChecksumState;

	byte[] Source()
	{
		// This builds a new array on each call, so a caller may change it without touching the
		// settings.
		return new byte[] { __SourceController, __SourceChannel, __SourceDevice };
	}

	int TargetCount()
	{
		// With no controller array there are no targets. The controller, channel and device arrays
		// are indexed in parallel.
		return __TargetControllers == null ? 0 : __TargetControllers.length;
	}

	/** Controller, channel and device index of target i. */
	byte[] Target(int i)
	{
		// All three arrays must have an entry at i; otherwise this throws
		// ArrayIndexOutOfBoundsException.
		return new byte[] { __TargetControllers[i], __TargetChannels[i], __TargetDevices[i] };
	}

	/** The file of target i, or null for the whole drive. */
	String TargetFile(int i)
	{
		// A missing array, an array too short for i, or an empty name all mean the whole drive.
		return __TargetFiles == null || i >= __TargetFiles.length || "".equals(__TargetFiles[i]) ? null : __TargetFiles[i];
	}

	public long StartLba()
	{
		return __StartLba;
	}

	public long EndLba()
	{
		return __EndLba;
	}

	public Pass[] Passes()
	{
		return __Passes;
	}

	public ConsecutiveErrorAction[] ErrorActions()
	{
		return __ErrorActions;
	}

	public int MaxConsecutivePowerCycles()
	{
		return __MaxConsecutivePowerCycles;
	}

	public int GlobalWaitReadyTimeout()
	{
		return __GlobalWaitReadyTimeout;
	}

	public boolean UseReadLong()
	{
		return __UseReadLong;
	}

	public boolean FillWithUnreadablePattern()
	{
		return __FillWithUnreadablePattern;
	}

	/** Hex digits; zeros when none came (an empty pattern would never fill). */
	public String UnreadablePattern()
	{
		return __UnreadablePattern == null || __UnreadablePattern.isEmpty() ? "00" : __UnreadablePattern;
	}

	public boolean IsHashingEnabled()
	{
		return __IsHashingEnabled;
	}

	public boolean HashLinear()
	{
		return __HashLinear;
	}

	public boolean HashMultipleSegments()
	{
		return __HashMultipleSegments;
	}

	public boolean StopHashingOnFirstError()
	{
		return __StopHashingOnFirstError;
	}

	public EnumSet<HashType> GetHashTypeEnumSet()
	{
		// This always returns a new set. Repeated types collapse, and no types give an empty set.
		EnumSet<HashType> result = EnumSet.noneOf(HashType.class);
		if (__HashTypes != null)
			result.addAll(Arrays.asList(__HashTypes));
		return result;
	}

	/** In bytes. */
	public long HashSegmentSize()
	{
		return __HashSegmentSize;
	}

	public long HashEndLba()
	{
		return __HashEndLba;
	}

	/**
	 * This is the one value that can change after the client sent it.
	 */
	public void SetHashEndLba(long value)
	{
		__HashEndLba = value;
	}

	public boolean AnalyseSignatures()
	{
		return __AnalyseSignatures;
	}

	public byte[][] SignatureTree()
	{
		return __SignatureTree;
	}

	public boolean IsImagingResumed()
	{
		return __IsImagingResumed;
	}

	public Block LastBlock()
	{
		return __LastBlock;
	}

	/** An empty block when none was saved. */
	public Block LastBlockBeforeDirectionChange()
	{
		// This never returns null, so callers need no check, while LastBlock() may return null.
		return __LastBlockBeforeDirectionChange == null ? new Block(0, 0) : __LastBlockBeforeDirectionChange;
	}

	public int CurrentPass()
	{
		return __CurrentPass;
	}

	/**
	 * The stored array itself is returned, not a copy, as with SignatureTree and Passes.
	 */
	public byte[] FirstChecksumState()
	{
		return __FirstChecksumState;
	}

	public byte[] SecondChecksumState()
	{
		return __SecondChecksumState;
	}
}
