/*
 * Images a 2048-sector source to three targets at once and checks each copy byte for byte: the
 * target drive, a remote file the client writes, and image.bin on the exFAT USB drive. The run
 * uses two passes, fills sectors 700 and 701 with the 0xA5 pattern, hashes both linearly and in
 * segments, and searches for signatures. Afterwards the log, the signature finds, the hash state
 * and the speed stats are read back through SOURCE commands.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.ExFat.ExFatVolume;
import Hashing.HashType;
import MeltaNix.Imaging.Pass;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;

import Stubs.UnitClient;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/** Imaging through the router of the started program, with the client stand-in answering its calls. */
class ImagingJobTest extends ImagingServer
{
	@Test
	void BadSectorsFilledOnADriveAndTheClientsFileWithHashesAndFinds() throws Exception
	{
		byte[] data = Source(2048);
		// Sector 100 gets an 8-byte marker at offset 3 and 0x55, 0xAA in its last two bytes. The
		// log check below expects a BitlockedSector entry with Lba=0, Count=100.
		System.arraycopy("-FVE-FS-".getBytes(), 0, data, 100 * 512 + 3, 8);
		data[100 * 512 + 510] = 0x55;
		data[100 * 512 + 511] = (byte) 0xAA;
		// Sector 200 starts with the bytes the SignatureTree holds, so F_SF_R must report exactly
		// one find, at LBA 200.
		System.arraycopy("%PDF-1.7".getBytes(), 0, data, 200 * 512, 8);
		// The image is written again because the bytes above were changed after Source had already
		// saved it.
		WriteImage("s.img", 0, data);
		Send(SOURCE, "MB", 700L, 5000);
		Send(SOURCE, "MB", 701L, 5000);
		String file = Dir.resolve("remote.img").toString();
		// FDEF goes to controller 1, channel 0, the USB drive, before the imaging names image.bin
		// there as its third target.
		Answer(Client.Send(Packet(1, 0, "FDEF")));
		Send(SOURCE, "SWITCH_COMPRESSION", true);
		// The three targets sit in parallel arrays: index 0 is the target drive, index 1 the
		// remote file (REMOTE_TARGET), and index 2 image.bin on controller 1. A HashSegmentSize of
		// 512*512 bytes is 512 sectors, which is why FIHS reports LBAs 0 to 511.
		UnitClient.Imaging imaging = Image(Settings(2047, "TargetControllers", new byte[] { 0, Settings.REMOTE_TARGET, 1 },
				"TargetChannels", new byte[] { TARGET, 0, 0 }, "TargetDevices", new byte[3],
				"TargetFiles", new String[] { null, file, "image.bin" },
				"Passes", new Pass[] { FORWARD, new Pass(16, 2000, IOMode.DMA, true, 16, false) },
				"FillWithUnreadablePattern", true, "UnreadablePattern", "A5", "IsHashingEnabled", true, "HashLinear", true,
				"HashMultipleSegments", true, "HashTypes", new HashType[] { HashType.MD5 }, "HashSegmentSize", 512L * 512,
				"HashEndLba", 2047L, "AnalyseSignatures", true, "SignatureTree", new byte[][] { "%PDF".getBytes() }), file);
		assertTrue(imaging.WaitFinished(30000));

		// In the expected image the two sectors passed to MB read as the 0xA5 fill, and every
		// other sector is the source.
		Arrays.fill(data, 700 * 512, 702 * 512, (byte) 0xA5);
		assertArrayEquals(data, ReadImage("t.img", 0, 2048));
		assertArrayEquals(data, Files.readAllBytes(Path.of(file)));
		// The USB copy is read at the exFAT start LBA of image.bin. fsck.exfat -n must then accept
		// the raw USB image without changing it.
		ATADisk usb = (ATADisk) UnitCore.Instance().Mediator().GetControllers()[1].Channels().get(0).Devices()[0];
		assertArrayEquals(data, ReadImage("u.img", new ExFatVolume(usb).FileStartLba("image.bin"), 2048));
		assertEquals(0, new ProcessBuilder("fsck.exfat", "-n", Dir.resolve("u.img").toString()).start().waitFor());
		assertEquals(1, imaging.State(700));
		String log = Log();
		assertTrue(log.contains("Type=BitlockedSector, Lba=0, Count=100") && log.contains("PassCompleted"), log);
		assertEquals(Map.of(200L, 0), Send(SOURCE, "F_SF_R")[0]);
		assertEquals(2047L, Send(SOURCE, "SGCCS")[1]);
		// The first segment hash covers LBAs 0 to 511, the first 512*512 bytes of the data; the
		// 0xA5 fill at 700 and 701 lies outside it.
		assertEquals(Arrays.asList(HashType.MD5, 0L, 511L, Md5(Arrays.copyOf(data, 512 * 512)), false),
				Arrays.asList((Object[]) Send(SOURCE, "FIHS")[0]));
		assertTrue(((RemoteSpeedStats[]) Send(SOURCE, "IGSS")[0]).length >= 2);
	}
}
