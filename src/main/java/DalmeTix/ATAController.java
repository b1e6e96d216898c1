package DalmeTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller of the unit and its channels.
 */
public class ATAController
{
	private final String __Description;
	private final String __FriendlyName;
	private final List<ATAChannel> __Channels = new ArrayList<ATAChannel>();

	public ATAController(String description, String friendlyName)
	{
		__Description = description;
		__FriendlyName = friendlyName;
	}

	/** The channels; DeviceRecognizer adds them. */
	public List<ATAChannel> Channels()
	{
		// The live list is returned, so what a caller adds or removes changes this controller's
		// channels.
		return __Channels;
	}

	public String Description()
	{
		return __Description;
	}

	public String FriendlyName()
	{
		return __FriendlyName;
	}
}
