package MeltaNix.Communication;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.CompareMethod;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.DriveFamily;
import DalmeTix.Enums.ExFatFileCreationResult;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.IntermediateType;
import DalmeTix.Enums.MediaScanType;
import DalmeTix.ExFatFileNameSizeContainer;
import DalmeTix.FileOnTargetContainer;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.ISmartSupportedDevice;
import DalmeTix.Information.ATAChannelInfo;
import DalmeTix.Information.ATAControllerInfo;
import DalmeTix.Information.ATADeviceInfo;
import DalmeTix.IntermediateResult;
import DalmeTix.ListFilesOnTargetContainer;
import DalmeTix.SCSI.SCSIDeviceInfo;
import DalmeTix.SCSI.SCSIIdentifyStatusWithData;
import DalmeTix.SmartTableHolder;

import ComPort.SerialPortException;
import ComPort.SerialPortMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.ByteArrayList;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.AtolaLogType;
import Common.Enums.DiskResult;
import Common.Enums.FillType;
import Common.Enums.ProcessWithFilesType;
import Common.Enums.ProcessedFileResultType;
import ScriptEngine.ScriptHelper;
import Common.IDataReceivedHandler;
import Common.IObjectFactory;
import Common.Pair;
import Common.Pools.ObjectPool;
import Common.ProcessedFile;
import ScriptEngine.ScriptEngineStrings;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.CommandPacketAdapter;
import Communication.CommandReceivedEventObject;
import Communication.CommunicationException;
import Communication.DataPacket;
import Communication.IBlockReceivedListener;
import Communication.ICommandListener;
import Communication.IOtherCommandPacketRouter;
import Communication.MulticastServerThread;
import Communication.QuickCommandReceivedEventObject;
import Communication.Tcp.RequestResponseLink;
import Communication.Tcp.TcpCommunicationException;
import Communication.Tcp.TcpPacketManager;

import MeltaNix.DrivesMediator;
import MeltaNix.IConnectionCleaner;
import MeltaNix.Imaging.RemoteSpeedStats;
import MeltaNix.Imaging.Settings;
import MeltaNix.Scripts.ScriptWorker;
import MeltaNix.UnitCore;

import Hashing.ChecksumCollection;
import Hashing.DigestState;
import Hashing.HashType;

