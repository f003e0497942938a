/*
 * Exposes the "shared_store" table of the record-store database to other apps through a content
 * URI. The URI either addresses all rows ("items") or one row by numeric id ("items/#").
 * Row-scoped calls turn the id into an "_id=" condition, ANDed with any caller filter. Each change
 * notifies observers of the URI, and query cursors register on that same URI, so readers see
 * inserts, updates and deletes.
 */
package com.pelrarel.ignition.lib.routetracker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.pelrarel.ignition.lib.util.RecStoreUtils;

public class AVLContentProvider extends ContentProvider
    {
    public static final Uri CONTENT_URI = Uri.parse("content://com.pelrarel.provider.tpmobile.avl/items");

    private static final int SHARED_AVLS = 1;
    private static final int SHARED_AVL_ID = 2;

    private static final UriMatcher mUriMatcher;
    /**
     * Set in onCreate from RecStoreUtils, so every operation works on the database that the
     * record-store code uses.
     */
    private SQLiteOpenHelper mOpenHelper;

    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "items" addresses all rows; "items/#" accepts only a numeric id as the second path
        // segment.
        mUriMatcher.addURI("com.pelrarel.provider.tpmobile.avl", "items", SHARED_AVLS);
        mUriMatcher.addURI("com.pelrarel.provider.tpmobile.avl", "items/#", SHARED_AVL_ID);
    }

    @Override
    public boolean onCreate() {

        mOpenHelper = RecStoreUtils.getInstance(getContext());
        return true;
    }


    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
        {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (mUriMatcher.match(uri))
            {
            case SHARED_AVLS:
                count = db.delete("shared_store", where, whereArgs);
                break;

            case SHARED_AVL_ID:
                // Segment 1 is the id after "items"; the caller's where clause, if any, is wrapped
                // in parentheses and ANDed on.
                String noteId = uri.getPathSegments().get(1);
                count = db.delete("shared_store",
                        "_id=" + noteId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }

        // Observers of the URI are told even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

        }

    @Override
    public String getType(Uri uri)
        {
        switch (mUriMatcher.match(uri))
            {
            case SHARED_AVLS:
                return "vnd.xata.cursor.dir/sharedavl";
            case SHARED_AVL_ID:
                return "vnd.xata.cursor.item/sharedavl";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }

        }

    @Override
    public Uri insert(Uri uri, ContentValues values)
        {
        // Rows can only be added through the collection URI; an id URI is rejected.
        if (mUriMatcher.match(uri) != SHARED_AVLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // "value" is the null-column hack, so empty values still insert a row with a null in that
        // column.
        long rowId = db.insert("shared_store", "value", values);
        if (rowId > 0)
            {
            // The new row's URI is the collection URI plus its row id, and that is what observers
            // are notified with.
            Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
            }

        throw new SQLException("Failed to insert row into " + uri);


        }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("shared_store");

        // Only the single-item form adds an id filter; any other URI queries the whole table.
        switch(mUriMatcher.match(uri)) {
        case SHARED_AVL_ID:
        qb.appendWhere("_id=" + uri.getPathSegments().get(1));
        break;
        }

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Without a sort order, rows come back in _id order.
            orderBy = "_id";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Ties the cursor to the queried URI so the notifyChange calls in insert, update and
        // delete reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;

        }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
        {
        SQLiteDatabase db  = mOpenHelper.getWritableDatabase();
        int count;
        switch (mUriMatcher.match(uri))
            {
            case SHARED_AVLS:
                count = db.update("shared_store", values, where, whereArgs);
                break;

            case SHARED_AVL_ID:
                String noteId = uri.getPathSegments().get(1);
                count = db.update("shared_store", values, "_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;

        }

    public static String getStorageName()
        {
        // Table name used by every operation here.
        return "shared_store";
        }

    }
