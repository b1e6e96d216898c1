/*
 * Categories of optional log records that AtolaLogger.SwitchLogging toggles.
 */
package Common.Enums;

public enum AtolaLogType
{
	Hashes
}
