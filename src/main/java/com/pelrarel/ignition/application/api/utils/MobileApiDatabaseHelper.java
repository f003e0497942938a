package com.pelrarel.ignition.application.api.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.model.CallbackIPC;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class MobileApiDatabaseHelper
{
   /**
    * Sentinel for "no IPC filter". It also marks a CallbackIPC that has no stored id yet, so
    * isExist(CallbackIPC) matches that IPC by version, type and address.
    */
   public static final int IPCID_IGNORE_VALUE = -1;
   /**
    * Sentinel for "no event type filter" in the query methods.
    */
   public static final int EVENT_TYPE_IGNORE_VALUE = -1;
   private static final String LOG_TAG = MobileApiDatabaseHelper.class.getSimpleName();
   public static final String CALLBACK_EVENT_IPCID = "ipcid";
   public static final String CALLBACK_EVENT_RECEIVEDTIME = "receivedtime";
   public static final String CALLBACK_EVENT_TRIGGERDTIME = "triggeredtime";
   public static final String CALLBACK_EVENT_VERSION = "version";
   public static final String CALLBACK_EVENT_EVENT_TYPE = "eventtype";
   public static final String CALLBACK_EVENT_ID = "id";
   public static final String CALLBACK_EVENT_EVENTNAME = "eventname";
   public static final String CALLBACK_EVENT_CBARG = "cbarg";
   private static final String CALLBACK_TABLE_CALLBACK_EVENT = "callback_event";
   public static final String CALLBACK_IPC_RECEIVEDTIME = "receivedtime";
   public static final String CALLBACK_IPC_IPCID = "ipcid";
   public static final String CALLBACK_IPC_VERSION = "version";
   public static final String CALLBACK_IPC_CBADDR = "cbaddr";
   public static final String CALLBACK_IPC_CBIPCTYPE = "cbipctype";
   private static final String CALLBACK_TABLE_CALLBACK_IPC = "callback_ipc";
   /**
    * Both CREATE statements use IF NOT EXISTS, so onCreate can run against an existing database
    * without error. A triggeredtime of 0 means "not triggered". The readers and
    * updateTriggeredTime rely on this.
    */
   private String CREATE_CALLBACK_EVENT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "+CALLBACK_TABLE_CALLBACK_EVENT+" "+
                 "(id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                 CALLBACK_EVENT_IPCID+" INTEGER DEFAULT 0, "+
                 CALLBACK_EVENT_VERSION+" INTEGER DEFAULT 1, "+
                 CALLBACK_EVENT_EVENT_TYPE+" INTEGER, "+
                 CALLBACK_EVENT_EVENTNAME+" VARCHAR(30), "+
                 CALLBACK_EVENT_CBARG+" VARCHAR(50), "+
                 CALLBACK_EVENT_RECEIVEDTIME+" INTEGER, "+
                 CALLBACK_EVENT_TRIGGERDTIME+" INTEGER);";
   /**
    * ipcid is the AUTOINCREMENT key. The id that saveIPC returns is the value other code stores in
    * callback_event.ipcid.
    */
   private String CREATE_CALLBACK_IPC_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "+CALLBACK_TABLE_CALLBACK_IPC+" "+
                 "("+CALLBACK_IPC_IPCID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                 CALLBACK_IPC_CBIPCTYPE+" VARCHAR(30), "+
                 CALLBACK_IPC_CBADDR+" VARCHAR(50), "+
                 CALLBACK_IPC_VERSION+" INTEGER DEFAULT 1, "+
                 CALLBACK_IPC_RECEIVEDTIME+" INTEGER);";

   private SQLiteOpenHelper mDbHelper;
   private static MobileApiDatabaseHelper mInstance;
   /**
    * The open helper comes from RecStoreUtils. These two tables therefore live in the same
    * database as the rest of that record store, and this class never opens its own.
    */
   protected MobileApiDatabaseHelper()
   {
      mDbHelper = RecStoreUtils.getInstance(IgnitionApp.getContext());
   }
   
   /**
    * Synchronized so concurrent first callers share a single instance and a single open helper.
    */
   public static synchronized MobileApiDatabaseHelper getInstance()
   {
      if (mInstance == null)
      {
         mInstance = new MobileApiDatabaseHelper();
      }
      return mInstance;
   }
   
   /**
    * Callers of the shared open helper run this to create the tables. Creation order does not
    * matter, because the schema declares no foreign keys.
    */
   public void onCreate(SQLiteDatabase db)
   {
      db.execSQL(CREATE_CALLBACK_EVENT_TABLE_SQL);
      db.execSQL(CREATE_CALLBACK_IPC_TABLE_SQL);
   }
   
   /**
    * Drops both tables and all their data. onCreate must run afterwards before any other method
    * here is used.
    */
   public void dropStorage(SQLiteDatabase db)
   {
      final String drop_tables_sql = "DROP TABLE IF EXISTS %1$s";
      
      db.execSQL(String.format(drop_tables_sql, CALLBACK_TABLE_CALLBACK_EVENT));
      db.execSQL(String.format(drop_tables_sql, CALLBACK_TABLE_CALLBACK_IPC));
   }
   
   /**
    * Get registered callback events by event id and ipcid from db
    * 
    * @param eventTypeId registered event type id, when it equal to -1, then only query by ipcid
    * @param ipcId registered IPC id, when it equal to -1, then only query by event type id
    * @return A list of CallbackEvent
    */
   public List<CallbackEvent> getCallbackEventList(int eventTypeId, int ipcId)
   {
      List<CallbackEvent> results = new ArrayList<CallbackEvent>();
      Cursor cursor = null;
      try
      {
         String where = null;
         List<String> whereArgs = new ArrayList<String>();
         StringBuilder builder = new StringBuilder();
         if (eventTypeId != MobileApiDatabaseHelper.EVENT_TYPE_IGNORE_VALUE)
         {
            builder.append(MobileApiDatabaseHelper.CALLBACK_EVENT_EVENT_TYPE + "=? ");
            whereArgs.add(Integer.toString(eventTypeId));
         }
         if (ipcId != MobileApiDatabaseHelper.IPCID_IGNORE_VALUE)
         {
            // The AND goes in only when the event type clause is already present, so an ipc-only
            // filter does not start with AND.
            if (builder.length() > 0)
            {
               builder.append(" AND ");
            }
            builder.append(MobileApiDatabaseHelper.CALLBACK_EVENT_IPCID + "=? ");
            whereArgs.add(Integer.toString(ipcId));
         }
         where = builder.length() > 0 ? builder.toString() : null;
         cursor = mDbHelper.getReadableDatabase().query(
                 CALLBACK_TABLE_CALLBACK_EVENT, 
                 null, 
                 where, 
                 whereArgs.size() > 0 ? whereArgs.toArray(new String[whereArgs.size()]) : null,
                 null, null, null);
         // The cursor is closed in finally even if the conversion throws partway through.
         results = getCallbackEventsByCursor(cursor);
      }
      catch(SQLiteException e)
      {
         // Log exception
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                     LOG_TAG,
                     "getCallbackEventList eventId:" + eventTypeId,
                     e);
      }
      catch (Exception e)
      {
         // Catch exception not caught by the above statements
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                     LOG_TAG,
                     "getCallbackEventList eventId:" + eventTypeId,
                     e);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
      return results;
   }
   
   /**
    * Get all distinct registered callback event types
    * @return list of Callback event type
    */
   public List<BusEvent> getAllCallbackEventTypeList()
   {
      // Both filters ignored, so this returns every distinct event type currently registered.
      return getCallbackEventTypeList(EVENT_TYPE_IGNORE_VALUE, IPCID_IGNORE_VALUE);
   }
   
   /**
    * Get all distinct registered callback event types by IPCID
    * @param ipcId registered IPC id
    * @return list of Callback event type
    */
   public List<BusEvent> getAllCallbackEventTypeList(int ipcId)
   {
      return getCallbackEventTypeList(EVENT_TYPE_IGNORE_VALUE,ipcId);
   }
   
   
   /**
    * Get distinct registered callback event types with filter
    * @param eventTypeId The event type id you want to filter, -1 to ignore
    * @param ipcId The IPC id you want to filter, -1 to ignore
    * @return list of Callback event type
    */
   public List<BusEvent> getCallbackEventTypeList(int eventTypeId, int ipcId)
   {
      List<BusEvent> results = new ArrayList<BusEvent>();
      Cursor cursor = null;
      try
      {
         String where = null;
         String[] whereArgs = null;
         List<String> whereList = new ArrayList<String>();
         StringBuilder builder = new StringBuilder();
         if(eventTypeId != EVENT_TYPE_IGNORE_VALUE)
         {
            builder.append(CALLBACK_EVENT_EVENT_TYPE+"=? ");
            whereList.add(Integer.toString(eventTypeId));
         }
         if(ipcId != IPCID_IGNORE_VALUE)
         {
            if(builder.length() > 0)
            {
               builder.append(" AND ");
            }
            builder.append(CALLBACK_EVENT_IPCID+"=? ");
            whereList.add(Integer.toString(ipcId));
         }
         where = builder.length() > 0 ? builder.toString() : null;
         whereArgs = whereList.size() > 0 ? whereList.toArray(new String[whereList.size()]) : null;
         
         // The leading true selects DISTINCT. Only the eventtype column is fetched.
         cursor = mDbHelper.getReadableDatabase().query(true, 
                                                    CALLBACK_TABLE_CALLBACK_EVENT, 
                                                    new String[]{CALLBACK_EVENT_EVENT_TYPE}, 
                                                    where, 
                                                    whereArgs,  
                                                    null, null, null , null);
         if(cursor != null)
         {
            // moveToFirst returns false on an empty result, so the do/while body never reads from
            // an empty cursor.
            if(cursor.moveToFirst())
            {
               int idxEventType = cursor.getColumnIndex(CALLBACK_EVENT_EVENT_TYPE);
               do
               {
                  results.add(BusEvent.convertEventTypeIdToType(cursor.getInt(idxEventType)));
               }while(cursor.moveToNext());
            }
         }
      }
      catch(SQLiteException e)
      {
         // Log exception
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                     LOG_TAG,
                     "getCallbackEventTypeList",
                     e);
      }
      catch (Exception e)
      {
         // Catch exception not caught by the above statements
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                     LOG_TAG,
                     "getCallbackEventList",
                     e);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
      return results;
   }
   /**
    * Convert a cursor object of a callback event to a list of CallbackEvent object
    * @param cursor
    * @return list of CallbackEvent
    * @throws Exception
    */
   private List<CallbackEvent> getCallbackEventsByCursor(Cursor cursor) throws Exception
   {
      List<CallbackEvent> results = new ArrayList<CallbackEvent>();
      if (cursor != null && cursor.moveToFirst())
      {
         int idxEventArgu = cursor.getColumnIndex(CALLBACK_EVENT_CBARG);
         int idxEventType = cursor.getColumnIndex(CALLBACK_EVENT_EVENT_TYPE);
         int idxEventName = cursor.getColumnIndex(CALLBACK_EVENT_EVENTNAME);
         int idxIPCId = cursor.getColumnIndex(CALLBACK_EVENT_IPCID);
         int idxReceivedTime = cursor.getColumnIndex(CALLBACK_EVENT_RECEIVEDTIME);
         int idxTriggeredTime = cursor.getColumnIndex(CALLBACK_EVENT_TRIGGERDTIME);
         int idxVersion = cursor.getColumnIndex(CALLBACK_EVENT_VERSION);
         
         // One CallbackEvent is built per row. An empty or null cursor yields an empty list.
         do
         {
            CallbackEvent event = new CallbackEvent();
            event.setIpcIc(cursor.getInt(idxIPCId));
            event.setEventArgument(cursor.getString(idxEventArgu));
            event.setEventName(cursor.getString(idxEventName));
            event.setEventType(BusEvent.convertEventTypeIdToType(cursor.getInt(idxEventType)));
            event.setReceivedTime(new DTDateTime(cursor.getLong(idxReceivedTime)));
            // Stored 0 means "never triggered" (see updateTriggeredTime). It maps back to a null
            // triggered time instead of a DTDateTime at 0.
            if(cursor.getLong(idxTriggeredTime) != 0)
            {
               event.setTriggeredTime(new DTDateTime(cursor.getLong(idxTriggeredTime)));
            }
            else
            {
               event.setTriggeredTime(null);
            }
            event.setEventVersion(cursor.getInt(idxVersion));
            
            results.add(event);
         }while(cursor.moveToNext());
      }
      
      return results;
   }
   
   /**
    * Get registered callback events by event id from db
    * @param eventTypeId registered event type id
    * @return A list of CallbackEvent
    */
   public List<CallbackEvent> getCallbackEventList(int eventTypeId)
   {
      return getCallbackEventList(eventTypeId, MobileApiDatabaseHelper.IPCID_IGNORE_VALUE);
   }
   
   /**
    * Get registered callback events by ipc id
    * @param ipcId registered IPC id
    * @return A list of CallbackEvent
    */
   public List<CallbackEvent> getCallbackEventListByIPCID(int ipcId)
   {
      return getCallbackEventList(MobileApiDatabaseHelper.EVENT_TYPE_IGNORE_VALUE, ipcId);
   }
   
   /**
    * Get registered callback IPC by ipc id
    * @param ipcId registered IPC id
    * @return the first matching CallbackIPC, or null if none
    */
   public CallbackIPC getCallbackIPC(int ipcId)
   {
      // Only the first match is returned. Because ipcid is the primary key, a non -1 id matches at
      // most one row. Passing -1 would return the first of all IPCs.
      List<CallbackIPC> cbIpc = getAllCallbackIpc(ipcId);
      
      return cbIpc.isEmpty() ? null : cbIpc.get(0);
   }
   
   /**
    * Get all registered callback IPCs from db
    * 
    * @return 
    * <pre>
    *   A list of CallbackIPC
    * </pre>
    */
   public List<CallbackIPC> getAllCallbackIpc()
   {
      return getAllCallbackIpc(IPCID_IGNORE_VALUE);
   }
   
   /**
    * Get registered callback IPCs by ipcid from db
    * 
    * @param ipcid registered IPC id
    *              When get all IPCs, it will be set to -1
    * 
    * @return
    * <pre>
    *   A list of CallbackIPC
    * </pre>
    */
   private List<CallbackIPC> getAllCallbackIpc(int ipcid)
   {
      List<CallbackIPC> results = new ArrayList<CallbackIPC>();
      Cursor cursor = null;
      try
      {
         String where = null;
         List<String> whereArgs = new ArrayList<String>();
         StringBuilder builder = new StringBuilder();
         if (ipcid != MobileApiDatabaseHelper.IPCID_IGNORE_VALUE)
         {
            builder.append(MobileApiDatabaseHelper.CALLBACK_IPC_IPCID + "=? ");
            whereArgs.add(Integer.toString(ipcid));
         }
         where = builder.length() > 0 ? builder.toString() : null;
         cursor = mDbHelper.getReadableDatabase().query(
                 CALLBACK_TABLE_CALLBACK_IPC, 
                 null, 
                 where, 
                 whereArgs.size() > 0 ? whereArgs.toArray(new String[whereArgs.size()]) : null,
                 null, null, null);
         results = getCallbackIPCByCursor(cursor);
      }
      catch(SQLiteException e)
      {
         // Log exception
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                     LOG_TAG,
                     "getCallbackIPC ipcid:" + ipcid,
                     e);
      }
      catch (Exception e)
      {
         // Catch exception not caught by the above statements
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                     LOG_TAG,
                     "getCallbackIPC ipcid:" + ipcid,
                     e);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
      return results;
   }
   
   /**
    * Convert querried data into a list of CallbackIPC
    * 
    * @param cursor Query data for querying data
    * 
    * @return
    * <pre>
    *   A list of CallbackIPC
    * </pre>
    */
   private List<CallbackIPC> getCallbackIPCByCursor(Cursor cursor)
   {
      // An empty or null cursor gives an empty list. The callers turn an empty list into null or
      // "not found".
      List<CallbackIPC> results = new ArrayList<CallbackIPC>();
      if (cursor != null && cursor.moveToFirst())
      {
         // Moves querried data to the first data
         // Gets the index of data stored on each column of cursor
         int idxCbAddr = cursor.getColumnIndex(CALLBACK_IPC_CBADDR);
         int idxCbIpcType = cursor.getColumnIndex(CALLBACK_IPC_CBIPCTYPE);
         int idxIPCId = cursor.getColumnIndex(CALLBACK_IPC_IPCID);
         int idxReceivedTime = cursor.getColumnIndex(CALLBACK_IPC_RECEIVEDTIME);
         int idxVersion = cursor.getColumnIndex(CALLBACK_IPC_VERSION);
         
         do
         {
            CallbackIPC item = new CallbackIPC();
            
            // Add data in cursor to CallbackIPC object
            item.setAddress(cursor.getString(idxCbAddr));
            item.setId(cursor.getInt(idxIPCId));
            item.setType(cursor.getString(idxCbIpcType));
            item.setVersion(cursor.getInt(idxVersion));
            item.setReceivedTime(new DTDateTime(cursor.getLong(idxReceivedTime)));
            
            results.add(item);
         } while(cursor.moveToNext());
      }
      return results;
   }
   
   /**
    * Check whether IPC exist in db
    * 
    * @param cbIpc callbackIPC to be checked
    * 
    * @return 
    * <pre>
    *    true exist
    *    false no found
    * </pre>
    */
   public boolean isExist(CallbackIPC cbIpc)
   {
      // An IPC that has not been saved carries id -1. It is matched by its version, type and
      // address instead of by primary key.
      int ipcId = cbIpc.getId();
      
      if (ipcId == MobileApiDatabaseHelper.IPCID_IGNORE_VALUE)
      {
         return isExistCallbackIpc(cbIpc);
      }
      else
      {
         return isExist(ipcId);
      }
   }
   
   /**
    * Convert querried IPC data into a CallbackIPC
    * 
    * @param version ipc version
    * @param type ipc type
    * @param address ipc address
    * 
    * @return 
    * <pre>
    *    IPC information match querried data
    *    if querried data more than one piece then return first piece
    *    if no matched IPC then return null
    * </pre>
    */
   public CallbackIPC getCallbackIPCByKey(int version, String type, String address)
   {
      Cursor cursor = null;
      try
      {
         // This reassigns the parameters, so the log message in the catch shows the substituted ""
         // rather than null.
         type = (type == null) ? "" : type;
         address = (address == null) ? "" : address;
         
         // Querry data
         cursor = mDbHelper.getReadableDatabase().query(
            CALLBACK_TABLE_CALLBACK_IPC, 
            null, 
            CALLBACK_IPC_VERSION + "=? AND " + 
            	CALLBACK_IPC_CBIPCTYPE +"=? AND " + 
            	CALLBACK_IPC_CBADDR + "=? ",
            new String[] {String.valueOf(version), type, address }, 
            null, null, null);
         List<CallbackIPC> result  = getCallbackIPCByCursor(cursor);
         
         // If querried data more than one piece then only return first piece
         return result.isEmpty() ? null : result.get(0);
      }
      catch(SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
            			 LOG_TAG,
            			 "getCallbackIPCByKey version: " + version + " type: " + type + " address: "+ address,
                     e);
      }
      finally
      {
         if (cursor != null)
         {
            cursor.close();
         }
      }
      return null;
   }
   
   /**
    * Check whether an IPC with the same version, type and address exists in db
    * 
    * @param item CallbackIPC to be checked
    * 
    * @return 
    * <pre>
    *    true exist
    *    false no found
    * </pre>
    */
   private boolean isExistCallbackIpc(CallbackIPC item)
   {
      return getCallbackIPCByKey(item.getVersion(), item.getType(), item.getAddress()) != null;
   }
   
   /**
    * Check whether an IPC with the given id exists in db
    * 
    * @param ipcId IPC id to be checked
    * 
    * @return 
    * <pre>
    *    true exist
    *    false no found
    * </pre>
    */
   public boolean isExist(int ipcId)
   {
      try
      {
         // Counts rows with this primary key, so the result is either 0 or 1.
         return DatabaseUtils.queryNumEntries(mDbHelper.getReadableDatabase(), 
               CALLBACK_TABLE_CALLBACK_IPC, 
               CALLBACK_IPC_IPCID+"=?", 
               new String[]{String.valueOf(ipcId)}) > 0;
      }
      catch(SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
               LOG_TAG,
               "isExist ipcid:" + ipcId,
               e);
      }
      return false;
   }
   
   /**
    * Check whether a callback event exists in db
    * 
    * @param callBackEvent CallbackEvent to be checked
    * 
    * @return 
    * <pre>
    *    true exist
    *    false no found
    * </pre>
    */
   public boolean isExist(CallbackEvent callBackEvent)
   {
      try
      {
         // The row key used here is event type, IPC id, version and argument. deleteCallBackEvent
         // and updateTriggeredTime select rows by the same four columns, so all three agree on
         // what one registration is.
         return DatabaseUtils.queryNumEntries(mDbHelper.getReadableDatabase(), 
               CALLBACK_TABLE_CALLBACK_EVENT, 
               CALLBACK_EVENT_EVENT_TYPE+"=? AND " + CALLBACK_EVENT_IPCID + "=? AND " + CALLBACK_EVENT_VERSION + "=? AND " + CALLBACK_EVENT_CBARG +"=? ", 
               new String[]{String.valueOf(callBackEvent.getEventType().getEventTypeId()),String.valueOf(callBackEvent.getIpcId()),String.valueOf(callBackEvent.getEventVersion()),callBackEvent.getEventArgument()}) > 0;
      }
      catch(SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
               LOG_TAG,
               "isExist callback:" + callBackEvent.getEventType(),
               e);
      }
      return false;
   }
   
   /**
    * Save IPC information in to db
    * 
    * @param cbIpc callbackIPC to be saved
    * 
    * @return 
    * <pre>
    *    return newly created IPC id
    *    -1 fail to create IPC information
    * </pre>
    */
   public int saveIPC(CallbackIPC cbIpc)
   {
      int id = -1;
      SQLiteDatabase db = null;
      
      ContentValues values = new ContentValues();
      values.put(CALLBACK_IPC_CBIPCTYPE, cbIpc.getType());
      values.put(CALLBACK_IPC_CBADDR, cbIpc.getAddress());
      // getReceivedTime must be non-null. It is read before the try block, so a null here is not
      // caught.
      values.put(CALLBACK_IPC_RECEIVEDTIME, cbIpc.getReceivedTime().getTime());
      values.put(CALLBACK_IPC_VERSION, cbIpc.getVersion());
      try
      {
         db = mDbHelper.getWritableDatabase();
         db.beginTransaction();
         // The transaction is marked successful only when insert returns a real row id. On -1 or
         // an exception, endTransaction rolls the insert back.
         id = (int)db.insert(CALLBACK_TABLE_CALLBACK_IPC, null, values);
         if(id != -1)
         {
            db.setTransactionSuccessful();
         }
      }
      catch (Exception e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
               LOG_TAG,
               "save IPC "+cbIpc.toString(),
               e);
      }
      finally
      {
         if (db != null)
         {
            // When transaction using not as expected
            // it will be roll back automatically
            db.endTransaction();
         }
      }
      return id;
   }
   
   /**
    * Inserts one event registration and returns its row id, or -1 on failure. triggeredtime is not
    * written. updateTriggeredTime sets it later, and readers treat 0 as "not triggered".
    */
   public int saveCallbackEvent(CallbackEvent item)
   {
      int id = -1;
      SQLiteDatabase db = null;
      
      ContentValues values = new ContentValues();
      values.put(CALLBACK_EVENT_CBARG, item.getEventArgument());
      values.put(CALLBACK_EVENT_EVENT_TYPE, item.getEventType().getEventTypeId());
      values.put(CALLBACK_EVENT_EVENTNAME, item.getEventName());
      values.put(CALLBACK_EVENT_IPCID, item.getIpcId());
      // getEventType and getReceivedTime are dereferenced before the try block, so a null in
      // either throws to the caller instead of being logged.
      values.put(CALLBACK_EVENT_RECEIVEDTIME, item.getReceivedTime().getTime());
      values.put(CALLBACK_EVENT_VERSION, item.getEventVersion());
      try
      {
         db = mDbHelper.getWritableDatabase();
         db.beginTransaction();
         id = (int)db.insert(CALLBACK_TABLE_CALLBACK_EVENT, null, values);
         if(id != -1)
         {
            db.setTransactionSuccessful();
         }
      }
      catch (Exception e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
               LOG_TAG,
               "save CallbackEvent "+item.toString(),
               e);
      }
      finally
      {
         if (db != null)
         {
            // When transaction using not as expected
            // it will be roll back automatically
            db.endTransaction();
         }
      }
      return id;
   }
   
   /**
    * Counts registrations of this event type held by every IPC except the given one. A result of 0
    * means this IPC is the only one that registered the type. Returns 0 on a database error.
    */
   public long getCallbackEventCountByEventTypeNotBelongToIPCID(BusEvent eventType, int ipcid)
   {
      long count = 0;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();
         count = DatabaseUtils.queryNumEntries(db, CALLBACK_TABLE_CALLBACK_EVENT, CALLBACK_EVENT_EVENT_TYPE+"=? AND "+ CALLBACK_EVENT_IPCID+"!=?", new String[]{String.valueOf(eventType.getEventTypeId()), String.valueOf(ipcid)});
      }
      catch (SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                  LOG_TAG,
                  "getCallbackEventCountByEventTypeNotBelongToIPCID" +" ipcid:" + ipcid,
                  e);
      }
      return count;
   }
   
   /**
    * Delete Callback Event Items using deleting callback event items
    * 
    * @param cbitem Item to be deleted
    * 
    * @return
    *    true if deleted successfully otherwise false
    */
   public boolean deleteCallBackEvent(CallbackEvent cbitem)
   {
      boolean result = false;
      SQLiteDatabase db = null;
      try
      {
         db = mDbHelper.getWritableDatabase();
         db.beginTransaction();
         db.delete(CALLBACK_TABLE_CALLBACK_EVENT, 
            CALLBACK_EVENT_EVENT_TYPE + "=? AND " 
         + CALLBACK_EVENT_IPCID + "=? AND "
         + CALLBACK_EVENT_VERSION + "=? AND "
         + CALLBACK_EVENT_CBARG +"=? ", 
         new String[]{String.valueOf(cbitem.getEventType().getEventTypeId()),
                      String.valueOf(cbitem.getIpcId()), 
                      String.valueOf(cbitem.getEventVersion()), 
                      cbitem.getEventArgument()});
         // This point is reached only when delete did not throw. The transaction then commits, and
         // endTransaction in finally applies it.
         db.setTransactionSuccessful();
         result = true;
      }
      catch (SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
            LOG_TAG,
            "deleteCallBackEvent",
            e);
      }
      finally
      {
         if (db != null)
         {
            db.endTransaction();
         }
      }
      return result;
   }
   
   /**
    * Clears both tables in a single transaction.
    */
   public void removeAllCallBackData()
   {
      removeCallBackData(IPCID_IGNORE_VALUE);
   }
   
   /**
    * Delete callback event items and IPC items
    * 
    * @param ipcid Specify a single IPC whose relative data  will be deleted 
    *              Set ipcid to -1 to delete all IPCs
    */
   public void removeCallBackData(int ipcid)
   {
      SQLiteDatabase db = null;
      try
      {
         db = mDbHelper.getWritableDatabase();
         db.beginTransaction();
         if(ipcid == IPCID_IGNORE_VALUE)
         {
            db.delete(CALLBACK_TABLE_CALLBACK_EVENT, null, null);
            db.delete(CALLBACK_TABLE_CALLBACK_IPC, null, null);
         }
         else
         {
            db.delete(CALLBACK_TABLE_CALLBACK_EVENT, CALLBACK_EVENT_IPCID + "=?", new String[]{String.valueOf(ipcid)});
            db.delete(CALLBACK_TABLE_CALLBACK_IPC, CALLBACK_IPC_IPCID+"=?", new String[]{String.valueOf(ipcid)});
         }
         // A SQLiteException from either delete skips this line, and endTransaction then rolls
         // back both deletes.
         db.setTransactionSuccessful();
      }catch (SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
            LOG_TAG,
            "removeAllCallBackData",
            e);
      }
      finally
      {
         if (db != null)
         {
            db.endTransaction();
         }
      }
   }
   
   /**
    * Counts registrations of the type across all IPCs. Returns 0 both when there are none and on a
    * database error.
    */
   public long getCallbackEventCountByEventType(BusEvent eventType)
   {
      long count = 0;
      try
      {
         SQLiteDatabase db = mDbHelper.getReadableDatabase();
         count = DatabaseUtils.queryNumEntries(db, CALLBACK_TABLE_CALLBACK_EVENT, CALLBACK_EVENT_EVENT_TYPE+"=? ", new String[]{String.valueOf(eventType.getEventTypeId())});
      }
      catch (SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                  LOG_TAG,
                  "getCallbackEventCountByEventType" +" busEvent:" + eventType.getEventName(),
                  e);
      }
      return count;
   }
   
   /**
    * Delete a IPC item using IPC id
    * 
    * @param ipcid unique id of a CallbackIPC item generated by db
    *              Set ipcid to -1 to delete all IPCs
    * 
    * @return
    * <pre>
    *   true if the delete ran successfully
    *   false on failure
    * </pre>
    */
   public boolean deleteCallBackIPC(int ipcid)
   {
      boolean result = false;
      SQLiteDatabase db = null;
      try
      {
         db = mDbHelper.getWritableDatabase();
         db.beginTransaction();
         if(ipcid == IPCID_IGNORE_VALUE)
         {
            db.delete(CALLBACK_TABLE_CALLBACK_IPC, null, null);
         }
         else
         {
            db.delete(CALLBACK_TABLE_CALLBACK_IPC, 
               CALLBACK_IPC_IPCID + "=?", 
               new String[]{String.valueOf(ipcid)});
         }
         db.setTransactionSuccessful();
         result = true;
      }
      catch (SQLiteException e)
      {
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
               LOG_TAG,
               "deleteCallBackIPC",
               e);
      }
      finally
      {
         if (db != null)
         {
            db.endTransaction();
         }
      }
      return result;
   }
   
   /**
    * To update the "TriggeredTime" of the "CallbackEvent"
    * @param event the callback event to update
    * @param date the new triggered time, or null to reset it
    * @return true when update success
    */
   public boolean updateTriggeredTime(CallbackEvent event,DTDateTime date)
   {
      boolean result = false;
      ContentValues values = new ContentValues();
      
      if(date == null)
      {
         // Reset the TriggeredTime
         values.put(MobileApiDatabaseHelper.CALLBACK_EVENT_TRIGGERDTIME, 0L);
      }
      else
      {
         values.put(MobileApiDatabaseHelper.CALLBACK_EVENT_TRIGGERDTIME, date.getTime());
      }
      SQLiteDatabase db = null;
      try
      {
         db = mDbHelper.getWritableDatabase();
         db.beginTransaction();
         db.update(MobileApiDatabaseHelper.CALLBACK_TABLE_CALLBACK_EVENT, values, 
               CALLBACK_EVENT_EVENT_TYPE + "=? AND " 
            + CALLBACK_EVENT_IPCID + "=? AND "
            + CALLBACK_EVENT_VERSION + "=? AND "
            + CALLBACK_EVENT_CBARG +"=? ",  new String[]{String.valueOf(event.getEventType().getEventTypeId()),
                  String.valueOf(event.getIpcId()),
                  String.valueOf(event.getEventVersion()),
                  event.getEventArgument()});
         // Committed whenever update does not throw. Any exception, including a null event type,
         // is caught, logged and rolled back by endTransaction.
         db.setTransactionSuccessful();
         result = true;
      }
      catch (Exception e)
      {
         // Catch exception not caught by the above statements
         SysLog.warn(SysLog.SL_MODULE_OTHERS,
                     LOG_TAG,
                     "updateTriggeredTime "+event.toString(),
                     e);
      }
      finally
      {
         if (db != null)
         {
            db.endTransaction();
         }
      }
      return result;
   }
}
