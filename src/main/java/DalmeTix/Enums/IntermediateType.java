/*
 * Named kinds of intermediate event, None first, covering lost connections, powered-off disks,
 * error actions, jumps and completed passes.
 */
package DalmeTix.Enums;

public enum IntermediateType
{
	None, ConnectionLost, BitlockedSector, DiskPoweredOff, StopProcess, ActionOnErrorsChangeImagingDirection, ActionOnErrorsResetDevice, ActionOnErrorsPowerCycle, ActionOnErrorsTerminateImaging, HashingStoppedOnFirstBad, ManualJump, PassCompleted, TooManyConsecutiveErrors
}
