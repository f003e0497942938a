package com.pelrarel.ignition.application.setting.view.diagnostic;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.contract.entry.CommonObcEntry;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.datetime.TimeCorrection;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.SendPingWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.DatetimeInputActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.syslog.SysLogItem;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.Driver;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Hidden diagnostics screen that fills a list of text lines from many sources: SysLog, driver
 * logs, storage, HTTP, time, fleet and screen. Every line goes through alert(), so output follows
 * the mMultiLine mode and the list adapter is refreshed after each line.
 */
public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
   
   /**
    * Created once per process, so the wait screen opened by sendPingData can be matched by this ID
    * for the lifetime of the process.
    */
   private static final UUID SEND_PING_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

   private OptionListAdapter mListItemAdapter;
   /**
    * When true, alert() adds every message as a long line, and the "-" and "=" separator shortcuts
    * are not applied.
    */
   private boolean mMultiLine;
   
   private IDriverLog mDriverLog;
   private IDriverLogEntryFactory mDriverLogEntryFactory;

   
   /**
    * Inner class, because it needs the enclosing activity's window manager to read the display.
    * The values stay 0 until initialize() is called.
    */
   private class SizeTester
   {
      private int mWidth = 0;
      private int mHeight = 0;
      
      /**
       * Reads the size of the default display into a Point. Call this before getWidth or
       * getHeight, or both return 0.
       */
      public void initialize()
      {
         Display display = getWindowManager().getDefaultDisplay();
         Point screenSize = new Point();
         display.getSize(screenSize);
         mWidth = screenSize.x;
         mHeight = screenSize.y;
      }
      
      public int getWidth()
      {
         return mWidth;
      }
      
      public int getHeight()
      {
         return mHeight;
      }
   }

   
   /**
    ********************************************************************************
    * Lists the menu entries for viewing the SysLog by module
    ********************************************************************************
    */
   
   private void setSysLogDataModule()
   {
      // The first argument is the menu command ID that selects the module view. The IDs are not in
      // list order, so add new entries by ID rather than by position.
      addMenuLine(7301, "View Logs By Module - Video");
      addMenuLine(732, "View Logs By Module - Dashboard");
      addMenuLine(734, "View Logs By Module - DVIR");
      addMenuLine(738, "View Logs By Module - HELP");
      addMenuLine(733, "View Logs By Module - HOS");
      addMenuLine(737, "View Logs By Module - Login");
      addMenuLine(735, "View Logs By Module - Message");
      addMenuLine(736, "View Logs By Module - Settings");
      addMenuLine(7312, "View Logs By Module - Schedule");
      addMenuLine(7313, "View Logs By Module - OTA");
      addMenuLine(739, "View Logs By Module - Http");
      addMenuLine(740, "Retreive all Modules - Http");
      addMenuLine(7310, "View Logs By Module - Bluetooth");
      addMenuLine(7311, "View Logs By Module - Others");
   }
   
   /**
    * Makes two passes over the SysLog: the first counts this module's items and the second prints
    * them. Each printed index is the item's position in the whole SysLog, not its rank within the
    * module, so the indexes can skip numbers. If the SysLog changes between the two passes, the
    * count and the listed items may not match.
    */
   private void setSysLogDataModule(int module)
   {
      alert("SysLog Module", SysLog.getModuleString(module));
      
      // count only module logs
      int sysLogEntries = SysLog.size();
      int sysLogModuleItems = 0;
      for (int i=0;i < sysLogEntries; i++)
      {
         if (SysLog.get(i).getModule() == module)
         {
            sysLogModuleItems++;
         }
      }
      alert("Logged items count", String.valueOf(sysLogModuleItems));
      
      // now list them
      for (int i=0;i < sysLogEntries; i++)
      {
         SysLogItem item = SysLog.get(i);
         if (item.getModule() == module)
            alert(i,item.toString());
      }
   }

   /**
    ********************************************************************************
    * Clears the SysLog and shows the result
    ********************************************************************************
    */
   private void clearSysLog()
   {
      // Clears the log before showing the result, so the view opened by showDataInfo(33) reflects
      // the cleared state.
      SysLog.clear();
      showDataInfo(33);
   }
   
   /**
    ********************************************************************************
    * Clears the SysLog and reports it in the list
    ********************************************************************************
    */
   
   private void setClearSyslogData()
   {
      SysLog.clear();
      alert("SysLog cleared.");
   }

   /**
    ********************************************************************************
    * Saves the SysLog and shows the result
    ********************************************************************************
    */
   private void saveSysLog()
   {
      // Saves first so that showDataInfo(37) shows what was written.
      Logger.get().saveLog();
      showDataInfo(37);
   }
   
   private void setSaveSyslogData()
   {
      Logger.get().saveLog();
      alert("SysLog saved.");
   }
   
   
   /**
    ********************************************************************************
    * Opens a new diagnostics screen that shows the SysLog stored on disk.
    * 
    * @param syslog text shown before the disk SysLog
    ********************************************************************************
    */
   
   private void showDiskSysLog(String syslog)
   {
       // Opens a new instance of this same activity. Diagnostics code 30 makes it call
       // showDiskSysLogResult, and the text passed in DIAGNOSTICS_DATA is shown above the disk
       // log.
       Intent intent = new Intent(this, HiddenDiagnosticsActivity.class);
       intent.putExtra("DIAGNOSTICS_CODE", 30);
       intent.putExtra("DIAGNOSTICS_DATA", syslog);
       // Request code 2 identifies this screen when its result comes back.
       startActivityForResult(intent, 2);
   }
   
   /**
    ********************************************************************************
    * Shows the date and time input screen.
    ********************************************************************************
    */
   
   private void testInputDateTime(int inputType)
   {
      Intent intent = new Intent(this, DatetimeInputActivity.class);
      intent.putExtra("DATETIME_INPUT_TYPE", inputType);
      // Request code 5 marks a plain date and time input test, so the result is not applied as a
      // DST boundary.
      startActivityForResult(intent, 5);
   }
   
   /**
    ********************************************************************************
    * Shows the s/t of DST date and time input screen.
    ********************************************************************************
    */
   
   private void setStartOfDst()
   {
      Intent intent = new Intent(this, DatetimeInputActivity.class);
      // Input type 1 is the same as the one used by setEndOfDst. Only request codes 6 and 7 tell
      // the start and end of DST apart when the result returns.
      intent.putExtra("DATETIME_INPUT_TYPE", 1);
      intent.putExtra("DATETIME_TITLE_TEXT", "Start Date of DST (in Local)");
      startActivityForResult(intent, 6);
   }
   
   /**
    ********************************************************************************
    * Shows the e/t of DST date and time input screen.
    ********************************************************************************
    */
   
   private void setEndOfDst()
   {
      Intent intent = new Intent(this, DatetimeInputActivity.class);
      intent.putExtra("DATETIME_INPUT_TYPE", 1);
      intent.putExtra("DATETIME_TITLE_TEXT", "End Date of DST (in Local)");
      startActivityForResult(intent, 7);
   }
   
   private void showDiskSysLogResult()
   {
      // Set only when the activity was opened by showDiskSysLog. The prompt line is skipped when
      // it is null or empty.
      String prompt = getIntent().getStringExtra("DIAGNOSTICS_DATA");
      if (!TextUtils.isEmpty(prompt))
         alert(prompt);
      
      alert("Disk SysLog:");
      alert(RecStoreUtils.getInstance(this).readTextStorage(SysLog.getStorageName()));
   }
   
   /**
    ********************************************************************************
    * Show a checkbox list of debug features that can be turned on/off
    ********************************************************************************
    */
   
   private void setDebugOnOff()
   {
      List<OptionListItem> items = new ArrayList<OptionListItem>();
      
      // List IDs start at 1, while the debug item's ID is kept as the item value. On return, the
      // value, not the position, identifies which feature was checked.
      for (int i = 0; i < AppDebug.AllDebugItems.size(); i++)
      {
         OptionListItem item = new OptionListItem(i+1, AppDebug.AllDebugItems.get(i).itemTitle);
         item.setChecked(AppDebug.isDebugOn(AppDebug.AllDebugItems.get(i).itemId));
         item.setValue(AppDebug.AllDebugItems.get(i).itemId);
         items.add(item);
      }
      
      OptionListConfig config = new OptionListConfig(
            "Debug Features",
            items);
      // Same choice and button modes as setYMDebugOnOff. Request code 3 routes the result back to
      // the debug feature handler.
      config.setChoiceMode(2);
      config.setButtonMode(2);
      config.setButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_accept));
      config.setAdditionalButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_back));
      
      showCheckedListScreen(config, 3);

   }
   
   /**
    ********************************************************************************
    * Show a checkbox list of yard move termination debug features that can be
    * turned on/off
    ********************************************************************************
    */
   
   private void setYMDebugOnOff()
   {
	   // Gets the driver session with argument true, and reads the current yard move termination
	   // flags from it to pre-check the boxes.
	   Driver mDriver = LoginApplication.getInstance().getDriverSession(true).getDriver();

      List<OptionListItem> items = new ArrayList<OptionListItem>();
      
      OptionListItem item = new OptionListItem(0, "Power Cycle Termination");
      item.setChecked(mDriver.isYardMoveTerminatedByPowerCycle());
      // Values 0, 1 and 2 identify power cycle, speed and geofence termination when the checked
      // list returns under request code 9. Keep them in step with that handler.
      item.setValue(0L);
      items.add(item);
      
      item = new OptionListItem(1, "Speed Termination");
      item.setChecked(mDriver.isYardMoveTerminatedBySpeed());
      item.setValue(1L);
      items.add(item);
      
      item = new OptionListItem(2, "Geofence Termination");
      item.setChecked(mDriver.isYardMoveTerminatedByGeofence());
      item.setValue(2L);
      items.add(item);
      
      OptionListConfig config = new OptionListConfig(
            "Debug YM Features",
            items);
      config.setChoiceMode(2);
      config.setButtonMode(2);
      config.setButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_accept));
      config.setAdditionalButtonCaption(getString(com.pelrarel.xrsmainlibs.R.string.btn_back));
      
      showCheckedListScreen(config, 9);

   }
   
   /**
    ********************************************************************************
    * Toggle the network debug setting
    ********************************************************************************
    */
   
   private void setNetworkDebugOnOff()
   {
      // Flips the current global setting. The message shows the new state, which is the opposite
      // of the one just read.
      if (IgnitionGlobals.isDumpNetworkPayloadToSDCardOn())
      {
         alert("Dump Network Payload Debug OFF");
         IgnitionGlobals.setDumpNetworkPayloadToSDCardOn(false);
      }
      else
      {
         alert("Dump Network Payload Debug ON");
         IgnitionGlobals.setDumpNetworkPayloadToSDCardOn(true);
      }
   }
   
   /**
    ********************************************************************************
    * displays System State data
    ********************************************************************************
    */
   
   private void setSystemStateData()
   {
      alert("System State");
      // The diagnostic strings depend on whether an OBC is linked.
      alert(SystemState.getDiagStrings(VehicleApplication.getLinkedObc().hasLinkedObc()));
   }
   
   /**
    ********************************************************************************
    * display HOS results
    ********************************************************************************
    */
   
   private void setHOSResultsData()
   {
      // The result is null until the HOS rules have produced one, and then "N/A" is shown.
      HOSRulesResults results = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
      
      alert("Last HOS results");
      
      if (results != null)
      {
         alert(results.getDiagStrings());
      }
      else
      {
         alert("N/A");
      }
   }
   
   /**
    ********************************************************************************
    * Lists all driver log entries of the driver and, when logged in, the co-driver
    ********************************************************************************
    */
   
   private void showMemoryHOSLog()
   {
      alert("List of all events");
      
      // When the driver log is missing, the co-driver log is not listed either.
      if (mDriverLog != null)
      {
    	 // Driver
         List<IDriverLogEntry> driverEntries = mDriverLog.getAllDriverLogEntries();
         alert("Driver Items", String.valueOf(driverEntries.size()));
         for (int i = 0; i < driverEntries.size(); i++)
         {
        	 IDriverLogEntry item = driverEntries.get(i);
             // Each entry is printed in its demo string form, passed through StringUtils.from with
             // argument 6.
             alert(String.valueOf(i), StringUtils.from(mDriverLogEntryFactory.toDemoString(item), 6));         }

         // Co-Driver
         if(LoginApplication.getInstance().isCoLogin())
         {
			 IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
			 if (coDriverLog != null)
			 {
				 List<IDriverLogEntry> CoDriverItems = coDriverLog.getAllDriverLogEntries();
				 alert("Co-Driver Items", String.valueOf(CoDriverItems.size()));

				 for (int i = 0; i < CoDriverItems.size(); i++)
				 {
					 IDriverLogEntry item = CoDriverItems.get(i);
					 alert(String.valueOf(i), StringUtils.from(mDriverLogEntryFactory.toDemoString(item), 6));
				 }
			 }
         }
         
      }
      else
      {
         alert("Driver Items", 0);
         alert("Log is null");
      }
   }
   
   /**
    ********************************************************************************
    * displays a list of "Beeps Reasons"
    ********************************************************************************
    */
   
   private void showBeepReasons()
   {
      alert("List of Beep Reasons.");
      
      List<String> items = IgnitionGlobals.getBeepsReasons().getLastBeepsReasons();
      // A null list is reported as 0 items and then called out as null, so an empty list and a
      // missing list can be told apart.
      alert("Items", String.valueOf((items == null) ? 0 : items.size()));
      
      if (items != null)
      {
         for (int i = 0; i < items.size(); i++)
         {
            String item = items.get(i);
            alert(String.valueOf(i), item);
         }
      }
      else
      {
         alert("Beep Reasons is null");
      }
   }
   
   private void showStoreEvents(int subCmdId)
   {
      try
      {
         // Sub-commands 1 to 3 are passed through as the send status of the stored entries. Any
         // other value shows nothing.
         if (subCmdId == 1)
         {
            dumpStorageEvents("Store: To send", 1);
         }
         else if (subCmdId == 2)
         {
            dumpStorageEvents("Store: Sent", 2);
         }
         else if (subCmdId == 3)
         {
            dumpStorageEvents("Store: From Host", 3);
         }
      }
      catch(SQLiteException ex)
      {
         showErrorMessage(ex.getMessage());
      }
   }

   private void dumpObcEvents()
   {
      // Reads up to 1000 OBC entry records with send status 1, with no driver filter (null).
      List<EntryStorageRecord> list =  mDriverLogDatabaseManager.getObcEntryRecordsByDriver(null,1,1000);
      
      alert("All To Send OBC Events", list.size());
     
      int i = 0;
      // Each record is decoded on its own. A record that fails to parse adds an "EXC" line and the
      // remaining records are still listed.
      for(EntryStorageRecord stRecord: list)
      {
      try
      {
         alert(String.valueOf(i), 
               "OBC Event Type: " + stRecord.getValue()[0] +" Time: " +        
               new CommonObcEntry(stRecord.getValue()).getDateTime()
               + " Driver ID: " + stRecord.getDriverId()); 
      }
      catch(Exception e)
      {
         alert(String.valueOf(i + 1), "EXC: " + e);
      }
      i++;
      }

   }
   
   /**
    ********************************************************************************
    * Lists the stored entries of the driver and, when logged in, the co-driver
    ********************************************************************************
    */
   private void dumpStorageEvents(String caption, int sendStatus)
   {
      // Send status selects the store: 1 is to send, 2 is sent, and 3 is from host.
      List<IDriverLogEntry> items = mDriverLogDatabaseManager.getDriverLogEntries(LoginApplication.getInstance().getDriverId(), sendStatus);
      
      alert("Driver: " + caption, items.size());
      alertEventsList(items);

      if(LoginApplication.getInstance().isCoLogin())
      {
         List<IDriverLogEntry> coDriverItems = mDriverLogDatabaseManager.getDriverLogEntries(LoginApplication.getInstance().getCoDriverId(), sendStatus);
         
         alert("Co-Driver: " + caption, coDriverItems.size());  
         alertEventsList(coDriverItems);
      }
   }
   
   /**
    * Lists the entries with a running index. One entry that throws while being formatted does not
    * stop the rest of the list.
    */
   private void alertEventsList(List<IDriverLogEntry> list)
   {
      int i = 0;
      for(IDriverLogEntry item : list)
      {
         try
         {
            alert(String.valueOf(i), item.toFullString());
         }
         catch(Exception e)
         {
            alert(String.valueOf(i + 1), "EXC");
         }
         i++;
      }
     
   }
	
	/**
	 * Lists entries of type 11 for both the driver and the co-driver. Unlike showMemoryHOSLog,
	 * this reads the co-driver log whether or not a co-driver is logged in, and skips any log that
	 * is null.
	 */
	private void showCorruptEvents()
	{
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		
		if (driverLog != null)
		{
			List<IDriverLogEntry> items = driverLog.getDriverLogEntriesByType(11);
			
			alert("Driver: ", items.size());
			
			alertEventsList(items);
		}
		
		IDriverLog codriverLog = mDriverLogManager.getCoDriverLog();
		
		if (codriverLog != null)
		{
			List<IDriverLogEntry> codriverItems = codriverLog.getDriverLogEntriesByType(11);
			
			alert("CoDriver: ", codriverItems.size());
			
			alertEventsList(codriverItems);
		}
	}
   
   /**
    ********************************************************************************
    * Display the last cached GPS location
    ********************************************************************************
    */
   
   private void showCachedMobileGPSLocation()
   {
	   GpsLocation lastGPSLocation = MobileGPSRequestManager.getInstance().getCachedGpsLocation();
	   if (lastGPSLocation != null)
	   {
		   alert(lastGPSLocation.toString());
	   }
	   else
	   {
		   alert("No cached mobile GPS location.");
	   }
   }

   // Sends a ping in the background and shows a wait screen meanwhile
   private void sendPingData() {

       // The worker is started before the wait screen is shown. Its feedback returns through this
       // activity as the IFeedbackSink, and the wait screen is identified by
       // SEND_PING_WAIT_SCREEN_VIEW_ID.
       new SendPingWorker(HiddenDiagnosticsActivity.this).execute();
       showWaitScreen(getString(com.pelrarel.xrsmainlibs.R.string.settings_diagnostic_send_ping_msg), SEND_PING_WAIT_SCREEN_VIEW_ID);
   }

   /**
    ********************************************************************************
    * show the details of the http result
    ********************************************************************************
    */
   
   private void displayHttpResults(HttpResponse results)
   {
      alert("Last HTTP Response");
            
      if (results != null)
      {
         alert(results.getDiagStrings());
      }
      else
      {
         alert("results", "(null)");
      }
   }
   
   /**
    ********************************************************************************
    * show HTTP results
    ********************************************************************************
    */
   
   private void setHttpResultData()
   {
      displayHttpResults(HttpRequest.getLastHttpResponse());
   }
   
   /**
    ********************************************************************************
    * show the top HTTP results
    ********************************************************************************
    */
   
   private void setTopHttpResultData()
   {
      List<HttpResponse> results = HttpRequest.getTopHttpResponse();
      
      int alertCount = 0;

      // Walks the list from the last response to the first, numbering from 1. For example, with 3
      // responses, index 2 is shown as "1." and index 0 as "3.".
      for (int i = (results.size() - 1); i >= 0; i--)
      {
         alertCount++;
         
         HttpResponse item = results.get(i);
         
         if (item == null)
         {
            alert(alertCount + ". HTTP Response", "(null)");
         }
         else
         {
            alert(alertCount + ". HTTP Response:");
            alert(item.getDiagStrings());
         }
      }
   }
   
   /**
    ********************************************************************************
    * tests DTDateTime
    ********************************************************************************
    */
   
   private void showUtcDetailsData()
   {
      DTDateTime now = DTDateTime.now();
      
      alert("DTDateTime()", now.toUniversalString());
      alert("To local", DTUtils.toLocal(now).toUniversalString());
      // Correction in seconds. The offsets below are in minutes, as their captions say.
      alert("Time correction (sec)", TimeCorrection.getCorrectionFix());
      alert("Standard offset (min)", DTUtils.getTimeOffsets().getStdOffset());
      alert("DST Start (UTC)", DTUtils.getTimeOffsets().getStartOfDst().toUniversalString());
      alert("DST offset (min)", DTUtils.getTimeOffsets().getDstOffset());
      alert("DST End (UTC)", DTUtils.getTimeOffsets().getEndOfDst().toUniversalString());
      // In single line mode "=" becomes a double separator between the app's time values and the
      // system's.
      alert("=");
      
      TimeZone defaultTimeZone = TimeZone.getDefault();
      alert("SYS Default timezone", defaultTimeZone.getID());
      alert("SYS Use dst", String.valueOf(defaultTimeZone.useDaylightTime()));
      // The raw offset is in milliseconds and ignores DST. For example, -18000000 ms becomes -300
      // minutes.
      long offset = defaultTimeZone.getRawOffset();
      alert("SYS UTC offset", "" + offset + "ms (" + (offset / 1000 / 60) + "m)");
      alert("SYS new date()", String.valueOf(new Date()));
      alert("SYS currentTimeMillis()", String.valueOf(new Date(System.currentTimeMillis())));
   }
   
   /**
    ********************************************************************************
    * Lists the duty status entries of the driver log
    ********************************************************************************
    */
   
   private void getDutyStatusData()
   {
      alert("Duty status log");
      
      if (mDriverLog != null)
      {
         // Type 41 entries are duty status entries, so each one is cast to
         // IDutyStatusDriverLogEntry.
         List<IDriverLogEntry> files = mDriverLog.getDriverLogEntriesByType(41);
         
         for (int i = 0; i < files.size(); i++)
         {
        	IDriverLogEntry entryRef = files.get(i);
            IDutyStatusDriverLogEntry entry = (IDutyStatusDriverLogEntry)entryRef;
            
            StringBuilder text = new StringBuilder();
            
            DTDateTime time = entryRef.getTimestamp();
            // The timestamp uses the 12-hour pattern "hh", with no AM or PM marker.
            text.append(((time != null) ? time.toString("yyyy-MM-dd hh:mm") : "null") + "  ");
            
            text.append(entry.getDutyStatus() + " " + DutyStatus.getSymbol(entry.getDutyStatus()));
            
            // Modes 0, 1 and 2 print as unknown, manual and auto inside parentheses. Any other
            // mode prints "huh?" without the opening parenthesis, but the closing ")" is still
            // added.
            switch (entry.getMode())
            {
            case 0:
               text.append(" (unk");
               break;
               
            case 1:
               text.append(" (man");
               break;
               
            case 2:
               text.append(" (auto");
               break;
               
            default:
               text.append("huh?");
               break;
            }
            
            text.append(")");
            
            alert(i, text.toString());
         }
      }
      else
      {
         alert("Log is null");
      }      
   }
   
   private void showKeyboardScreen()
   {
      alert("Testing the keyboard...");
      startActivity(new Intent(this, KeyboardTestActivity.class));
   }
   
   /**
    ********************************************************************************
    * Lists the record stores with their record count and storage size
    ********************************************************************************
    */
   
   private void setListRecordStoresData()
   {
      RecStoreUtils recStore = RecStoreUtils.getInstance(this);
      String[] recStores = recStore.listRecordStores();
      
      // A null result and an empty result are reported the same way.
      if ((recStores == null) || (recStores.length == 0))
      {
         alert("No recordstores found");
      }
      else
      {
         for (int i = 0; i < recStores.length; i++)
         {
            String recStoreName = recStores[i];
            // Numbering starts at 1. The line shows r for the record count and s for the storage
            // size.
            alert(i+1, recStoreName + " (r:" + recStore.getNumRecords(recStoreName) + ", s:" + recStore.getStorageSize(recStoreName) + ")");
         }
      }
   }
   
   
   /**
    ********************************************************************************
    * Shows the last AVL data
    ********************************************************************************
    */
   
   private void setLastAVL()
   {
      AvlData avl = IgnitionGlobals.getLastAvlData();
      if (avl == null)
      {
         alert("No AVL available");
      }
      else
      {
         alert("Last AVL data");
         alert(avl.getDiagStrings());
         // An empty line is added to separate the AVL block from the output that follows.
         alert("");
      }
   }

   /**
    * Every output line ends up here. When mMultiLine is false, "-" and "=" draw single and double
    * separators. All text lines use ID 9999, so they cannot be told apart by ID.
    */
   private void alert(String message)
   {
      if (mMultiLine)
      {
         addLongLine(9999, message);
      }
      else
      {
         if (message.equals("-"))
            addSeparatorSingle();
         else if (message.equals("="))
            addSeparatorDouble();
         else
            addSingleLine(9999, message);
      }
      
      // The adapter may not exist yet while the list is first being built. In that case the lines
      // are only added, without a refresh.
      if (mListItemAdapter != null)
         mListItemAdapter.notifyDataSetChanged();
   }

   private void alert(String caption, int value)
   {
      alert(caption, String.valueOf(value));
   }

   private void alert(String caption, long value)
   {
      alert(caption, String.valueOf(value));
   }

   private void alert(int index, String value)
   {
      alert(String.valueOf(index), value);
   }

   private void alert(String caption, String value)
   {
      // Formats the line as "caption: value". A null value prints as "null".
      alert(String.format("%1$s: %2$s", caption, value));
   }

   private void alert(List<String> items)
   {
      for (String item : items)
         alert(item);
   }

   private void showBurst(AvlData burst)
   {
      if (burst != null)
      {
         alert("AvlData");
         alert(burst.toString());
      }
      else
      {
         alert("AvlData is null");
      }
   }

   /**
    ********************************************************************************
    * showFleet
    ********************************************************************************
    */

   private void showFleet()
   {
      alert("Fleet size", String.valueOf(Fleet.getInstance().getFleetSize()));
      List<String> bluetoothAddresses = Fleet.getInstance().getBtAddresses();

      alert("(Serial Number : BT Address : Vehicle Name : Has Berth : Vin : Is HOS Exempt : Is Available to Driver : Telematics Device Type)");

      for (String btAddress : bluetoothAddresses)
      {
         // Defaults are serial number -1, empty text, and available to the driver. They are shown
         // for an address with no matching tractor.
         long serialNumber = -1;
         String vin = "";
         String fullName = "";
         boolean hasBerth = false;
         boolean isHosExempt = false;
         boolean isAvailableToDriver = true;

         Tractor fleetMember = Fleet.getInstance().getTractorByAddress(btAddress);
         String telematicsDeviceType = "";

         if (fleetMember != null) // defaults are shown when no tractor has this address
         {
            serialNumber = fleetMember.getSerialNumber();
            vin = fleetMember.getVin();
            hasBerth = fleetMember.hasBerth();
            fullName = fleetMember.getFullName();
            isHosExempt = fleetMember.isHosExempt();
            isAvailableToDriver = fleetMember.isAvailableToDriver();
            // This assumes the tractor always has a telematics device type.
            telematicsDeviceType = fleetMember.getTelematicsDeviceType().toString();
         }

         alert(serialNumber + ": " + btAddress + ": " + fullName + ": " + hasBerth + ": " + vin + ": "
               + isHosExempt + ": " + isAvailableToDriver + ": " + telematicsDeviceType);
      }
   }
   
   /**
    ********************************************************************************
    * Shows the screen size and density
    ********************************************************************************
    */
   
   private void getScreenGeometryData()
   {
      // Measures the default display at the time of the call, so the size can change with
      // rotation.
      SizeTester tester = new SizeTester();
      tester.initialize();
      
      alert("---Screen: width x height---");
      alert("Full", tester.getWidth() + "x" + tester.getHeight());
      
      alert("---Screen density---");
      alert(getScreenDensity());
   }


}
