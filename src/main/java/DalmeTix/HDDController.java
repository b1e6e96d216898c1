package DalmeTix;

/**
 * A controller whose channels carry hard disks, one of which can be the source.
 */
public abstract class HDDController extends ATAController
{
	private final int __Index;
	private final boolean __SourceOnly;

	/**
	 * @param index number of the controller of its kind
	 * @param sourceOnly the controller serves only the source disk
	 */
	public HDDController(int index, String description, String friendlyName, boolean sourceOnly)
	{
		// The base class keeps the description and friendly name. Index and source-only are kept
		// here.
		super(description, friendlyName);
		__Index = index;
		__SourceOnly = sourceOnly;
	}

	/** The disk that answers on the controller's source channel, or null. */
	public abstract ATADisk FindSourceDisk();

	/** Called when a client connects. */
	public void OnConnectionEstablished()
	{
	}
}
