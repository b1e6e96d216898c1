/*
 * Requested transfer mode; DMA becomes PIO on a PIOOnly channel.
 */
package DalmeTix.Enums;

public enum IOMode
{
	PIO, DMA
}
