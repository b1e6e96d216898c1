/*
 * Callback SerialPortMediator calls when waiting bytes reach its receive threshold.
 */
package Common;

public interface IDataReceivedHandler
{
	void DataReceived();
}
