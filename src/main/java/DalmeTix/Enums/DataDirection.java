/*
 * Direction of command data: ddIn returns moved bytes, ddNone moves none.
 */
package DalmeTix.Enums;

public enum DataDirection
{
	ddIn, ddOut, ddNone
}