import ScriptEngine.ScriptLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CommandPacketRouter implements ICommandListener, IDataReceivedHandler {

  /**
   * Leaves every field at its Java default (null references, false flags), so no pools, adapters,
   * sender thread or network setup exist; routing or sending through an instance built this way
   * needs a subclass to set those fields first.
   */
  protected CommandPacketRouter()
  {
    
  }
  
  /**
   * Setup runs in a fixed order: validate the mediator, store references, build adapters and
   * pools, probe GPIO, open the serial mediator, start the large-data sender, fill the random test
   * buffer, then block until an Ethernet link is found before starting TCP and multicast. GPIO,
   * serial and network failures are caught and logged, so construction still completes; only
   * IsInitialized reports whether the unit came up fully.
   */
  public CommandPacketRouter(DrivesMediator drivesMediator, IConnectionCleaner connectionCleaner, IOtherCommandPacketRouter otherRout) throws TcpCommunicationException {
    if (drivesMediator == null) {
      throw new IllegalArgumentException("mediator");
    }
    
    // May be null; Route and QuickCommandReceived check it before delegating, so a null value
    // simply means every command uses the built-in handling.
    OtherRouter = otherRout;
    
    // This true is provisional: the GPIO probe below replaces it with the GPIO state, and any
    // caught failure in the GPIO or network blocks clears it.
    __IsInitialized = true;
    __ConnectionCleaner = connectionCleaner;
    __DrivesMediator = drivesMediator;
    
    // The notify and information adapters are single shared instances and are not pooled; only
    // Notify uses the first, and only InformationRequestReceived and SendInformation use the
    // second.
    __NotifyAdapter = new CommandPacketAdapter();
    __InformationAdapter = new CommandPacketAdapter();
    
    // This serializer is held apart from the pool and is used only by SendToLargeChannel, so
    // large-channel output never competes with the pooled serializers.
    __LargeSerializer = new QuickCommandSerializer(new BinaryDataFormatter());
    
    // The pools build a fresh serializer or adapter through these factories when none is free;
    // callers Allocate one, use it for one request and Free it back.
    __SerializerPool = new ObjectPool<> (new IObjectFactory<QuickCommandSerializer>() {

            @Override
            public QuickCommandSerializer Create() {
              return new QuickCommandSerializer(new BinaryDataFormatter());
            }
            
          });
    
    __AdapterPool = new ObjectPool<> (new IObjectFactory<CommandPacketAdapter>() {

            @Override
            public CommandPacketAdapter Create() {
              return new CommandPacketAdapter();
            }
            
          });
    
    try
    {
      // The flag now follows the GPIO device state, so a unit without working GPIO reports itself
      // as not initialized even if the network setup succeeds later.
      __IsInitialized = GPIOMediator.Instance().IsInitialized();

      if (!__IsInitialized)
        AtolaLogger.WriteCritical("GPIO device is not initialized");

      // Runs even when the GPIO device reported not initialized; only a thrown exception skips it.
      GPIOMediator.Instance().SetUnitReady(true);
    }
    catch (Throwable ex)
    {
      AtolaLogger.WriteCritical(ex);
      __IsInitialized = false;
    }

    try {
      // If creation fails the field stays null and the error is only logged; serial commands such
      // as CC or CR then raise a NullPointerException inside Route, which returns it to the client
      // as an exception response.
      __SerialPortMediator = new SerialPortMediator(this);
    } catch (Throwable ex) {
      AtolaLogger.WriteError(ex);
    }

    // Must run before the network starts, because it creates and starts the LargeDataSender thread
    // that SwitchCompression, SendToLargeDataSenderAsync and Stop call without null checks.
    this.InitializeBlockReadInCacheListener();

    // One mebibyte (1024 * 1024 = 1,048,576 bytes) that JustSendBytes returns unchanged for every
    // JSB request.
    __InternalByteData = new byte[1024 * 1024];

    // Seeding from System.nanoTime gives different buffer contents on each start; the bytes are
    // filled once here and never rewritten.
    Random rnd = new Random(System.nanoTime());
    rnd.nextBytes(__InternalByteData);

    String ethDevice = "";

    try {

      // There is no retry limit: the constructor stays in this loop until FindUsedEthernetDevice
      // returns a non-empty name, running the IP script on each pass.
      while (ethDevice.isEmpty()) {
        AtolaLogger.Write("Searching for active Ethernet link...");

        ethDevice = FindUsedEthernetDevice();

        ScriptHelper.RunPythonScript("Scripts/SetCurrentIP.py");
      }

      AtolaLogger.WriteInfo("Found Ethernet link: " + ethDevice);

      // Gives the packet manager this router as its listener together with its own serializer;
      // this one is separate from both the pool and __LargeSerializer.
      TcpPacketManager.Initialize(this, new QuickCommandSerializer(new BinaryDataFormatter()));

      // The multicast thread is bound to the interface name found above, for example eth0, and is
      // stopped in Stop.
      __MulticastThread = new MulticastServerThread(ethDevice);
      __MulticastThread.start();

    } catch (Throwable ex) {
      // A failure while starting TCP or multicast is logged and only clears the initialized flag;
      // the constructor itself does not throw.
      AtolaLogger.WriteCritical(ex);
      __IsInitialized = false;
    }
  }

  /**
   * Convenience overload for callers that need no command override; OtherRouter stays null.
   */
  public CommandPacketRouter(DrivesMediator drivesMediator, IConnectionCleaner connectionCleaner) throws TcpCommunicationException {
   this (drivesMediator, connectionCleaner, null);
  }
  
  /**
   * Probes the interfaces eth0 to eth99 in order with ethtool and returns the first whose Speed
   * line contains "Speed: 10"; because this is a prefix match, speeds of 10, 100, 1000 and 10000
   * all qualify. Returns an empty string when no interface matches, which makes the constructor
   * loop try again.
   */
  private String FindUsedEthernetDevice() {
    for (int i = 0; i < 100; i++) {
      String res = ScriptHelper.RunShellCommand("ethtool eth" + i + " | grep Speed");

      if (res.contains("Speed: 10")) {
        return "eth" + i;
      }
    }

    return "";
  }
  
  /**
   * Rejects a packet whose parameter count differs from the expected one, so the positional casts
   * that follow in each handler never index past the array; the array is returned so the caller
   * can cast its elements.
   */
  private Object[] CheckParameters(CommandPacket command, int lengthMustBe) throws IllegalArgumentException
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != lengthMustBe)
      throw new IllegalArgumentException("parameters.length != " + lengthMustBe);
    
    return parameters;
  }

  /**
   * A null response sends nothing, which is how void handlers such as AO, RSC or SSL give no
   * reply. GPIO command names go through the GPIO link and all other names through the normal
   * link.
   */
  private void SendResponse(CommandPacket response, CommandPacket command, CommandReceivedEventObject eventObject)
  {
    if (response != null)
    {
      if (IsGPIOCommand(command.CommandName()))
        SendToGPIO(response, eventObject.RequestResponseLink());
      else
        Send(response, eventObject.RequestResponseLink());
    }
  }

  private final static int MEMORY_LOG_ITERATION = 10000;
  private final static boolean LOG_ALL_COMMANDS = false;

  /**
   * The mediator holds the currently selected device; Route selects a device on it before each
   * non-GPIO command, so handlers always act on the controller, channel and device named in the
   * packet.
   */
  protected DrivesMediator __DrivesMediator;
  private SerialPortMediator __SerialPortMediator;

  private MulticastServerThread __MulticastThread;

  private CommandPacketAdapter __NotifyAdapter;
  private CommandPacketAdapter __InformationAdapter;

  private QuickCommandSerializer __LargeSerializer;

  private LargeDataSender __LargeDataSender;

  /**
   * Pooled per-request helpers: each outbound send borrows one serializer and one adapter, so
   * concurrent callbacks never share formatter state.
   */
  private ObjectPool<QuickCommandSerializer> __SerializerPool;
  private ObjectPool<CommandPacketAdapter> __AdapterPool;

  private IConnectionCleaner __ConnectionCleaner;
  /**
   * True only when construction got through GPIO setup and network startup without a failure; read
   * through IsInitialized.
   */
  protected boolean __IsInitialized;
  protected static long __MemoryLogCounter;

  /**
   * Points at the same LargeDataSender created in InitializeBlockReadInCacheListener, exposed
   * through the IBlockReceivedListener interface.
   */
  protected IBlockReceivedListener __BlockReadInCacheListener;

  public static final int READ_STATUS_RESPONSE_SIZE = 200;
  
  /**
   * Creates the sender thread and starts it at once, then publishes it as the block listener; the
   * constructor calls this exactly once.
   */
  private void InitializeBlockReadInCacheListener()
  {
    __LargeDataSender = new LargeDataSender(this);
    __LargeDataSender.start();

    __BlockReadInCacheListener = __LargeDataSender;
  }

  /**
   * Passes the single string parameter to the shell as-is; because nothing is returned, Route
   * leaves the response null and the client gets no reply.
   */
  private void RunShCommands(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);
    String shCommands = (String)parameters[0];
    
    ScriptHelper.RunShellCommand(shCommands);
  }
  
  private void FreeAllCopyBuffers(CommandPacket command)
  {
    __DrivesMediator.FreeAllCopyBuffers();
  }
  
  private void ClearFillOrEraseBuffer(CommandPacket command)
  {
    __DrivesMediator.ClearFillOrEraseBuffer();
  }
  
  private CommandPacket GetChecksumCalculationState(CommandPacket command)
  {
    // The pair carries an array of digest states and a long; both go out as two separate
    // parameters, which the SGCCS branch of TransformResponseToBytes encodes with its own
    // serializer.
    Pair<DigestState[], Long> hashResult = UnitCore.Instance().GetChecksumCalculationState();

    return new CommandPacket(command, new Object[]
    {
      hashResult.GetFirst(), hashResult.GetSecond()
    });
  }

  private CommandPacket GetImagingSegmentedCalculationState(CommandPacket command)
  {
    return new CommandPacket(command, UnitCore.Instance().GetImagingSegmentedCalculationState());
  }
  
  /**
   * Expects one Boolean and forwards it to the LargeDataSender, so the change applies to all later
   * large-data transfers; the reply has no parameters.
   */
  private CommandPacket SwitchCompression(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    Boolean turnOnCompression = (Boolean)parameters[0];
    
    __LargeDataSender.SwitchCompression(turnOnCompression);
    
    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Maps bit i of the byte to the i-th enum constant in declaration order. For example, with
   * constants A, B, C and a value of 5 (binary 101), bits 0 and 2 match and the result is {A, C}.
   * When no bit matches, the list is empty and EnumSet.copyOf throws IllegalArgumentException.
   */
  private static <T extends Enum<T>> EnumSet<T> ConvertBitwiseValueToEnumSet(Class<T> enumClass, byte bitwiseValue) {
    java.util.ArrayList<T> list = new java.util.ArrayList<T>();

    int i = 0;
    for (T enumValue : enumClass.getEnumConstants()) {
      // Math.pow returns a double; the cast gives the single-bit mask 1, 2, 4, 8 and so on for
      // positions 0, 1, 2, 3.
      int bitNumber = (int) Math.pow(2, i);
      if ((bitwiseValue & bitNumber) == bitNumber) {
        list.add(enumValue);
      }

      i++;
    }

    return EnumSet.copyOf(list);
  }
  
  private CommandPacket GetLastRecordsOfLog(CommandPacket command) throws FileNotFoundException, IOException
  {
    String logRecords = AtolaLogger.GetLastRecordsOfLog();
    CommandPacket response = new CommandPacket(command, new Object[] { logRecords });
    
    return response;
  }
  
  /**
   * Replies with the IP of the currently connected user as reported by the packet manager.
   */
  private CommandPacket GetServerInformation(CommandPacket command)
  {
    String ip = TcpPacketManager.Instance().GetConnectedUserIP();
    
    CommandPacket response = new CommandPacket(command, new Object[] { ip });
    
    return response;
  }
  
  /**
   * Resets GPIO operations before the continuous sockets, then replies with the packet manager's
   * hashCode, the same value InitializeDrivesConfiguration sends, so the client receives an
   * identity value it can compare between the two replies.
   */
  private CommandPacket ResetServerSockets(CommandPacket command)
  {
    GPIOMediator().ResetOperations();
    TcpPacketManager.Instance().ResetAllContinuousSockets();
    
    CommandPacket response = new CommandPacket(command, new Object[] { TcpPacketManager.Instance().hashCode() });
    
    return response;
  }
  
  /**
   * Replies with the LBA and the data of the last sector kept for the hex viewer; the GLSFHV
   * branch in TransformResponseToBytes encodes this pair with its own serializer.
   */
  private CommandPacket GetLastSectorForHexViewer(CommandPacket command)
  {
    BlockWithData sector = __DrivesMediator.GetLastSectorForHexViewer();
    
    CommandPacket response = new CommandPacket(command, new Object[] { sector.LBA(), sector.GetData() });
    
    return response;
  }
  
  /**
   * The one parameter selects the 48-bit form of the command; the whole result object is sent back
   * as one parameter.
   */
  private CommandPacket ReadNativeMaxAddress(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);
    boolean isLba48 = (boolean)parameters[0];
    
    ATAResultWithData res = __DrivesMediator.ReadNativeMaxAddress(isLba48);
    
    CommandPacket response = new CommandPacket(command, new Object[] { res });
    
    return response;
  }
  
  /**
   * Parameters by position: max address (long), LBA48 flag, volatile flag; the reply carries only
   * the ATAResult.
   */
  private CommandPacket SetMaxAddress(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 3);
    
    long maxAddress = (long)parameters[0];
    boolean isLba48 = (boolean)parameters[1];
    boolean isVolatile = (boolean)parameters[2];
    
    ATAResult res = __DrivesMediator.SetMaxAddress(maxAddress, isLba48, isVolatile);
    
    CommandPacket response = new CommandPacket(command, new Object[] { res });
    return response;
  }
  
  /**
   * Parameters by position: LBA48 flag, starting LBA (long), sector count (int), timeout (int);
   * each cast needs exactly that boxed type, or ClassCastException is raised.
   */
  private CommandPacket ReadVerify(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 4);

    boolean isLba48 = (boolean)parameters[0];
    long lba = (long)parameters[1];
    int lbCount = (int)parameters[2];
    int timeout = (int)parameters[3];
    
    ATAResult res = __DrivesMediator.ReadVerify(isLba48, lba, lbCount, timeout);
    
    CommandPacket response = new CommandPacket(command, new Object[] { res });
    return response;
  }  
  
  /**
   * Passes the encrypted bytes to the packet manager without decoding them here and replies with
   * its boolean result.
   */
  private CommandPacket ChangeRootPassword(CommandPacket command)
  {
  	  Object[] parameters = this.CheckParameters(command, 1);

  	  byte[] encryptedData = (byte[])parameters[0];
      boolean res = TcpPacketManager.ChangeRootPassword(encryptedData);

      CommandPacket response = new CommandPacket(command, new Object[] { res });
      return response;
  }

  private CommandPacket IsDeviceAttached(CommandPacket command)
  {
  	  boolean res = __DrivesMediator.IsDeviceAttached();
      return new CommandPacket(command, new Object[] { res });
  }
  
  /**
   * Parameters by position: start flag, then whether to unregister the device; the reply is the
   * ATAResult.
   */
  private CommandPacket SCSIStartStopUnit(CommandPacket command)
  {
  	Object[] parameters = this.CheckParameters(command, 2);

  	boolean start = (boolean)parameters[0];
  	boolean unregisterDevice = (boolean)parameters[1];
  	
    ATAResult res = __DrivesMediator.SCSIStartStopUnit(start, unregisterDevice);
    return new CommandPacket(command, new Object[] { res });
  }
  
  private CommandPacket ReadSmart(CommandPacket command)
  {
  	  CheckParameters(command, 0);
  	  
      String smartTable = __DrivesMediator.ReadSmart();
      
      CommandPacket response = new CommandPacket(command, new Object[] { smartTable });
      return response;
  }
  
  private CommandPacket GetSmartStatus(CommandPacket command)
  {
  	  CheckParameters(command, 0);
  	  
      int smartStatus = __DrivesMediator.GetSmartStatus();
      CommandPacket response = new CommandPacket(command, new Object[] { smartStatus });
      return response;
  }
  
  /**
   * Replies with the copy-buffer manager's state text; GetSystemDiagnosticInformation also
   * includes this text as its first field.
   */
  private CommandPacket ShowBuffers(CommandPacket command)
  {
  	  CheckParameters(command, 0);
  	  
      String state = CopyBufferManager.Instance().GetBuffersState();
      CommandPacket response = new CommandPacket(command, new Object[] { state });
      return response;
  }
  
  /**
   * Replies with five strings in a fixed order that the client must match: buffer state, last log
   * records, kernel message log, memory report, CPU report.
   */
  private CommandPacket GetSystemDiagnosticInformation(CommandPacket command) throws IOException
  {
  	  CheckParameters(command, 0);
  	  
      String bufferState = CopyBufferManager.Instance().GetBuffersState();
      String logRecords = AtolaLogger.GetLastRecordsOfLog();
      String dmesg = AtolaLogger.GetLinuxDmesg();
      String memory = AtolaLogger.GetLinuxMemory();
      String sar = AtolaLogger.GetLinuxCpuInfo();

      CommandPacket response = new CommandPacket(command, new Object[] { bufferState, logRecords, dmesg, memory, sar });
      return response;
  }
  
  /**
   * Borrows a serializer and an adapter, encodes the packet and blocks until the client answers.
   * With validateAnswerCommandName set, the expected command name is also passed to the packet
   * manager. A null answer means the link dropped and becomes a CommunicationException. The pooled
   * objects are freed only after the answer has been decoded, because decoding uses the same
   * serializer.
   */
  protected final CommandPacket SendCommandToClient(CommandPacket commandPacket, boolean validateAnswerCommandName) throws CommunicationException {
    QuickCommandSerializer serializer = __SerializerPool.Allocate();
    CommandPacketAdapter adapter = __AdapterPool.Allocate();

    ByteArrayList commandData = TransformCommandToBytes(commandPacket, serializer, adapter);

    byte[] answer;
    
    if (validateAnswerCommandName == true)
      answer = TcpPacketManager.Instance().SendCommandWithAnswer(commandData, commandPacket.CommandName());
    else
      answer = TcpPacketManager.Instance().SendCommandWithAnswer(commandData);

    if (answer == null) {
      throw new CommunicationException("Connection lost");
    }

    CommandPacket answerPacket = TransformAnswerToCommandPacket(answer, serializer, adapter);

    __SerializerPool.Free(serializer);
    __AdapterPool.Free(adapter);

    return answerPacket;
  }
  
  protected final CommandPacket SendCommandToClient(CommandPacket commandPacket) throws CommunicationException
  {
    return SendCommandToClient(commandPacket, false);
  }

  /**
   * Fire-and-forget form: a CommunicationException is logged and swallowed, so callers such as
   * ImagingNotifyGrowingProgress never see a lost connection.
   */
  protected final void SendCommandWithoutAnswerToClient(CommandPacket commandPacket) {
    try {
      SendCommandWithoutAnswerToClient(commandPacket, false);
    } catch (CommunicationException ex) {
      AtolaLogger.Write(ex);
    }
  }

  /**
   * The serializer and adapter go back to the pool before sending, since only the encoded bytes
   * are needed after that point; throwCommunicationException decides whether a send failure is
   * raised to the caller.
   */
  protected final void SendCommandWithoutAnswerToClient(CommandPacket commandPacket, boolean throwCommunicationException) throws CommunicationException {
    QuickCommandSerializer serializer = __SerializerPool.Allocate();
    CommandPacketAdapter adapter = __AdapterPool.Allocate();

    ByteArrayList commandData = TransformCommandToBytes(commandPacket, serializer, adapter);

    __SerializerPool.Free(serializer);
    __AdapterPool.Free(adapter);

    TcpPacketManager.Instance().SendCommandWithoutAnswer(commandData, throwCommunicationException);
  }

  /**
   * The outbound imaging names FNB, DCBP, BP, BPWRT, OPTNP, NGP and WRT use dedicated compact
   * encoders; every other name goes through the generic DataPacket path. Renaming or adding one of
   * these packets means changing the client decoder to match.
   */
  protected final ByteArrayList TransformCommandToBytes(CommandPacket command, QuickCommandSerializer serializer,
          CommandPacketAdapter adapter) {
    if (adapter == null)
      throw new IllegalArgumentException("adapter");

    if (serializer == null) {
      throw new IllegalArgumentException("serializer");
    }

    if (command == null) {
      throw new IllegalArgumentException("command");
    }

    ByteArrayList commandData;

    switch (command.CommandName()) {
      case "FNB":
        commandData = serializer.TransformFindNextBlockCommandToBytes(command);
        break;
      case "DCBP":
      case "BP":
      case "BPWRT":
        commandData = serializer.TransformBlockProcessedCommandToBytes(command);
        break;
      case "OPTNP":
        commandData = serializer.TransformOnProceedToNextPassCommandToBytes(command);
        break;
      case "NGP":
        commandData = serializer.TransformNotifyGrowingProgressToBytes(command);
        break;
      case "WRT":
        commandData = serializer.TransformWriteRemoteTargetsCommandToBytes(command);
        break;
      default:
        commandData = new ByteArrayList(serializer.Formatter().Serialize(adapter.TransformToDataPacket(command)));
        break;
    }

    return commandData;
  }

  /**
   * Reads only the command name first, then chooses a decoder for the whole answer; names without
   * a special decoder use the generic DataPacket path. Whenever no packet results, an
   * UnsupportedOperationException naming the command is thrown, so callers never get null.
   */
  protected final CommandPacket TransformAnswerToCommandPacket(byte[] data, QuickCommandSerializer serializer,
          CommandPacketAdapter adapter) {
    if (adapter == null) {
      throw new IllegalArgumentException("adapter");
    }

    if (data == null) {
      throw new IllegalArgumentException("data");
    }

    if (serializer == null) {
      throw new IllegalArgumentException("serializer");
    }

    String commandName = serializer.Formatter().DeserializeCommandName(data);
    // Called after the name has been read so that the decode below starts the formatter from a
    // fresh state instead of continuing from the name.
    serializer.Formatter().Reinitialize();

    CommandPacket answerPacket = null;

    switch (commandName) {
      case "DCBP":
        answerPacket = serializer.TransformBytesToDoubleCheckBlockProcessedCommand(data);
        break;
      case "FNB":
        answerPacket = serializer.TransformBytesToFindNextBlockCommand(data);
        break;
      case "OPTNP":
        answerPacket = serializer.TransformBytesCommandWithoutParameters(data);
        break;
      case "WRT":
        answerPacket = serializer.TransformBytesToWriteRemoteTargetsCommand(data);
        break;
      default:
        try {
          answerPacket = adapter.TransformToCommandPacket(serializer.Formatter().Deserialize(data));
        } catch (ClassNotFoundException ex) {
          AtolaLogger.Write(ex);
        }
    }

    if (answerPacket == null) {
      throw new UnsupportedOperationException("Cannot transform answer for command: " + commandName);
    }

    return answerPacket;
  }

  /**
   * Exception responses are checked first and always use the generic encoder, even when the
   * command name has its own encoder, so error packets share one format. F_FE_R and FLUSH_WW_RES
   * share the SCSI results encoder; COPFOT, OEFOT and CFOTC use the generic encoder on purpose,
   * and any unlisted name falls through to it as well.
   */
  protected final ByteArrayList TransformResponseToBytes(CommandPacket response, QuickCommandSerializer serializer) {
    ByteArrayList responseData;

    if (response.IsException()) {
      responseData = serializer.TransformToBytes(response);
    } else if (response.CommandName().equals("MS_FR")) {
      responseData = serializer.TransformMediaScanFlushResultsCommandToBytes(response);
    } else if (response.CommandName().equals("F_FE_R")) {
      responseData = serializer.TransformScsiResultsCommandToBytes(response);
    } else if (response.CommandName().equals("F_COMP_R")) {
      responseData = serializer.TransformFlushComparingResultsToBytes(response);
    } else if (response.CommandName().equals("F_CALC_HASH_RES")) {
      responseData = serializer.TransformFlushCalculateHashResultsToBytes(response);
    } else if (response.CommandName().equals("GLSFHV")) {
      responseData = serializer.TransformGetLastSectorForHexViewerToBytes(response);
    } else if (response.CommandName().equals("FLUSH_WW_RES")) {
      responseData = serializer.TransformScsiResultsCommandToBytes(response);
    } else if (response.CommandName().equals("F_SF_R")) {
      responseData = serializer.TransformFlushSignatureFinderResultsToBytes(response);
    } else if (response.CommandName().equals("2")) {
      responseData = serializer.TransformReadSectorsCommandToBytes(response);
    } else if (response.CommandName().equals("LFOT")) {
      responseData = serializer.TransformListFileOnTargetCommandToBytes(response);
    } else if (response.CommandName().equals("COPFOT") || response.CommandName().equals("OEFOT") || response.CommandName().equals("CFOTC")) {
      responseData = serializer.TransformToBytes(response);
    } else if (response.CommandName().equals("SEWP")) {
      responseData = serializer.TransformEraseWithPatternCommandToBytes(response);
    } else if (response.CommandName().equals("IFL")) {
      responseData = serializer.TransformImagingFlushLogCommandToBytes(response);
    } else if (response.CommandName().equals("SGCCS")) {
      responseData = serializer.TransformGetChecksumCalculationStateToBytes(response);
    } else if (response.CommandName().equals("S_GL")) {
      responseData = serializer.TransformGetScriptLog(response);
    } else {
      responseData = serializer.TransformToBytes(response);
    }

    return responseData;
  }

  /**
   * Clears state from the previous connection before reading the controllers, so the configuration
   * sent back reflects a fresh session. The reply is the controller info array plus the packet
   * manager's hashCode.
   */
  protected CommandPacket InitializeDrivesConfiguration(CommandPacket command) {
    __ConnectionCleaner.CleanUpOnConnection();

    ATAController[] controllers = __DrivesMediator.GetControllers();

    ATAControllerInfo[] infos = PrepareConfigurationInfo(controllers);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      infos, TcpPacketManager.Instance().hashCode()
    });

    return response;
  }

  /**
   * Builds controller, channel and device info bottom-up. As a side effect, it resets every
   * channel to its default mode, so each IDC request also returns all channels to that mode.
   */
  protected ATAControllerInfo[] PrepareConfigurationInfo(ATAController[] controllers) {
    List<ATAControllerInfo> result = new ArrayList<ATAControllerInfo>(controllers.length);
    for (ATAController controller : controllers) {
      List<ATAChannelInfo> channelInfoList = new ArrayList<ATAChannelInfo>(controller.Channels().size());
      // The channel index is a byte to match ATAChannelInfo. After 127 it wraps to -128, which is
      // still below size() when there are more than 128 channels, so the next check throws instead
      // of calling get with a negative index.
      for (byte channelIndex = 0; channelIndex < controller.Channels().size(); channelIndex++) {
        if (channelIndex < 0) {
          throw new UnsupportedOperationException("PrepareConfigurationInfo: channelIndex < 0");
        }

        ATAChannel channel = controller.Channels().get(channelIndex);

        channel.SetDefaultChannelMode();

        List<ATADeviceInfo> deviceInfoList = new ArrayList<ATADeviceInfo>(channel.Devices().length);
        for (ATADevice device : channel.Devices()) {
          // The device entry records only the device location; no identify data is gathered here.
          ATADeviceInfo deviceInfo = new ATADeviceInfo(device.Location());
          deviceInfoList.add(deviceInfo);
        }

        ATADeviceInfo[] devInfos = ScriptHelper.ConvertToArray(deviceInfoList, ATADeviceInfo.class);

        ATAChannelInfo channeInfo = new ATAChannelInfo(devInfos, channelIndex, channel.Port());
        channelInfoList.add(channeInfo);
      }

      ATAChannelInfo[] channelInfos = ScriptHelper.ConvertToArray(channelInfoList, ATAChannelInfo.class);

      ATAControllerInfo controllerInfo = new ATAControllerInfo(channelInfos, controller.Description(),
              controller.FriendlyName());
      result.add(controllerInfo);
    }

    return ScriptHelper.ConvertToArray(result, ATAControllerInfo.class);
  }

  /**
   * Replies with whatever text the serial mediator returns from one read.
   */
  private CommandPacket ComRead(CommandPacket command) throws SerialPortException, IOException {
    String data = __SerialPortMediator.Read();

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      data
    });

    return response;
  }

  /**
   * The one int parameter is the read timeout passed to the serial mediator; the received bytes go
   * back as one parameter.
   */
  private CommandPacket ComReadBytes(CommandPacket command) throws SerialPortException, IOException {
    Object[] parameters = this.CheckParameters(command, 1);
    int timeout = (int) parameters[0];

    byte[] data = __SerialPortMediator.ReadBytes(timeout);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      data
    });

    return response;
  }

  /**
   * Sets the baud rate from the one int parameter; CGBR reads it back through Route's inline
   * branch.
   */
  private CommandPacket ComSetBaudRate(CommandPacket command) {
    Object[] parameters = this.CheckParameters(command, 1);
    int value = (int) parameters[0];

    __SerialPortMediator.SetBaudRate(value);

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }

  /**
   * Returns nothing; Route builds the empty acknowledgement for CSPN itself.
   */
  private void ComSetPortName(CommandPacket command) {
    Object[] parameters = this.CheckParameters(command, 1);
    String value = (String) parameters[0];

    __SerialPortMediator.SetPortName(value);
  }

  private void ComSetReceiveThreshold(CommandPacket command) {
    Object[] parameters = this.CheckParameters(command, 1);
    int value = (int) parameters[0];

    __SerialPortMediator.SetReceiveThreshold(value);
  }

  private CommandPacket ComWrite(CommandPacket command) throws SerialPortException, IOException {
    Object[] parameters = this.CheckParameters(command, 1);
    String data = (String) parameters[0];

    __SerialPortMediator.Write(data);

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }

  private CommandPacket ComWriteBytes(CommandPacket command) throws SerialPortException, IOException {
    Object[] parameters = this.CheckParameters(command, 1);
    byte[] data = (byte[]) parameters[0];

    __SerialPortMediator.WriteBytes(data);

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }
  
  /**
   * Parameters by position: start and end sector (long), compare method, pattern string, flat
   * target byte array, maximum power cycles (short). The target array holds controller, channel,
   * device triples; for example {0,1,0, 0,2,1} becomes the two targets [0,1,0] and [0,2,1]. An
   * array of length 0 or 1 sends an empty target list, and a length that is not a multiple of
   * three throws ArrayIndexOutOfBoundsException on the last partial triple.
   */
  private CommandPacket StartComparing(CommandPacket command)
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != 6) {
      throw new IllegalArgumentException("StartComparing Error: parameters.length != 7");
    }

    long startSector = (long) parameters[0];
    long endSector = (long) parameters[1];
    CompareMethod compareMethod = (CompareMethod) parameters[2];
    String pattern = (String) parameters[3];
    byte[] targetIndexesArray = (byte[]) parameters[4];
    short maxPowerCycles = (short) parameters[5];
    
    List<byte[]> targetIndexes = new ArrayList<>();
    
    if (targetIndexesArray.length > 1)
    {
      //Params format: {byte controller, byte channel, byte device}
      
      for (int i = 0; i < targetIndexesArray.length; i += 3)
      {
        // A fresh array per target is needed, because the list keeps references and reusing one
        // array would leave every entry holding the last triple.
        final byte[] target = new byte[3];
        target[0] = targetIndexesArray[i + 0];
        target[1] = targetIndexesArray[i + 1];
        target[2] = targetIndexesArray[i + 2];
        
        targetIndexes.add(target);
      }
    }

    __DrivesMediator.StartComparing(startSector, endSector, compareMethod, pattern, targetIndexes, maxPowerCycles);

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket StopComparing(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopComparing Error: parameters.length != 0");
    }

    __DrivesMediator.StopComparing();

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket FlushComparingResults(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("FlushComparingResults Error: parameters.length != 0");
    }

    // The pair's long array and object array are sent as two separate parameters; the F_COMP_R
    // branch of TransformResponseToBytes encodes them with its own serializer.
    Pair<Long[], Object[]> compareResult = __DrivesMediator.FlushComparingResults();

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      compareResult.GetFirst(), compareResult.GetSecond()
    });
    return response;
  }

  /**
   * Layout: process type, settings count, then that many int settings. For example, a count of 3
   * needs exactly 5 parameters, and settings are copied from indexes 2 to 4. The first check
   * ensures the count itself can be read.
   */
  private CommandPacket StartProcessWithFiles(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length < 2) {
      throw new IllegalArgumentException("StartProcessWithFiles Error: parameters.length < 2");
    }

    ProcessWithFilesType processType = (ProcessWithFilesType) parameters[0];
    int settingsCount = (int) parameters[1];

    if (parameters.length != settingsCount + 2) {
      throw new IllegalArgumentException("StartProcessWithFiles Error: invalid settings count");
    }

    int[] settings = new int[settingsCount];

    for (int i = 0; i < settingsCount; i++) {
      settings[i] = (int) parameters[i + 2];
    }

    __DrivesMediator.StartProcessWithFiles(processType, settings);

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket SuspendProcessWithFiles(CommandPacket command) {
    __DrivesMediator.SuspendFileProcesses();

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket ResumeProcessWithFiles(CommandPacket command) {
    __DrivesMediator.ResumeFileProcesses();

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket StopProcessWithFiles(CommandPacket command) {
    __DrivesMediator.StopProcessWithFiles();

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Parameters form back-to-back groups: an int range count n, one long head value, then n pairs
   * of longs; each group becomes a Long array of length 2n+1 holding the head and then the pairs.
   * For example, [2, 100, 10, 20, 30, 40] gives {100, 10, 20, 30, 40}. An empty parameter array
   * skips the mediator call entirely, while a first count of 0 or less sends an empty list.
   */
  private CommandPacket SendFileRangesToProcess(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      int currentFileRangesCount = (int) parameters[0];
      boolean allRangesAdded = currentFileRangesCount <= 0;
      int currentRangeFirstItem = 2;

      ArrayList<Long[]> filesToProcess = new ArrayList<Long[]>();

      while (!allRangesAdded) {
        Long[] fileRanges = new Long[(currentFileRangesCount * 2) + 1];

        // currentRangeFirstItem always points at the first long of a group's pairs, so the head
        // value is the item just before it and the count is two before it.
        fileRanges[0] = (long) parameters[currentRangeFirstItem - 1];

        for (int i = 1; i < currentFileRangesCount * 2; i += 2) {
          fileRanges[i] = (long) parameters[currentRangeFirstItem + i - 1];
          fileRanges[i + 1] = (long) parameters[(currentRangeFirstItem + i)];
        }

        filesToProcess.add(fileRanges);

        // Moves to the start of the next group's pairs: the 2n values just read plus that group's
        // count and head. For n = 2 starting at 2, this gives 8, so the next count is read at 6.
        currentRangeFirstItem += (currentFileRangesCount * 2) + 2;

        // Another group is read only when items exist past the next group's pair start; a trailing
        // group of just a count and a head, with no pairs, is therefore not added.
        if (parameters.length > currentRangeFirstItem) {
          currentFileRangesCount = (int) parameters[currentRangeFirstItem - 2];
        } else {
          allRangesAdded = true;
        }
      }

      __DrivesMediator.SendFileRangesToProcess(filesToProcess);
    }

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Flattens the results as: per-file result count (taken from the first file only), number of
   * files, then for each file its start sector, size, error flag and its type/value result pairs.
   * Each file must have as many results as the first, or the client will misread the counts. An
   * empty input returns an empty list.
   */
  private ArrayList GetConvertedProcessedFilesList(ArrayList<ProcessedFile> resultFiles) {
    ArrayList result = new ArrayList();

    if (resultFiles.size() > 0) {
      result.add(resultFiles.get(0).GetResults().size());

      result.add(resultFiles.size());

      for (int i = 0; i < resultFiles.size(); i++) {
        ProcessedFile currentFile = resultFiles.get(i);

        result.add(currentFile.GetStartSector());
        result.add(currentFile.GetSize());

        result.add(currentFile.GetWasError());

        ArrayList<Pair<ProcessedFileResultType, Object>> currentFileResults = currentFile.GetResults();

        for (int j = 0; j < currentFileResults.size(); j++) {
          result.add(currentFileResults.get(j).GetFirst());
          result.add(currentFileResults.get(j).GetSecond());
        }
      }
    }

    return result;
  }

  private CommandPacket FlushFilesProcess(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("FlushFilesProcess Error: parameters.length != 0");
    }

    ArrayList<ProcessedFile> resultFiles = __DrivesMediator.FlushFilesProcess();

    ArrayList result = GetConvertedProcessedFilesList(resultFiles);

    CommandPacket response = new CommandPacket(command, result.toArray());
    return response;
  }
  
  /**
   * Takes twelve positional parameters. The fourth is a HashType ordinal, with -1 meaning no
   * second type; for example, 1 adds HashType.values()[1]. Adding the same type as the first
   * leaves the EnumSet unchanged. At least one of linear or segmented hashing must be requested,
   * or the call is rejected before the mediator is reached.
   */
  private CommandPacket StartCalculateHash(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 12) {
      throw new IllegalArgumentException("StartCalculateHash Error: parameters.length != 12");
    }

    long startSector = (long) parameters[0];
    long endSector = (long) parameters[1];
    HashType hashType = (HashType) parameters[2];
    int secondHashType = (int)parameters[3];
    String pattern = (String) parameters[4];
    short maxPowerCyclesIfTimeout = (short) parameters[5];
    long maxConsecutiveErrorsCount = (long) parameters[6];
    int readyTimeoutAfterPowerCycle = (int) parameters[7];
    boolean stopOnFirstError = (boolean) parameters[8];
    boolean calculateLinearHash = (boolean) parameters[9];
    boolean calculateBySegments = (boolean) parameters[10];
    long segmentSizeInBytes = (long) parameters[11];
    
    if (calculateBySegments == false && calculateLinearHash == false)
      throw new IllegalArgumentException("StartCalculateHash Error: !calculateBySegments && !calculateLinearHash");

    EnumSet<HashType> hashTypes = EnumSet.of(hashType);
    
    if (secondHashType != -1)
      hashTypes.add(HashType.values()[secondHashType]);
    
    __DrivesMediator.StartCalculateHash(startSector, endSector, hashTypes, pattern, maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle, stopOnFirstError, calculateLinearHash, calculateBySegments, segmentSizeInBytes);

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket StopWorkerWithoutRemove(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopWorkerWithoutRemove Error: parameters.length != 0");
    }

    __DrivesMediator.StopWorkerWithoutRemove();
    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Copies the checksum strings into an array in the collection's iteration order and sends the
   * array as one parameter.
   */
  private CommandPacket GetCalculateHashChecksum(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopCalculateHash Error: parameters.length != 0");
    }

    ChecksumCollection map = __DrivesMediator.GetCalculateHashChecksum();

    String[] resultArray = new String[map.Checksums().size()];

    int i = 0;

    for (final String c : map.Checksums()) {
      resultArray[i] = c;
      i++;
    }

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      resultArray
    });
    return response;
  }

  /**
   * The mediator's result array is wrapped as a single parameter rather than spread out, so the
   * client receives one nested array.
   */
  private CommandPacket FlushCalculateHashResults(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("FlushCalculateHashResults Error: parameters.length != 0");
    }

    Object[] result = __DrivesMediator.FlushCalculateHashResults();

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result
    });
    return response;
  }

  private CommandPacket StartWriteWorker(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StartWriteWorker Error: parameters.length != 0");
    }

    __DrivesMediator.StartWriteWorker();
    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket SwitchPortInterrupts(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 1) {
      throw new IllegalArgumentException("SwitchInterrupts Error: parameters.length != 1");
    }

    boolean state = (boolean) parameters[0];

    __DrivesMediator.SwitchPortInterrupts(state);

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Flattens the map into byte triples: controller position in GetControllers, the channel's
   * mapped index, then 1 for attached or 0 for not. For example, two channels give six bytes.
   * Triple order follows the map's key iteration. A controller missing from the array gives
   * indexOf -1, which is sent as byte -1.
   */
  private CommandPacket CheckDeviceAttachedForAll(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("CheckDeviceAttachedForAll error: parameters.length != 0");
    }

    Map<ATAChannel, Boolean> map = __DrivesMediator.CheckDeviceAttachedForAll();

    Byte[] resultParameters = new Byte[map.size() * 3];

    int i = 0;

    List<ATAController> controllers = Arrays.asList(__DrivesMediator.GetControllers());

    for (ATAChannel channel : map.keySet()) {
      byte controllerIndex = (byte) controllers.indexOf(channel.Controller());
      byte channelIndex = (byte) channel.GetMappedIndex();

      resultParameters[i] = controllerIndex;
      resultParameters[i + 1] = channelIndex;
      resultParameters[i + 2] = (byte) (map.get(channel) ? 1 : 0);

      i += 3;
    }

    CommandPacket response = new CommandPacket(command, resultParameters);

    return response;
  }

  /**
   * The wire order is data, LBA, sector count, but the mediator takes LBA, count, data, so the
   * arguments are reordered here.
   */
  private CommandPacket PutBlockInWritingQueue(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 3) {
      throw new IllegalArgumentException("StartWriteWorker Error: parameters.length != 3");
    }

    byte[] byteData = (byte[]) parameters[0];
    long LBA = (long) parameters[1];
    int LBCount = (int) parameters[2];

    __DrivesMediator.PutBlockInWritingQueue(LBA, LBCount, byteData);

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }

  /**
   * Drains the write worker's results and sends them back as one array parameter; the FLUSH_WW_RES
   * branch of the response encoder handles them.
   */
  private CommandPacket FlushWritingResults(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("FlushWritingResults Error: parameters.length != 0");
    }

    DiskResultWithData[] res = __DrivesMediator.FlushWritingResults();

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      res
    });

    return response;
  }

  private CommandPacket StopWriteWorker(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopWriteWorker Error: parameters.length != 0");
    }

    __DrivesMediator.StopWriteWorker();
    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Parameters: start sector (long), sector count (long), sector size (int), pattern; replies with
   * the mediator's long comparison result.
   */
  private CommandPacket CompareBlockWithPattern(CommandPacket command) throws ATADeviceException {
    Object[] parameters = command.Parameters();

    if (parameters.length != 4) {
      throw new IllegalArgumentException("parameters.length != 4");
    }

    long startSector = (long) parameters[0];
    long lbCount = (long) parameters[1];
    int sectorSize = (int) parameters[2];
    String pattern = (String) parameters[3];

    long compareResult = __DrivesMediator.CompareBlockWithPattern(startSector, lbCount, sectorSize, pattern);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      compareResult
    });

    return response;
  }

  /**
   * With waitForResult set, the flag is passed to the mediator unchanged; its result array becomes
   * the response parameters directly, without extra wrapping.
   */
  private CommandPacket FlushSegmentedCalculateHashResults(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 1) {
      throw new IllegalArgumentException("FlushSegmentedCalculateHashResults Error: parameters.length != 1");
    }

    boolean waitForResult = (boolean) parameters[0];

    Object[] result = __DrivesMediator.FlushSegmentedCalculateHashResults(waitForResult);

    return new CommandPacket(command, result);
  }

  /**
   * Returns nothing, so STOP_CALC_HASH_SEG never gets a reply.
   */
  private void StopSegmentedCalculateHash(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopSegmentedCheksumCalculator Error: parameters.length != 0");
    }

    __DrivesMediator.StopSegmentedCalculateHash();
  }

  /**
   * Always verifies with exactly one hash type, the one named in the third parameter.
   */
  private CommandPacket StartSegmentedHashVerification(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 6) {
      throw new IllegalArgumentException("StartCalculateHash Error: parameters.length != 6");
    }

    long startSector = (long) parameters[0];
    long endSector = (long) parameters[1];
    HashType hashType = (HashType) parameters[2];
    short maxPowerCyclesIfTimeout = (short) parameters[3];
    long maxConsecutiveErrorsCount = (long) parameters[4];
    int readyTimeoutAfterPowerCycle = (int) parameters[5];

    EnumSet<HashType> hashTypes = EnumSet.of(hashType);

    __DrivesMediator.StartSegmentedHashVerification(startSector, endSector, hashTypes, maxPowerCyclesIfTimeout, maxConsecutiveErrorsCount, readyTimeoutAfterPowerCycle);

    return new CommandPacket(command, new Object[0]);
  }

  /**
   * Queues one segment for verification as a start sector and size, both long.
   */
  private CommandPacket AddSegmentToVerify(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 2) {
      throw new IllegalArgumentException("StopSegmentedCheksumCalculator Error: parameters.length != 2");
    }

    long startSector = (long) parameters[0];
    long size = (long) parameters[1];

    __DrivesMediator.AddSegmentToVerify(startSector, size);

    return new CommandPacket(command, new Object[0]);
  }

  private CommandPacket GetVerifyingSegmentChecksum(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopSegmentedCheksumCalculator Error: parameters.length != 0");
    }

    String checksum = __DrivesMediator.GetVerifyingSegmentChecksum();

    return new CommandPacket(command, new Object[]
    {
      checksum
    });
  }

  /**
   * Resolution order: an OtherRouter result that is exactly a CommandPacket is returned as-is; any
   * other non-null result means the override handled the command with no reply (null); a null
   * result falls through to the built-in handling. The OtherRouter call sits outside the try, so
   * its exceptions reach the caller rather than becoming error packets here.
   */
  protected CommandPacket Route(CommandPacket command) {
    if (command == null) {
      throw new IllegalArgumentException("command");
    }

    if (command.CommandName() == null || command.CommandName().equals("")) {
      throw new IllegalArgumentException("command.GetCommandName()");
    }

    if (OtherRouter != null)
    {
      Object otherResult = OtherRouter.Route(command);
      
      if (otherResult != null)
      {
        // getClass().equals rejects subclasses of CommandPacket, so only an exact CommandPacket
        // counts as a reply.
        if (otherResult.getClass().equals(CommandPacket.class))
        {
          CommandPacket response = (CommandPacket) otherResult;        

          return response;
        }
        else
          return null;
      }
    }
    
    CommandPacket response = null;

    try {
      // GPIO commands skip device selection because they do not address a drive; every other
      // command switches the mediator's current device first, and a failure to select becomes an
      // error reply through the catch below.
      if (!IsGPIOCommand(command.CommandName()))
        __DrivesMediator.SelectDevice(command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex());

      if (command.CommandName().equals("GW")) {
        response = GPIOBulkWrite(command);
      } else if (command.CommandName().equals("GR")) {
        response = GPIOBulkRead(command);
      } else if (command.CommandName().equals("GBO")) {
        response = GPIOBeginOperation(command);
      } else if (command.CommandName().equals("GEO")) {
        response = GPIOEndOperation(command);
      } else if (command.CommandName().equals("MS_FR")) {
        response = MediaScanFlushResults(command);
      } else if (command.CommandName().equals("F_FE_R")) {
        response = FlushFillEraserResults(command);
      } else if (command.CommandName().equals("F_COMP_R")) {
        response = FlushComparingResults(command);
      } else if (command.CommandName().equals("F_CALC_HASH_RES")) {
        response = FlushCalculateHashResults(command);
      } else if (command.CommandName().equals("F_CALC_HASH_SEG")) {
        response = FlushSegmentedCalculateHashResults(command);
      } else if (command.CommandName().equals("STOP_CALC_HASH_SEG")) {
        // The void handlers in this chain (STOP_CALC_HASH_SEG, AO, CAO, RSC, SSL, SDF) leave
        // response null, and SendResponse then sends nothing.
        this.StopSegmentedCalculateHash(command);
      } else if (command.CommandName().equals("START_VER_SEG_HASH")) {
        response = StartSegmentedHashVerification(command);
      } else if (command.CommandName().equals("ADD_SEG_TO_VER")) {
        response = AddSegmentToVerify(command);
      } else if (command.CommandName().equals("GET_VER_SEG_CHECKSUM")) {
        response = GetVerifyingSegmentChecksum(command);
      } else if (command.CommandName().equals("GET_CALC_HASH_CHECKSUM")) {
        response = GetCalculateHashChecksum(command);
      } else if (command.CommandName().equals("START_WW")) {
        response = StartWriteWorker(command);
      } else if (command.CommandName().equals("PBIWQ")) {
        response = PutBlockInWritingQueue(command);
      } else if (command.CommandName().equals("FLUSH_WW_RES")) {
        response = FlushWritingResults(command);
      } else if (command.CommandName().equals("STOP_WW")) {
        response = StopWriteWorker(command);
      } else if (command.CommandName().equals("GLSFHV")) {
        response = GetLastSectorForHexViewer(command);
      } else if (command.CommandName().equals("F_SF_R")) {
        response = FlushSignatureFinderResults(command);
      } else if (command.CommandName().equals("CBWP")) {
        response = CompareBlockWithPattern(command);
      } else if (command.CommandName().equals("AO")) {
        AbortOperation(command);
      } else if (command.CommandName().equals("CAO")) {
        CancelAbortOperation(command);
      } else if (command.CommandName().equals("RB")) {
        response = ReadByte(command);
      } else if (command.CommandName().equals("RW")) {
        response = ReadWord(command);
      } else if (command.CommandName().equals("WW")) {
        // Register writes and resets return nothing, so an empty acknowledgement is built here for
        // the client.
        WriteWord(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("WB")) {
        WriteByte(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("R")) {
        Reset(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("HR")) {
        HardReset(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("RS")) {
        response = ReadStatus(command);
      } else if (command.CommandName().equals("RSI")) {
        response = ReadStatusImmediate(command);
      } else if (command.CommandName().equals("GSFM")) {
        response = GetStatusForMonitor(command);
      } else if (command.CommandName().equals("ID")) {
        response = IdentifyDevice(command);
      } else if (command.CommandName().equals("IC")) {
        response = InitChannel(command);
      } else if (command.CommandName().equals("CFOTC")) {
        response = CheckFileOnTarget(command);
      } else if (command.CommandName().equals("GFSE")) {
        response = GetFreeSpaceExFat(command);
      } else if (command.CommandName().equals("FDEF")) {
        response = FormatDriveExFat(command);
      } else if (command.CommandName().equals("COPFOT")) {
        response = CreateOrPreallocateFileOnTarget(command);
      } else if (command.CommandName().equals("OEFOT")) {
        response = OpenExistingFileOnTarget(command);
      } else if (command.CommandName().equals("LFOT")) {
        response = ListFilesOnTarget(command);
      } else if (command.CommandName().equals("SCM")) {
        response = SetChannelMode(command);
      } else if (command.CommandName().equals("RSD")) {
        response = ReadSectorDirect(command);
      } else if (command.CommandName().equals("WSD")) {
        response = WriteSectorDirect(command);
      } else if (command.CommandName().equals("PAC")) {
        response = ProcessAtaCommand(command);
      } else if (command.CommandName().equals("PAC48")) {
        response = ProcessAtaCommand48(command);
      } else if (command.CommandName().equals("PACWUTS")) {
        response = ProcessAtaCommandWithUnknownTransferSize(command);
      } else if (command.CommandName().equals("SEWP")) {
        response = EraseWithPattern(command);
      } else if (command.CommandName().equals("2")) {
        response = ReadSectorsTimeout(command);
      } else if (command.CommandName().equals("SVC")) {
        response = VerifySectors(command);
      } else if (command.CommandName().equals("9")) {
        response = WriteSectors(command);
      } else if (command.CommandName().equals("JSB")) {
        response = JustSendBytes(command);
      } else if (command.CommandName().equals("CC")) {
        // The serial port queries and open or close commands are handled inline against the serial
        // mediator, with no parameter count check.
        __SerialPortMediator.Close();
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("CGBR")) {
        int baudRate = __SerialPortMediator.BaudRate();
        response = new CommandPacket(command, new Object[]
        {
          baudRate
        });
      } else if (command.CommandName().equals("CGRBT")) {
        int threshold = __SerialPortMediator.ReceiveThreshold();
        response = new CommandPacket(command, new Object[]
        {
          threshold
        });
      } else if (command.CommandName().equals("CGPN")) {
        String portName = __SerialPortMediator.PortName();
        response = new CommandPacket(command, new Object[]
        {
          portName
        });
      } else if (command.CommandName().equals("CIO")) {
        boolean isOpen = __SerialPortMediator.IsOpen();
        response = new CommandPacket(command, new Object[]
        {
          isOpen
        });
      } else if (command.CommandName().equals("CO")) {
        __SerialPortMediator.Open();
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("CSBR")) {
        response = ComSetBaudRate(command);
      } else if (command.CommandName().equals("CSPN")) {
        ComSetPortName(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("CSRBT")) {
        ComSetReceiveThreshold(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("CR")) {
        response = ComRead(command);
      } else if (command.CommandName().equals("CW")) {
        response = ComWrite(command);
      } else if (command.CommandName().equals("CRB")) {
        response = ComReadBytes(command);
      } else if (command.CommandName().equals("CWB")) {
        response = ComWriteBytes(command);
      } else if (command.CommandName().equals("IDC")) {
        response = InitializeDrivesConfiguration(command);
      } else if (command.CommandName().equals("LGLR")) {
        response = GetLastRecordsOfLog(command);
      } else if (command.CommandName().equals("MS_START")) {
        response = MediaScanStart(command);
      } else if (command.CommandName().equals("MS_END")) {
        response = MediaScanEnd(command);
      } else if (command.CommandName().equals("START_FE")) {
        response = StartFillEraser(command);
      } else if (command.CommandName().equals("STOP_FE")) {
        response = StopFillEraser(command);
      } else if (command.CommandName().equals("START_COMP")) {
        response = StartComparing(command);
      } else if (command.CommandName().equals("STOP_COMP")) {
        response = StopComparing(command);
      } else if (command.CommandName().equals("START_CALC_HASH")) {
        response = StartCalculateHash(command);
      } else if (command.CommandName().equals("SW_WR")) {
        response = StopWorkerWithoutRemove(command);
      } else if (command.CommandName().equals("SWITCH_COMPRESSION")) {
        response = SwitchCompression(command);
      } else if (command.CommandName().equals("RSC")) {
        RunShCommands(command);
      } else if (command.CommandName().equals("GSI")) {
        response = GetServerInformation(command);
      } else if (command.CommandName().equals("RSS")) {
        response = ResetServerSockets(command);
      } else if (command.CommandName().equals("C_FE_B")) {
        ClearFillOrEraseBuffer(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("FACB")) {
        FreeAllCopyBuffers(command);
        response = new CommandPacket(command, new Object[0]);
      } else if (command.CommandName().equals("RNMA")) {
        response = ReadNativeMaxAddress(command);
      } else if (command.CommandName().equals("RSMART")) {
        response = ReadSmart(command);
      } else if (command.CommandName().equals("SSTATUS")) {
        response = GetSmartStatus(command);
      } else if (command.CommandName().equals("TRIM")) {
        response = Trim(command);
      } else if (command.CommandName().equals("SMA")) {
        response = SetMaxAddress(command);
      } else if (command.CommandName().equals("RVERIFY")) {
        response = ReadVerify(command);
      } else if (command.CommandName().equals("CRP")) {
        response = ChangeRootPassword(command);
      } else if (command.CommandName().equals("IDA")) {
        response = IsDeviceAttached(command);
      } else if (command.CommandName().equals("SCSISU")) {
        response = SCSIStartStopUnit(command);
      } else if (command.CommandName().equals("WAITRDY")) {
        response = WaitReady(command);
      } else if (command.CommandName().equals("MB")) {
        response = MakeBad(command);
      } else if (command.CommandName().equals("SPI")) {
        response = SwitchPortInterrupts(command);
      } else if (command.CommandName().equals("CDAFA")) {
        response = CheckDeviceAttachedForAll(command);
      } else if (command.CommandName().equals("START_FILE_PROCESS")) {
        response = StartProcessWithFiles(command);
      } else if (command.CommandName().equals("STOP_FILE_PROCESS")) {
        response = StopProcessWithFiles(command);
      } else if (command.CommandName().equals("SUSPEND_FILE_PROCESS")) {
        response = SuspendProcessWithFiles(command);
      } else if (command.CommandName().equals("RESUME_FILE_PROCESS")) {
        response = ResumeProcessWithFiles(command);
      } else if (command.CommandName().equals("SEND_FILE_RANGES_FILE_PROCESS")) {
        response = SendFileRangesToProcess(command);
      } else if (command.CommandName().equals("F_FILE_PROCESS")) {
        response = FlushFilesProcess(command);
      } else if (command.CommandName().equals("SB")) {
        response = ShowBuffers(command);
      } else if (command.CommandName().equals("GSDI")) {
        response = GetSystemDiagnosticInformation(command);
      } else if (command.CommandName().equals("MFBAD")) {
        response = MakeFakeBads(command);
      } else if (command.CommandName().equals("AFBAD")) {
        response = ActivateFakeBads(command);
      } else if (command.CommandName().equals("DFBAD")) {
        response = DeactivateFakeBads(command);
      } else if (command.CommandName().equals("CFBAD")) {
        response = ClearFakeBads(command);
      } else if (command.CommandName().equals("STATFBAD")) {
        response = GetStatusFakeBads(command);
      } else if (command.CommandName().equals("SSL")) {
        this.SwitchServerLogging(command);
      } else if (command.CommandName().equals("SGCCS")) {
        response = GetChecksumCalculationState(command);
      } else if (command.CommandName().equals("FIHS")) {
        response = GetImagingSegmentedCalculationState(command);
      } else if (command.CommandName().equals("CSL")) {
        response = CheckServerLogging(command);
      } else if (command.CommandName().equals("IFL")) {
        response = this.ImagingFlushLogs(command);
      } else if (command.CommandName().equals("SI")) {
        response = StartImaging(command);
      } else if (command.CommandName().equals("MJ")) {
        response = ImagingManualJump(command);
      } else if (command.CommandName().equals("IP")) {
        response = ImagingPrepare(command);
      } else if (command.CommandName().equals("IPAUSE")) {
        response = ImagingPause(command);
      } else if (command.CommandName().equals("ASS")) {
        response = ImagingApplySettingsOnServer(command);
      } else if (command.CommandName().equals("IGSS")) {
        response = ImagingGetSpeedStats(command);
      } else if (command.CommandName().equals("IBS")) {
        response = ImagingBeginStop(command);
      } else if (command.CommandName().equals("SW")) {
        response = StopWorker(command);
      } else if (command.CommandName().equals("SDF")) {
        this.SetDeviceFamily(command);
      } else if (command.CommandName().equals("GSTH")) {
        response = GetSmartTableHolder(command);
      } else if (command.CommandName().equals("GSAN")) {
        response = GetSmartAttributeName(command);
      } else if (command.CommandName().equals("GMAOEC")) {
        response = MacAddressOfEthernetCard(command);
      } else if (command.CommandName().equals("S_START")) {
        response = StartScript(command);
      } else if (command.CommandName().equals("S_GL")) {
        response = GetScriptLog(command);
      } else if (command.CommandName().equals("LOAD_STRINGS")) {
        response = LoadStrings(command);
      } else if (command.CommandName().equals("SET_NUMBER_FORMAT")) {
        response = SetNumberFormat(command);
      } else {
        throw new UnsupportedOperationException("Unsupported command: " + command.CommandName());
      }
    } catch (Exception ex) {
      // Every handler failure, including a bad cast or a wrong parameter count, is logged as a
      // warning and returned as an exception packet that keeps the original name and device
      // indexes and carries ex.toString() as its only parameter.
      AtolaLogger.WriteWarning(ex);

      response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
              command.DeviceIndex(), true, new Object[]
              {
                ex.toString()
              });
    }

    return response;
  }

  /**
   * Replies with the mediator's fake-bad status object as the only parameter.
   */
  private CommandPacket GetStatusFakeBads(CommandPacket command)
  {
    this.CheckParameters(command, 0);
    
    return new CommandPacket(command, new Object[] { __DrivesMediator.GetStatusFakeBads() });
  }
  
  private void AbortOperation(CommandPacket command)
  {
    this.CheckParameters(command, 0);
    
    __DrivesMediator.AbortOperation();
  }
  
  private void CancelAbortOperation(CommandPacket command)
  {
    this.CheckParameters(command, 0);
    
    __DrivesMediator.CancelAbortOperation();
  }

  /**
   * Waits while a server-side GPIO operation is running and no client operation is flagged,
   * sleeping ThreadSleep(1) between checks with no timeout. If the client flag is already set, it
   * does not wait at all. It then claims GPIO for the client until GEO clears the flag.
   */
  private CommandPacket GPIOBeginOperation(CommandPacket command) {
    this.CheckParameters(command, 0);

    while (GPIOMediator.Instance().IsServerOperationPerforming()
            && !GPIOMediator.Instance().IsClientOperationPerforming()) {
      ScriptHelper.ThreadSleep(1);
    }

    GPIOMediator.Instance().SetClientOperationPerforming(true);
    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  private CommandPacket GPIOEndOperation(CommandPacket command) {
    this.CheckParameters(command, 0);

    GPIOMediator.Instance().SetClientOperationPerforming(false);
    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Parameters: endpoint, buffer, size, timeout. A positive driver result is a byte count and
   * anything else is a status. For example, 512 becomes 512 bytes with status 0, and -7 becomes 0
   * bytes with status -7. The same buffer array from the request is returned after the read call.
   */
  private CommandPacket GPIOBulkRead(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 4) {
      throw new IllegalArgumentException("parameters.length != 4");
    }

    int endPoint = (int) parameters[0];
    byte[] bytes = (byte[]) parameters[1];
    int size = (int) parameters[2];
    int timeOut = (int) parameters[3];

    int result = GPIOMediator.Instance().UsbBulkRead(62240, endPoint, bytes, size, timeOut);

    int bytesTransferred = (result > 0 ? result : 0);
    result = (result > 0 ? 0 : result);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      bytes, bytesTransferred, result
    });

    return response;
  }

  /**
   * Splits the driver result the same way as GPIOBulkRead, but returns only the byte count and
   * status, with no data.
   */
  private CommandPacket GPIOBulkWrite(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 4) {
      throw new IllegalArgumentException("parameters.length != 4");
    }

    int endPoint = (int) parameters[0];
    byte[] bytes = (byte[]) parameters[1];
    int size = (int) parameters[2];
    int timeOut = (int) parameters[3];

    int result = GPIOMediator.Instance().UsbBulkWrite(62240, endPoint, bytes, size, timeOut);

    int bytesTransferred = (result > 0 ? result : 0);
    result = (result > 0 ? 0 : result);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      bytesTransferred, result
    });

    return response;
  }
  
  /**
   * Replies with the monitor status for the given device location as one ATAStatus parameter; the
   * quick path later reduces it to status and error bytes.
   */
  private CommandPacket GetStatusForMonitor(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);

    ATADeviceLocation location = (ATADeviceLocation)parameters[0];
    ATAStatus status = __DrivesMediator.GetStatusForMonitor(location);

    CommandPacket response = new CommandPacket(command, new Object[] { status });
    return response;
  }
  
  private CommandPacket InitChannel(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);

    ATADeviceLocation location = (ATADeviceLocation)parameters[0];
    __DrivesMediator.InitChannel(location);

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * The reply shape depends on the device type. SCSI devices give seven flat fields (status,
   * model, serial, firmware revision, sector count, physical sector size, LBA48 support), while
   * ATA devices give only status and the device info object, so the client must tell them apart by
   * parameter count.
   */
  private CommandPacket IdentifyDevice(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 2) {
      throw new IllegalArgumentException("parameters.length != 2");
    }

    ATADeviceLocation location = (ATADeviceLocation) parameters[0];
    Integer timeout = (Integer) parameters[1];

    ATAIdentifyStatusWithData statusWithData = __DrivesMediator.IdentifyDevice(location, timeout);

    CommandPacket response;
    if (statusWithData instanceof SCSIIdentifyStatusWithData) {
      SCSIDeviceInfo scsiDeviceInfo = ((SCSIIdentifyStatusWithData) statusWithData).SCSIDeviceInformation();

      response = new CommandPacket(command, new Object[]
      {
        statusWithData.Status(),
        scsiDeviceInfo.Model(),
        scsiDeviceInfo.Serial(),
        scsiDeviceInfo.FirmwareRevision(),
        scsiDeviceInfo.SectorsCount(),
        scsiDeviceInfo.PhysicalSectorSize(),
        scsiDeviceInfo.IsLba48Supported()
      });
    } else {
      response = new CommandPacket(command, new Object[]
      {
        statusWithData.Status(), statusWithData.DeviceInfo()
      });
    }

    return response;
  }
  
  /**
   * Parameters are a boxed Long LBA and an Integer timeout; unboxing a null in either throws
   * NullPointerException, which Route reports as an error.
   */
  private CommandPacket MakeBad(CommandPacket command)
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != 2) {
      throw new IllegalArgumentException("parameters.length != 2");
    }

    Long lba = (Long) parameters[0];
    Integer timeout = (Integer) parameters[1];

    ATAResult res = __DrivesMediator.MakeBad(lba, timeout);

    CommandPacket response = new CommandPacket(command, new Object[] { res });
    return response;
  }
  
  private CommandPacket WaitReady(CommandPacket command)
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != 2) {
      throw new IllegalArgumentException("parameters.length != 2");
    }

    ATADeviceLocation location = (ATADeviceLocation) parameters[0];
    Integer timeout = (Integer) parameters[1];

    ATAResult res = __DrivesMediator.WaitReady(location, timeout);

    CommandPacket response = new CommandPacket(command, new Object[] { res });
    return response;
  }

  /**
   * Replies with the size the mediator reports for the named file on the target.
   */
  private CommandPacket CheckFileOnTarget(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 1) {
      throw new IllegalArgumentException("parameters.length != 1");
    }

    String fileName = (String) command.Parameters()[0];

    long fileSize = __DrivesMediator.CheckFileOnTarget(fileName);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      fileSize
    });
    return response;
  }

  private CommandPacket GetFreeSpaceExFat(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("parameters.length != 0");
    }

    long freeSpaceBytes = __DrivesMediator.GetFreeSpaceExFat();

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      freeSpaceBytes
    });
    return response;
  }

  private CommandPacket FormatDriveExFat(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("parameters.length != 0");
    }

    __DrivesMediator.FormatDriveExFat();

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Parameters: file name, size (Long), preallocate flag; the creation result enum is the only
   * parameter in the reply.
   */
  private CommandPacket CreateOrPreallocateFileOnTarget(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 3) {
      throw new IllegalArgumentException("parameters.length != 3");
    }

    String fileName = (String) command.Parameters()[0];
    Long fileSize = (Long) command.Parameters()[1];
    Boolean preallocate = (Boolean) command.Parameters()[2];

    ExFatFileCreationResult result = __DrivesMediator.CreateOrPreallocateFileOnTarget(fileName, fileSize, preallocate);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result
    });
    return response;
  }

  /**
   * Returns the container's result and size as two separate parameters, not the container object.
   */
  private CommandPacket OpenExistingFileOnTarget(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 1) {
      throw new IllegalArgumentException("parameters.length != 1");
    }

    String fileName = (String) parameters[0];

    ExFatFileNameSizeContainer result = __DrivesMediator.OpenExistingFileOnTarget(fileName);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result.Result, result.Size
    });
    return response;
  }

  /**
   * Converts the file list to an array so it is sent together with the listing result and the free
   * space, in that order.
   */
  private CommandPacket ListFilesOnTarget(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("parameters.length != 0");
    }

    ListFilesOnTargetContainer result = __DrivesMediator.ListFilesOnTarget();

    FileOnTargetContainer[] array = ScriptHelper.ConvertToArray(result.Files, FileOnTargetContainer.class);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result.Result, result.FreeSpace, array
    });
    return response;
  }

  private CommandPacket SetChannelMode(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 1) {
      throw new IllegalArgumentException("parameters.length != 1");
    }

    ChannelMode mode = (ChannelMode) parameters[0];

    __DrivesMediator.SetChannelMode(mode);

    CommandPacket response = new CommandPacket(command, new Object[0]);
    return response;
  }

  /**
   * Layout: direction, registers, ready timeout, transfer size, plus sector data only for ddOut
   * (five items); ddIn needs exactly four. ddNone has no length check but still reads index 3, so
   * it needs at least four items. ddIn replies add the read data after the result and time. Any
   * other direction is still sent to the drive before the throw.
   */
  private CommandPacket ProcessAtaCommand(CommandPacket command)
  {
    Object[] parameters = command.Parameters();

    if (parameters.length == 0) {
      throw new IllegalArgumentException("parameters.length == 0");
    }

    DataDirection direction = (DataDirection) parameters[0];

    byte[] sectorData = null;

    if (direction.equals(DataDirection.ddOut))
    {
      if (parameters.length != 5)
        throw new IllegalArgumentException("parameters.length != 5");
    }

    if (direction.equals(DataDirection.ddIn))
    {
      if (parameters.length != 4)
        throw new IllegalArgumentException("parameters.length != 4");
    }

    ATARegisters regs = (ATARegisters) parameters[1];
    int rdyTimeout = (int) parameters[2];
    int transferSize = (int) parameters[3];

    if (direction.equals(DataDirection.ddOut)) {
      sectorData = (byte[]) parameters[4];
    }

    ATAResultWithData result = __DrivesMediator.ProcessATACommand(regs, sectorData, direction, rdyTimeout,
            transferSize);

    CommandPacket response;

    if (direction.equals(DataDirection.ddOut)
            || direction.equals(DataDirection.ddNone)) {
      response = new CommandPacket(command, new Object[]
      {
        result.Result(),
        result.Time()
      });
    } else if (direction.equals(DataDirection.ddIn)) {
      response = new CommandPacket(command, new Object[]
      {
        result.Result(),
        result.Time(),
        result.Data()
      });
    } else {
      throw new UnsupportedOperationException(direction.toString());
    }

    return response;
  }

  /**
   * Same scheme as ProcessAtaCommand, with separate low and high register sets, so every position
   * and count is one higher: ddOut needs six and ddIn five.
   */
  private CommandPacket ProcessAtaCommand48(CommandPacket command)
  {
    Object[] parameters = command.Parameters();

    if (parameters.length == 0) {
      throw new IllegalArgumentException("parameters.length == 0");
    }

    DataDirection direction = (DataDirection) parameters[0];

    byte[] sectorData = null;

    if (direction.equals(DataDirection.ddOut))
    {
      if (parameters.length != 6)
        throw new IllegalArgumentException("parameters.length != 6");
    }

    if (direction.equals(DataDirection.ddIn))
    {
      if (parameters.length != 5)
        throw new IllegalArgumentException("parameters.length != 5");
    }

    ATARegisters regsLo = (ATARegisters) parameters[1];
    ATARegisters regsHi = (ATARegisters) parameters[2];
    int rdyTimeout = (int) parameters[3];
    int transferSize = (int) parameters[4];

    if (direction.equals(DataDirection.ddOut)) {
      sectorData = (byte[]) parameters[5];
    }

    ATAResultWithData result = __DrivesMediator.ProcessATACommand48(regsLo, regsHi, sectorData,
            direction, rdyTimeout, transferSize);

    CommandPacket response;

    if (direction.equals(DataDirection.ddOut)
            || direction.equals(DataDirection.ddNone)) {
      response = new CommandPacket(command, new Object[]
      {
        result.Result(),
        result.Time()
      });
    } else if (direction.equals(DataDirection.ddIn)) {
      response = new CommandPacket(command, new Object[]
      {
        result.Result(),
        result.Time(),
        result.Data()
      });
    } else {
      throw new UnsupportedOperationException(direction.toString());
    }

    return response;
  }

  /**
   * Unlike the other two ATA paths, there is no transfer size parameter, and the reply carries
   * SectorInfo instead of the elapsed time. ddOut needs four items and ddIn three.
   */
  private CommandPacket ProcessAtaCommandWithUnknownTransferSize(CommandPacket command)
  {
    Object[] parameters = command.Parameters();

    if (parameters.length == 0) {
      throw new IllegalArgumentException("parameters.length == 0");
    }

    DataDirection direction = (DataDirection) parameters[0];

    byte[] sectorData = null;

    if (direction.equals(DataDirection.ddOut))
    {
      if (parameters.length != 4)
        throw new IllegalArgumentException("parameters.length != 4");
    }

    if (direction.equals(DataDirection.ddIn))
    {
      if (parameters.length != 3)
        throw new IllegalArgumentException("parameters.length != 3");
    }

    ATARegisters regs = (ATARegisters) parameters[1];
    int rdyTimeout = (int) parameters[2];

    if (direction.equals(DataDirection.ddOut)) {
      sectorData = (byte[]) parameters[3];
    }

    ATAResultWithData result = __DrivesMediator.ProcessATACommandWithUnknownTransferSize(regs, sectorData, direction, rdyTimeout);

    CommandPacket response;

    if (direction.equals(DataDirection.ddOut)
            || direction.equals(DataDirection.ddNone)) {
      response = new CommandPacket(command, new Object[]
      {
        result.Result(),
        result.SectorInfo()
      });
    } else if (direction.equals(DataDirection.ddIn)) {
      response = new CommandPacket(command, new Object[]
      {
        result.Result(),
        result.SectorInfo(),
        result.Data()
      });
    } else {
      throw new UnsupportedOperationException(direction.toString());
    }

    return response;
  }

  private CommandPacket ReadByte(CommandPacket command) {
    Object[] parameters = this.CheckParameters(command, 1);

    IDERegister reg = (IDERegister) parameters[0];

    // Reads one register of the currently selected device; the location is not given here, unlike
    // ReadWord.
    byte result = __DrivesMediator.ReadB(reg);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result
    });

    return response;
  }

  /**
   * Takes no parameters and replies with the sector info followed by the data read.
   */
  private CommandPacket ReadSectorDirect(CommandPacket command) {
    this.CheckParameters(command, 0);

    ATAResultWithData result = __DrivesMediator.ReadSectorDirect();

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result.SectorInfo(),
      result.Data()
    });

    return response;
  }

  private CommandPacket ReadStatus(CommandPacket command) {
    Object[] parameters = this.CheckParameters(command, 1);

    ATADeviceLocation location = (ATADeviceLocation) parameters[0];

    ATAStatus result = __DrivesMediator.ReadStatus(location);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result
    });

    return response;
  }
  
  private CommandPacket ReadStatusImmediate(CommandPacket command)
  {
  	  Object[] parameters = this.CheckParameters(command, 1);

      ATADeviceLocation location = (ATADeviceLocation)parameters[0];
      ATAStatus result = __DrivesMediator.ReadStatusImmediate(location);

      CommandPacket response = new CommandPacket(command, new Object[] { result });

      return response;
  }

  private CommandPacket ReadWord(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 2) {
      throw new IllegalArgumentException("parameters.length != 2");
    }

    IDERegister reg = (IDERegister) parameters[0];
    ATADeviceLocation location = (ATADeviceLocation) parameters[1];

    short result = __DrivesMediator.ReadW(reg, location);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      result
    });

    return response;
  }

  /**
   * Resets the device at the given location; Route sends the empty acknowledgement.
   */
  private void Reset(CommandPacket command) throws CommunicationException {
    Object[] parameters = this.CheckParameters(command, 1);

    ATADeviceLocation location = (ATADeviceLocation) parameters[0];

    __DrivesMediator.Reset(location);
  }

  private void HardReset(CommandPacket command) throws CommunicationException {
    this.CheckParameters(command, 0);

    __DrivesMediator.HardReset();
  }

  /**
   * Parameters: location, LBA, count, IO mode, timeout, read-long flag. The reply starts with the
   * disk result's ordinal narrowed to a byte and ends with the CopyBuffer itself, in the layout
   * that the encoder for command name "2" expects.
   */
  private CommandPacket ReadSectorsTimeout(CommandPacket command) throws ATADeviceException {
    Object[] parameters = command.Parameters();

    if (parameters.length != 6) {
      throw new IllegalArgumentException("parameters.length != 6");
    }

    ATADeviceLocation location = (ATADeviceLocation) parameters[0];
    long LBA = (long) parameters[1];
    int LBCount = (int) parameters[2];
    IOMode mode = (IOMode) parameters[3];
    int timeOut = (int) parameters[4];
    boolean useReadLong = (boolean) parameters[5];

    CommandPacket response = null;

    CopyBuffer res = __DrivesMediator.ReadSectorsTimeout(location, LBA, LBCount, mode, timeOut, useReadLong);
    response = new CommandPacket(command, new Object[]
    {
      (byte) res.Result().DiskResult().ordinal(),
      res.Result().BytesProcessed(),
      res.Result().LongResult(),
      res.Result().StatusRegister(),
      res.Result().ErrorRegister(),
      res
    });

    return response;
  }

  /**
   * Parameters are boxed (Long, Long, type, Integer), so a null in a numeric slot fails when
   * unboxed for the mediator.
   */
  private CommandPacket MediaScanStart(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 4) {
      throw new IllegalArgumentException("MediaScanStart: parameters.length != 4");
    }

    Long startLBA = (Long) parameters[0];
    Long endLBA = (Long) parameters[1];
    MediaScanType type = (MediaScanType) parameters[2];
    Integer timeout = (Integer) parameters[3];

    __DrivesMediator.MediaScanStart(startLBA, endLBA, type, timeout);

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }

  private CommandPacket MediaScanEnd(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("MediaScanEnd: parameters.length != 0");
    }

    __DrivesMediator.MediaScanEnd();

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }

  private CommandPacket MediaScanFlushResults(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("MediaScanRead: parameters.length != 0");
    }

    CommandPacket response = null;

    ATAResultWithData[] res = __DrivesMediator.MediaScanFlushResults();

    response = new CommandPacket(command, new Object[]
    {
      res
    });

    return response;
  }

  private CommandPacket StopFillEraser(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("MediaScanEnd: parameters.length != 0");
    }

    __DrivesMediator.StopFillEraser();

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }

  /**
   * Parameters: start and end LBA, fill type, pattern string; the start only begins the fill, and
   * the results come back through F_FE_R.
   */
  private CommandPacket StartFillEraser(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 4) {
      throw new IllegalArgumentException("MediaScanStart: parameters.length != 4");
    }

    Long startLBA = (Long) parameters[0];
    Long endLBA = (Long) parameters[1];
    FillType type = (FillType) parameters[2];
    String pattern = (String) parameters[3];

    __DrivesMediator.StartFillEraser(startLBA, endLBA, type, pattern);

    CommandPacket response = new CommandPacket(command, new Object[0]);

    return response;
  }

  private CommandPacket FlushFillEraserResults(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("FlushFillEraserResults: parameters.length != 0");
    }

    CommandPacket response = null;

    DiskResultWithData[] res = __DrivesMediator.FlushFillEraserResults();

    response = new CommandPacket(command, new Object[]
    {
      res
    });

    return response;
  }
  
  private CommandPacket FlushSignatureFinderResults(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("FlushSignatureFinderResults: parameters.length != 0");
    }

    // A null map from the imaging core is replaced with an empty one, so the F_SF_R encoder always
    // receives a map.
    Map<Long, Integer> res = UnitCore.Instance().ImagingFlushSignatures();
    
    if (res == null)
      res = new HashMap<>();
    
    CommandPacket response = new CommandPacket(command, new Object[] { res });

    return response;
  }

  /**
   * The sector count is a short here, not an int as in the read and write paths, so the client
   * must send a Short or the cast fails.
   */
  private CommandPacket VerifySectors(CommandPacket command) throws ATADeviceException {
    Object[] parameters = command.Parameters();

    if (parameters.length != 3) {
      throw new IllegalArgumentException("parameters.length != 3");
    }

    ATADeviceLocation location = (ATADeviceLocation) parameters[0];
    long LBA = (long) parameters[1];
    short LBCount = (short) parameters[2];

    ATAResultWithData res = __DrivesMediator.VerifySectors(location, LBA, LBCount);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      res.Result(),
      res.SectorInfo()
    });

    return response;
  }

  /**
   * Uses CheckParameters and then reads the parameters again directly; both longs must be boxed
   * Long values.
   */
  private CommandPacket Trim(CommandPacket command) {
    this.CheckParameters(command, 2);

    long lba = (long) command.Parameters()[0];
    long lbCount = (long) command.Parameters()[1];

    CommandPacket response = null;

    ATAResultWithData res = __DrivesMediator.Trim(lba, lbCount);

    response = new CommandPacket(command, new Object[]
    {
      res.Result(),
      res.Time()
    });

    return response;
  }

  /**
   * Parameters: data, LBA, sector count; the reply holds the disk result and the number of bytes
   * processed.
   */
  private CommandPacket WriteSectors(CommandPacket command) throws ATADeviceException {
    Object[] parameters = command.Parameters();

    if (parameters.length != 3) {
      throw new IllegalArgumentException("parameters.length != 3");
    }

    byte[] byteData = (byte[]) parameters[0];
    long LBA = (long) parameters[1];
    int LBCount = (int) parameters[2];

    CommandPacket response = null;

    DiskResultWithData res = __DrivesMediator.WriteSectors(byteData, LBA, LBCount);

    response = new CommandPacket(command, new Object[]
    {
      res.DiskResult(),
      res.BytesProcessed()
    });

    return response;
  }

  /**
   * Parameters: location, LBA, sector count, bytes per sector, fill type, pattern; the reply is
   * the disk result and bytes processed, encoded by the SEWP serializer.
   */
  private CommandPacket EraseWithPattern(CommandPacket command)
          throws ATADeviceException {
    Object[] parameters = command.Parameters();

    if (parameters.length != 6) {
      throw new IllegalArgumentException("parameters.length != 6");
    }

    ATADeviceLocation location = (ATADeviceLocation) parameters[0];
    long LBA = (long) parameters[1];
    int LBCount = (int) parameters[2];
    int bytesPerLB = (int) parameters[3];
    FillType fillType = (FillType) parameters[4];
    String pattern = parameters[5] == null ? null : (String) parameters[5];

    DiskResultWithData res = __DrivesMediator.EraseWithPattern(location, LBA, LBCount, bytesPerLB, fillType,
            pattern);

    CommandPacket response = new CommandPacket(command, new Object[]
    {
      res.DiskResult(),
      res.BytesProcessed()
    });

    return response;
  }

  /**
   * The value must arrive as a boxed Byte, because it is unboxed before being written to the
   * register.
   */
  private void WriteByte(CommandPacket command) throws CommunicationException {
    Object[] parameters = command.Parameters();

    if (parameters.length != 2) {
      throw new IllegalArgumentException("parameters.length != 2");
    }

    IDERegister reg = (IDERegister) parameters[0];
    byte value = (Byte) parameters[1];

    __DrivesMediator.WriteB(reg, value);
  }

  /**
   * Expects five parallel arrays: start sectors, end sectors, modifiers, timeouts, timeout
   * modifiers. The request packet itself is returned as the reply, so the client gets its own
   * parameters echoed back.
   */
  private CommandPacket MakeFakeBads(CommandPacket command) {
    Object[] parameters = command.Parameters();

    if (parameters.length != 5) {
      throw new IllegalArgumentException("parameters.length != 3");
    }

    long[] startSectors = (long[]) parameters[0];
    long[] endSectors = (long[]) parameters[1];

    boolean[] modifiers = (boolean[]) parameters[2];
    
    long[] timeouts = (long[]) parameters[3];
    boolean[] timeoutModifiers = (boolean[]) parameters[4];
    
    __DrivesMediator.MakeFakeBads(startSectors, endSectors, modifiers, timeouts, timeoutModifiers);

    return command;
  }

  /**
   * Like the other fake-bad switches, replies by echoing the zero-parameter request.
   */
  private CommandPacket ActivateFakeBads(CommandPacket command)
  {
    this.CheckParameters(command, 0);
    __DrivesMediator.ActivateFakeBads();

    return command;
  }

  private CommandPacket DeactivateFakeBads(CommandPacket command)
  {
    this.CheckParameters(command, 0);
    __DrivesMediator.DeactivateFakeBads();

    return command;
  }

  private CommandPacket ClearFakeBads(CommandPacket command)
  {
    this.CheckParameters(command, 0);
    __DrivesMediator.ClearFakeBads();

    return command;
  }
  
  /**
   * Turns on or off the log of the given type; returns nothing, so SSL gets no reply.
   */
  private void SwitchServerLogging(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    AtolaLogType type = (AtolaLogType)parameters[0];
    
    AtolaLogger.SwitchLogging(type);
  }
  
  /**
   * Replies with whether the given log type is currently active, as one boolean.
   */
  private CommandPacket CheckServerLogging(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    AtolaLogType type = (AtolaLogType)parameters[0];
    
    CommandPacket response = new CommandPacket(command, new Object[] { AtolaLogger.IsLoggingNow(type) });
    
    return response;
  }
  
  /**
   * Sent without waiting for an answer, but with throwing enabled, so a broken link raises
   * CommunicationException into the imaging loop.
   */
  public void ImagingBlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long blockReadTime) throws CommunicationException
  {
    CommandPacket packet = new CommandPacket("BP", new Object[] { result, block, isIndentedBlock, blockReadTime });
    SendCommandWithoutAnswerToClient(packet, true);
  }
  
  /**
   * Waits for the client's answer, which paces imaging to the client, but the answer's contents
   * are ignored.
   */
  public void ImagingBlockProcessedWithRemoteTargets(DiskResult result, Block block, boolean isIndentedBlock, long blockReadTime) throws CommunicationException
  {
    CommandPacket packet = new CommandPacket("BPWRT", new Object[] { result, block, isIndentedBlock, blockReadTime });
    SendCommandToClient(packet);
  }
  
  /**
   * Blocks for the client's reply and returns its first parameter as the double-check verdict;
   * DCBP has its own compact encoders in both directions.
   */
  public boolean ImagingDoubleCheckBlockProcessed(DiskResult result, Block block, boolean isIndentedBlock, long blockReadTime) throws CommunicationException
  {
    CommandPacket packet = new CommandPacket("DCBP", new Object[] { result, block, isIndentedBlock, blockReadTime });
    CommandPacket answer = SendCommandToClient(packet);

    return (Boolean)answer.Parameters()[0];
  }
  
  /**
   * Asks the client for the next block and requires an answer with the same command name and
   * exactly one parameter.
   */
  public Block ImagingFindNextBlock(Block currentBlock, boolean isReverseDirection, boolean isPassCheck) throws CommunicationException
  {
    CommandPacket packet = new CommandPacket("FNB", new Object[] { currentBlock, isReverseDirection, isPassCheck });
    CommandPacket answer = SendCommandToClient(packet, true);

    if (answer.Parameters().length != 1)
      throw new IllegalArgumentException("ImagingFindNextBlock: answer.Parameters().length != 1");

    return (Block)answer.Parameters()[0];
  }
  
  /**
   * Sends error results as enum ordinals, so client and server must have the DiskResult constants
   * in the same order; for example, the third constant is sent as 2.
   */
  public boolean ImagingWriteError(Block block, DiskResult[] errorResults) throws CommunicationException
  {
    int[] resultsArray = new int[errorResults.length];
    
    for (int i = 0; i < errorResults.length; i++)
      resultsArray[i] = errorResults[i].ordinal();
    
    CommandPacket packet = new CommandPacket("WE", new Object[]
    {
      block.LBA(),
      block.Count(),
      resultsArray
    });
    
    CommandPacket answer = SendCommandToClient(packet);

    if (answer.Parameters().length != 1)
      throw new IllegalArgumentException("ImagingWriteError: answer.Parameters().length != 1");

    return (Boolean)answer.Parameters()[0];
  }
  
  public void ImagingNotifyGrowingProgress(byte targetNumber, byte progress, long requiredLbCount)
  {
    CommandPacket packet = new CommandPacket("NGP", new Object[] { targetNumber, progress, requiredLbCount });
    SendCommandWithoutAnswerToClient(packet);
  }
  
  /**
   * Sends only the LBA and count of the last block, not the Block object.
   */
  public void OnDirectionChnage(boolean isReverseDirection, Block lastBlockBeforeDirectionChange)
  {
    CommandPacket packet = new CommandPacket("ODC", new Object[] { isReverseDirection, lastBlockBeforeDirectionChange.LBA(), lastBlockBeforeDirectionChange.Count() });
    SendCommandWithoutAnswerToClient(packet);
  }
  
  /**
   * Sends all fifteen pass values in this exact order for the OPTNP encoder, waits for the answer,
   * and ignores a lost connection.
   */
  public void OnProceedToNextPass(int maxBlockSize, int timeOut, int ioMode, int jumpSectors, boolean isReverseDirection, boolean disableReadLookahead, int consecutivePowerCycles, int consecutiveErrors, int resetCount, int powerCycleCount, int passNumber, long cursorLba, long cursorLbCount, long lastBlockBeforeDirectionChangeLba, long lastBlockBeforeDirectionChangeLbCount)
  {
    CommandPacket packet = new CommandPacket("OPTNP", new Object[] { maxBlockSize, timeOut, ioMode, jumpSectors, isReverseDirection, disableReadLookahead, consecutivePowerCycles, consecutiveErrors, resetCount, powerCycleCount, passNumber, cursorLba, cursorLbCount, lastBlockBeforeDirectionChangeLba, lastBlockBeforeDirectionChangeLbCount });
    
    try {
      SendCommandToClient(packet);
    }catch (CommunicationException ce)
    {
      
    }
  }
  
  /**
   * Waits for a matching-name answer, but a lost connection is ignored, so finishing never fails
   * on the server side.
   */
  public void ImagingFinished(IntermediateType additionalInformation)
  {
    try
    {
      SendCommandToClient(new CommandPacket("IF", new Object[] { additionalInformation }), true);
    }
    catch (CommunicationException ce)
    {
      
    }
  }
  
  public void ImagingIsSectorProcessed(long lba, boolean waitProcessing)
  {
    try
    {
      SendCommandToClient(new CommandPacket("IISP", new Object[] { lba, waitProcessing }));
    }
    catch (CommunicationException ce)
    {
      
    }
  }
  
  private CommandPacket ImagingFlushLogs(CommandPacket command)
  {
    IntermediateResult[] logs = UnitCore.Instance().ImagingFlushLogs();
    
    return new CommandPacket(command, new Object[] { logs });
  }
  
  /**
   * The client must answer with one DiskResult array; any other count throws
   * IllegalArgumentException.
   */
  public DiskResult[] WriteRemoteTargets(Block block) throws CommunicationException
  {
    CommandPacket answer = SendCommandToClient(new CommandPacket("WRT", new Object[] { block }));

    if (answer.Parameters().length != 1)
      throw new IllegalArgumentException("WriteRemoteTargets: answer.Parameters().length != 1");

    return (DiskResult[])answer.Parameters()[0];
  }
  
  
  
  /**
   * Sets the family on the mediator's current device, which Route selected from the packet;
   * returns nothing, so SDF gets no reply.
   */
  private void SetDeviceFamily(CommandPacket command)
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != 1) {
      throw new IllegalArgumentException("parameters.length != 1");
    }

    DriveFamily family = (DriveFamily) parameters[0];
    
    __DrivesMediator.CurrentDevice().SetFamily(family);
  }
  
  /**
   * The reply holds null when the current device does not implement ISmartSupportedDevice.
   */
  private CommandPacket GetSmartTableHolder(CommandPacket command)
  {
    SmartTableHolder smartHolder = null;
    ATADevice device = __DrivesMediator.CurrentDevice();
    
    if (device instanceof ISmartSupportedDevice)
      smartHolder = SmartTableHolder.CreateForDisk((ISmartSupportedDevice)device);
    
    CommandPacket response = new CommandPacket(command, new Object[] { smartHolder });
    
    return response;
  }
  
  /**
   * Reads the first parameter without a count check, so an empty request throws
   * ArrayIndexOutOfBoundsException, which Route reports. The name stays an empty string unless the
   * current device is an ATADisk.
   */
  private CommandPacket GetSmartAttributeName(CommandPacket command)
  {
    int attributeId = (int)command.Parameters()[0];
    
    String result = "";
    
   if ((__DrivesMediator.CurrentDevice() instanceof ATADisk))   
   {
     result = __DrivesMediator.CurrentDisk().SmartAttributeName(attributeId);
   }
   
   CommandPacket response = new CommandPacket(command, new Object[] { result });
   
   return response;
  }


  
  private CommandPacket ImagingManualJump(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 2);
    
    long jumpLba = (long)parameters[0];
    // The pass number must arrive as a boxed Byte for this cast.
    byte passNumber = (byte)parameters[1];
    
    UnitCore.Instance().ManualJump(jumpLba, passNumber);
    
    return new CommandPacket(command, new Object[0]);
  }
  
  /**
   * Decodes the script text from UTF-8 and starts it as a worker on the currently selected disk;
   * the reply is sent once the worker has been handed to the core.
   */
  private CommandPacket StartScript(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);

    byte[] scriptBytes = (byte[])parameters[0];
    String scriptCode = new String(scriptBytes, Charset.forName("UTF-8"));
    
    ScriptWorker worker = new ScriptWorker(__DrivesMediator.CurrentDisk(), scriptCode);
    
    UnitCore.Instance().StartWorker(worker);
    
    return new CommandPacket(command, new Object[0]);
  }
  
  /**
   * Parallel arrays: keys[i] pairs with values[i]; both go to the script string table unchanged.
   */
  private CommandPacket LoadStrings(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 2);
    
    String[] keys = (String[])parameters[0];
    String[] values = (String[])parameters[1];
    
    ScriptEngineStrings.Add(keys, values);
    
    return new CommandPacket(command, new Object[0]);
  }
  
  /**
   * The one parameter must be a boxed Character; it becomes the number delimiter for scripts.
   */
  private CommandPacket SetNumberFormat(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    char numberDelimiter = (char)parameters[0];
    
    ScriptHelper.SetNumberFormat(numberDelimiter);
    
    return new CommandPacket(command, new Object[0]);
  }
  
  private CommandPacket GetScriptLog(CommandPacket command)
  {
    ScriptLog log = UnitCore.Instance().GetScriptLog();
    
    return new CommandPacket(command, new Object[] { log }); 
  }
  
  /**
   * Takes no parameters and is not checked for any; it relies on an earlier IP request having
   * prepared the imaging settings.
   */
  private CommandPacket StartImaging(CommandPacket command)
  {
    UnitCore.Instance().StartImaging();
    
    return new CommandPacket(command, new Object[0]); 
  }
  
  private CommandPacket ImagingPrepare(CommandPacket command) throws Exception
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    Settings settings = (Settings)parameters[0];
    
    UnitCore.Instance().ImagingPrepare(settings);
    
    return new CommandPacket(command, new Object[0]);
  }
  
  private CommandPacket ImagingPause(CommandPacket command) throws Exception
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    boolean pause = (boolean)parameters[0];
    
    UnitCore.Instance().ImagingPause(pause);
    
    return new CommandPacket(command, new Object[0]);
  }
  
  private CommandPacket ImagingApplySettingsOnServer(CommandPacket command) throws Exception
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    Settings settings = (Settings)parameters[0];
    
    UnitCore.Instance().ImagingApplySettingsOnServer(settings);
    
    return new CommandPacket(command, new Object[0]);
  }
  
  private CommandPacket ImagingGetSpeedStats(CommandPacket command)
  {
    RemoteSpeedStats[] stats = UnitCore.Instance().ImagingGetSpeedStats();
    
    return new CommandPacket(command, new Object[] { stats });
  }
  
  private CommandPacket ImagingBeginStop(CommandPacket command) throws Exception
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("ImagingBeginStop Error: parameters.length != 0");
    }

    UnitCore.Instance().ImagingBeginStop();

    return new CommandPacket(command, new Object[0]);
  }
  
  /**
   * Re-probes the Ethernet interfaces, then pipes ifconfig through grep for that interface and
   * prints the fifth field with awk; the shell output string is returned as the MAC address
   * unchanged.
   */
  private CommandPacket MacAddressOfEthernetCard(CommandPacket command) throws Exception
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopWorker Error: parameters.length != 0");
    }
    
    String eth = FindUsedEthernetDevice();
    
    String ifconfig = "ifconfig | grep " + eth + " | awk {' print $5 }'";
    String macAddress = ScriptHelper.RunShellCommand(ifconfig);
    
    CommandPacket response = new CommandPacket(command, new Object[] { macAddress });

    return response;
  }
  
  private CommandPacket StopWorker(CommandPacket command) throws Exception
  {
    Object[] parameters = command.Parameters();

    if (parameters.length != 0) {
      throw new IllegalArgumentException("StopWorker Error: parameters.length != 0");
    }

    UnitCore.Instance().StopWorker();

    return new CommandPacket(command, new Object[0]);
  }
  
  private CommandPacket WriteSectorDirect(CommandPacket command)
  {
    Object[] parameters = this.CheckParameters(command, 1);
    
    byte[] sectorData = (byte[])parameters[0];
    
    int result = __DrivesMediator.WriteSectorDirect(sectorData);
    
    CommandPacket response = new CommandPacket(command, new Object[]  { result });

    return response;
  }

  private void WriteWord(CommandPacket command) throws CommunicationException {
    Object[] parameters = command.Parameters();

    if (parameters.length != 2) {
      throw new IllegalArgumentException("parameters.length != 2");
    }

    IDERegister reg = (IDERegister) parameters[0];
    short value = (Short) parameters[1];

    __DrivesMediator.WriteW(reg, value);
  }

  /**
   * Returns the random buffer filled in the constructor.
   */
  private CommandPacket JustSendBytes(CommandPacket command) {
    this.CheckParameters(command, 0);

    return new CommandPacket(command, new Object[]
    {
      __InternalByteData
    });
  }

  /**
   * Reports received data to the client as a CDR notification addressed to indexes 0, 0, 0 with no
   * parameters.
   */
  @Override
  public void DataReceived() {
    CommandPacket command = new CommandPacket("CDR", (byte) 0, (byte) 0, (byte) 0, false, new Object[0]);
    this.Notify(command);
  }

  public void SendQuickCommand(RequestResponseLink requestResponseLink) {
    if (requestResponseLink == null) {
      throw new IllegalArgumentException("requestResponseLink");
    }

    TcpPacketManager.Instance().SendQuickCommand(requestResponseLink);
  }

  public void SendQuickCommandToGPIO(RequestResponseLink requestResponseLink) {
    if (requestResponseLink == null) {
      throw new IllegalArgumentException("requestResponseLink");
    }

    TcpPacketManager.Instance().SendQuickCommandToGPIO(requestResponseLink);
  }

  /**
   * The adapter is borrowed only for the conversion and returned before the link is sent, so it is
   * back in the pool while the network write runs.
   */
  public void Send(CommandPacket command, RequestResponseLink requestResponseLink) {
    if (requestResponseLink == null) {
      throw new IllegalArgumentException("requestResponseLink");
    }

    if (command == null) {
      throw new IllegalArgumentException("command");
    }

    CommandPacketAdapter adapter = __AdapterPool.Allocate();
    DataPacket dataPacket = adapter.TransformToDataPacket(command);
    __AdapterPool.Free(adapter);

    requestResponseLink.SetResponsePacket(dataPacket);

    TcpPacketManager.Instance().Send(requestResponseLink);
  }

  /**
   * Uses the shared information adapter instead of the pool, so information replies are converted
   * one at a time through a single instance.
   */
  public void SendInformation(CommandPacket command, RequestResponseLink requestResponseLink) {
    if (requestResponseLink == null) {
      throw new IllegalArgumentException("requestResponseLink");
    }

    if (command == null) {
      throw new IllegalArgumentException("command");
    }

    DataPacket dataPacket = __InformationAdapter.TransformToDataPacket(command);
    requestResponseLink.SetResponsePacket(dataPacket);

    TcpPacketManager.Instance().SendInformation(requestResponseLink);
  }

  public void SendToGPIO(CommandPacket command, RequestResponseLink requestResponseLink) {
    if (requestResponseLink == null) {
      throw new IllegalArgumentException("requestResponseLink");
    }

    if (command == null) {
      throw new IllegalArgumentException("command");
    }

    CommandPacketAdapter adapter = __AdapterPool.Allocate();
    DataPacket dataPacket = adapter.TransformToDataPacket(command);
    __AdapterPool.Free(adapter);

    requestResponseLink.SetResponsePacket(dataPacket);
    TcpPacketManager.Instance().SendToGPIO(requestResponseLink);
  }

  public void Notify(CommandPacket command) {
    if (command == null) {
      throw new IllegalArgumentException("command");
    }

    // All notifications go through one shared adapter; DataReceived is one of the callers.
    DataPacket dataPacket = __NotifyAdapter.TransformToDataPacket(command);

    TcpPacketManager.Instance().Notify(dataPacket);
  }

  /**
   * Encodes with TransformResponseToBytes, so the same name-specific encoders apply, but through
   * the single large-channel serializer.
   */
  public void SendToLargeChannel(CommandPacket commandPacket) {
    if (commandPacket == null) {
      throw new IllegalArgumentException("commandPacket");
    }

    ByteArrayList data = TransformResponseToBytes(commandPacket, __LargeSerializer);
    TcpPacketManager.Instance().SendQuickCommandToLarge(data);
  }

  /**
   * Hands the buffer and block to the LargeDataSender thread and returns at once; Received takes
   * the buffer first.
   */
  public void SendToLargeDataSenderAsync(Block block, CopyBuffer buffer) {
    __LargeDataSender.Received(buffer, block);
  }

  /**
   * Routing and sending are guarded separately. A routing failure becomes an error packet that is
   * then sent normally; a send failure is logged and one error packet is sent in its place. If
   * that second send also throws, the exception leaves this method.
   */
  public void CommandReceived(CommandReceivedEventObject eventObject) {
    if (eventObject == null) {
      throw new IllegalArgumentException("eventObject");
    }

    if (eventObject.GetDataPacket() == null) {
      throw new IllegalArgumentException("eventObject.GetDataPacket()");
    }

    DataPacket dataPacket = eventObject.GetDataPacket();

    CommandPacket command = null;
    CommandPacket response = null;

    try {
      CommandPacketAdapter adapter = __AdapterPool.Allocate();
      // The adapter is freed right after decoding, so it is not held while the command runs.
      command = adapter.TransformToCommandPacket(dataPacket);
      __AdapterPool.Free(adapter);

      response = Route(command);
    } catch (Exception e) {
      AtolaLogger.WriteError(e);

      response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
              command.DeviceIndex(), true, new Object[]
              {
                e.toString()
              });
    }

    try
    {
      SendResponse(response, command, eventObject);
    }
    catch (Exception e)
    {
      AtolaLogger.WriteError(e);

      response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
              command.DeviceIndex(), true, new Object[]
              {
                e.toString()
              });
 
      SendResponse(response, command, eventObject);
    }
  }

  /**
   * Same two-stage error handling as CommandReceived, but using the shared information adapter and
   * SendInformation. A null response is skipped in the first send, while the error retry always
   * sends.
   */
  public void InformationRequestReceived(CommandReceivedEventObject eventObject) {
    if (eventObject == null) {
      throw new IllegalArgumentException("eventObject");
    }

    if (eventObject.GetDataPacket() == null) {
      throw new IllegalArgumentException("eventObject.GetDataPacket()");
    }

    DataPacket dataPacket = eventObject.GetDataPacket();

    CommandPacket command = null;
    CommandPacket response = null;

    try {
      command = __InformationAdapter.TransformToCommandPacket(dataPacket);
      response = Route(command);
    } catch (Exception e) {
      AtolaLogger.WriteError(e);

      response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
              command.DeviceIndex(), true, new Object[]
              {
                e.toString()
              });
    }

    try {
      if (response != null) {
        SendInformation(response, eventObject.RequestResponseLink());
      }
    } catch (Exception e) {
      AtolaLogger.WriteError(e);

      response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
              command.DeviceIndex(), true, new Object[]
              {
                e.toString()
              });

      SendInformation(response, eventObject.RequestResponseLink());
    }

  }

  /**
   * Returns false without sending anything when the name has no quick decoder here, which tells
   * the caller this path did not handle it; every handled name returns true, even when the reply
   * fails. Each name group selects the decoder that matches its binary layout, and the response is
   * encoded with the same serializer the event supplied.
   */
  public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject) {
    if (eventObject == null) {
      throw new IllegalArgumentException("eventObject");
    }

    String commandName = eventObject.Command();
    byte[] byteData = eventObject.ByteData();
    QuickCommandSerializer serializer = (QuickCommandSerializer) eventObject.Serializer();

    boolean result = true;

    CommandPacket command = null;
    ByteArrayList responseData = null;
    CommandPacket response = null;

    try {
      // Overridden names are decoded and run entirely by the other router; a result that is not
      // exactly a CommandPacket leaves the response null, so nothing is sent back.
      if (OtherRouter != null && OtherRouter.IsCommandOverriden(commandName))
      {
        command = OtherRouter.QuickCommandDeserialize(commandName, byteData);
        
        Object otherResult = OtherRouter.Route(command);
        
        if (otherResult != null)
        {
          if (otherResult.getClass().equals(CommandPacket.class))
            response = (CommandPacket)otherResult;
        }
      }
      else if (commandName.equals("F_FE_R") 
              || commandName.equals("MS_FR")
              || commandName.equals("F_SF_R") 
              || commandName.equals("F_COMP_R")
              || commandName.equals("F_CALC_HASH_RES") 
              || commandName.equals("JSB")
              || commandName.equals("FLUSH_WW_RES") 
              || commandName.equals("GLSFHV")
              || commandName.equals("MS_END")
              || commandName.equals("IFL")
              || commandName.equals("SGCCS")
              || commandName.equals("S_GL")) {
        // These names carry no parameters in quick form, so only the header is decoded before
        // routing.
        command = serializer.TransformToCommandWithoutParameters(byteData);

        response = Route(command);
      } else if (commandName.equals("SVC")) {
        command = serializer.TransformBytesToVerifyCommand(byteData);

        response = Route(command);
      } else if (commandName.equals("2")) {
        command = serializer.TransformBytesToReadTimeoutCommand(byteData);

        response = Route(command);
      } else if (commandName.equals("9")) {
        command = serializer.TransformBytesToWriteCommand(byteData);

        response = Route(command);
      } else if (commandName.equals("PBIWQ")) {
        // PBIWQ shares the write command decoder because both carry data, LBA and sector count in
        // the same layout.
        command = serializer.TransformBytesToWriteCommand(byteData);

        response = Route(command);
      } else if (commandName.equals("GR")) {
        command = serializer.TransformBytesTGPIOCommand(byteData);
        response = Route(command);
      } else if (commandName.equals("GW")) {
        command = serializer.TransformBytesTGPIOCommand(byteData);
        response = Route(command);
      } else if (commandName.equals("LFOT")) {
        command = serializer.TransformToCommandWithoutParameters(byteData);

        response = Route(command);
      } else if (commandName.equals("COPFOT") || commandName.equals("OEFOT") || commandName.equals("CFOTC")) {
        command = serializer.TransformBytesToFileOnTargetCommands(byteData);
        response = Route(command);
      } else if (commandName.equals("GSFM") || commandName.equals("RS") || commandName.equals("RSI"))  {
        command = serializer.TransformBytesToOneOfReadStatusCommands(byteData);
        response = Route(command);

        // A status reply is reduced from one ATAStatus object to two bytes, status then error.
        // Error packets skip this step and keep their text parameter.
        if (!response.IsException()) {
          ATAStatus status = (ATAStatus) response.Parameters()[0];

          if (response.Parameters().length != 1) {
            throw new CommunicationException("QuickCommandReceived - " + commandName
                    + ": command.Parameters().length != 1");
          }

          response = new CommandPacket(response, new Object[]
          {
            status.StatusByte(),
            status.ErrorByte()
          });
        }
      } else if (commandName.equals("PAC") || commandName.equals("PAC48") ) {
        command = serializer.TransformBytesToProcessAtaCommand(byteData, true);
        response = Route(command);
      } else if (commandName.equals("PACWUTS")) {
        command = serializer.TransformBytesToProcessAtaCommand(byteData, false);
        response = Route(command);
      } else if (commandName.equals("CBWP")) {
        command = serializer.TransformBytesToCompareBlocksWithPattern(byteData);

        response = Route(command);
      } else if (commandName.equals("SEWP")) {
        command = serializer.TransformBytesToEraseWithPatternCommand(byteData);

        response = Route(command);
      } else if (commandName.equals("MS_START")) {
        command = serializer.TransformBytesToMediaScanStartCommand(byteData);

        response = Route(command);
      } else
        return false;

      if (response != null) {
        responseData = TransformResponseToBytes(response, serializer);
      }
    } catch (Exception e) {
      AtolaLogger.WriteError(e);
      // If decoding failed before a packet existed, a placeholder with the received name and
      // default indexes is built so the error reply can still carry that name.
      if (command == null)
        command = new CommandPacket(commandName, new Object[0]);

      response = new CommandPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
              command.DeviceIndex(), true, new Object[]
              {
                e.toString()
              });

      responseData = TransformResponseToBytes(response, serializer);
    }

    if (responseData != null) {
      RequestResponseLink requestResponseLink = eventObject.RequestResponseLink();
      requestResponseLink.SetResponse(responseData);

      // GR and GW replies return on the GPIO link; every other quick reply uses the normal quick
      // link.
      if (IsGPIOCommand(commandName)) {
        SendQuickCommandToGPIO(requestResponseLink);
      } else {
        SendQuickCommand(requestResponseLink);
      }
    }

    return result;
  }

  /**
   * Only GR, GW, GBO and GEO count as GPIO commands; these names choose the GPIO send path and
   * skip device selection in Route. A null or empty name throws.
   */
  public final boolean IsGPIOCommand(String commandName) {
    if (commandName == null || commandName.length() == 0) {
      throw new IllegalArgumentException("commandName");
    }

    return (commandName.equals("GR") || commandName.equals("GW") || commandName.equals("GBO") || commandName.equals("GEO"));
  }

  /**
   * Only AO and CAO count; a null or empty name throws, as in IsGPIOCommand.
   */
  public final boolean IsNotifyCommand(String commandName) {
    if (commandName == null || commandName.length() == 0) {
      throw new IllegalArgumentException("commandName");
    }

    return (commandName.equals("AO") || commandName.equals("CAO"));
  }

  /**
   * Public and mutable, so it can be replaced after construction; Route and QuickCommandReceived
   * read it on every call.
   */
  public IOtherCommandPacketRouter OtherRouter;
  
  /**
   * Stops the sender thread first, then TCP and GPIO; the multicast thread and serial mediator are
   * null-checked because the constructor can leave them null after a caught failure.
   */
  public void Stop() {
    __LargeDataSender.Stop();
    TcpPacketManager.Instance().Stop();
    GPIOMediator.Instance().Stop();

    if (__MulticastThread != null) {
      __MulticastThread.Stop();
    }

    if (__SerialPortMediator != null) {
      __SerialPortMediator.Stop();
    }
  }

  public boolean IsInitialized() {
    return __IsInitialized;
  }

  public GPIOMediator GPIOMediator() {
    return GPIOMediator.Instance();
  }

  /**
   * Passes the connection event to the mediator; this router keeps no connection state of its own.
   */
  public void ConnectionEstablished() {
    __DrivesMediator.OnConnectionEstablished();
  }

  /**
   * Filled once with random bytes in the constructor and sent unchanged for every JSB request.
   */
  private byte[] __InternalByteData;

}
