/*
 * Appends timestamped lines to both standard error and a log file, writes optional per-type
 * records only while that type is switched on, and reads back the log tail and some Linux system
 * state for reports. Every write goes through Append. Append and the logging switches are static
 * synchronized, so they share the class lock, and lines from different threads do not interleave.
 */
package Common;

import Common.Enums.AtolaLogType;

import ScriptEngine.ScriptHelper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;

/**
 * The unit's log: a text file whose place is the setting unit.log.file.
 */
public final class AtolaLogger
{
	private static final int LAST_RECORDS_COUNT = 200;
	private static final Path __LogFile = Paths.get(System.getProperty("unit.log.file", "unit.log"));
	/**
	 * Starts empty, so Write(type, ...) writes nothing until SwitchLogging turns that type on.
	 */
	private static final EnumSet<AtolaLogType> __Logging = EnumSet.noneOf(AtolaLogType.class);

	private AtolaLogger()
	{
	}

	private static synchronized void Append(String level, String text)
	{
		String line = String.format("%s %s %s", ScriptHelper.GetCurrentDateTimeAsString(), level, text);
		System.err.println(line);
		// Opened in append mode for each line, so the file is created on the first write and is
		// not held open between lines. An IOException is reported on standard error, and the line
		// then appears only there.
		try (FileWriter writer = new FileWriter(__LogFile.toFile(), StandardCharsets.UTF_8, true))
		{
			writer.write(line + System.lineSeparator());
		}
		catch (IOException e)
		{
			System.err.println("Log file: " + e.getMessage());
		}
	}

	private static String StackTrace(Throwable e)
	{
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static void Write(String text)
	{
		// An empty level leaves two spaces between the timestamp and the text.
		Append("", text);
	}

	public static void Write(Throwable e)
	{
		Append("", StackTrace(e));
	}

	/**
	 * Written only while logging of that type is switched on.
	 */
	public static void Write(AtolaLogType type, String format, Object... args)
	{
		// The format string is applied only when the type is on, so the arguments cost nothing
		// otherwise.
		if (IsLoggingNow(type))
		{
			Append(type.toString(), String.format(format, args));
		}
	}

	public static void WriteInfo(String text)
	{
		Append("INFO", text);
	}

	public static void WriteWarning(String text)
	{
		Append("WARNING", text);
	}

	public static void WriteWarning(Throwable e)
	{
		Append("WARNING", StackTrace(e));
	}

	public static void WriteError(Throwable e)
	{
		Append("ERROR", StackTrace(e));
	}

	public static void WriteCritical(String text)
	{
		Append("CRITICAL", text);
	}

	public static void WriteCritical(Throwable e)
	{
		Append("CRITICAL", StackTrace(e));
	}

	public static synchronized void SwitchLogging(AtolaLogType type)
	{
		// remove returns false when the type was off, so each call toggles: off becomes on, on
		// becomes off.
		if (!__Logging.remove(type))
		{
			__Logging.add(type);
		}
	}

	public static synchronized boolean IsLoggingNow(AtolaLogType type)
	{
		return __Logging.contains(type);
	}

	public static synchronized String GetLastRecordsOfLog() throws IOException
	{
		if (!Files.exists(__LogFile))
		{
			return "";
		}
		// Reads the whole file even though only the tail is returned.
		List<String> lines = Files.readAllLines(__LogFile, StandardCharsets.UTF_8);
		// Keeps at most the last 200 lines. With 150 lines, max(0, -50) = 0 keeps all of them.
		// Lines are joined with \n whatever the platform separator is.
		return String.join("\n", lines.subList(Math.max(0, lines.size() - LAST_RECORDS_COUNT), lines.size()));
	}

	public static String GetLinuxDmesg() throws IOException
	{
		// Runs a shell pipeline through ScriptHelper and returns its output.
		return ScriptHelper.RunShellCommand("dmesg | tail -n " + LAST_RECORDS_COUNT);
	}

	public static String GetLinuxMemory() throws IOException
	{
		return new String(Files.readAllBytes(Paths.get("/proc/meminfo")), StandardCharsets.UTF_8);
	}

	public static String GetLinuxCpuInfo() throws IOException
	{
		// The contents of the two files are concatenated with nothing added between them.
		return new String(Files.readAllBytes(Paths.get("/proc/loadavg")), StandardCharsets.UTF_8)
				+ new String(Files.readAllBytes(Paths.get("/proc/stat")), StandardCharsets.UTF_8);
	}
}
