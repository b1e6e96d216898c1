/*
 * Scan orders named Linear, Fast and Backward.
 */
package DalmeTix.Enums;

public enum MediaScanType
{
	Linear, Fast, Backward
}
