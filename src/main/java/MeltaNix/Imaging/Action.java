package MeltaNix.Imaging;

/**
 * What the imager does when consecutive read errors reach a ConsecutiveErrorAction's count.
 */
public enum Action
{
	/**
	 * Reordering the constants changes their ordinal() values.
	 */
	ChangeImagingDirection, ResetDevice, PowerCycle, TerminateImaging
}
