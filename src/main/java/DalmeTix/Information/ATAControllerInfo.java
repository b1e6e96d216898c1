package DalmeTix.Information;

/** A controller, as the client is told of it. */
public class ATAControllerInfo
{
	private ATAChannelInfo[] __Channels;
	private String __Description;
	private String __FriendlyName;

	public ATAControllerInfo(ATAChannelInfo[] channels, String description, String friendlyName)
	{
		// The array is stored as passed, not copied.
		__Channels = channels;
		__Description = description;
		__FriendlyName = friendlyName;
	}
}
