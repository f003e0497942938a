package com.pelrarel.ignition.application.setting.view.diagnostic;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.feedback.BaseFeedback;
import com.pelrarel.ignition.lib.bluetooth.BTDiscovery;
import com.pelrarel.ignition.lib.util.FileUtils;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * This is a disguised version of setting diagnostics menu.
 * 
 */
@SuppressWarnings("unused")
public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink {
   /** The tag used for logging. */
   public static String LOG_TAG = "HiddenDiagnosticsActivity";
   /** Force error on eRODS file creation flag. */
   private static boolean mForceErrorOnErodsFileCreation = false;
   /** Engine sync time threshold in seconds; 0.5 hour. */
   private static long mEngineSyncTimeThreshold = 1800;
   /** Position compliance threshold in seconds; 1 hour. */
   private static long mPositionComplianceThreshold = 3600;
   /** Malfunction Time Window length in hours; 24 hours. */
   private static long mMalfunctionTimeWindowLength = -24;
   
   private class SizeTester {
   	private int mWidth;
   	private int mHeight;
   	
   	public int getWidth() {
   		return mWidth;
   	}
   	
   	public int getHeight() {
   		return mHeight;
   	}
   	
   	public void initialize() {
   	   Display display = getWindowManager().getDefaultDisplay();
   	   Point size = new Point();
   	   display.getSize(size);
   	   mWidth = size.x;
   	   mHeight = size.y;
   	}
   }
    
   /**
    * Worker AsyncTask running the heap memory test.
    */
   private class HeapMemoryWorker extends AsyncTask<String, String, Void> {
      private String mResult;
      private final BaseFeedback mHeapMemoryFeedback;
      
      HeapMemoryWorker(BaseFeedback heapFeedback) {
         mHeapMemoryFeedback = heapFeedback;
      }
      @Override
      protected void onPostExecute(Void result) {
         // Runs on the UI thread after doInBackground, handing the result to the feedback object
         // passed in when the task was built.
         mHeapMemoryFeedback.processFeedback(6, String.valueOf(44), true, mResult);
         super.onPostExecute(result);
      }
      @Override
      protected void onProgressUpdate(String... values) {
         // Only a single-message update is shown; an update with any other number of values is
         // ignored.
         if (values.length == 1) {
            String message = values[0];
            Bundle bundle = new Bundle();
            // The feedback reads the message under this key, so the key must match the one the
            // feedback screen looks up.
            bundle.putString("com.pelrarel.ignition.application.setting.view.diagnostic.bundle.memo.message", message);
            mHeapMemoryFeedback.updateScreen(bundle);
         }
         super.onProgressUpdate(values);
      }
      @Override
      protected Void doInBackground(String... params) {
         try {
            // Resets the baseline before the first progress report; -1 marks that no reading has
            // been taken yet.
            mLastMem = -1;
            // Collecting garbage first makes the "Start" reading reflect live objects rather than
            // leftover garbage.
            System.gc();
            publishProgress("Start: ");
            // The 10 second pause before and after the loops lets the heap settle, so each step's
            // change is not mixed with background allocation.
            GenUtils.pause(10000);
            publishProgress("10 secs later: ");
            for (int i = 0; i < 50; ++i) {
               DTDateTime dt = DTDateTime.now();
               // Each result is stored in a field so the string stays reachable and the work is
               // not discarded.
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("50 date2str: ");
            for (int i = 0; i < 200; ++i) {
               DTDateTime dt = DTDateTime.now();
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("200 date2str: ");
            for (int i = 0; i < 50; ++i) {
               // Parses the string produced by the previous pass, so each pass feeds the next and
               // all runs parse a real timestamp.
               DTDateTime dt = new DTDateTime(mTempMemTest);
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("50 str2date: ");
            for (int i = 0; i < 200; ++i) {
               DTDateTime dt = new DTDateTime(mTempMemTest);
               mTempMemTest = dt.toUniversalString();
            }
            publishProgress("200 str2date: ");
            GenUtils.pause(10000);
            publishProgress("10 secs later: ");
            // A final collection shows how much of the growth the loops left reachable after the
            // test.
            System.gc();
            publishProgress("After gc: ");
            mResult = "END";
         }
         catch (Exception e) {
            Logger.get().e(LOG_TAG, "testHeapMemory", e);
            mResult = "END";
         }
         // required for return declaration
         return null;
      }      
   }
   
   /**
    * Task to simulate a wait
    */
   private class WaitTask extends AsyncTask<Void, String, Void> {
      @Override
      protected Void doInBackground(Void... params) {
         // Counts down from 10 to 0 in one-second steps, publishing "Closing in 9s." through
         // "Closing in 0s.".
         int count = 10;
         while (count > 0) {
            GenUtils.pause(1000);
            count--;
            publishProgress("Closing in " + count + "s.");
         }
         return null;
      }

      @Override
      protected void onProgressUpdate(String... values) {
         // Guards against a null or empty progress array before reading the first element.
         if ((values != null) && (values.length > 0)) {
            setWaitMessage(values[0]);
            alert(values[0]);
         }
         super.onProgressUpdate(values);
      }

      @Override
      protected void onPostExecute(Void result) {
         alert("Stop");
         // Switches the view back to the diagnostics layout once the countdown has finished.
         setContentView(com.pelrarel.xrsmainlibs.R.layout.diagnostics);
         super.onPostExecute(result);
      }
   }
   
   private class DiscoverTruckWorkerSimple extends AsyncTask<Void, Void, Void> {
      static final String COM_DISCOVER_TRUCK = "com.pelrarel.ignition.Common.DiagnosticsActivity.discovertrucksimple";

      @Override
      protected Void doInBackground(Void... params) {
   
         // Discovery reports its progress through the callback, which adds each message to the
         // list at position 0.
         Map bluetoothPortList = BTDiscovery.discover(new IOnUpdateMessage() {

            @Override
            public void updateMessage(String message) {
               appendItem(0, message);
            }
         }, HiddenDiagnosticsActivity.this.getApplicationContext());
         
         // Only the keys of the discovered port map are kept, as the list of VINs passed to the
         // debug output.
         ArrayList<String> foundVINs = new ArrayList<String>(bluetoothPortList.keySet());
         
         AppDebug.debugDiscovery(foundVINs);
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         // Runs on the UI thread once discovery returns and reports completion under the same key
         // the menu uses for this command.
         processFeedback(6, COM_DISCOVER_TRUCK, true, null);
      }
   }
   
   
   
   /** Memory value of the heap memory test. */
   private long mLastMem;
   /** Store for temporary date for test. */
   private String mTempMemTest;

   /**
    * Toggles the force error on eRODS file creation flag. This flag determines whether the eRODS file creation code will create a file and then
    * delete it or will forcibly fail.
    */
   private void toggleForceErrorOnErodsFileCreation() {
      mForceErrorOnErodsFileCreation = !mForceErrorOnErodsFileCreation;
      alert("Force error on eRODS file creation is now", mForceErrorOnErodsFileCreation ? "ENABLED" : "disabled");
   }

   /**
    * Action to alternate the engine sync timestamp; 5 minutes or 0.5 hours.
    */
   private void toggleEngineSyncTimeThreshold() {
      // Switches between 1800 and 300 seconds; any value other than 1800 goes back to 1800.
      if (mEngineSyncTimeThreshold == 1800) {
         mEngineSyncTimeThreshold = 300;
      }
      else {
         mEngineSyncTimeThreshold = 1800;
      }
      // Dividing by 60 shows the value in minutes, e.g. 1800 / 60 = 30 and 300 / 60 = 5.
      alert(String.format(Locale.US, "Engine sync time threshold is now %1$d minutes", mEngineSyncTimeThreshold
            / 60));
   }


   /**
    * Action to alternate the position compliance time interval; 5 minutes or 1 hour.
    */
   private void togglePositionComplianceThreshold() {
      if (mPositionComplianceThreshold == 3600) {
         mPositionComplianceThreshold = 300;
      }
      else {
         mPositionComplianceThreshold = 3600;
      }
      alert(String.format(Locale.US, "Position compliance threshold is now %1$d minutes", mPositionComplianceThreshold
            / 60));
   }

   /**
    * Action to alternate the malfunction time window length; 1 hour or 24 hours.
    */
   private void toggleMalfunctionTimeWindowLength() {
      // The window length is kept as a negative number of hours, so -24 switches to -1 and any
      // other value goes back to -24.
      if (mMalfunctionTimeWindowLength == -24) {
         mMalfunctionTimeWindowLength = -1;
      }
      else {
         mMalfunctionTimeWindowLength = -24;
      }
      // Multiplying by -1 shows the length as a positive count, e.g. -24 is shown as 24 hour(s).
      alert(String.format(Locale.US, "Malfunction Time Window length is now %1$d hour(s)", mMalfunctionTimeWindowLength * -1));
   }


   /**
    * Action to alternate the intermediate log creation interval; 5 minutes or 1 hour.
    */
   private void toggleIntermediateLogCreationInterval() {
      long interval = HOSProcessor.getIntermediateLogCreationInterval();
      
      // Any interval other than 60 is treated as the short one and is reset to 60.
      interval = interval == 60 ? 5 : 60;
      
      HOSProcessor.setIntermediateLogCreationInterval(interval);
      alert(String.format(Locale.US, "Intermediate log creation interval is now %1$d minutes", interval));
   }

   /**
    * Action to alternate the Self-test creation interval for eRods diagnostic files; 15 minutes/6 minutes or 7 days/24 hours.
    */
   private void toggleSelfTestCreationInterval() {
      IgnitionGlobals.setSelfTestDiagnosticActive(!IgnitionGlobals.isSelfTestDiagnosticActive());
      
      // Reads the flag back after setting it, so the message shows the stored state.
      boolean active = IgnitionGlobals.isSelfTestDiagnosticActive();
      
      // The intervals in the message are literals that follow the active flag: 15 minutes / 6
      // minutes when active, 7 days / 24 hours when not.
      alert(String.format(Locale.US, "eRODS self-test diagnostic is now: %1$s. The creation interval is now %2$d %3$s when successful and %4$d %5$s when failed.", 
            (active ? "ACTIVE" : "INACTIVE"), 
            (active ? 15L : 7L), 
            (active ? "minutes" : "days"), 
            (active ? 6L : 24L), 
            (active ? "minutes" : "hours")));
   }
   
   /**
    * Test the DataCheck Calculator. Start the Activity.
    */
   private void testDataCheckCalculator() {
      Logger.get().d(LOG_TAG, "Start Data Check Activity");
      
      Intent i = new Intent(this, DiagnosticDataCheckActivity.class);
      // The request code 2 identifies this activity's result when it comes back.
      startActivityForResult(i, 2);
   }
   
   /**
    * Test RuntimeException - a manufactured crash.
    */
   private void testActivityCrash() {
      // The crash is thrown on purpose so crash handling can be exercised from the menu.
      throw new NullPointerException("This is a fake exception");
   }

   /**
    * Action to copy the REC.DB and .eld files and create an Eld dir (if not exist) under Dorderix/XRS/Debug (data dir).
    */
   private void copyHiddenFiles() {
      boolean error;
      String msg;
      FileChannel src = null, dest = null;
      
      // copyDb returns true on success, so error is its negation.
      error = !RecStoreUtils.copyDb("rec.db", "Dorderix/XRS/Debug/");
      if (error) {
         msg = String.format("Failed to copy '%1$s'", "rec.db");
      }
      else {
         msg = String.format("Successfully copied '%1$s' to '%2$s'", "rec.db", "Dorderix/XRS/Debug/");
      }
      
      alert(msg);
      
      if (FileUtils.isSDMounted()) {
         
         // Create the Eld dir under the Debug dir
         File dir = PermissionUtils.getFolder("");
         File eldFile = new File(dir, "Dorderix/XRS/Debug/Eld/");
         // Copying goes ahead only if the Eld directory already exists or was just created.
         if (eldFile.exists() || eldFile.mkdirs()) {
            
            // The private Eld directory is built as a path under the system data directory using
            // the app's package name.
            String privDataDir = String.format("/data/%1$s/files/Eld/", IgnitionApp.getContext().getPackageName());
            File pubFile;
            File privFile;
            
            File file = Environment.getDataDirectory();
            
            privFile = new File(file, privDataDir);
            
            if (privFile.exists()) {
               File[] files = privFile.listFiles();
               
               /* File.listFiles() can return null */
               if (files == null) {
                  // listFiles returns null on an I/O error or when the path is not a directory;
                  // the method then stops without a message.
                  return;
               }
               
               for (File f : files) {
                  // The channels are reset for each file so the finally block never closes a
                  // channel from an earlier pass.
                  src = null;
                  dest = null;
                  // Starts empty so the failure message can still be built if getName was not
                  // reached.
                  String fileName = "";
                  
                  try {
                     fileName = f.getName();
                     String pubFileLoc = "Dorderix/XRS/Debug/Eld/" + fileName;
                     
                     pubFile = new File(dir, pubFileLoc);
   
                     src = new FileInputStream(f).getChannel();
                     dest = new FileOutputStream(pubFile).getChannel();
                     // Copies the whole file from position 0 to its current size into the public
                     // copy, overwriting a file of the same name.
                     dest.transferFrom(src, 0, src.size());
                     
                     msg = String.format("Successfully copied '%1$s' to '%2$s'", fileName, "Dorderix/XRS/Debug/Eld/");
                  }
                  catch (IOException e) {
                     msg = String.format("Failed to copy '%1$s'", fileName);
                  }
                  finally {
                     // Each channel is closed on its own, so a failure closing the source still
                     // lets the destination close.
                     if (src != null) {
                        try {
                           src.close();
                        }
                        catch (IOException e) {
                           Logger.get().e(LOG_TAG, "copyHiddenFiles(): private access source data file close error.", e);
                        }
                     }
                     if (dest != null) {
                        try {
                           dest.close();
                        }
                        catch (IOException e) {
                           Logger.get().e(LOG_TAG, "copyHiddenFiles(): public access source data file close error.", e);
                        }
                     }
                  }
   
                  // One message is shown per file, whether it was copied or not.
                  alert(msg);
               }
            }
         }
         else {
            msg = String.format("Failed to create the directory '%1$s'", "Dorderix/XRS/Debug/Eld/");
            alert(msg);
         }
      }
      else {
         // SD card not mounted; return
         msg = "SD card is not mounted.";
         alert(msg);
      }
   }

   /**
    * Action to copy the REC.DB from SD Card/Dorderix/XRS/Debug to the App dir.
    */
   private void restoreDbFile() {
      boolean error;
      String msg;
      
      // The restore database will delete data, so require that there is no driver logged in when restore is performed.
      if (!LoginApplication.getInstance().isLogin()) {
         // The false argument makes copyDb run in the restore direction, from the Debug folder
         // back into the app.
         error = !RecStoreUtils.copyDb("rec.db", "Dorderix/XRS/Debug/", false);
         if (error) {
            msg = String.format("Failed to restore '%1$s'", "rec.db");
         }
         else {
            // The arguments give the source folder first and then the database name.
            msg = String.format("Successfully restored '%1$s' to '%2$s'", "Dorderix/XRS/Debug/", "rec.db");
         }
         
         alert(msg);
      }
      else {
         msg = "Database restore only allowed when no driver is logged in.";
         
         showErrorMessage(msg);
      }
   }

   /**
    * Toggles the 'Mobile Reference Unit' flag on the HOS Module. The process is only allowed when a driver is logged in.
    */
   private void toggleErodsReferenceUnit() {
      HOSModule hos = Config.getInstance().getHosModule();
      
      // A null HOS module means the configuration is not available, so the activity closes.
      if (hos != null) {
         if (LoginApplication.getInstance().isLogin()) {
            hos.setMobileReferenceUnit(!hos.isMobileReferenceUnit());
            
            alert(String.format("This mobile %1$s a reference unit", hos.isMobileReferenceUnit() ? "IS NOW" : "is no longer"));
         }
         else {
            showErrorMessage("No driver is logged in");

            // The activity closes after the error as well, so the flag can only be changed while
            // someone is logged in.
            finish();
         }
      }
      else {
         showErrorMessage("Cannot process request at this time");
         
         finish();
      }
   }

   /**
    * Requests an eRODS file transfer testing. The test is only allowed when
    * a driver is logged in and the mobile is a reference unit.
    */
   private void erodsFileTransferTest() {
      HOSModule hos = Config.getInstance().getHosModule();
      
      if (hos != null) {
         // The unit must already be a reference unit, and a driver must be logged in, before the
         // transfer screen opens.
         if (hos.isMobileReferenceUnit()) {
            if (LoginApplication.getInstance().isLogin()) {
               Container.getInstance().resolve(IHosUi.class).showErodsFileTransfer(this, 0, true, true);
            }
            else {
               showErrorMessage("No driver is logged in");
            }
         }
         else {
            showErrorMessage("This mobile is not a reference unit");
         }
      }
      else {
         showErrorMessage("Cannot perform test at this time");
      }
   }

   /**
    * Shuts down the Malfunction Diagnostic monitoring thread.
    */
   private void stopDiagnosticMalfunctionMonitor() {
      ApplicationManager applicationManager = ApplicationManager.getInstance();

      // A null manager means the monitor cannot be reached; an error is shown instead.
      if (applicationManager != null) {
         applicationManager.stopDiagnosticMalfunctionMonitorThread();
         
         alert("Diagnostic malfunction monitoring has been stopped");
      }
      else {
         showErrorMessage("Error: cannot stop diagnostic malfunction monitoring at this time");
      }
   }
   
   private void showDriverValues() {
      Driver driver = LoginApplication.getInstance().getDriver();
      
      if (driver != null) {
         alert(driver.toString());
      }
      else {
         alert("Driver is null");
      }
   }

   /**
    * Toggles the 'Gps Motion Detection' flag on the Setting Module.
    */
   private void toggleGpsMotionDetection() {
      SettingModule setting = Config.getInstance().getSettingModule();
      
      // Flips the stored flag and then reads it back for the message.
      setting.setGpsMotionDetection(!setting.isGpsMotionDetectionEnabled());
      
      alert("GPS motion detection is now", setting.isGpsMotionDetectionEnabled() ? "enabled" : "DISABLED");
   }
   
   /**
    * Show the cellular capability, phone number and SIM card status of the device
    * and add the matching cellular-capability menu lines.
    */
   private void showDeviceCapabilities() {
      if (DeviceUtils.isDeviceCellularCapable()) {
         alert("Is cellular-capable: yes");
         alert(String.format("Phone Number: %1$s", DeviceUtils.getPhoneNumber()));
      }
      else {
         alert("Is cellular-capable: no");
      }
      
      int phoneCount = DeviceUtils.getActivePhoneCount();
      alert(String.format(Locale.US, "Active phone count: %1$d", phoneCount));

      final String UNKNOWN = "unknown";
      final String ABSENT = "absent";
      final String PIN_REQUIRED = "PIN required";
      final String PUK_REQUIRED = "PUK required";
      final String NETWORK_LOCKED = "network locked";
      final String READY = "ready";
      final String NOT_READY = "not ready";
      final String PERMANENTLY_DISABLED = "permanently disabled";
      final String IO_ERROR = "IO error";
      final String RESTRICTED = "card restricted";
      final String STATUS_UNAVAILABLE = "status unavailable";
      
      // One status line is shown per active slot, starting at slot 0; a count of 0 shows none.
      for (int i = 0; i < phoneCount; i++) {
         int simStatus = DeviceUtils.getSimCardStatus(i);
         // Codes not listed in the switch are shown as "status unavailable".
         String status = STATUS_UNAVAILABLE;
         
         switch (simStatus) {
            case android.telephony.TelephonyManager.SIM_STATE_ABSENT: status = ABSENT; break;
            case android.telephony.TelephonyManager.SIM_STATE_NETWORK_LOCKED: status = NETWORK_LOCKED; break;
            case android.telephony.TelephonyManager.SIM_STATE_PIN_REQUIRED: status = PIN_REQUIRED; break;
            case android.telephony.TelephonyManager.SIM_STATE_PUK_REQUIRED: status = PUK_REQUIRED; break;
            // Literal 7, 8, 9 and 6 are used in place of the named constants given in the trailing
            // comments.
            case 7: status = PERMANENTLY_DISABLED; break; // TelephonyManager.SIM_STATE_PERM_DISABLED
            case android.telephony.TelephonyManager.SIM_STATE_READY: status = READY; break;
            case android.telephony.TelephonyManager.SIM_STATE_UNKNOWN: status = UNKNOWN; break;
            case 8: status = IO_ERROR; break; // TelephonyManager.SIM_STATE_CARD_IO_ERROR
            case 9: status = RESTRICTED; break; // TelephonyManager.SIM_STATE_CARD_RESTRICTED
            case 6: status = NOT_READY; break; // TelephonyManager.SIM_STATE_NOT_READY
         }
         alert(String.format(Locale.US, "SIM card status (slot %1$d): %2$s", i, status));
      }
      // When the override property already exists it can be toggled or deleted; otherwise only
      // creating it is offered.
      if (DeviceUtils.deviceCellularCapablePropertyExist()) {
         addMenuLine(291, "Toggle cellular-capability");
         addMenuLine(293, "Delete cellular-capable override");
      }
      else {
         addMenuLine(292, "Override cellular-capable property");
      }
   }
   /**
    * Toggle cellular capability on and off. 
    * Refresh device capable configuration display.
    */
   private void toggleDeviceCapableProperty() {
      DeviceUtils.toggleDeviceCellularCapability();
      // Showing the capabilities again also adds the menu lines that match the new override state.
      showDeviceCapabilities(); // refresh the screen
   }
   /**
    * Define a cellular capability override. 
    * Refresh device capable configuration display.
    */
   private void createDeviceCapableProperty() {
      DeviceUtils.createDeviceCapableProperty();
      showDeviceCapabilities(); // refresh the screen
   }
   /**
    * Delete the cellular capability override. 
    * Refresh device capable configuration display.
    */
   private void deleteDeviceCapableProperty() {
      DeviceUtils.deleteDeviceCapableProperty();
      showDeviceCapabilities(); // refresh the screen
   }
   /**
    * Remove the device session file and restart the application.
    * 
    * Note: this can only be done when the user is logged out.
    */
   private void removeDeviceSessionFile() {
      // The session file is removed only while logged out, because the app is restarted right
      // after.
      if (LoginApplication.getInstance().isLogin()) {
         showErrorMessage("Must be logged out");
      }
      else {
         // Runs on a separate thread so that removing the file and exiting the app do not block
         // the UI thread.
         new Thread(new Runnable() {
            @Override
            public void run() {            
               Logger.get().v(LOG_TAG, "removeDeviceSessionFile(): removing device session file");
               DeviceSession.getInstance().removeSessionFile();
               
               Logger.get().v(LOG_TAG, "removeDeviceSessionFile(): restarting app");
               // Exits only after the session file has been removed; true asks exitApplication to
               // restart the app.
               ApplicationManager.getInstance().exitApplication(true);
            }
         }).start();
      }
   }

   /**
    * Toggle ivg  abb connection capability of the device on and off
    * and show the new setting.
    */
   private void toggleDeviceIvgAbbCapable() {
      DeviceUtils.toggleIvgAbbConnectionCapability();
      String connect = DeviceUtils.isDeviceIvgAbbCapable() ? "Capable" : "Not Capable";
      alert("IVG-A BB Connection set to: "+connect);
   }
  
   /**
    * Show whether the device is IVG-A BB capable.
    */
   private void showIvgAbbConnection() {
      if (DeviceUtils.isDeviceIvgAbbCapable()) {
         alert("Is IVG-A BB Connected: Yes");
      }
      else {
         alert("Is IVG-A BB Connected: No");
      }
   }
   
   /**
    * Toggle Display Shipping Information on and off. 
    */
   private void toggleDisplayShippingInfo() {
      SettingModule setting = Config.getInstance().getSettingModule();
      
      setting.setDisplayShippingInfoEnabled(!setting.isDisplayShippingInfoEnabled());
      
      alert("Display Shipping info is now", setting.isDisplayShippingInfoEnabled() ? "ENABLED" : "DISABLED");
   }

   private void initBbeAutoTriggerData() {

   }

   private void testSendVideoConfigToCamera() {

   }
}
