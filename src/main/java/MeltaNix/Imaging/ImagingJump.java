package MeltaNix.Imaging;

/**
 * A move of the read cursor: after a bad block (automatic) or asked by the client (manual).
 */
public class ImagingJump
{
	private final long __Lba;
	/**
	 * AdvanceCursor ignores a jump whose origin pass is not the current pass.
	 */
	private final int __OriginPassNumber;
	private final boolean __IsManualJump;

	/**
	 * Automatic jumps use this constructor.
	 */
	public ImagingJump(long lba, int originPassNumber)
	{
		this(lba, originPassNumber, false);
	}

	public ImagingJump(long lba, int originPassNumber, boolean isManual)
	{
		__Lba = lba;
		__OriginPassNumber = originPassNumber;
		__IsManualJump = isManual;
	}

	public long Lba()
	{
		return __Lba;
	}

	public int OriginPassNumber()
	{
		return __OriginPassNumber;
	}

	public boolean IsManualJump()
	{
		return __IsManualJump;
	}
}
