/*
 * Drives SerialPortMediator over a pseudo-terminal pair that socat links into a temporary
 * directory before each test and removes after it. The mediator opens one end, and the test writes
 * and reads raw bytes on the other end. This checks outgoing data, the receive-threshold callback,
 * text and byte reads, and closing.
 */
package ComPort;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A socat pseudo-terminal pair is the serial line: the mediator opens one end, the test uses the other. */
class SerialPortMediatorTest
{
	private Process __Socat;
	private File __Dir, __Unit, __Peer;

	@BeforeEach
	void StartSocat() throws Exception
	{
		__Dir = Files.createTempDirectory("pty").toFile();
		__Unit = new File(__Dir, "unit");
		__Peer = new File(__Dir, "peer");
		try
		{
			// raw and echo=0 pass bytes unchanged and send nothing back, so the peer sees exactly
			// what the mediator writes.
			__Socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + __Unit, "pty,raw,echo=0,link=" + __Peer).redirectErrorStream(true).start();
		}
		catch (java.io.IOException e)
		{
			fail("socat is needed for this test (apt-get install -y socat): " + e.getMessage());
		}
		// Waits up to 100 × 50 ms, five seconds, for socat to create both links.
		for (int i = 0; i < 100 && !(__Unit.exists() && __Peer.exists()); i++)
			Thread.sleep(50);
		assertTrue(__Unit.exists() && __Peer.exists(), "socat made no pty pair");
	}

	@AfterEach
	void StopSocat()
	{
		__Socat.destroy();
		__Unit.delete();
		__Peer.delete();
		__Dir.delete();
	}

	@Test
	void ReadsWritesAndNotifies() throws Exception
	{
		Semaphore received = new Semaphore(0);
		SerialPortMediator com = new SerialPortMediator(received::release);
		com.SetPortName(__Unit.getPath());
		com.SetReceiveThreshold(4);
		com.Open();
		assertTrue(com.IsOpen());
		try (FileOutputStream out = new FileOutputStream(__Peer); FileInputStream in = new FileInputStream(__Peer))
		{
			com.Write("AT\r");
			com.WriteBytes(new byte[] { 0, (byte) 0xFF });
			byte[] got = new byte[5];
			// read may return fewer bytes than asked, so this loops until all five have come.
			for (int n = 0; n < 5; )
				n += in.read(got, n, 5 - n);
			assertArrayEquals(new byte[] { 'A', 'T', '\r', 0, (byte) 0xFF }, got);

			out.write("OK".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// Two bytes are below the threshold of 4, so no notification may come.
			assertFalse(received.tryAcquire(300, TimeUnit.MILLISECONDS), "DataReceived fired below the threshold");
			out.write(new byte[] { '\r', (byte) 0xE9 });
			out.flush();
			assertTrue(received.tryAcquire(3, TimeUnit.SECONDS), "DataReceived did not fire");
			// Byte 0xE9 comes back as U+00E9, one character per byte.
			assertEquals("OK\r\u00E9", com.Read());
			out.write(7);
			out.flush();
			assertArrayEquals(new byte[] { 7 }, com.ReadBytes(2000));
			assertArrayEquals(new byte[0], com.ReadBytes(100));
		}
		com.Stop();
		assertFalse(com.IsOpen());
		assertThrows(SerialPortException.class, () -> com.Read());
	}
}
