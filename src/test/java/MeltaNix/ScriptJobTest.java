/*
 * Runs scripts on the source drive through S_START and polls S_GL until the script log contains an
 * expected word. It checks sector reads and writes made from a script, and that a syntax error is
 * logged.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import ScriptEngine.ScriptLog;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

/** Scripts on the current drive, started and read by the client stand-in through the router. */
class ScriptJobTest extends UnitServer
{
	/**
	 * Polls every 100 ms, at most 100 times (about 10 seconds). It returns the log as last read,
	 * which may lack until if time ran out; the caller's assertion then fails on that text.
	 */
	private static String Run(String script, String until) throws Exception
	{
		Send(SOURCE, "S_START", (Object) script.getBytes(StandardCharsets.UTF_8));
		String log = "";
		for (int i = 0; i < 100 && !log.contains(until); i++, Thread.sleep(100))
			log = ((ScriptLog) Quick(SOURCE, "S_GL")[0]).Text();
		return log;
	}

	@Test
	void AScriptReadsAndWritesSectorsAndLogs() throws Exception
	{
		// Sector 7 starts with 0, 9. The script copies it to sector 8 with byte 0 set to 1, so
		// sector 8 must start with 1, 9.
		WriteImage("s.img", 7, new byte[] { 0, 9 });
		assertEquals("SOURCE DISK, 34 MB\nWritten: true\n", Run("Log.Append(Disk.Model() + ', ' + Disk.DiskSizeAsString());"
				+ "var s = Drive.ReadSector(7); s[0] = 1; Log.Append('Written: ' + Drive.WriteSector(8, s));", "Written"));
		assertArrayEquals(new byte[] { 1, 9 }, java.util.Arrays.copyOf(ReadImage("s.img", 8, 1), 2));
	}

	@Test
	void AScriptWithAnErrorLogsIt() throws Exception
	{
		// The parenthesis is never closed, so the log must start with Error: rather than with any
		// output.
		assertTrue(Run("Log.Append('x';", "Error").startsWith("Error: "));
	}
}
