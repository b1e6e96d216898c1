/*
 * Finds the source disk for an IDE bridge and reinitialises its channel after power changes.
 * FindSourceDisk asks the first channel to identify a device at the master position, then at the
 * slave position. OnPowerChanged acts only when the first channel is a slave IDEBridgeChannel. It
 * queues one reinitialisation at a time on a background thread.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import ScriptEngine.ScriptHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IDEBridgeController extends HDDController{
    
  /**
   * A single worker thread, so queued reinitialisations run one after another.
   */
  private ExecutorService __Executor;
  /**
   * Set before a reinit is queued and cleared by the task once ReinitChannel returns; volatile so
   * callers see the worker's reset.
   */
  private volatile boolean __InitInProgress = false;
  
  public IDEBridgeController()
  {
    super(0, "IDE Bridge Controller", DeviceRecognizer.AddUnitTypeToName("IDE Bridge Controller"), true);
    __Executor = Executors.newSingleThreadExecutor();
  }
  
  private IDEBridgeChannel SourceChannel()
  {
    // Gives null when there are no channels or channel 0 is another type.
    if (!this.Channels().isEmpty() && (this.Channels().get(0) instanceof IDEBridgeChannel))  
      return (IDEBridgeChannel)this.Channels().get(0);
    else 
      return null;
  }
  
  @Override
  public IDEBridgeDisk FindSourceDisk()
  {
    ATAIdentifyStatusWithData IdentifyData;
    // Casts without SourceChannel's checks, so channel 0 must be an IDEBridgeChannel holding at
    // least one device.
    IDEBridgeChannel Channel = (IDEBridgeChannel)Channels().get(0);
    int DeviceId = Channel.Devices()[0].OSDeviceId();
    
    ATADeviceLocation Location = ATADeviceLocation.dlMaster;
    IdentifyData = Channel.IdentifyDevice(Location, 20000);
    // Slave is tried only when master reports no disk; null when neither does.
    if (!IdentifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected))
    {
      Location = ATADeviceLocation.dlSlave;
      IdentifyData = Channel.IdentifyDevice(Location, 20000);
      if (!IdentifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected))
        return null;
    }
    
    // Built at the location that answered identify.
    return new IDEBridgeDisk(Channel,Location, DeviceId, IdentifyData.DeviceInfo());
  }
  
  @Override
  public void OnConnectionEstablished()
  {
  }
  
  public void OnPowerChanged(boolean value)
  {
    
    final IDEBridgeChannel ideChannel = SourceChannel();
    
    if (ideChannel != null)
      if (ideChannel.IsSlave())
      {
        // Calls that arrive while a reinit is pending are dropped.
        if (__InitInProgress) return;
        __InitInProgress = true;
        ScriptHelper.ThreadSleep(500L);
        // reinitialise the channel in the background once power has settled
        __Executor.submit(new Runnable(){
          @Override
          public void run(){
            // Adds to the 500 already slept on the calling thread before ReinitChannel runs.
            ScriptHelper.ThreadSleep(3500L);
            ideChannel.ReinitChannel();
            __InitInProgress = false;
          }
        });
      }
  }
}
