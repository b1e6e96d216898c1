package DalmeTix;

import Common.AtolaLogger;

/**
 * A drive's SMART table, 256 slots indexed by attribute id (-1 where absent).
 */
public class SmartTableHolder
{
	private int[] __SmartAttributesId;
	private long[] __SmartNormalizedValues;
	private long[] __SmartRawValues;
	private long[] __SmartThresholds;
	private long[] __SmartWorstValues;

	/**
	 * Reads data and thresholds (SMART switched on for the reads if it was off); null when the
	 * device gives no table.
	 */
	public static SmartTableHolder CreateForDisk(ISmartSupportedDevice device)
	{
		// The state read before switching is what decides, in the finally block, whether SMART is
		// switched back off.
		boolean on = device.SmartSupported();
		try
		{
			if (!on)
			{
				device.SwitchSmart(true);
			}
			return SmartProccesor.GetSmartTableHolder(device.ReadSmartFeatureReadData().Bytes(),
					device.ReadSmartFeatureThreshold().Bytes());
		}
		catch (Exception e)
		{
			// Any failure, including one while switching SMART on, gives null rather than an
			// exception.
			AtolaLogger.WriteWarning(e);
			return null;
		}
		finally
		{
			// Runs after a failure too; a device that already had SMART on is left on.
			if (!on)
			{
				device.SwitchSmart(false);
			}
		}
	}

	public int[] SmartAttributesId()
	{
		return __SmartAttributesId;
	}

	public void SetSmartAttributesId(int[] value)
	{
		__SmartAttributesId = value;
	}

	public long[] SmartNormalizedValues()
	{
		return __SmartNormalizedValues;
	}

	public void SetSmartNormalizedValues(long[] value)
	{
		__SmartNormalizedValues = value;
	}

	public long[] SmartRawValues()
	{
		return __SmartRawValues;
	}

	public void SetSmartRawValues(long[] value)
	{
		__SmartRawValues = value;
	}

	public long[] SmartThresholds()
	{
		return __SmartThresholds;
	}

	public void SetSmartThresholds(long[] value)
	{
		__SmartThresholds = value;
	}

	public long[] SmartWorstValues()
	{
		return __SmartWorstValues;
	}

	public void SetSmartWorstValues(long[] value)
	{
		__SmartWorstValues = value;
	}
}
