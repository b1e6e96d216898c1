/*
 * Blocks are sent to the client in the order they arrive. Producers hand blocks in through
 * Received, which queues them. This thread takes them one at a time, copies and maybe compresses
 * the sectors, sends the packet and frees the buffer. Stop sets the stopped flag and interrupts
 * the thread, which then frees whatever is still queued.
 */
package MeltaNix.Communication;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Pair;
import Communication.CommandPacket;
import Communication.IBlockReceivedListener;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;

/**
 * Sends the blocks handed to it to the client on the large channel, in the order they came, as a
 * BLOCK_DATA packet {Block, Boolean compressed, byte[] sectors}; the sectors are deflated while
 * SWITCH_COMPRESSION has turned compression on. Each copy buffer is freed once sent.
 */
public class LargeDataSender extends Thread implements IBlockReceivedListener
{
	public static final String COMMAND_NAME = "BLOCK_DATA";

	private final CommandPacketRouter __Router;
	private final LinkedBlockingQueue<Pair<CopyBuffer, Block>> __Queue = new LinkedBlockingQueue<Pair<CopyBuffer, Block>>();
	private volatile boolean __Compression;
	/**
	 * Received reads this flag too, so a buffer handed in after Stop is freed at once instead of
	 * being queued.
	 */
	private volatile boolean __Stopped;

	public LargeDataSender(CommandPacketRouter router)
	{
		super("LargeDataSender");
		setDaemon(true);
		__Router = router;
	}

	public void SwitchCompression(boolean turnOn)
	{
		__Compression = turnOn;
	}

	@Override
	public void Received(CopyBuffer buffer, Block block)
	{
		if (__Stopped)
			CopyBufferManager.Instance().Free(buffer);
		else
			__Queue.add(new Pair<CopyBuffer, Block>(buffer, block));
	}

	@Override
	public void run()
	{
		while (!__Stopped)
		{
			Pair<CopyBuffer, Block> item;
			try
			{
				item = __Queue.take();
			}
			catch (InterruptedException e)
			{
				// Stop interrupts a blocked take; breaking here goes on to free the buffers still
				// queued.
				break;
			}

			try
			{
				byte[] sectors = new byte[item.GetFirst().Size()];
				// The absolute get copies the whole Size() bytes without moving the buffer's
				// position.
				item.GetFirst().Buffer().get(0, sectors);
				// The flag is read once so that the packet's compressed flag always matches its
				// payload, even if SwitchCompression runs meanwhile.
				boolean compressed = __Compression;
				__Router.SendToLargeChannel(new CommandPacket(COMMAND_NAME, new Object[]
				{
					item.GetSecond(), compressed, compressed ? Deflate(sectors) : sectors
				}));
			}
			catch (Throwable e)
			{
				// A failed send is logged and skipped; the finally block still frees the buffer.
				AtolaLogger.Write(e);
			}
			finally
			{
				CopyBufferManager.Instance().Free(item.GetFirst());
			}
		}

		for (Pair<CopyBuffer, Block> item; (item = __Queue.poll()) != null;)
			CopyBufferManager.Instance().Free(item.GetFirst());
	}

	private static byte[] Deflate(byte[] data)
	{
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
		byte[] chunk = new byte[65536];
		while (!deflater.finished())
			out.write(chunk, 0, deflater.deflate(chunk));
		// end releases the Deflater's native memory, which is not freed otherwise until the
		// Deflater is collected.
		deflater.end();
		return out.toByteArray();
	}

	public void Stop()
	{
		__Stopped = true;
		interrupt();
	}
}
