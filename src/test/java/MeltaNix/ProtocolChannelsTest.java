/*
 * Sends commands over the INFORMATION, QUICK and GPIO channels and the default one, and checks the
 * answers. A wrong parameter count or an unknown name comes back as an exception packet, whose
 * text is checked. GPIO writes are observed through IDA on the target drive. A multicast query
 * must get the unit's address back as text.
 */
package MeltaNix;

import static org.junit.jupiter.api.Assertions.*;

import Communication.CommandPacket;
import Communication.Tcp.TcpPacketManager;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;

/** Each channel of the protocol, between the started program and the client stand-in. */
class ProtocolChannelsTest extends UnitServer
{
	@Test
	void InformationQuickAndUnknownCommands() throws Exception
	{
		// SB on the information channel answers with a text that starts with Copy buffers.
		assertTrue(((String) Answer(Client.Send(TcpPacketManager.INFORMATION, Packet(0, SOURCE, "SB")))[0])
				.startsWith("Copy buffers"));

		byte[] data = new byte[2 * 512];
		Arrays.fill(data, (byte) 0x3C);
		// Two sectors of 0x3C are written at LBA 10 over QUICK and read back; the answer holds the
		// byte count at index 1 and the data at index 5.
		Quick(SOURCE, "9", data, 10L, 2);
		Object[] read = Quick(SOURCE, "2", ATADeviceLocation.dlMaster, 10L, 2, IOMode.DMA, 5000, false);
		assertEquals(2 * 512, read[1]);
		assertArrayEquals(data, (byte[]) read[5]);

		// RS is sent with no parameters, so the exception text must quote the failed check against
		// a length of 1.
		CommandPacket missing = Client.Send(TcpPacketManager.QUICK, Packet(0, SOURCE, "RS"));
		assertTrue(missing.IsException());
		assertTrue(((String) missing.Parameters()[0]).contains("parameters.length != 1"), (String) missing.Parameters()[0]);
		// This GW has three parameters while four are checked; the valid GW below adds the 1000.
		missing = Client.Send(TcpPacketManager.GPIO, Packet(0, 0, "GW", 1, new byte[] { 1, 1, 0 }, 3));
		assertTrue(((String) missing.Parameters()[0]).contains("parameters.length != 4"), (String) missing.Parameters()[0]);

		CommandPacket unknown = Client.Send(Packet(0, SOURCE, "NO_SUCH_COMMAND"));
		assertTrue(unknown.IsException());
		assertTrue(((String) unknown.Parameters()[0]).contains("Unsupported command: NO_SUCH_COMMAND"));
	}

	@Test
	void GpioChannelSwitchesAPortsPower() throws Exception
	{
		CommandPacket begin = Packet(0, 0, "GBO");
		Answer(Client.Send(TcpPacketManager.GPIO, begin));
		// Writing 1, 1, 0 answers {3, 0}. After it, byte 1 of the GR report is 0 and IDA on the
		// target is false. Writing 1, 1, 1 and then GEO makes IDA true again.
		assertArrayEquals(new Object[] { 3, 0 },
				Answer(Client.Send(TcpPacketManager.GPIO, Packet(0, 0, "GW", 1, new byte[] { 1, 1, 0 }, 3, 1000))));
		Object[] report = Answer(Client.Send(TcpPacketManager.GPIO, Packet(0, 0, "GR", 0x81, new byte[8], 8, 1000)));
		assertEquals(0, ((byte[]) report[0])[1]);
		assertEquals(false, Send(TARGET, "IDA")[0]);
		Answer(Client.Send(TcpPacketManager.GPIO, Packet(0, 0, "GW", 1, new byte[] { 1, 1, 1 }, 3, 1000)));
		Answer(Client.Send(TcpPacketManager.GPIO, Packet(0, 0, "GEO")));
		assertEquals(true, Send(TARGET, "IDA")[0]);
	}

	@Test
	void DiscoveryAnswersWithTheUnitsAddress() throws Exception
	{
		try (MulticastSocket socket = new MulticastSocket())
		{
			// The query goes out on eth0 with a 5-second receive timeout, so if no answer comes,
			// receive throws SocketTimeoutException instead of blocking forever.
			socket.setNetworkInterface(NetworkInterface.getByName("eth0"));
			socket.setSoTimeout(5000);
			socket.send(new DatagramPacket(new byte[] { 1 }, 1, InetAddress.getByName("239.255.51.1"), 5101));
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			socket.receive(answer);
			assertEquals("10.77.0.2", new String(answer.getData(), 0, answer.getLength()));
		}
	}
}
