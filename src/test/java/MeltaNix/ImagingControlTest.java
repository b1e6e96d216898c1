package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import Communication.CommandPacket;
import DalmeTix.Enums.IOMode;
import MeltaNix.Imaging.Pass;
import MeltaNix.Imaging.Settings;

import Stubs.UnitClient;

import org.junit.jupiter.api.Test;

import java.time.Duration;

/** Imaging through the router of the started program, with the client stand-in answering its calls. */
class ImagingControlTest extends ImagingServer
{
	/**
	 * This returns 4096 when no sector in 0..4095 is unread.
	 */
	private static long FirstUnread(UnitClient.Imaging imaging)
	{
		long lba = 0;
		while (lba < 4096 && imaging.State(lba) != UnitClient.Imaging.UNREAD)
			lba++;
		return lba;
	}

	/** Sector by sector, so that the imaging is still running when the commands come. */
	/** Sector by sector, so that the imaging is still running when the commands come. */
	@Test
	void PausedThenJumpedWithNewSettingsAndStopped() throws Exception
	{
		Source(4096);
		Pass slow = new Pass(1, 2000, IOMode.PIO, false, 1, false);
		UnitClient.Imaging imaging = Image(Settings(4095, "Passes", new Pass[] { slow }));
		Thread.sleep(100);
		Send(SOURCE, "IPAUSE", true);
		Thread.sleep(200);
		// The first unread sector must stay the same for 300 ms while paused.
		long paused = FirstUnread(imaging);
		Thread.sleep(300);
		assertEquals(paused, FirstUnread(imaging));
		Object[] hexViewer = Send(SOURCE, "GLSFHV");
		// The hex viewer's sector must lie before the pause point and be one sector long.
		assertTrue((Long) hexViewer[0] < paused && ((byte[]) hexViewer[1]).length == 512);
		Send(SOURCE, "ASS", Settings(4095, "Passes", new Pass[] { FORWARD }));
		// The jump and the new settings are given while paused and take effect on resume.
		Send(SOURCE, "MJ", 3000L, (byte) 0);
		Send(SOURCE, "IPAUSE", false);
		assertTrue(imaging.WaitFinished(30000));
		assertTrue(Log().contains("Type=ManualJump, Lba=3000"));
		assertEquals(UnitClient.Imaging.DONE, imaging.State(3000));

		imaging = Image(Settings(65535, "Passes", new Pass[] { slow }));
		Thread.sleep(200);
		Send(SOURCE, "IBS");
		assertTrue(imaging.WaitFinished(30000));
		// IBS stops the imaging before its end, so the last LBA stays unread.
		assertEquals(UnitClient.Imaging.UNREAD, imaging.State(65535));

		// the prefetch of the second block and its retry get an answer of another name: the imager asks again
		int[] calls = { 0 };
		imaging = Image(new UnitClient.Imaging(0, 4095, 512)
		{
			@Override
			public synchronized CommandPacket apply(CommandPacket command)
			{
				// With integer division, only the 2nd and 3rd FNB calls get the "WE" answer; all
				// other calls pass through.
				boolean fail = command.CommandName().equals("FNB") && ++calls[0] / 2 == 1;
				return fail ? new CommandPacket("WE", new Object[] { true }) : super.apply(command);
			}
		}, Settings(4095));
		assertTrue(imaging.WaitFinished(30000));
		assertEquals(UnitClient.Imaging.DONE, imaging.State(4095));
		// a pause that comes after the imaging finished returns
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> Send(SOURCE, "IPAUSE", true));
	}
}
