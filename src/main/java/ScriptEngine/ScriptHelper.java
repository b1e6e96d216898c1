package ScriptEngine;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.FillType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Helper routines
 */
public final class ScriptHelper
{
	private static final String JAVA_LIBRARY_PATH = "java.library.path";
	private static final String USR_PATHS_FIELD_NAME = "usr_paths";
	
	private static final String BASH_COMMAND = "/bin/bash";
	private static final String BASH_COMMAND_OPTION = "-c";
	
	private static final byte ASCII_NUMBER_OFFSET = 48;
	
	
	private static final String DISK_UUID_PREFIX = "/dev/disk/by-uuid/";
	private static final String PROC_FS_EXT4_FOLDER = "/proc/fs/ext4";
	
	private static final String DEVICE_PREFIX = "/dev/";
	
	private static String __BootDevice = "";
	
	public static final int UTC_TIME_OFFSET = java.util.Calendar.getInstance().getTimeZone().getRawOffset();
	
	
	/**
	 * If input pattern string's length
	 * is odd, concatenates pattern string
	 * with itself.
	 * @param pattern
	 * @return
	 */
	private static final byte[] CreatePatternByteArray(String pattern)
	{
		// The pattern is read as hex digit pairs. An odd length is doubled so that no half byte is
		// left over, so "ABC" becomes "ABCABC", which gives 3 bytes.
		if (pattern.length() % 2 == 1)
			pattern += pattern;  // odd string pattern - doubling
		
		int patternLength = pattern.length();
		
		byte [] patternBytes = new byte[patternLength / 2];
		
		// Converting pattern string to hex representation
		byte bHigh = 0;
		for (int i = 0; i < patternLength; i++)
		{
			char symbol = pattern.charAt(i);
			
			// A character that is not a hex digit gives -1 here, and that value is then combined
			// into the byte.
			byte b = (byte) Character.digit(symbol, 16);
			
			if (i % 2 == 1)
			{
				// low byte
				patternBytes[i / 2] = (byte) (bHigh | b);
			}
			else
			{
				// high byte
				bHigh = (byte) (b * 16);
			}
		}
		
		return patternBytes;
	}
		
		
	/**
	 * Private default constructor to avoid heap-object creation
	 */
	private ScriptHelper()
	{
		/* Do nothing here */
	}
	
	
	/**
	 * Reads shell result from process's inputStream and returns it
	 * @param p
	 * @return String shell script result
	 * @throws IOException
	 */
	private static final String GetShellResult(Process p)
			throws IOException
	{
		InputStreamReader reader = new InputStreamReader(p.getInputStream());
		BufferedReader buf_reader = new BufferedReader(reader);
		
		String line;
		
		StringBuilder sb = new StringBuilder();
		
		// Output is collected before waitFor, so a process that fills its pipe buffer does not
		// block before it exits.
		while ((line = buf_reader.readLine()) != null)
		{
			if (line.equals(""))
			{
				sb.append("\n");
			}
			else
			{
				sb.append(line).append("\n");
			}
		}
		
		String result = sb.toString();
		
		buf_reader.close();
		reader.close();
		
		return result;
	}

	
	/**
	 * Runs script using runner with command as argument
	 * @param runner   executable
	 * @param command  command name
	 * @return String shell output
	 */
	private static final String RunScript(String runner, String command)
	{
		if (command == null || command.length() == 0)
		{
			throw new IllegalArgumentException("command");
		}
		
		String result = "";
		
		try
		{
			// The command string is split on whitespace by exec, not by a shell, so any quoting
			// inside it is not honoured.
			Process p = Runtime.getRuntime().exec(runner + " " + command);
			result = GetShellResult(p);		
			try
			{
				p.waitFor();
			}
			catch (InterruptedException ex) {}
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
		}

		return result;
	}
	
	
	/**
	 * Converts from array to list
	 * @param objects array
	 * @return ArrayList
	 */
	static final <T> ArrayList<T> ConvertToList(T[] objects)
	{
		if (objects == null)
		{
			throw new IllegalArgumentException("objects");
		}
		
		ArrayList<T> lst = new ArrayList<T>();
		
		for (T object : objects)
		{
			lst.add(object);
		}
		
		return lst;
	}
	
	
	/**
	 * Converts from list to array
	 * @param objects list
	 * @return array T[]
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T[] ConvertToArray(List<T> objects, Class<T> type)
	{
		if (objects == null)
		{
			throw new IllegalArgumentException("objects");
		}
		
		// noinspection All
		T[] result = (T[]) Array.newInstance(type, objects.size());
		
		for (int i = 0; i < objects.size(); i++)
		{
			result[i] = objects.get(i);
		}
		
		return result;
	}
	
	
	/**
	 * Converts 32-bit integer to byte array
	 * @param integer 32-bit integer
	 * @return
	 */
	static final byte[] 
			ConvertToBytes(int integer)
	{
		byte[] result = new byte[4];
		ConvertToBytes(integer, result);
		
		return result;
	}
	
	
	/**
	 * Converts 32-bit integer to byte array
	 * @param value 32-bit integer
	 * @param result array of byte[]
	 */
	static void ConvertToBytes(int value, byte[] result)
	{
		// using little endian
		result[3] = (byte) (0xFF & (value >> 24));
		result[2] = (byte) (0xFF & (value >> 16));
		result[1] = (byte) (0xFF & (value >> 8));
		result[0] = (byte) (0xFF & value);
	}
	
	
	/**
	 * Converts 16-bit integer to byte array
	 * @param value 16-bit integer
	 * @return byte[]
	 */
	static final byte[] ConvertToBytes(short value)
	{
		byte[] result = new byte[2];
		
		result[1] = (byte) (0xFF & (value >> 8));
		result[0] = (byte) (0xFF & value);

		return result;
	}
	
	
	/**
	 * Converts long (64-bit) to byte array
	 * @param value long value
	 * @return byte[]
	 */
	static final byte[] ConvertToBytes(long value)
	{
		byte[] result = new byte[8];
		
		result[7] = (byte) (0xFF & (value >> 56));
		result[6] = (byte) (0xFF & (value >> 48));
		result[5] = (byte) (0xFF & (value >> 40));
		result[4] = (byte) (0xFF & (value >> 32));
		result[3] = (byte) (0xFF & (value >> 24));
		result[2] = (byte) (0xFF & (value >> 16));
		result[1] = (byte) (0xFF & (value >> 8));
		result[0] = (byte) (0xFF & value);
		
		return result;
	}
		
	
	/**
	 * Converts double (64-bit) to byte array
	 * @param value double value
	 * @return byte[]
	 */
	static final byte[] ConvertToBytes(double value)
	{
		long longValue = Double.doubleToLongBits(value);
		return ConvertToBytes(longValue);
	}
	
	
	/**
	 * Converts float (32-bit) to byte array
	 * @param value float value
	 * @return byte[]
	 */
	static final byte[] ConvertToBytes(float value)
	{
		int intValue = Float.floatToIntBits(value);
		return ConvertToBytes(intValue);
	}
	

