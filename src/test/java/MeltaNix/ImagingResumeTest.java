/*
 * Checks that an imaging resumed from a saved state gives the same MD5 and images as an
 * uninterrupted run. A first run ends at its first error, with sector 1000 passed to MB. SGCCS
 * then gives its digest state and last LBA, and the raw state is taken out by reflection. A second
 * run resumes from the next block with that state. A last run resumes forward from LBA 0, gets new
 * passes mid-run, and must still read sector 2047.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import Common.Block;
import DalmeTix.Enums.IOMode;
import Hashing.DigestState;
import Hashing.HashType;
import MeltaNix.Imaging.Action;
import MeltaNix.Imaging.ConsecutiveErrorAction;
import MeltaNix.Imaging.Pass;
import MeltaNix.Imaging.Settings;

import Stubs.UnitClient;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Imaging through the router of the started program, with the client stand-in answering its calls. */
class ImagingResumeTest extends ImagingServer
{
	@Test
	void ResumedFromTheSavedStateGivesTheWholeHash() throws Exception
	{
		byte[] data = Source(2048);
		Send(SOURCE, "MB", 1000L, 5000);
		String file = Dir.resolve("remote.img").toString();
		// These name/value pairs are shared by both hashing runs: the target drive plus a remote
		// file, linear MD5 over sectors 0 to 2047, and unreadable sectors filled with 00, so the
		// expected data can simply be zeroed below.
		Object[] hashing = { "TargetControllers", new byte[] { 0, Settings.REMOTE_TARGET }, "TargetChannels",
				new byte[] { TARGET, 0 }, "TargetDevices", new byte[2], "TargetFiles", new String[] { null, file },
				"IsHashingEnabled", true, "HashLinear", true, "HashTypes", new HashType[] { HashType.MD5 },
				"HashEndLba", 2047L, "FillWithUnreadablePattern", true, "UnreadablePattern", "00" };
		// This copy has two extra slots for the ErrorActions pair, which terminates the imaging
		// after one consecutive error.
		Object[] stopAtError = Arrays.copyOf(hashing, hashing.length + 2);
		stopAtError[hashing.length] = "ErrorActions";
		stopAtError[hashing.length + 1] = new ConsecutiveErrorAction[] { new ConsecutiveErrorAction(1, Action.TerminateImaging) };
		assertTrue(Image(Settings(2047, stopAtError), file).WaitFinished(30000));
		Object[] state = Send(SOURCE, "SGCCS");
		long last = (Long) state[1];
		// The private __State field is read by reflection so its value can be handed back as
		// FirstChecksumState.
		Field saved = DigestState.class.getDeclaredField("__State");
		saved.setAccessible(true);
		Send(SOURCE, "SW");

		// Eight extra slots hold four pairs: resumed, LastBlock at last + 1 with 64, pass 0, and
		// the saved digest state.
		Object[] resumed = Arrays.copyOf(hashing, hashing.length + 8);
		System.arraycopy(new Object[] { "IsImagingResumed", true, "LastBlock", new Block(last + 1, 64), "CurrentPass", 0,
				"FirstChecksumState", saved.get(((DigestState[]) state[0])[0]) }, 0, resumed, hashing.length, 8);
		assertTrue(Image(Settings(2047, resumed), file).WaitFinished(30000));
		// Sector 1000 reads as the 00 fill, so the expected MD5 is that of the source with that
		// sector zeroed. Finishing the restored state from SGCCS must give the same MD5.
		Arrays.fill(data, 1000 * 512, 1001 * 512, (byte) 0);
		assertEquals(Md5(data), HashType.Finish(((DigestState[]) Send(SOURCE, "SGCCS")[0])[0].Restore()));
		assertArrayEquals(data, ReadImage("t.img", 0, 2048));
		assertArrayEquals(data, java.nio.file.Files.readAllBytes(java.nio.file.Path.of(file)));

		// resumed forward without a saved direction-change block, then turned to reverse: the last sector is read too
		UnitClient.Imaging imaging = Image(Settings(2047, "IsImagingResumed", true, "LastBlock", new Block(0, 1), "Passes",
				new Pass[] { new Pass(1, 2000, IOMode.PIO, false, 1, false) }));
		Send(SOURCE, "ASS", Settings(2047, "Passes", new Pass[] { new Pass(64, 2000, IOMode.DMA, true, 64, false) }));
		assertTrue(imaging.WaitFinished(30000));
		assertEquals(UnitClient.Imaging.DONE, imaging.State(2047));
	}
}
