/*
 * Holds one disk's model, revision, serial and sector count, each read and written through its own
 * getter and setter. Byte size is derived from a fixed 512-byte sector. The static
 * SectorsToSizeString turns a sector count into text such as "1.0 TB", using steps of 1000.
 */
package ScriptEngine;

import java.io.Serializable;

/**
 * 
 * This is a class for holding disk information
 */
public class ScriptDiskInformation implements Serializable
{
	private static final long serialVersionUID = 47654L;
	
	/**
	 * Fixed sector size; DiskSize and SectorsToSizeString both multiply the sector count by it.
	 */
	private static final int SECTOR_SIZE = 512;
	
	/**
	 * Indexed by how many times the byte count was divided by 1000.
	 */
	private static final String[] SIZE_KEYS = {"B", "KB", "MB", "GB", "TB"};

	
	private String __Serial = "";
	
	/**
	 * Disk model name
	 */
	private String __Model;
	
	private String __Revision = "";
	
	private long __SectorCount;
	
	
	public ScriptDiskInformation()
	{
		__Model = "";
		__SectorCount = 0L;
	}
	
	
	/**
	 * Disk model name
	 * @return  String
	 */
	public String Model()
	{
		return __Model;
	}
	
	
	/**
	 * Sets disk model name
	 *  @param value
	 */
	public void SetModel(String value)
	{
		__Model = value;
	}
	
	
	public String Revision()
	{
		return __Revision;
	}
	
	
	public void SetRevision(String value)
	{
		__Revision = value;
	}
	
	
	public long SectorCount()
	{
		return __SectorCount;
	}
	

	public void SetSectorCount(long value)
	{
		__SectorCount = value;
	}
	
	
	public String Serial()
	{
		return __Serial;
	}
	

	public void SetSerial(String value)
	{
		__Serial = value;
	}
	
	
	@Override
	public String toString()
	{
		// Without a model the whole description is empty, even when revision and serial are set.
		if (__Model == null || __Model.isEmpty())
			return "";
			
		return __Model+", "+__Revision+", "+__Serial;
	}
	
	
	/**
	 * Returns empty disk information object 
	 * @return ScriptDiskInformation
	 */
	public static ScriptDiskInformation Empty()
	{
		ScriptDiskInformation result = new ScriptDiskInformation();
		result.SetModel("");
		result.SetRevision("");
		result.SetSerial("");
		result.SetSectorCount(0);
			
		return result;
	}
	
	
	/**
	 * Returns disk size in bytes
	 * @return long
	 */
	public long DiskSize()
	{
		// Long multiplication, e.g. 1,953,525,168 sectors gives 1,000,204,886,016 bytes.
		return  __SectorCount * SECTOR_SIZE;
	}
	
	
	public String DiskSizeAsString()
	{
		return SectorsToSizeString(__SectorCount);
	}
	
	
	public static String SectorsToSizeString(long sectorCount)
	{
		double size = sectorCount * SECTOR_SIZE;
		double currentSize = size;
		
		int sizeKeyIndex = -1;
		// Each pass keeps the last value that was still at least 1. For 1,000,204,886,016 bytes
		// the loop runs five times, ending with size 1.0002 and index 4, which gives "TB".
		while (currentSize >= 1)
		{
			size = currentSize;
			currentSize /= 1000;
			sizeKeyIndex++;
		}

		// Zero sectors leave the index at -1, and 1000 TB or more push it past "TB". Both cases
		// fall back to raw bytes with "B".
		boolean outOfSizeKeys = sizeKeyIndex >= SIZE_KEYS.length || sizeKeyIndex < 0;
		double resultingSize = outOfSizeKeys ? sectorCount * SECTOR_SIZE : size;
		
		if (resultingSize == 0)
		{
			// Empty size
			return "";
		}
		
		
		// Only an index above 3 gets one decimal place, so "1.0 TB" but "500 GB".
		String format = sizeKeyIndex > 3 ? "%.1f %s" : "%.0f %s";
		return String.format(format, resultingSize, outOfSizeKeys ? SIZE_KEYS[0] : SIZE_KEYS[sizeKeyIndex]);
	}
}
