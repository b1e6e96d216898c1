/*
 * Holds the read settings of one pass over the range; the constructor sets every field, and the
 * class only reads them back through its getters.
 */
package MeltaNix.Imaging;

import DalmeTix.Enums.IOMode;

/**
 * One pass over the range (as the client sends it, field by field).
 */
public class Pass
{
	private int __MaxBlockSize;
	private boolean __DisableReadLookAhead;
	private int __Timeout;
	private IOMode __IOMode;
	private boolean __IsReverseDirection;
	private int __JumpSectors;

	/**
	 * disableReadLookAhead comes last here, although its field is declared second, so callers must
	 * keep reverse before it when passing these two booleans.
	 */
	public Pass(int maxBlockSize, int timeout, IOMode mode, boolean reverse, int jumpSectors, boolean disableReadLookAhead)
	{
		__MaxBlockSize = maxBlockSize;
		__Timeout = timeout;
		__IOMode = mode;
		__IsReverseDirection = reverse;
		__JumpSectors = jumpSectors;
		__DisableReadLookAhead = disableReadLookAhead;
	}

	public int MaxBlockSize()
	{
		return __MaxBlockSize;
	}

	public boolean DisableReadLookAhead()
	{
		return __DisableReadLookAhead;
	}

	public int Timeout()
	{
		return __Timeout;
	}

	public IOMode IOMode()
	{
		return __IOMode;
	}

	public boolean IsReverseDirection()
	{
		return __IsReverseDirection;
	}

	public int JumpSectors()
	{
		return __JumpSectors;
	}
}