	/**
	 * Converts char (16-bit) to byte array
	 * @param value char value
	 * @return byte[1]
	 */
	static final byte[] ConvertToBytes(char value)
	{
		// Keeps only the low 8 bits of the char. Anything above 0xFF is truncated.
		return new byte[] { (byte) value };
	}
	
	
	static final byte[] ConvertToBytes(ArrayList<Byte> list)
	{
		if (list == null)
		{
			throw new IllegalArgumentException("list");
		}
		
		byte[] result = new byte[list.size()];
		
		int i;
		
		for (i = 0; i < list.size(); i++)
		{
			// Auto-unboxing throws NullPointerException if the list holds a null element.
			result[i] = list.get(i);
		}
		
		return result;
	}
	
	
	static final byte[] ConvertToBytes(int[] intArray)
	{
		if (intArray == null)
		{
			throw new IllegalArgumentException("intArray");
		}
		
		byte[] result = new byte[intArray.length];
		
		for (int i = 0; i < intArray.length; i++)
		{
			// Each int is truncated to its low 8 bits. For example, 0x1FF becomes (byte)0xFF.
			result[i] = (byte) intArray[i];
		}
		
		return result;
	}
	
	
	/**
	 * Converts one-byte array to char
	 * @param bytes input byte array
	 * @return char
	 */
	static final char ConvertToChar(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		return (char) bytes[0];
	}
	
	
	static final long ToUInt(int value)
	{
		return value & 0xFFFFFFFFL;
	}
	
	
	static final int ToUByte(byte value)
	{
		return value & 0xFF;
	}
	
	
	/**
	 * Converts 4-byte array to int (32-bit)
	 * @param bytes, bytes.length >= 4
	 * @return int
	 */
	static final int ConvertToInt(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		int result = 0;
		
		// The layout is little-endian. A 3-byte array is accepted and leaves the top byte as 0.
		// Fewer than 3 bytes throws ArrayIndexOutOfBoundsException.
		if (bytes.length > 3)
		{
			result = (bytes[3] & 0xFF) << 24;
		}
		
		result |= (bytes[2] & 0xFF) << 16;
		result |= (bytes[1] & 0xFF) << 8;
		result |= ((bytes[0] & 0xFF));
		
		return result;
	}
	
	
	/**
	 * Converts byte[8] to double
	 * @param bytes byte array
	 * @return double
	 */
	static final double ConvertToDouble(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		long longValue = ConvertToLong(bytes);			
		return Double.longBitsToDouble(longValue);
	}
	
	
	/**
	 * Converts byte[4] into float
	 * @param bytes byte array
	 * @return float
	 */
	static float ConvertToFloat(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		int intValue = ConvertToInt(bytes);
		return Float.intBitsToFloat(intValue);
	}
	
	
	/**
	 * Converts bytes[8] to long value (64-bit)
	 * @param bytes, bytes.length >= 8
	 * @return
	 */
	public static long ConvertToLong(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		long result = 0L;
		
		// Arrays of 5 to 7 bytes are accepted, and the missing high bytes are treated as zero.
		// Fewer than 5 bytes throws.
		if (bytes.length > 7)
		{
			result = ((long) (bytes[7] & 0xFF)) << 56;
		}

		if (bytes.length > 6)
		{
			result |= ((long) (bytes[6] & 0xFF)) << 48;
		}
		
		if (bytes.length > 5)
		{
			result |= ((long) (bytes[5] & 0xFF)) << 40;
		}
		
		result |= ((long) (bytes[4] & 0xFF)) << 32;
		result |= ((long) (bytes[3] & 0xFF)) << 24;			
		result |= ((long) (bytes[2] & 0xFF)) << 16;
		result |= ((long) (bytes[1] & 0xFF)) << 8;
		result |= ((long) (bytes[0] & 0xFF));
		
		return result;
	}
	
	
	/**
	 * Converts byte[2] into short
	 * @param byteHigh
	 * @param byteLow
	 * @return
	 */
	static final short ConvertToShort(byte byteHigh, byte byteLow)
	{
		// This overload takes the high byte first, unlike the little-endian array overload below.
		short result = (short) ((byteHigh & 0xFF) << 8);
		result |= (short) (byteLow & 0xFF);
		
		return result;
	}
	
	
	/**
	 * Converts 2-byte array to short
	 * @param bytes input 2-bytes array
	 * @return short
	 */
	static final short ConvertToShort(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		short result = (short) ((bytes[1] & 0xFF) << 8);
		result |= (short) (bytes[0] & 0xFF);
		
		return result;
	}
	
	
	/**
	 * Gets data in byte array from ByteBuffer object
	 * created from called to JNI
	 * @param byteBuffer ByteBuffer object
	 * @return byte array
	 */
	static final byte[] GetBytesFromByteBuffer(ByteBuffer byteBuffer)
	{
		if (byteBuffer == null)
		{
			throw new IllegalArgumentException("jniResult");
		}
		
		// Copies from the buffer's current position for its full capacity, so the buffer must be
		// at position 0 or get throws BufferUnderflowException.
		byte[] result = new byte[byteBuffer.capacity()];
		
		byteBuffer.get(result, 0, result.length);
		
		return result;
	}
	

