/*
 * Port commutation kinds: USB, PCI, SATA and IDE.
 */
package DalmeTix.Enums;

public enum PortCommutation
{
	USB, PCI, SATA, IDE
}
