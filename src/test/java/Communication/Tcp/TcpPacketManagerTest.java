/*
 * Tests TcpPacketManager against a UnitClient on the loopback address. The first test starts the
 * server on a free port with a Listener that answers every request, then checks each channel. It
 * covers requests the client sends on the command, information, quick and GPIO channels, and
 * packets the server pushes on the notify, large and server-call channels. It also checks answer
 * matching by name and the state after the continuous sockets are reset. The second test checks
 * that an encrypted root password is decrypted and passed to a configured tool.
 */
package Communication.Tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.ByteArrayList;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommandReceivedEventObject;
import Communication.CommunicationException;
import Communication.ICommandListener;
import Communication.QuickCommandReceivedEventObject;
import Stubs.UnitClient;

import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class TcpPacketManagerTest
{
	/** Answers each request with its name, its channel and its parameter count. */
	private static class Listener implements ICommandListener
	{
		final CommandPacketAdapter __Adapter = new CommandPacketAdapter();
		/**
		 * Volatile because the server's thread increments it while the test thread reads it.
		 */
		volatile int __Connections;

		private void Answer(CommandReceivedEventObject e, String how)
		{
			CommandPacket request = __Adapter.TransformToCommandPacket(e.GetDataPacket());
			// The answer carries which callback ran and how many parameters the request had, which
			// the test's asserts compare.
			e.RequestResponseLink().SetResponsePacket(__Adapter.TransformToDataPacket(
					new CommandPacket(request, new Object[] { how, request.Parameters().length })));
			TcpPacketManager.Instance().Send(e.RequestResponseLink());
		}

		public void CommandReceived(CommandReceivedEventObject e)
		{
			Answer(e, "command");
		}

		public void InformationRequestReceived(CommandReceivedEventObject e)
		{
			Answer(e, "information");
		}

		public boolean QuickCommandReceived(QuickCommandReceivedEventObject e)
		{
			if (!e.Command().equals("Q"))
				return false;
			// Echoes the request bytes back, so the client's Q packet returns with its own
			// parameters { 5L }.
			e.RequestResponseLink().SetResponse(new ByteArrayList(e.ByteData()));
			TcpPacketManager.Instance().SendQuickCommand(e.RequestResponseLink());
			return true;
		}

		public void ConnectionEstablished()
		{
			__Connections++;
		}
	}

	@Test
	void EveryChannelCarriesItsPackets() throws Exception
	{
		int port;
		// Binding port 0 yields a free port number, released again so the server can listen on it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		System.setProperty("unit.tcp.port", String.valueOf(port));
		Listener listener = new Listener();
		TcpPacketManager.Initialize(listener, null);
		TcpPacketManager server = TcpPacketManager.Instance();

		try (UnitClient client = new UnitClient("127.0.0.1", port))
		{
			assertEquals("command", client.Send(new CommandPacket("A", new Object[] { 1 })).Parameters()[0]);
			assertEquals(1, listener.__Connections);
			assertEquals("127.0.0.1", server.GetConnectedUserIP());
			assertEquals("information", client.Send(TcpPacketManager.INFORMATION, new CommandPacket("I", null)).Parameters()[0]);
			assertArrayEquals(new Object[] { 5L }, client.Send(TcpPacketManager.QUICK, new CommandPacket("Q", new Object[] { 5L })).Parameters());
			assertEquals("command", client.Send(TcpPacketManager.GPIO, new CommandPacket("GBO", null)).Parameters()[0]);

			LinkedBlockingQueue<CommandPacket> pushed = new LinkedBlockingQueue<CommandPacket>();
			// pushed.add returns true, so the ternary yields null either way; the handler only
			// collects packets.
			client.Listen(TcpPacketManager.NOTIFY, p -> pushed.add(p) ? null : null);
			client.Listen(TcpPacketManager.LARGE, p -> pushed.add(p) ? null : null);
			// BP gets no reply, FNB is answered under the wrong name XX, and any other command is
			// echoed with { true }.
			client.Listen(TcpPacketManager.SERVER_CALL, p -> p.CommandName().equals("BP") ? null
					: new CommandPacket(p.CommandName().equals("FNB") ? "XX" : p.CommandName(), new Object[] { true }));
			// Gives the listening connections time to be set up before the server pushes packets.
			Thread.sleep(300);

			server.Notify(new CommandPacketAdapter().TransformToDataPacket(new CommandPacket("CDR", null)));
			assertEquals("CDR", pushed.poll(5, TimeUnit.SECONDS).CommandName());
			server.SendQuickCommandToLarge(new ByteArrayList(client.Bytes(new CommandPacket("BLOCK_DATA", null))));
			assertEquals("BLOCK_DATA", pushed.poll(5, TimeUnit.SECONDS).CommandName());

			server.SendCommandWithoutAnswer(new ByteArrayList(client.Bytes(new CommandPacket("BP", null))), true);
			byte[] answer = server.SendCommandWithAnswer(new ByteArrayList(client.Bytes(new CommandPacket("DCBP", null))), "DCBP");
			assertEquals(true, client.Packet(answer).Parameters()[0]);
			// The reply to FNB comes back named XX, not the expected FNB, so the call throws.
			assertThrows(CommunicationException.class,
					() -> server.SendCommandWithAnswer(new ByteArrayList(client.Bytes(new CommandPacket("FNB", null))), "FNB"));

			server.ResetAllContinuousSockets();
			// Once the continuous sockets are reset, the same request gets null instead of the
			// client's answer.
			assertNull(server.SendCommandWithAnswer(new ByteArrayList(client.Bytes(new CommandPacket("DCBP", null)))));
		}
		finally
		{
			server.Stop();
		}
	}

	@Test
	void RootPasswordIsDecryptedAndHandedToTheTool(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception
	{
		String key = "000102030405060708090a0b0c0d0e0f";
		Path out = dir.resolve("passwd");
		System.setProperty("unit.root.key", key);
		// The tool copies its standard input to the file, so the file shows exactly what the
		// manager handed it.
		System.setProperty("unit.passwd.tool", "sh -c cat>" + out);

		assertTrue(TcpPacketManager.ChangeRootPassword(Encrypt(key, "s3cret")));
		assertEquals("root:s3cret\n", Files.readString(out));
		// A password containing ':' is refused.
		assertFalse(TcpPacketManager.ChangeRootPassword(Encrypt(key, "a:b")));
	}

	private static byte[] Encrypt(String key, String text) throws Exception
	{
		byte[] iv = new byte[16];
		iv[3] = 42;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The message is the 16-byte IV followed by the ciphertext; for s3cret the 6 bytes pad to
		// one 16-byte block, 32 bytes in all.
		byte[] result = new byte[16 + body.length];
		System.arraycopy(iv, 0, result, 0, 16);
		System.arraycopy(body, 0, result, 16, body.length);
		return result;
	}
}
