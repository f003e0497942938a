/*
 * Stores a list of text values as rows behind AVLContentProvider.CONTENT_URI, reached through the
 * context's ContentResolver, with each value in a single "value" column. Reading collects that
 * column from every row the query returns, in cursor order. Writing replaces the stored list by
 * deleting all rows first and then appending each non-empty element one at a time. Exceptions are
 * logged through SysLog.warn instead of being thrown to callers.
 */
package com.pelrarel.ignition.lib.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelrarel.ignition.lib.routetracker.AVLContentProvider;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

public class SharedStoreUtils {

  public static void appendToTextStorage(String value, Context context) {
    try {
      final String TABLE_COLUMN_VALUE = "value";
      ContentResolver cResolver = context.getContentResolver();
      ContentValues VALUE = new ContentValues();
      VALUE.put(TABLE_COLUMN_VALUE, value);
      // An insert failure is caught below, so a caller such as writeTextStorage is not told that
      // one append failed.
      cResolver.insert(AVLContentProvider.CONTENT_URI, VALUE);
    } catch (Exception ex) {
      SysLog.warn(268439569, "SharedStoreUtils", "appendToTextStorage", ex);
    }
  }

  public static List<String> readTextStorage(Context context) {
    Cursor cursor = null;
    List<String> list = new ArrayList<String>();
    try  {
      ContentResolver cResolverRead = context.getContentResolver();
      String[] PROJECTION_ALL = new String[]{"value"};
      cursor = cResolverRead.query(AVLContentProvider.CONTENT_URI, PROJECTION_ALL, null, null, null);
      // moveToFirst is false for an empty result, so the list comes back empty; a null cursor
      // throws here and is caught, returning the empty list.
      if(cursor.moveToFirst())  {
        do {
          list.add(cursor.getString(cursor.getColumnIndex("value")));
        } while(cursor.moveToNext());
      }
    }catch (Exception ex)  {
      SysLog.warn(268439569, "SharedStoreUtils", "readTextStorage", ex);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return list;
  }

  public static boolean writeTextStorage(List<String> list, Context context) {
    try {
      // Rows are deleted before anything is appended so the stored values end up matching the
      // non-empty elements of the new list.
      removeAllRecords(context);
      for (String element : list) {
        // Null and empty strings are skipped, so ["a", "", "b"] stores two rows.
        if(TextUtils.isEmpty(element) == false) {
          appendToTextStorage(element, context);
        }
      }
    } catch (Exception ex) {
      SysLog.warn(268439569, "SharedStoreUtils", "writeTextStorage", ex);
      // Reached only when an exception escapes this method, such as a null list; failed appends
      // are handled inside appendToTextStorage and still return true.
      return false;
    }
    return true;
  }

  public static String getStorageName() {
    return AVLContentProvider.getStorageName();
  }

  public static boolean removeAllRecords(Context context) {
    try {
      ContentResolver cDelete = context.getContentResolver();
      cDelete.delete(AVLContentProvider.CONTENT_URI, null, null);
    } catch (Exception ex) {
      SysLog.warn(268439569, "SharedStoreUtils", "removeAllRecords", ex);
      return false;
    }
    return true;
  }
}
