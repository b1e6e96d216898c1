package UnitHardware;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unit's native driver library: it reports the drive ports, each with the drive the
 * setting unit.drives names (KIND:image:MODEL:SERIAL:SECTORS[:ssd], comma-separated; KIND is SATA,
 * IDE, USB or BRIDGE; a missing image is created sparse), and hands out the controller's DMA buffers.
 */
public final class NativeLibrary
{
	private static final int DMA_BUFFER_SIZE = 2097152;
	private static String __Setting;
	private static List<NativePort> __Ports = new ArrayList<NativePort>();
	private static ByteBuffer[] __DmaBuffers;

	private NativeLibrary()
	{
	}

	/** The ports of the setting; read again when the setting changes. */
	public static synchronized List<NativePort> Ports()
	{
		String setting = System.getProperty("unit.drives", "");
		if (!setting.equals(__Setting))
		{
			__Setting = setting;
			__Ports = new ArrayList<NativePort>();
			for (String drive : setting.split(","))
			{
				String[] f = drive.trim().split(":");
				if (f.length >= 5)
				{
					__Ports.add(new NativePort(__Ports.size(), f[0].toUpperCase(), f[1], f[2], f[3],
							Long.parseLong(f[4]), f.length > 5 && f[5].equalsIgnoreCase("ssd")));
				}
			}
		}
		return __Ports;
	}

	/** Direct buffers the controller transfers into (setting unit.dma.buffers, 2 MB each). */
	public static synchronized ByteBuffer[] DmaBuffers()
	{
		if (__DmaBuffers == null)
		{
			__DmaBuffers = new ByteBuffer[Integer.getInteger("unit.dma.buffers", 10)];
			for (int i = 0; i < __DmaBuffers.length; i++)
			{
				__DmaBuffers[i] = ByteBuffer.allocateDirect(DMA_BUFFER_SIZE);
			}
		}
		return __DmaBuffers;
	}
}
