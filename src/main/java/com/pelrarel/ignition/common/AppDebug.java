/*
 * Turns debug features on and off with bit flags read from ConfiguredFlags, a string with one
 * entry per device keyed by Bluetooth address and a "*" wildcard fallback. isDebugOn decodes these
 * flags. getDiagStrings lists the active options from AllDebugItems. processObcEventsInDebugMode
 * and processObcEventsToBin check the flags to decide whether to forward relay events as
 * notifications or append them to TXT and BIN files in the debug folder. sendDebugData wraps
 * diagnostic lines with app, device, driver and vehicle details and queues them in APDataStorage.
 * The static file, writer and stream fields are shared by all these methods.
 */
package com.pelrarel.ignition.common;

import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.dorderix.container.Logger;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.lib.routetracker.APDataFile;
import com.pelrarel.ignition.lib.routetracker.APDataStorage;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class AppDebug
{
   private static final String LOG_TAG = "AppDebug";

   /**
    * Each option is a distinct power of two, so several options can be combined in one long value
    * and tested one bit at a time.
    */
   public static final long DBG_NONE = 0;
   private static final long DBG_SEND_AFTER_AVL_RELAY_HOS_EVENT_TO_MESSAGE = 1;
   public static final long DBG_DUMP_SYSLOGS = 2;
   public static final long DBG_DUMP_RELAY_EVENTS_TO_TXT = 4;
   public static final long DBG_DUMP_RELAY_EVENTS_TO_BIN = 8;
   public static final long DBG_DISPLAY_LONG_RUN_LOG = 16;

   /**
    * Built once when the class loads from PermissionUtils.getFolder(""). The TXT and BIN relay
    * dumps below are written into this folder.
    */
   private static final String DEBUG_DIR_PATH = PermissionUtils.getFolder("") + File.separator + "Dorderix/XRS" + File.separator + "Debug";
   private static final String RELAY_EVENTS_TXT_FILE_PATH = DEBUG_DIR_PATH + File.separator + "RelayEvents.txt";
   private static final String RELAY_EVENTS_BIN_FILE_PATH = DEBUG_DIR_PATH + File.separator + "RelayEvents.bin";

   /**
    * Shared handles, set by the dump toggles and overwritten on every write in
    * processObcEventsInDebugMode and processObcEventsToBin.
    */
   private static File mRelayEventsFile;
   private static FileWriter mRelayEventsWriter;
   private static FileOutputStream mRelayEventsStream;

   /**
    * Pairs one flag bit with the title that is shown in the diagnostics list.
    */
   public static class DebugItem
   {
      public long itemId;
      public String itemTitle;


      public DebugItem(long id, String title)
      {
         itemId = id;
         itemTitle = title;
      }

   }

   /**
    * The order of this list sets the order of lines in getDiagStrings. DBG_NONE is not listed, so
    * it never shows up.
    */
   public final static List<DebugItem> AllDebugItems;

   static
   {
      AllDebugItems = new ArrayList<DebugItem>();

      AllDebugItems.add(new DebugItem(DBG_SEND_AFTER_AVL_RELAY_HOS_EVENT_TO_MESSAGE, "Send AVL/HOS State Change events to message"));
      AllDebugItems.add(new DebugItem(DBG_DUMP_SYSLOGS, "Continuously Log to File"));
      AllDebugItems.add(new DebugItem(DBG_DUMP_RELAY_EVENTS_TO_TXT, "Dump Relay Events To TXT"));
      AllDebugItems.add(new DebugItem(DBG_DUMP_RELAY_EVENTS_TO_BIN, "Dump Relay Events To BIN"));
      AllDebugItems.add(new DebugItem(DBG_DISPLAY_LONG_RUN_LOG, "Display Main Threads Log"));
   }

   // Loaded and stored each time the debug options are changed by operator
   // Format of a string: MAC1:00000 , MAC2:00000
   public static String ConfiguredFlags = "";


   /**
    * Looks up this device's entry in ConfiguredFlags, falls back to the "*:" entry if there is
    * none, and parses the result as a long with a default of 0. For example, with ConfiguredFlags
    * set to "*:12" and no entry for this address, flags becomes 12 (4 + 8), so the TXT and BIN
    * relay dumps are on and the other options are off.
    */
   public static boolean isDebugOn(long dbg)
   {
      String mac = DeviceSession.getInstance().getBluetoothAddress();
      String value = StringUtils.getValueStartingWith(ConfiguredFlags,
         mac + ":", ",", "");

      if (StringUtils.isEmpty(value))
      {
         value = StringUtils.getValueStartingWith(ConfiguredFlags,
            "*:", ",", "");
      }

      long flags = StringUtils.toLong(value, 0);
      // For the log-to-file option, the Logger's real state replaces the configured bit.
      // ConfiguredFlags is then rewritten as a single entry for this device, which drops the
      // entries for other devices and the wildcard.
      if (dbg == DBG_DUMP_SYSLOGS)
      {
         // Special treatment for 'Dump logs' debug option
         // - it always must be sinchronized with the actual state of logging
         // by system
         boolean isOn = Logger.get().isLogToFile();
         flags &= ~2; // clear "Dump logs" flag
         flags |= (isOn ? 2 : 0); // apply "Dump logs" according to the
                                  // result of isLogToFile()

         ConfiguredFlags = DeviceSession.getInstance().getBluetoothAddress() + ":"
            + flags;
      }

      return (NumberUtils.isBitValueSet(flags, dbg));
   }


   /**
    * Adds a bulleted line only when the option is on for this device.
    */
   private static void addToDiagIfActive(List<String> diag, long debugOption,
                                         String itemDescription)
   {
      if (isDebugOn(debugOption))
      {
         diag.add("- " + itemDescription);
      }
   }


   /**
    * Only the MEDIA_MOUNTED state counts; storage that is unmounted or read-only returns false.
    */
   public static boolean isSdCardAvailableToAccess()
   {
      return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
   }


   /**
    * Does nothing when external storage is not mounted. mkdirs also creates any missing parent
    * folders, and its result is not checked.
    */
   public static void createDebugPathDir()
   {
      if (isSdCardAvailableToAccess())
      {
         File debugFilePath = new File(DEBUG_DIR_PATH);
         debugFilePath.mkdirs();
      }
   }


   /**
    * Enabling opens an appending FileWriter only when mRelayEventsFile is null. Disabling only
    * clears both references. If opening the writer throws, mRelayEventsFile stays set, so later
    * enable calls skip opening.
    */
   public static void dumpRelayEventsToTxt(boolean enable)
   {
      try
      {
         if (enable && mRelayEventsFile == null)
         {
            mRelayEventsFile = new File(RELAY_EVENTS_TXT_FILE_PATH);
            mRelayEventsWriter = new FileWriter(mRelayEventsFile.toString(), true);
         }
         else if (!enable && mRelayEventsFile != null)
         {
            mRelayEventsFile = null;
            mRelayEventsWriter = null;
         }
      }
      catch (Exception e)
      {
         Logger.get().e(LOG_TAG, "dumpRelayEventsToTxt(): EXCEPTION", e);
      }
   }


   /**
    * Works like the TXT toggle for the binary file. Enabling opens an appending stream when none
    * exists, and disabling clears the reference. If opening fails, the stream stays null, so a
    * later enable call tries again.
    */
   public static void dumpRelayEventsToBin(boolean enable)
   {
      if (enable && mRelayEventsStream == null)
      {
         try
         {
            mRelayEventsStream = new FileOutputStream(RELAY_EVENTS_BIN_FILE_PATH, true);
         }
         catch (FileNotFoundException e)
         {
            Logger.get().e(LOG_TAG, "dumpRelayEventsToBin(): EXCEPTION", e);
         }
      }
      else if (!enable && mRelayEventsStream != null)
      {
         mRelayEventsStream = null;
      }
   }


   /**
    * Passes the setting to Logger. Turning it off also clears the TXT writer reference while a TXT
    * dump file is being tracked.
    */
   public static void setLogToFile(boolean enable)
   {
      try
      {
         Logger.get().setLogToFile(enable);

         if (!enable && mRelayEventsFile != null)
         {
            mRelayEventsWriter = null;
         }
      }
      catch (Exception e)
      {
         SysLog.error(268439569, "setLogToFile(): " + enable, ", EXCEPTION", e);
      }
   }


   /**
    * The list starts with a header line, so a size of one after the loop means no option was
    * active and "none" is added. Each item goes through isDebugOn, so checking DBG_DUMP_SYSLOGS
    * also rewrites ConfiguredFlags.
    */
   public static List<String> getDiagStrings()
   {
      List<String> diag = new ArrayList<String>();

      diag.add("Enabled debuggers:");
      for (int i = 0; i < AllDebugItems.size(); i++)
      {
         addToDiagIfActive(diag, AllDebugItems.get(i).itemId, AllDebugItems.get(i).itemTitle);
      }

      if (diag.size() <= 1)
      {
         diag.add("none");
      }

      return diag;
   }


   /**
    * Writes each discovered tractor id with its fleet name, or "unknown" if it has none, or a
    * single "null result" line when the list is null. The lines go to sendDebugData with the title
    * "Discovery". Any exception is logged instead of thrown.
    */
   public static void debugDiscovery(List<String> tractors)
   {
      try
      {
         List<String> lines = new ArrayList<String>();

         if (tractors != null)
         {
            lines.add("Count: " + tractors.size());
            for (String videontrac : tractors)
            {
               String name = Fleet.getInstance().getTractorFullName(videontrac);
               if (StringUtils.hasContent(name))
               {
                  lines.add(videontrac + " - in fleet: " + name);
               }
               else
               {
                  lines.add(videontrac + " - unknown");
               }
            }
         }
         else
         {
            lines.add("null result");
         }

         sendDebugData("Discovery", lines);
      }
      catch (Exception err)
      {
         SysLog.warn(268439569, LOG_TAG, "debugDiscovery", err);
      }
   }


   /**
    * Builds a text block with header fields and one line per entry, encodes it with the platform
    * default charset, and stores it through APDataStorage as an APDataFile stamped with the
    * current time. An exception from any lookup is logged, and nothing is stored.
    */
   public static void sendDebugData(String title, List<String> lines)
   {
      try
      {
         StringBuilder markerBuilder = new StringBuilder(500);
         markerBuilder.append("DEBUG DATA\n");
         markerBuilder.append(title + "\n");
         markerBuilder.append("App: " + IgnitionApp.getAppName() + " " + IgnitionApp.getAppVersion() + " JM\n");
         markerBuilder.append("Device: " + DeviceSession.getInstance().getBluetoothAddress() + "\n");
         markerBuilder.append("Time: " + DTDateTime.now().toUniversalString() + "\n");
         markerBuilder.append("Driver: " + LoginApplication.getInstance().getDriverName() + "\n");
         markerBuilder.append("Vehicle: " + VehicleApplication.getLinkedObc().getObcDeviceId() + "\n");
         for (String line : lines)
         {
            markerBuilder.append(line);
            markerBuilder.append("\n");
         }

         byte[] data = markerBuilder.toString().getBytes();
         APDataStorage.add(new APDataFile(10, data, DTDateTime.now()), IgnitionApp.getContext());
      }
      catch (Exception err)
      {
         SysLog.warn(268439569, LOG_TAG, "sendDebugData title: " + title, err);
      }
   }


   /**
    * Handles one relay event in two independent steps, each turned on by its own flag: sending the
    * label and data as a notification, and appending the data to the TXT dump.
    */
   public static void processObcEventsInDebugMode(String label, String data)
   {
      if (isDebugOn(AppDebug.DBG_SEND_AFTER_AVL_RELAY_HOS_EVENT_TO_MESSAGE))
      {
         try
         {
            Notification notification = NotificationFactory.create(0, label, data, null);
            ApplicationManager.getInstance().sendNotification(notification);
         }
         catch (Exception ex)
         {
            SysLog.error(268439569, LOG_TAG, "sendDebugDataToMessage. title: " + label + " content:" + data, ex);
         }
      }

      // Write relay events to SDCard only if the option is active and SDCard is available
      if (isDebugOn(AppDebug.DBG_DUMP_RELAY_EVENTS_TO_TXT) && isSdCardAvailableToAccess())
      {
         try
         {
            // The file path is rebuilt on every call, which overwrites the shared field.
            mRelayEventsFile = new File(RELAY_EVENTS_TXT_FILE_PATH);

            // On Android Q and later, the write goes through StorageAccess into the same relative
            // debug folder. Without storage permission, the event is skipped and nothing is
            // logged.
            if (PermissionUtils.isAndroidQOrGreater())
            {
               StorageAccess storageAccess = new StorageAccess(IgnitionApp.getContext());

               if (storageAccess.hasStorageAccessPermission())
               {
                  ParcelFileDescriptor parcelFileDescriptor = storageAccess.getAppendFileDescriptor("Dorderix/XRS/Debug/", mRelayEventsFile.getName(), false);
                  new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                  // A new writer is made for each event and is flushed and closed right away, so
                  // no handle stays open between events.
                  mRelayEventsWriter = new FileWriter(parcelFileDescriptor.getFileDescriptor());
                  mRelayEventsWriter.append(data);
                  mRelayEventsWriter.flush();
                  mRelayEventsWriter.close();
               }
            }
            else
            {
               // On older versions the file is appended by path; the true argument keeps the
               // earlier content.
               mRelayEventsWriter = new FileWriter(mRelayEventsFile.toString(), true);
               mRelayEventsWriter.write(data);
               mRelayEventsWriter.flush();
               mRelayEventsWriter.close();
            }
         }
         catch (Exception ex)
         {
            SysLog.error(268439569, "processObcEventsInDebugMode", "IOException", ex);
         }
      }
   }


   /**
    * Binary version of the TXT dump. It runs only when DBG_DUMP_RELAY_EVENTS_TO_BIN is on and
    * external storage is mounted.
    */
   public static void processObcEventsToBin(byte[] data)
   {
      // Write relay events to SDCard only if the option is active and SDCard is available
      if (isDebugOn(AppDebug.DBG_DUMP_RELAY_EVENTS_TO_BIN) && isSdCardAvailableToAccess())
      {
         try
         {
            if (PermissionUtils.isAndroidQOrGreater())
            {
               StorageAccess storageAccess = new StorageAccess(IgnitionApp.getContext());
               if (storageAccess.hasStorageAccessPermission())
               {
                  ParcelFileDescriptor parcelFileDescriptor = storageAccess.getAppendFileDescriptor("Dorderix/XRS/Debug/", "RelayEvents.bin", false);
                  FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                  fileOutputStream.write(data);
               }
            }
            else
            {
               // Opens the file in append mode on each call and closes it after writing, which
               // replaces any stream that dumpRelayEventsToBin left in the shared field.
               mRelayEventsStream = new FileOutputStream(RELAY_EVENTS_BIN_FILE_PATH, true);
               mRelayEventsStream.write(data);
               mRelayEventsStream.flush();
               mRelayEventsStream.close();
            }
         }
         catch (Exception ex)
         {
            SysLog.error(268439569, "processObcEventsToBin", "EXCEPTION", ex);
         }
      }
   }

}
