/*
 * Runs two imagings over sectors 0 to 511, with LBAs 300 to 303 passed to MB, and checks that the
 * log names each error action the settings tie to runs of consecutive errors. The first run asks
 * for a direction change after two errors. The second stacks a reset after one error, a power
 * cycle after two and termination after two, with power cycles capped at one.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.Enums.IOMode;
import MeltaNix.Imaging.Action;
import MeltaNix.Imaging.ConsecutiveErrorAction;
import MeltaNix.Imaging.Pass;
import MeltaNix.Imaging.Settings;

import Stubs.UnitClient;

import org.junit.jupiter.api.Test;

/** Imaging through the router of the started program, with the client stand-in answering its calls. */
class ImagingErrorActionsTest extends ImagingServer
{
	@Test
	void EachActionOnConsecutiveErrors() throws Exception
	{
		Source(512);
		// These are four adjacent LBAs, so one unbroken run can reach the thresholds of one and
		// two consecutive errors that the actions below use.
		for (long lba = 300; lba < 304; lba++)
			Send(SOURCE, "MB", lba, 5000);
		Image(Settings(511, "Passes", new Pass[] { new Pass(1, 2000, IOMode.DMA, false, 1, false) }, "ErrorActions",
				new ConsecutiveErrorAction[] { new ConsecutiveErrorAction(2, Action.ChangeImagingDirection) }))
						.WaitFinished(30000);
		assertTrue(Log().contains("ActionOnErrorsChangeImagingDirection"));

		UnitClient.Imaging imaging = Image(Settings(511, "Passes", new Pass[] { new Pass(1, 2000, IOMode.DMA, false, 1, false) },
				"MaxConsecutivePowerCycles", 1, "GlobalWaitReadyTimeout", 5000, "ErrorActions", new ConsecutiveErrorAction[] {
						new ConsecutiveErrorAction(1, Action.ResetDevice), new ConsecutiveErrorAction(2, Action.PowerCycle),
						new ConsecutiveErrorAction(2, Action.TerminateImaging) }));
		// Unlike the first run, this one must finish within 30 seconds, and the log read
		// afterwards must name all three actions.
		assertTrue(imaging.WaitFinished(30000));
		String log = Log();
		for (String action : new String[] { "ResetDevice", "PowerCycle", "TerminateImaging" })
			assertTrue(log.contains("ActionOnErrors" + action), log);
	}
}
