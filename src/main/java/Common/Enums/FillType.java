/*
 * Two fill choices, Pattern and Random; no behaviour is attached here.
 */
package Common.Enums;

public enum FillType
{
	Pattern, Random
}