	/**
	 * Gets data in targetArray byte array from ByteBuffer object
	 * created from called to JNI
	 * @param sourceByteBuffer ByteBuffer object
	 * @param targetArray target byte array
	 */
	static final void GetBytesFromByteBuffer(ByteBuffer sourceByteBuffer, byte[] targetArray)
	{
		if (targetArray == null)
		{
			throw new IllegalArgumentException("targetArray");
		}
		
		if (sourceByteBuffer == null)
		{
			throw new IllegalArgumentException("jniResult");
		}
		
		if (targetArray.length > sourceByteBuffer.capacity())
		{
			throw new IllegalArgumentException("targetArray.length > sourceByteBuffer.capacity()");
		}
		
		// Rewinds to 0 so that the copy always starts at the first byte, whatever position earlier
		// reads left behind.
		sourceByteBuffer.position(0);
		
		sourceByteBuffer.get(targetArray, 0, targetArray.length);
	}

	
	/**
	 * Fills byteBuffer with repeating pattern from hex-character
	 * string using specified LBCount and bytesPerLB parameters defining
	 * buffer dimensions
	 * @param byteBuffer
	 * @param pattern
	 * @param LBCount
	 * @param bytesPerLB
	 */
	static final void FillByteDataWithPattern(ByteBuffer byteBuffer, String pattern,
			long LBCount, int bytesPerLB)
	{
		if (byteBuffer == null)
		{
			throw new IllegalArgumentException("byteBuffer");
		}
		
		byte[] patternBytes = CreatePatternByteArray(pattern);
		
		byte[] patternSector = new byte[bytesPerLB];
		
		// Copying patternBytes as much as possible to fill one sector
		
		int patternBytesLength = patternBytes.length;
		
		// An empty pattern gives a step of 0, and this loop then never ends when bytesPerLB > 0.
		for (int firstSectorIndex = 0; firstSectorIndex < bytesPerLB; firstSectorIndex += patternBytesLength)
		{
			int length = patternBytesLength;
			
			if (firstSectorIndex + length > bytesPerLB)
			{
				length = bytesPerLB - firstSectorIndex;
			}
			
			System.arraycopy(patternBytes, 0, patternSector, firstSectorIndex, length);
		}
		
		// Copying one sector to whole array
		
		for (int sectorIndex = 0; sectorIndex < LBCount; sectorIndex++)
		{
			// The index is computed as int * int, so offsets past 2 GB overflow. The buffer must
			// hold LBCount * bytesPerLB bytes.
			byteBuffer.position(sectorIndex * bytesPerLB);
			byteBuffer.put(patternSector, 0, bytesPerLB);
		}
	}
		
				
	/**
	 * Fills byteData buffer with repeating pattern from hex-character
	 * string using specified LBCount and bytesPerLB parameters defining
	 * buffer dimensions
	 * @param byteData
	 * @param pattern
	 * @param LBCount
	 * @param bytesPerLB
	 */
	static final void FillByteDataWithPattern(byte[] byteData, String pattern,
			long LBCount, int bytesPerLB)
	{
		if (byteData == null)
		{
			throw new IllegalArgumentException("byteData");
		}
		
		byte[] patternBytes = CreatePatternByteArray(pattern);
		
		// Copying patternBytes as much as possible to fill one sector if bytesPerLB > 0
		
		int patternBytesLength = patternBytes.length;
		
		for (int firstSectorIndex = 0; firstSectorIndex < bytesPerLB; firstSectorIndex += patternBytesLength)
		{
			int length = patternBytesLength;
			
			if (firstSectorIndex + length > bytesPerLB)
			{
				length = bytesPerLB - firstSectorIndex;
			}
			
			// The first sector is written straight into byteData, and that sector is then copied
			// forward into the rest of the array.
			System.arraycopy(patternBytes, 0, byteData, firstSectorIndex, length);
		}
		
		// Copying one sector (bytesPerLB bytes) to all the rest sectors
		
		long byteCount = LBCount * bytesPerLB;
		
		// byteData must hold at least LBCount * bytesPerLB bytes or arraycopy throws. The int
		// index limits the fill to under 2 GB.
		for (int sectorIndex = bytesPerLB; sectorIndex < byteCount; sectorIndex += bytesPerLB)
		{
			System.arraycopy(byteData, 0, byteData, sectorIndex, bytesPerLB);
		}
	}
	

