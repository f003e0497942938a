/*
 * Holds the app's record of the on-board computer (OBC) linked to this device: its ids, vehicle
 * name, association and connection times, motion state, the last AVLS and information entries, and
 * a key/value configuration store. toInitString and fromInitStrings save and restore most of this
 * state as one string, and restoring can also select, connect or disconnect the matching IObc
 * through IObcManager. setConnected is the hub for connection changes: it updates motion and
 * user-list state, sends any pending driver association, and publishes the change both on the
 * pub/sub bus and on the IPC EventBus. Pending driver-association work is tracked by a generation
 * counter so that a sender clears the request only if nothing newer was queued meanwhile.
 */
package com.pelrarel.ignition.common.obc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.AvlsObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleConnectionStatus;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.MotionStateChangeEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleConnectionStatusChangedEventData;
import com.pelrarel.ignition.common.messaging.AutoFieldDataManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkedObc
{
  /**
   * Name of the private SharedPreferences file that backs mObcConfiguration; the INIT_STR_* keys
   * below are parameter names inside the init string.
   */
  private static final String INIT_STR_OBC_CONFIGURATION = "LinkedRelayConfiguration";

  private static final String INIT_STR_TELEMATICS_DEVICE_TYPE = "TelematicsDeviceType";
  private static final String INIT_STR_OBC_DEVICE_ID         = "rt";
  private static final String INIT_STR_VEHICLE_NAME         = "trc";
  private static final String INIT_STR_SERIAL_NUMBER        = "rtsn";
  private static final String INIT_STR_DRIVER_ID            = "did";
  private static final String INIT_STR_ACTIVE_TIME          = "atime";
  private static final String INIT_STR_ASSOCIATION_TIME     = "prtime";
  private static final String INIT_STR_DISASSOCIATION_TIME  = "potime";
  private static final String INIT_STR_IS_CONNECTED         = "isConn";
  private static final String INIT_STR_FIRST_DISCONNECT_TIME = "futime";
  private static final String INIT_STR_LAST_UPDATE_TIME = "updatetime";
  private static final String INIT_STR_IS_ASSOCIATED_TO_DRIVER = "associated";
  private static final String INIT_STR_IS_ASSOCIATED_TO_DEVICE = "associatedDevice";
  private static final String INIT_STR_BLACKBOX_ADDRESS = "amgc";
  private static final String INIT_STR_DATA_LAST_AVLDATA = "lastAVLdata";
  private static final String INIT_STR_DATA_INFO_OBC_ENTRY = "infoRelayEntry";
  
  
   /**
    * Threshold for the main processor version in getFileTransferReadCapable, compared after the
    * dots are removed from the version string.
    */
   private static final Long CAPABLE_OF_FILE_TRANSFER = 4600350000L; 
  

   private final Context mApplicationContext;
   private final IPubSub mPubSub;
   private final IObcManager mObcManager;
   private final Config mConfig;
   private boolean mDisconnectedFirstTime;

  private static final String LOG_TAG = LinkedObc.class.getSimpleName();
  private String mLinkedObcDeviceId = "";
  private String mLinkedVehicleName = "";
  private String mSerialNumber;
  private DTDateTime mActiveTime;
  private DTDateTime mAssociationTime;
  private DTDateTime mDisassociationTime;
  /**
   * Volatile because the connection flag is read by isConnected and isUnconnectedForSeconds while
   * setConnected may change it.
   */
  private volatile boolean    mConnected;
  private boolean             mIsVehicleInMotion;
  private String              mDriverId;
  private boolean             mAssociatedToDriver = false;
  private boolean             mAssociatedToDevice = false;
  private boolean             mNeedsConfigUpdate;
  private DTDateTime          mFirstUnconnectedTime;
  private DTDateTime          mLastUpdateTime;
  private ObcForceStopStatus  mObcForceStopStatus;
  private AvlsObcEntry        mLastObcAvls;
  private InfoObcEntry        mInfoObcEntry;

  /**
   * Its host mode selects how isEldCapable and isEldVehicle treat a missing information entry.
   */
  private final HOSModule mHosModule;
  /**
   * These three fields are read and written only inside synchronized methods, so the flag pair and
   * generation always change together.
   */
  private boolean mDriverAssociationCommandNeeded;
  private boolean mDriverAssociationRecoveryRefreshOnly;
  private long mDriverAssociationCommandGeneration;
   
  // BlackBox Support
  private String mBlackBoxAddress = "";

  // Encoded configuration entries read from OBC Configuration IDs response
  private final SharedPreferences mObcConfiguration = IgnitionApp.getContext().getSharedPreferences(INIT_STR_OBC_CONFIGURATION, Context.MODE_PRIVATE);
  
  /**
   * Stays Unknown until fromInitStrings or setTelematicsDeviceType sets it.
   */
  private IObc.TelematicsDeviceType mTelematicsDeviceType = IObc.TelematicsDeviceType.Unknown;

  /**
   * Immutable snapshot of the pending driver-association flags and generation, taken under the
   * lock so a caller can act on it and later clear it with clearDriverAssociationCommandIfCurrent.
   */
  public static final class DriverAssociationPendingState
  {
    private final boolean mNeeded;
    private final boolean mRecoveryRefreshOnly;
    private final long mGeneration;

    public DriverAssociationPendingState(boolean needed, boolean recoveryRefreshOnly, long generation)
    {
      mNeeded = needed;
      mRecoveryRefreshOnly = recoveryRefreshOnly;
      mGeneration = generation;
    }

    public boolean isNeeded() { return mNeeded; }
    public boolean isRecoveryRefreshOnly() { return mRecoveryRefreshOnly; }
    public long getGeneration() { return mGeneration; }
  }

  /**
   * Dependencies come from the IoC container, so it must be set up before construction.
   */
  public LinkedObc()
  { 
    IPortableIoC ioc = Container.getInstance();
   
    mPubSub = ioc.resolve(IPubSub.class);
    mObcManager = ioc.resolve(IObcManager.class);
    mApplicationContext = ioc.resolve(Context.class);
    mConfig = Config.getInstance();
    mHosModule = mConfig.getHosModule();
    // A new instance starts with a driver-association command pending, so the first connection
    // sends the association state.
    mDriverAssociationCommandNeeded = true;
    // Starts a background thread; mLastObcAvls may still be null for a short while after the
    // constructor returns.
    resumeRtAVLS();
  }

  /**
   * Parses a "key=value;key=value" string into a map. Entries with no "=", with more than one "=",
   * or with an empty key or value are dropped. For example "a=1;b=;c=2=3;d=4" gives {a=1, d=4},
   * because "b=" splits to a single element and "c=2=3" to three. A later duplicate key overwrites
   * the earlier one.
   */
  public static Map<String, String> parseObcConfig(String pObcConfig)
  {
    Map<String, String> values = new HashMap<>();

    if (StringUtils.isEmpty(pObcConfig) == false)
    {
      String[] entries = pObcConfig.split(";");
      for (String entry : entries)
      {
        if (StringUtils.isEmpty(entry) == false)
        {
          String[] keyValue = entry.split("=");

          if (keyValue.length == 2)
          {
            String key   = keyValue[0];
            String value = keyValue[1];

            if ((StringUtils.isEmpty(key) == false) && (StringUtils.isEmpty(value) == false))
            {
              values.put(key, value);
            }
          }
        }
      }
    }

    return values;
  }
  
  public String getObcDeviceId()
  {
    return StringUtils.notNullStr(mLinkedObcDeviceId);
  }

  public void registerObc(String pDeviceId)
  {
    registerObc(pDeviceId, null);
  }

  /**
   * Linking a new device clears the session times, motion flag and all stored configuration
   * entries first. This happens even when the id and name are unchanged.
   */
  public void registerObc(String pDeviceId, String pVehicleName)
  {
    mActiveTime             = null;
    mAssociationTime        = null;
    mDisassociationTime     = null;
    mIsVehicleInMotion      = false;
    clearConfigurationEntries();

    // An empty id means unlink: serial, id and name are blanked. Without a name, one is looked up
    // from the fleet by device id.
    if (StringUtils.isEmpty(pDeviceId))
    {
      mSerialNumber           = "";
      mLinkedObcDeviceId    = "";
      pVehicleName           = "";
    }
    else if (StringUtils.hasContent(pVehicleName) == false)
    {
      pVehicleName = Fleet.getInstance().getTractorName(pDeviceId);
    }

    // State changes only if the id or the name differs. Only a new id also clears the global AVL
    // queue and the serial number, so queued positions from the old device are not kept.
    if (mLinkedObcDeviceId.equals(pDeviceId) == false || mLinkedVehicleName.equals(pVehicleName) == false)
    {
      if (mLinkedObcDeviceId.equals(pDeviceId) == false)
      {
        IgnitionGlobals.getAvlQueue().clear();
        mSerialNumber = "";
      }

      mLinkedObcDeviceId = pDeviceId;
      setVehicleName(pVehicleName);
    }
  }

  public boolean hasLinkedObc()
  {
    return StringUtils.hasContent(mLinkedObcDeviceId);
  }

  public String getVehicleName()
  {
    return mLinkedVehicleName;
  }

  /**
   * Null is stored as an empty string, and the same value is pushed to the automatic
   * "AutomaticVehicle" field.
   */
  public void setVehicleName(String vehicleName) {
    mLinkedVehicleName = StringUtils.notNullStr(vehicleName);
    AutoFieldDataManager.getInstance().setAutoFieldValue("AutomaticVehicle", mLinkedVehicleName);
  }

  public boolean isVehicleInMotion() {
    return mIsVehicleInMotion;
  }
  
  /**
   * Repeated calls with the same value do nothing. Only a real change is logged and published,
   * both as VehicleMotionStateChanged on the pub/sub bus and as MotionStateChange on the IPC
   * EventBus.
   */
  public void setVehicleInMotion(boolean v) {
    if (mIsVehicleInMotion == v) {
      return;
    }
    
    Logger.get().z(LOG_TAG, String.format("setVehicleInMotion(%1$b): vehicle motion state changed",v));
    mIsVehicleInMotion = v;

    VehicleMotionStateChanged vmsc = new VehicleMotionStateChanged(mIsVehicleInMotion, DTDateTime.now());
    mPubSub.post(vmsc);

    MotionStateChangeEventData eventData = new MotionStateChangeEventData(mIsVehicleInMotion);
    com.pelrarel.ignition.common.ipcevent.EventBus.publish(BusEvent.MotionStateChange, eventData);
  }

  public String getDriverId()
  {
    return mDriverId;
  }
  
  public void setDriverId(String value)
  {
    mDriverId = value;
  }
  
  /**
   * Serializes state as key/value parameters for fromInitStrings. Null times are written as empty
   * strings, and fromInitStrings skips those keys.
   */
  public String toInitString()
  {
    StringBuilder initString = new StringBuilder();
    StringUtils.appendParameter(initString, INIT_STR_DRIVER_ID,            getDriverId());
    StringUtils.appendParameter(initString, INIT_STR_OBC_DEVICE_ID,        getObcDeviceId());
    StringUtils.appendParameter(initString, INIT_STR_VEHICLE_NAME,         getVehicleName());
    StringUtils.appendParameter(initString, INIT_STR_SERIAL_NUMBER,        getSerialNumber());
    StringUtils.appendParameter(initString, INIT_STR_ACTIVE_TIME,          getActiveTime() == null ? "" : getActiveTime().toString());
    StringUtils.appendParameter(initString, INIT_STR_ASSOCIATION_TIME,     getAssociationTime() == null ? "" : getAssociationTime().toString());
    StringUtils.appendParameter(initString, INIT_STR_DISASSOCIATION_TIME,  getDisassociationTime() == null ? "" : getDisassociationTime().toString());
    StringUtils.appendParameter(initString, INIT_STR_IS_CONNECTED,         isConnected());
    StringUtils.appendParameter(initString, INIT_STR_FIRST_DISCONNECT_TIME,         mFirstUnconnectedTime == null ? "" : mFirstUnconnectedTime.toString());
    StringUtils.appendParameter(initString, INIT_STR_LAST_UPDATE_TIME,         mLastUpdateTime == null ? "" : mLastUpdateTime.toString());
    StringUtils.appendParameter(initString, INIT_STR_IS_ASSOCIATED_TO_DRIVER,         mAssociatedToDriver);
    StringUtils.appendParameter(initString, INIT_STR_IS_ASSOCIATED_TO_DEVICE,         mAssociatedToDevice);
    StringUtils.appendParameter(initString, INIT_STR_BLACKBOX_ADDRESS,     mBlackBoxAddress);
    StringUtils.appendParameter(initString, INIT_STR_TELEMATICS_DEVICE_TYPE, mTelematicsDeviceType.toString());

    return initString.toString();
  }

  /**
   * Restores state written by toInitString. registerObc runs first because it resets the times and
   * configuration that the following lines then fill in again. Any exception ends the restore
   * partway through and is only logged with the whole input string.
   */
  public void fromInitStrings(String value)
  {
    try
    {
      registerObc(StringUtils.getParseValue(value, INIT_STR_OBC_DEVICE_ID, ""));

      // Overrides the name that registerObc may have looked up from the fleet with the saved one,
      // even when the saved name is empty.
      setVehicleName(StringUtils.getParseValue(value, INIT_STR_VEHICLE_NAME, ""));

      setSerialNumber(StringUtils.getParseValue(value, INIT_STR_SERIAL_NUMBER, ""));

      mDriverId = StringUtils.getParseValue(value, INIT_STR_DRIVER_ID, "");

      if (StringUtils.hasContent(StringUtils.getParseValue(value, INIT_STR_ACTIVE_TIME, "")))
      {
        // The value from now() is only a holder: fromString overwrites it, and the field is
        // assigned only if parsing succeeds, so an unparsable time leaves the field null as
        // registerObc left it.
        DTDateTime dateTime = DTDateTime.now();
        if (dateTime.fromString(StringUtils.getParseValue(value, INIT_STR_ACTIVE_TIME, "")))
              mActiveTime = dateTime;
      }

      if (StringUtils.hasContent(StringUtils.getParseValue(value, INIT_STR_ASSOCIATION_TIME, "")))
      {
        DTDateTime dateTime = DTDateTime.now();
        if (dateTime.fromString(StringUtils.getParseValue(value, INIT_STR_ASSOCIATION_TIME, "")))
          mAssociationTime = dateTime;
      }

      if (StringUtils.hasContent(StringUtils.getParseValue(value, INIT_STR_DISASSOCIATION_TIME, "")))
      {
        DTDateTime tmpDateTime = DTDateTime.now();
        if (tmpDateTime.fromString(StringUtils.getParseValue(value, INIT_STR_DISASSOCIATION_TIME, "")))
          mDisassociationTime = tmpDateTime;
      }

      boolean isConnected = StringUtils.getParseValue(value, INIT_STR_IS_CONNECTED, false);
      // Goes through setConnected instead of assigning the field, so restoring a true value runs
      // the full connect path and publishes events, as it does at runtime.
      setConnected(isConnected);

      String szVal = StringUtils.getParseValue(value, INIT_STR_FIRST_DISCONNECT_TIME, "");
      if(StringUtils.hasContent(szVal))
      {
        DTDateTime dateTime = DTDateTime.now();
        if(dateTime.fromString(szVal)) {
          mFirstUnconnectedTime = dateTime;
        }
      }

      szVal = StringUtils.getParseValue(value, INIT_STR_LAST_UPDATE_TIME, "");
      if(StringUtils.hasContent(szVal))
      {
        DTDateTime dateTime = DTDateTime.now();
        if(dateTime.fromString(szVal)) {
          mLastUpdateTime = dateTime;
        }
      }

      //Device association state
      mAssociatedToDevice = StringUtils.getParseValue(value, INIT_STR_IS_ASSOCIATED_TO_DEVICE, false);

      // Reloads the information entry saved by setInfoObcEntry, which the capability checks below
      // and later calls depend on.
      restoreObcInfoFromStorage();

      mBlackBoxAddress = StringUtils.getParseValue(value, INIT_STR_BLACKBOX_ADDRESS, "");
      
      mTelematicsDeviceType = IObc.TelematicsDeviceType.convertTelematicsDeviceTypeToEnum(StringUtils.getParseValue(value, INIT_STR_TELEMATICS_DEVICE_TYPE, ""));
      
      // Ensure the device type set to obc can be connected, not just authorized
      String deviceId = this.getObcDeviceId();
      boolean isDeviceIdAssigned = StringUtils.hasContent(deviceId);
      IObc.TelematicsDeviceType deviceType = this.getTelematicsDeviceType();
      boolean isBlackBox = this.isBlackBoxDevice();
      // An IVGA device is enabled only when associated to this device and the device is
      // IVG-capable. A black-box device needs the association and cellular capability.
      boolean ivgaBtAuth = deviceType == IObc.TelematicsDeviceType.IVGA ;
      boolean xrsBtAuth = deviceType == IObc.TelematicsDeviceType.XRSRelay;
      boolean ivgaEnabled = ivgaBtAuth && mAssociatedToDevice && DeviceUtils.isDeviceIvgAbbCapable();
      boolean relayEnabled = isBlackBox && mAssociatedToDevice && DeviceUtils.isDeviceCellularCapable();
      
      // For an enabled black box with no saved address, the device id serves as the address, so
      // isBlackBoxLinked becomes true.
      if(relayEnabled && StringUtils.isEmpty(mBlackBoxAddress) && isDeviceIdAssigned) {
        //make it available via getBlackBoxAddress()
        mBlackBoxAddress = deviceId;
      }
      
      // An XRS relay is registered with the manager whenever an id is assigned, with or without
      // association. The other two types are registered only when enabled as above.
      if(isDeviceIdAssigned && (xrsBtAuth || relayEnabled || ivgaEnabled)) {
        IObc deviceObc = mObcManager.set(deviceType, deviceId, mApplicationContext);
        // If XRS Relay and associated to the device or the driver, reconnect.
        if(xrsBtAuth && (mAssociatedToDevice || mAssociatedToDriver))
        {
          if(deviceObc != null)
          {
            deviceObc.setIsContinuousModeSupported(true);
            // Each connect or disconnect is done while holding the OBC lock, and the finally block
            // releases it even if the call throws. If the lock cannot be obtained, the step is
            // skipped and logged.
            if(deviceObc.waitForLock())
            {
              try
              {
                deviceObc.connect();
              }
              finally
              {
                deviceObc.releaseLock();
              }
            }
            else
            {
              Logger.get().e(LOG_TAG, "fromInitStrings(): failed to obtain OBC lock. Did not connect!");
            }
          }
        }
        else if(xrsBtAuth)
        {
          // We shouldn't be connected. Check just in case ...
          if(deviceObc != null)
          {
            if(deviceObc.waitForLock())
            {
              try
              {
                deviceObc.disconnect();
              }
              finally
              {
                deviceObc.releaseLock();
              }
            }
            else
            {
              Logger.get().e(LOG_TAG, "fromInitStrings(): failed to obtain OBC lock. Did not disconnect!");
            }
            // Continuous mode is turned off even when the lock was not obtained and no disconnect
            // was attempted.
            deviceObc.setIsContinuousModeSupported(false);
          }
        }
      }

    }
    catch(Exception ex)
    {
      Logger.get().w(LOG_TAG, "fromInitStrings(): Exception: line: " + value, ex);
    }
  }

  /**
   * An empty list or empty first element clears the entry to null. A decode failure is only logged
   * and leaves the previous entry unchanged.
   */
  public void restoreObcInfoFromStorage()
  {
    List<String> dataList = RecStoreUtils.getInstance(IgnitionApp.getContext()).readTextStorage(INIT_STR_DATA_INFO_OBC_ENTRY);
    if(dataList.isEmpty() || StringUtils.isEmpty(dataList.get(0)))
    {
      mInfoObcEntry = null;
    }
    else
    {
      try
      {
        mInfoObcEntry = new InfoObcEntry(Base64.decode(dataList.get(0), Base64.DEFAULT));
      }
      catch(ObcEntryLengthException ex)
      {
        Logger.get().e(LOG_TAG, "fromInitStrings(): failed to restore the OBC information", ex);
      }
    }
  }


  /**
   * @return the serialNumber
   */
  public String getSerialNumber()
  {
    return mSerialNumber;
  }

  /**
   * @param serialNumber the serialNumber to set
   */
  public void setSerialNumber(String serialNumber)
  {
    mSerialNumber = serialNumber;
  }
  
  /**
   * Returns 0 when the serial number cannot be converted to a long, including when it is empty.
   */
  public long getSerialNoLong()
  {
    return StringUtils.toLong(mSerialNumber,0L);
  }

  public DTDateTime getActiveTime()
  {
    return mActiveTime;
  }
  
  public void setActiveTime(DTDateTime activeTime) 
  {
    mActiveTime = activeTime;
  }

  public DTDateTime getAssociationTime() 
  {
    return mAssociationTime;
  }

  /**
   * Setting an association time also marks the driver as associated. Device association follows
   * the fixed-display setting, so on other setups it is cleared.
   */
  public void setAssociationTime(DTDateTime associationTime) 
  {
    mAssociationTime = associationTime;
    setAssociatedToDriver(true);
    setAssociatedToDevice(mConfig.getSettingModule().isFixedDisplay());
  }

  private DTDateTime getDisassociationTime() 
  {
    return mDisassociationTime;
  }

  /**
   * Marks the driver as disassociated, but device association is left unchanged.
   */
  public void setDisassociationTime(DTDateTime disassociationTime)
  {
    mDisassociationTime = disassociationTime;
    setAssociatedToDriver(false);
  }

  public boolean isConnected()
  {
    return mConnected;
  }
  
  /**
   * Returns true only when the state actually changes; a repeated value does nothing. mConnected
   * is assigned only after the branch, so the code inside still sees the old state.
   */
  public boolean setConnected(boolean connected)
  {
    boolean bConnectionStateChanged = false;

    if(mConnected != connected)
    {
      final DTDateTime connectionChangedTime = DTDateTime.now();
      // The old state was connected, so this is a disconnect. Its time becomes the start of the
      // unconnected period measured by isUnconnectedForSeconds.
      if(mConnected) // Disconnected
      {
        mFirstUnconnectedTime = connectionChangedTime;
        // OBC disconnected: the vehicle is no longer considered in motion.
        setVehicleInMotion(false);
        Logger.get().i(LOG_TAG, "setConnected(): OBC disconnected at " + mFirstUnconnectedTime.toUniversalString());
        // Clear the vehicle user list unless an updated list still needs uploading
        VehicleUserList vehicleUserList = VehicleUserList.getInstance(mApplicationContext);
        if(vehicleUserList.needToUploadUpdatedList() == false)
        {
          vehicleUserList.clearUserList();
        }
        // Re-arms the driver-association command, so the next ELD-capable connect sends it again.
        // The new generation also invalidates any snapshot taken before the disconnect.
        setDriverAssociationCommandNeeded(true);
      }
      else if (isEldCapable())
      {
        // The snapshot is taken before the call to the OBC, so a request queued while the call
        // runs has a newer generation and is not cleared. A missing OBC is treated like a failure
        // code of -1, and the request stays pending.
        DriverAssociationPendingState pendingState = getDriverAssociationPendingState();
        if (pendingState.isNeeded())
        {
          IObc deviceObc = mObcManager.get();
          int returnCode = deviceObc != null ? deviceObc.setDriverAssociation(mAssociatedToDriver) : -1;
          if (returnCode != -1)
          {
            clearDriverAssociationCommandIfCurrent(pendingState.getGeneration());
          }
        }

        Logger.get().i(LOG_TAG, "setConnected(): OBC connected at " + connectionChangedTime.toUniversalString());
        // Failures downloading the user list, including exceptions, do not stop the connect from
        // being recorded and published below.
        if (getFileTransferReadCapable())
        {
          boolean success;
          try
          {
            success = VehicleUserList.getInstance(mApplicationContext).getUserListFromObc();
            Logger.get().i(LOG_TAG, String.format("setConnected(): User list file download %1$s", success ? "succeeded" : "FAILED"));
            
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
      
        }
      }

      mConnected = connected;
      bConnectionStateChanged = true;

      ObcConnectionChanged event = new ObcConnectionChanged(mConnected, connectionChangedTime);
      mPubSub.post(event);

      VehicleConnectionStatus.StatusCode statusCode = mConnected ? VehicleConnectionStatus.StatusCode.Success : VehicleConnectionStatus.StatusCode.Failure;

      VehicleConnectionStatusChangedEventData connectionEventData = new VehicleConnectionStatusChangedEventData();
      connectionEventData.setConnectionStatusCode(statusCode);
      connectionEventData.setConnectionChangedTime(connectionChangedTime);

      EventBus.publish(BusEvent.VehicleConnectionStatusChanged, connectionEventData);
    }

    return bConnectionStateChanged;
  }

  /**
   * Every call returns a new generation, so a snapshot taken earlier can no longer clear the
   * request. It also ends recovery-refresh-only mode even if needed is false.
   */
  public synchronized long setDriverAssociationCommandNeeded(boolean needed)
  {
    mDriverAssociationCommandNeeded = needed;
    mDriverAssociationRecoveryRefreshOnly = false;
    return ++mDriverAssociationCommandGeneration;
  }

  public synchronized boolean isDriverAssociationCommandNeeded()
  {
    return mDriverAssociationCommandNeeded;
  }

  /**
   * Always bumps the generation. It turns a request into refresh-only only when no full transition
   * is pending, so a pending real change is never downgraded.
   */
  public synchronized void markDriverAssociationRecoveryRefreshNeeded()
  {
    ++mDriverAssociationCommandGeneration;
    if (mDriverAssociationCommandNeeded && mDriverAssociationRecoveryRefreshOnly == false)
    {
      // A real transition is already pending. Preserve it; the generation bump
      // invalidates older pending work.
      return;
    }
    // Recovery refresh is kept separate from transition replay:
    // reassert the current OBC driver-association state.
    mDriverAssociationCommandNeeded = true;
    mDriverAssociationRecoveryRefreshOnly = true;
  }

  public synchronized boolean isDriverAssociationRecoveryRefreshOnly()
  {
    return mDriverAssociationRecoveryRefreshOnly;
  }

  public synchronized DriverAssociationPendingState getDriverAssociationPendingState()
  {
    return new DriverAssociationPendingState(mDriverAssociationCommandNeeded, mDriverAssociationRecoveryRefreshOnly, mDriverAssociationCommandGeneration);
  }

  /**
   * Clears the request only if no setDriverAssociationCommandNeeded or
   * markDriverAssociationRecoveryRefreshNeeded call happened since the snapshot. For example, a
   * snapshot taken at generation 5 cannot clear the request once a refresh has moved the counter
   * to 6; the call returns false and the request stays pending.
   */
  public synchronized boolean clearDriverAssociationCommandIfCurrent(long generation)
  {
    if (mDriverAssociationCommandGeneration != generation)
    {
      return false;
    }

    mDriverAssociationCommandNeeded = false;
    mDriverAssociationRecoveryRefreshOnly = false;
    return true;
  }

  /**
   * Converts minutes to seconds; for example, 5 minutes becomes 300 seconds and then a 300000 ms
   * threshold below.
   */
  public boolean isUnconnectedForMinutes(int minutes)
  {
    return isUnconnectedForSeconds(minutes*60);
  }

  /**
   * True only while disconnected, with a recorded disconnect time and a positive threshold. Zero
   * or a negative threshold always gives false.
   */
  private boolean isUnconnectedForSeconds(final int seconds)
  {
    boolean bShouldWarn = false;
    if(!mConnected && mFirstUnconnectedTime != null && seconds > 0)
    {
      // Compare the elapsed time in milliseconds.
      long currentTimeInMillis_1970 = DTDateTime.now().getTime();
      long firstUnconnectedTimeInMillis_1970 = mFirstUnconnectedTime.getTime();
      long timeSinceFirstUnconnectedTimeInMillis_1970 = currentTimeInMillis_1970 - firstUnconnectedTimeInMillis_1970;
      bShouldWarn = timeSinceFirstUnconnectedTimeInMillis_1970 >= seconds*1000L;
    }
    return bShouldWarn;
  }


  public void resetNeedsConfigUpdate()
  {    
    mNeedsConfigUpdate = false;
  }

  public boolean needsConfigUpdate()
  {
    return mNeedsConfigUpdate;
  }

  /**
   * New values are merged into the stored entries without removing others, and the update flag
   * stays set until resetNeedsConfigUpdate.
   */
  public void updateObcConfig(Map<String, String> values)
  {
    addOrUpdateConfigurationEntries(values);
    setNeedsConfigUpdate();
  }

  private void setNeedsConfigUpdate()
  {
    mNeedsConfigUpdate = true;
  }

  private void addOrUpdateConfigurationEntries(Map<String, String> values)
  {
    SharedPreferences.Editor edit = mObcConfiguration.edit();
    for (String key: values.keySet())
    {
      edit.putString(key, values.get(key));
    }
    
    // apply() writes to disk asynchronously, but the in-memory preferences already show the change
    // for getObcConfigAsString.
    edit.apply();
  }

  public String getObcConfigAsString()
  {
    StringBuilder configBuilder = new StringBuilder();

    // Every stored value is turned into text with String.valueOf; the order follows the
    // preferences map.
    Iterator<? extends Map.Entry<String, ?>> iterator = mObcConfiguration.getAll().entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<String, ?> entry = iterator.next();
      StringUtils.appendParameter(configBuilder, entry.getKey(), String.valueOf(entry.getValue()));
    }

    return configBuilder.toString();
  }

  /**
   * Created on first use, so this getter never returns null.
   */
  public ObcForceStopStatus getObcForceStopStatus()
  {
    if(mObcForceStopStatus == null)
      mObcForceStopStatus = new ObcForceStopStatus();
    return mObcForceStopStatus;
  }

  public void setObcForceStopStatus(ObcForceStopStatus pObcForceStopStatus)
  {
    this.mObcForceStopStatus = pObcForceStopStatus;
  }

  public DTDateTime getLastUpDateTime()
  {
    return mLastUpdateTime;
  }  
  
  public void setLastUpdateTime(DTDateTime updateTime) {
    
    mLastUpdateTime = updateTime;
  }
  
  public boolean isMobileGpsSupported() {
    return mInfoObcEntry != null && mInfoObcEntry.isMobileGpsSupported(); 
  }
  
  /**
   * In host mode 1 an information entry is required to count as ELD-capable. In other modes a
   * missing entry counts as capable, and only an entry that says otherwise returns false.
   */
  public boolean isEldCapable() {
    boolean isEldCapable = false;
    
    int hostMode = mHosModule.getHostMode();
    
    if (hostMode == 1) {
      if (mInfoObcEntry != null && mInfoObcEntry.isEldCapable(hostMode)) {
        isEldCapable = true;
      }
    } else {
      if(mInfoObcEntry == null || mInfoObcEntry.isEldCapable(hostMode)) {
        isEldCapable = true;
      }
    }
    
    return isEldCapable;
  }
  
  /**
   * The ELD test flag overrides everything. Otherwise it uses the same host-mode rule as
   * isEldCapable.
   */
  public boolean isEldVehicle() {
    if (IgnitionGlobals.isEldTest()) {
      return true;
    }
    
    boolean isEldVehicle = false;
    
    int hostMode = mHosModule.getHostMode();
    
    if (hostMode == 1) {
      isEldVehicle = mInfoObcEntry != null && mInfoObcEntry.isEldVehicle(hostMode);
    } else {
      isEldVehicle = mInfoObcEntry == null || mInfoObcEntry.isEldVehicle(hostMode);
    }
    
    return isEldVehicle;
  }
  
  public boolean isBlackBoxDevice()
  {
    return IObc.TelematicsDeviceType.isBlackBox(mTelematicsDeviceType);
  }
  
  public boolean isAssociatedToDriver() {
    return mAssociatedToDriver;
  }

  public void setAssociatedToDriver(boolean associated) {
    mAssociatedToDriver = associated;
  }

  public boolean isAssociatedToDevice() {
    return mAssociatedToDevice;
  }

  public void setAssociatedToDevice(boolean associated) {
    mAssociatedToDevice = associated;
  }

  public AvlsObcEntry getLastObcAvls() {
    return mLastObcAvls;
  }

  /**
   * The entry is saved as Base64 text so resumeRtAVLS can restore it. Null is saved as an empty
   * string, which resumeRtAVLS treats as no entry.
   */
  public void setLastObcAvls(AvlsObcEntry avlsObcEntry) {
    mLastObcAvls = avlsObcEntry;
    String encodedData = (mLastObcAvls == null) ? "" : Base64.encodeToString(mLastObcAvls.getBytes(), Base64.DEFAULT);
    List<String> dataList = new ArrayList<String>();
    dataList.add(encodedData);
    RecStoreUtils.getInstance(IgnitionApp.getContext()).writeTextStorage(INIT_STR_DATA_LAST_AVLDATA, dataList);
  }

  /**
   * Runs on a new thread so that storage reads stay out of the constructor. A decode failure only
   * logs and leaves the field null.
   */
  private void resumeRtAVLS()
  {
    // Restore the last AVLS entry from storage in the background
    new Thread(() -> {
      List<String> dataList = RecStoreUtils.getInstance(IgnitionApp.getContext()).readTextStorage(INIT_STR_DATA_LAST_AVLDATA);
      if (!dataList.isEmpty() && StringUtils.hasContent(dataList.get(0))) {
        try {
          mLastObcAvls = new AvlsObcEntry(Base64.decode(dataList.get(0), Base64.DEFAULT));
        } catch (ObcEntryLengthException e) {
          Logger.get().e(LOG_TAG, "Fail to resume mLastObcAvls.", e);
        }
      }
    }).start();
  }

  /**
   * @return the Information OBC entry.
   */
  public InfoObcEntry getInfoObcEntry()
  {
    return mInfoObcEntry;
  }

  /**
   * @param infoObcEntry The last Information OBC entry received from the OBC.
   */
  public void setInfoObcEntry(InfoObcEntry infoObcEntry)
  {
    mInfoObcEntry = infoObcEntry;
    String encodedData = (mInfoObcEntry == null) ? "" : Base64.encodeToString(mInfoObcEntry.getBytes(), Base64.DEFAULT);
    List<String> dataList = new ArrayList<String>();
    dataList.add(encodedData);
    RecStoreUtils.getInstance(IgnitionApp.getContext()).writeTextStorage(INIT_STR_DATA_INFO_OBC_ENTRY, dataList);
  }
  
  public String getBlackBoxAddress()
  {
    return mBlackBoxAddress;
  }

  public void setBlackBoxAddress(String value)
  {
    mBlackBoxAddress = value;
  }
  
  public boolean isBlackBoxLinked()
  {
    return StringUtils.hasContent(mBlackBoxAddress);
  }
  
  public IObc.TelematicsDeviceType getTelematicsDeviceType()
  {
    return mTelematicsDeviceType;
  }

  public void setTelematicsDeviceType(IObc.TelematicsDeviceType deviceType)
  {
    mTelematicsDeviceType = deviceType;
  }

  /**
   * Strips the dots from the main processor version and compares the remaining digits numerically
   * with the threshold. For example, "1.2.3" becomes 123, which is below it and gives false. A
   * version with any non-digit other than a dot, or an empty one, also gives false.
   */
  private boolean getFileTransferReadCapable()
  {
    boolean isReadCapable;
    isReadCapable = false;
   
    if (mInfoObcEntry != null)
    { 
      String mainProcessorVersion = mInfoObcEntry.getMainProVer();

      if(mainProcessorVersion.isEmpty() ==false)
      {        
        String myString = mainProcessorVersion.replaceAll("[.]", "");  
        if(TextUtils.isDigitsOnly(myString))
        {
        Long MainProVerNum = Long.parseLong(myString);
        Long result = Long.valueOf(MainProVerNum.compareTo(CAPABLE_OF_FILE_TRANSFER));        
        if (result >= 0) isReadCapable = true;        
        }
      } 
    
    }
    
    return  isReadCapable;
  }
  
  
  /**
   * apply() commits asynchronously, but the in-memory preferences are empty immediately.
   */
  private void clearConfigurationEntries()
  {
    SharedPreferences.Editor edit = mObcConfiguration.edit();
    edit.clear();
    
    edit.apply();    
  }

  public void setDisconnectedFirstTime(boolean b) {    
    mDisconnectedFirstTime = b;
  }

  public boolean getDisconnectedFirstTime() {
    
    return mDisconnectedFirstTime;
  }
}
