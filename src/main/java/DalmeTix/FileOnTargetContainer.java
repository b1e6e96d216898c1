package DalmeTix;

/** One file of the exFAT target: its name and size in bytes. */
public class FileOnTargetContainer
{
	/**
	 * File name as it is listed on the exFAT target.
	 */
	public String Name;
	public long Size;
}