	/**
	 * Sets new library paths at runtime for
	 * allowing to find and load shared libraries
	 * @param libraryPath values to add
	 * @throws IOException 
	 */
	static void AddLibraryDirectory(String libraryPath)
			throws IOException
	{
		if (libraryPath == null || libraryPath.isEmpty())
		{
			throw new IllegalArgumentException("libraryPath");
		}
		
		// Finding private static field 'usr_paths' containing library 
		// resolution paths
		try
		{
			// This relies on the private ClassLoader field usr_paths, which the native library
			// loader reads. On JVMs where that field does not exist, this surfaces as an
			// IOException.
			Field field = ClassLoader.class.getDeclaredField(USR_PATHS_FIELD_NAME);
			
			// Delegating permissions of SecurityManager to get access to the field
			field.setAccessible(true);
			
			// Getting directories values
			
			@SuppressWarnings("unchecked")
			String[] paths = (String[]) field.get(null);
			
			// Checking if there is already existing such value in property as libraryPath
			
			for (int i = 0; i < paths.length; i++)
			{
				// A path that is already present leaves both the field and the system property
				// untouched.
				if (libraryPath.equals(paths[i]))
				{
					// If so - returning without adding
					return;
				}
			}
			
			// Creating new array from current directories
			// plus new value of libraryPath
			
			String[] tmp = new String[paths.length + 1];
			
			System.arraycopy(paths, 0, tmp, 0, paths.length);
			tmp[paths.length] = libraryPath;
			
			// Setting new directories
			
			field.set(null, tmp);
			
			// Setting library path system property
			
			System.setProperty(JAVA_LIBRARY_PATH, System.getProperty(
					JAVA_LIBRARY_PATH) + File.pathSeparator + libraryPath);
		}
		catch (IllegalAccessException e)
		{
			// Access to the field was denied
			throw new IOException("Failed to get permissions to set library path");
		}
		catch (NoSuchFieldException e)
		{
			// Field with name usr_paths was not found according to current Java version
			throw new IOException("Failed to get field handle to set library path");
		}
	}


