/*
 * Selects between the Pattern and LBANumber compare methods.
 */
package DalmeTix.Enums;

public enum CompareMethod
{
	Pattern, LBANumber
}