	/**
	 * Executes shell command and returns shell output as string result
	 * @param command shell command
	 * @return result of script's execution
	 */
	public static String RunShellCommand(String command)
	{
		if (command == null || command.length() == 0)
		{
			throw new IllegalArgumentException("command");
		}
		
		String result = "";
		
		try
		{
			// Passing an array avoids exec's whitespace splitting. The whole command goes to bash
			// -c as a single argument. Its stderr goes to this program's.
			Process p = new ProcessBuilder(BASH_COMMAND, BASH_COMMAND_OPTION, command)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			
			result = GetShellResult(p);		
			try
			{
				p.waitFor();
			}
			catch (InterruptedException ex) {}
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
		}

		return result;
	}
		
	
	/**
	 * Runs sh script
	 * @param command script name and command as argument
	 * @return script's result
	 */
	static String RunShScript(String command)
	{
		return RunScript("/bin/sh", command);
	}
	
	
	/**
	 * Runs Python script and returns result of running
	 * @param command script name and command as argument
	 * @return script's result
	 */
	public static String RunPythonScript(String command)
	{
		return RunScript("/usr/bin/python", command);
	}
	
	
	/**
	 * Deletes all files and subdirectories in directoryName directory
	 * @param directoryName
	 */
	static void EmptyDirectory(String directoryName)
	{
		File directory = new File(directoryName);
		
		File[] files = directory.listFiles();
		
		if (files == null)
			return;
		
		for (File file: files)
		{
			if (file.isDirectory())
			{
				// Recurses first, because File.delete fails on a directory that is not empty.
				EmptyDirectory(file.getAbsolutePath());
			}
			
			// The result of delete is ignored, so files that cannot be removed are left in place
			// without any error.
			file.delete();
		}
	}
	
	
	/**
	 * Sleeps thread and ignores
	 * InterruptedException if such happens
	 * @param ms millisecons count that are needed to sleep
	 */
	public static void ThreadSleep(long ms)
	{
		ThreadSleep(ms, 0);
	}
	
	
	/**
	 * Sleeps thread and ignores
	 * InterruptedException if such happens
	 * @param ms millisecons count that are needed to sleep
	 * @param nanoSecs nanoseconds count that are needed to sleep (0-999999)
	 */
	static void ThreadSleep(long ms, int nanoSecs)
	{
		try
		{
			Thread.sleep(ms, nanoSecs);
		}
		catch (InterruptedException ex)
		{
			// Do nothing
		}
	}
	
	
	/**
	 * Converts bytes array to hex string
	 * @param bytes input array
	 * @return String
	 */
	public static String ConvertBytesToHexString(byte[] bytes)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++)
		{
			int unsignedByte = ToUByte(bytes[i]);
			
			if (unsignedByte < 16)
			{
				sb.append("0");
			}
			
			sb.append(Integer.toHexString(unsignedByte));
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Converts numeric long value to array of ASCII coded numbers
	 * @param value long value
	 * @return byte[]
	 */
	static byte[] ConvertLongToStringBytes(long value)
	{
		byte[] result = new byte[CalculateNumberCount(value)];
		
		ConvertLongToStringBytes(value, result);
		
		return result;
	}
	

	/**
	 * Converts numeric long value to array of ASCII coded numbers and puts them to result array
	 * @param value long value
	 * @param result destination byte[]
	 */
	static void ConvertLongToStringBytes(long value, byte[] result)
	{
		if (result == null)
		{
			throw new IllegalArgumentException("result");
		}
		
		int bytesCount = CalculateNumberCount(value);
		
		for (int i = bytesCount - 1; i >= 0; i--)
		{
			// Digits are written from the last index backwards. For example, 305 gives the bytes
			// '3','0','5'. A negative value produces wrong digit bytes.
			result[i] = (byte) (ASCII_NUMBER_OFFSET + value % 10L);
			
			value /= 10L;
		}
	}
	

	/**
	 * Calculates number of digits in number
	 * @param value long number
	 * @return number of digits in value
	 */
	static int CalculateNumberCount(long value)
	{
		// For negative values none of the ranges match and the loop below returns 0.
		if( value >= 0 && value < 10L)
		{
			return 1;
		}
		else if (value > 9L && value < 100L)
		{
			return 2;
		}
		else if (value > 99L && value < 1000L)
		{
			return 3;
		}
		else if (value > 999L && value < 10000L)
		{
			return 4;
		}
		else if (value > 9999L && value < 100000L)
		{
			return 5;
		}
		else if (value > 99999L && value < 1000000L)
		{
			return 6;
		}
		else if (value > 999999L && value < 10000000L)
		{
			return 7;
		}
		else if (value > 9999999L && value < 100000000L)
		{
			return 8;
		}
		else if (value > 99999999L && value < 1000000000L)
		{
			return 9;
		}

		else if (value > 999999999L && value < 10000000000L)
		{
			return 10;
		}
		else if (value > 9999999999L && value < 100000000000L)
		{
			return 11;
		}
		else if (value > 99999999999L && value < 1000000000000L)
		{
			return 12;
		}
		
		// Values of 10^12 and above are counted by repeated division.
		int result = 0;
		
		while (value > 0L)
		{
			value /= 10L;
			result++;
		}
		
		return result;
	}
	
	
	/**
	 * Swaps word bytes in byte array
	 * [10, 0, 30, 20] -> [0, 10, 20, 30]
	 * @param bytes byte array
	 */
	static void SwapWordBytes(byte[] bytes)
	{
		for (int i = 0; i < bytes.length; i += 2)
		{
			if (i + 1 < bytes.length)
			{
				// XOR swap of each adjacent pair. An odd trailing byte is left in place.
				bytes[i] ^= bytes[i + 1];
				bytes[i + 1] ^= bytes[i];
				bytes[i] ^= bytes[i + 1];
			}
		}
	}
	
	
	/**
	 * Loads lines from file into an array
	 * @param file input file
	 * @return String[] array of lines from file
	 * @throws IOException if such occurs
	 */
	static String[] LoadLinesFromFile(File file)
			throws IOException
	{
		if (file == null)
		{
			throw new IllegalArgumentException("file");
		}
		
		if (!file.exists())
		{
			throw new IOException("File '"+file.getAbsolutePath()+"' does not exist");
		}
		
		FileInputStream stream = new FileInputStream(file);
		// Uses the platform default charset.
		InputStreamReader streamReader = new InputStreamReader(stream);
		BufferedReader reader = new BufferedReader(streamReader);
		
		ArrayList<String> result = new ArrayList<String>();
		
		try
		{
			String line = reader.readLine();
			
			while (line != null)
			{
				result.add(line);
				line = reader.readLine();
			}
		}
		finally
		{
			reader.close();
			streamReader.close();
			stream.close();
		}
		
		return ConvertToArray(result, String.class);
	}
	
	
	/**
	 * Returns current date/time as string
	 * @return
	 */
	public static String GetCurrentDateTimeAsString()
	{
		Calendar calendar = Calendar.getInstance();
		
		// Uses underscores instead of colons, which keeps the result usable in file names.
		return String.format("%d-%02d-%02d %02d_%02d_%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, 
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)
				);
	}
	
	
	/**
	 * Returns current time as string
	 * @return
	 */
	static String GetCurrentTimeAsString()
	{
		Calendar calendar = Calendar.getInstance();
		
		return String.format("%02d:%02d:%02d",
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND)
				);
	}
	
	
	/**
	 * Reverses input array
	 * @param objects initial array
	 * @return reversed array T[]
	 */
	@SuppressWarnings("unchecked")
	static <T> T[] ReverseArray(T[] objects, Class<T> type)
	{
		if (objects == null)
		{
			throw new IllegalArgumentException("objects");
		}

		// noinspection All
		T[] result = (T[]) Array.newInstance(type, objects.length);

		for (int i = 0; i < objects.length; i++)
		{
			result[i] = objects[objects.length - i - 1];
		}
		
		return result;
	}
	
	
	/**
	 * Determines incremented file name made up of folder name, 
	 * file name prefix and file name suffix
	 * @param directory where incremented file name should be placed
	 * @param fileNamePrefix constant part
	 * @param fileNameSuffix file extension eg. .txt
	 * @return String incremented file name
	 */
	static String DetermineIncrementalFileName(String directory,
			String fileNamePrefix, String fileNameSuffix)
	{
		if (fileNameSuffix == null)
		{
			throw new IllegalArgumentException("fileNameSuffix");
		}
		
		if (fileNamePrefix == null)
		{
			throw new IllegalArgumentException("fileNamePrefix");
		}
		
		if (directory == null)
		{
			throw new IllegalArgumentException("directory");
		}
		
		if (!new File(directory).exists())
		{
			throw new  IllegalArgumentException("!new File(directory).exists()");
		}
		
		String filePath;
		String result = "";
		int increment = 1;
		
		boolean found = false;
		
		// Probes "dir/prefix - 1suffix", then "- 2", and so on up to the first free name. Another
		// process may create that file before the caller does.
		while (!found)
		{
			filePath = String.format("%s/%s - %d%s", directory,
					fileNamePrefix, increment, fileNameSuffix);
			
			if (!new File(filePath).exists())
			{
				result = filePath;
				break;
			}
			
			increment++;
		}
		
		return result;
	}
	
	
	/**
	 * Shortens input strings and adds suffix if neccessary
	 * @param lines input String[]
	 * @param suffix character that should be added to truncated strings
	 * @param maxLength max length limit of the string
	 * @return processed String[]
	 */
	static String[] ShortenLines(String[] lines, String suffix, int maxLength)
	{
		if (lines == null)
		{
			throw new IllegalArgumentException("lines");
		}
		
		String[] result = new String[lines.length];
		
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() > maxLength)
			{
				// Cuts to maxLength - 1 characters before adding the suffix, so a one-character
				// suffix keeps the result exactly maxLength long. A maxLength below 1 throws, and
				// a null line throws NullPointerException.
				result[i] = lines[i].substring(0, maxLength - 1) + suffix;
			}
			else
			{
				result[i] = lines[i];
			}
		}
		
		return result;
	}
	
	
	/**
	 * Adds new object to array and returns new array
	 * @param type object type
	 * @param objects objects array
	 * @param newObj new object to add
	 * @return T[]
	 */
	public static <T> T[] GetArrayWithNewObject(Class<T> type, T[] objects, T newObj)
	{
		// noinspection All
		T[] result = (T[]) Array.newInstance(type, objects.length + 1);

		// A null objects array throws NullPointerException here rather than
		// IllegalArgumentException.
		System.arraycopy(objects, 0, result, 0, objects.length);

		result[objects.length] = newObj;
		
		return result;
	}
	

	/**
	 * Concatenates input string elements, inserting separator inbetween
	 * @param separator separator to insert between two string elements
	 * @param strings input String[]
	 * @return String
	 */
	public static String Join(String separator, String ... strings)
	{
		if (separator == null)
		{
			throw new IllegalArgumentException("separator");
		}
		
		if (strings == null)
		{
			throw new IllegalArgumentException("strings");
		}
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < strings.length; i++)
		{
			sb.append(strings[i]);
			
			if (i < strings.length - 1)
			{
				sb.append(separator);
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Returns current time in milliseconds since
	 * 1 January 1970 UTC
	 * @return milliseconds since 1 January 1970 UTC
	 */
	public static long GetTime()
	{
		return System.currentTimeMillis();
	}
	
	
	/**
	 * Converts port number to char starting from 'A'
	 * 
	 * @param portNumber
	 * 
	 * @return
	 */
	public static char PortNumberToLetter(int portNumber)
	{
		// Port 0 maps to 'A' and port 1 maps to 'B'. No range check is done.
		return (char) (portNumber + 'A');
	}

	
	/**
	 * Converts up to 8 little-endian bytes to an unsigned long
	 * @param bytes input bytes
	 * @return long
	 */
	public static long ConvertByteParamsToLong(byte... bytes)
	{
		if (bytes == null || bytes.length > 8)
		{
			throw new IllegalArgumentException("bytes");
		}
		
		long result = 0L;
		
		for (int i = bytes.length - 1; i >= 0; i--)
		{
			result = (result << 8) | (bytes[i] & 0xFF);
		}
		
		return result;
	}
	
	
	/**
	 * Gets the first length bytes of a ByteBuffer
	 * @param byteBuffer ByteBuffer object
	 * @param length byte count
	 * @return byte array
	 */
	public static byte[] GetBytesFromByteBuffer(ByteBuffer byteBuffer, int length)
	{
		byte[] result = new byte[length];
		
		GetBytesFromByteBuffer(byteBuffer, result);
		
		return result;
	}
	
	
	/**
	 * Fills the sectors of block (LBAs counted from the buffer's start) with the fill type's data
	 * @param buffer copy buffer
	 * @param block sectors of the buffer to fill
	 * @param bytesPerLB sector size
	 * @param fillType Pattern repeats the hex pattern, Random writes random bytes
	 * @param pattern hex-character pattern; null or empty: zeros
	 */
	public static void FillCopyBufferWithPattern(CopyBuffer buffer, Block block, int bytesPerLB,
			FillType fillType, String pattern)
	{
		if (buffer == null)
		{
			throw new IllegalArgumentException("buffer");
		}
		
		ByteBuffer target = buffer.Buffer().duplicate();
		target.position((int) block.LBA() * bytesPerLB);
		target = target.slice();
		
		if (fillType == FillType.Random)
		{
			byte[] bytes = new byte[block.CountAsInt() * bytesPerLB];
			new Random().nextBytes(bytes);
			target.put(bytes);
		}
		else
		{
			FillByteDataWithPattern(target, pattern == null || pattern.isEmpty() ? "00" : pattern, block.Count(), bytesPerLB);
		}
	}
	
	
	/**
	 * Converts the result of a disk transfer to the result of an ATA command
	 * @param result disk transfer result
	 * @return ATAResultWithData
	 */
	public static ATAResultWithData ConvertToATAResultWithData(DiskResultWithData result)
	{
		ATAResult ataResult = result.DiskResult() == DiskResult.Ok ? ATAResult.ataOk
				: result.DiskResult() == DiskResult.Timeout ? ATAResult.ataRDYTimeout : ATAResult.ataError;
		
		ATAResultWithData converted = new ATAResultWithData(ataResult, result.OperationTime());
		converted.SetSectorInfo(result.LongResult());
		
		return converted;
	}
	
	
	/**
	 * Finds the disk the unit boots from (the root file system's disk), so that it is never
	 * offered as a drive
	 */
	public static void FindBootDevice()
	{
		String root = "";
		
		try
		{
			for (String arg : new String(Files.readAllBytes(Paths.get("/proc/cmdline")),
					StandardCharsets.US_ASCII).trim().split("\\s+"))
			{
				if (arg.startsWith("root="))
				{
					root = arg.substring(5);
				}
			}
		}
		catch (IOException ex) {}
		
		if (root.startsWith("UUID="))
		{
			root = DISK_UUID_PREFIX + root.substring(5);
		}
		
		String[] ext4Partitions = new File(PROC_FS_EXT4_FOLDER).list();
		
		if (!root.startsWith(DEVICE_PREFIX) && ext4Partitions != null && ext4Partitions.length > 0)
		{
			root = DEVICE_PREFIX + ext4Partitions[0];
		}
		
		try
		{
			root = root.isEmpty() ? "" : new File(root).getCanonicalPath();
		}
		catch (IOException ex) {}
		
		// sda1 is on sda, nvme0n1p2 and mmcblk0p1 on nvme0n1 and mmcblk0
		__BootDevice = root.matches(".*\\dp\\d+") ? root.replaceAll("p\\d+$", "") : root.replaceAll("\\d+$", "");
	}
	
	
	/**
	 * The disk FindBootDevice found, as /dev/name, or empty
	 * @return String
	 */
	public static String BootDevice()
	{
		return __BootDevice;
	}
	
	
	/**
	 * Makes numbers print with delimiter as their decimal separator
	 * @param delimiter decimal separator, '.' or ','
	 */
	public static void SetNumberFormat(char delimiter)
	{
		for (Locale locale : new Locale[] { Locale.US, Locale.GERMANY })
		{
			if (DecimalFormatSymbols.getInstance(locale).getDecimalSeparator() == delimiter)
			{
				Locale.setDefault(Locale.Category.FORMAT, locale);
				return;
			}
		}
		
		throw new IllegalArgumentException("delimiter");
	}
}
