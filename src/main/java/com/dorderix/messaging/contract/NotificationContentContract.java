/*
 * Defines the schema and conversions for notification rows served by a content provider: the
 * provider authority, the table path, column names, call names and two enums stored as ordinals.
 * getNotificationsUri builds the table URI and its id-suffixed form. fromCursor turns the current
 * cursor row into a Notification, and getContentValues does the reverse for writes. Direction and
 * Type go to storage as ordinals and come back through fromInteger, so both conversions depend on
 * the enum constant order staying fixed.
 */
package com.dorderix.messaging.contract;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

public class NotificationContentContract
{
	// CONTENT PROVIDER URI
	public static final String PROVIDER_URI = "com.dorderix.notification.provider";

	// Path strings for the Content Providers URIs
	public static final String NOTIFICATION_TABLE_PATH = "notifications";

    /**
     * Sentinel identifier; getContentValues treats it, and any other id that is not positive, as
     * having no row id.
     */
    public static final int INVALID_ID = -1;

	// TABLE 1 - NOTIFICATION
    public static final String COLUMN_Id = "_id";
    public static final String COLUMN_Text = "Text";
	public static final String COLUMN_Sender = "Sender";
    public static final String COLUMN_Timestamp = "Timestamp";
    public static final String COLUMN_IsAcknowledged = "IsAcknowledged";
	public static final String COLUMN_Direction = "Direction";
	public static final String COLUMN_ServerKey = "ServerKey";
    public static final String COLUMN_Type = "Type";
    /**
     * Value that getContentValues writes to the ServerKey column for every notification.
     */
    public static final long EXTERNAL_SERVER_KEY = -1;
    public static final String COLUMN_ExternalId = "ExternalId";
    public static final String COLUMN_OrderNumber = "OrderNumber";
    public static final String COLUMN_LineItemId = "LineItemId";
    public static final String COLUMN_InternalStopId = "InternalStopId";
    public static final String COLUMN_AttachmentPath = "AttachmentPath";


    /* Different Call Contract commands to get the notifications count
     * and acknowledging the notification
     */
    public static final String CALL_GET_UNACKNOWLEDGED_COUNT = "GetUnacknowledgedCount";
    public static final String CALL_ACKNOWLEDGE_NOTIFICATION = "AcknowledgeNotification";
    public static final String NOTIFICATION_COUNT_VALUE = "NotificationCount";



	public enum Direction
	{
        /**
         * Stored as ordinals (Inbound 0, Outbound 1), so reordering or inserting constants changes
         * how existing rows decode.
         */
        Inbound, Outbound;

        /**
         * Checks every constant for a matching ordinal; 1 yields Outbound, while 7 or -1 match
         * nothing and keep the Inbound default.
         */
        public static Direction fromInteger(int n)
        {
            // Unknown values default to Inbound
            Direction dir = Inbound;

            for (Direction enumVal : values())
            {
                if (n == enumVal.ordinal())
                {
                    dir = enumVal;
                }
            }

            return dir;
        }
    }

    public enum Type
    {
        Note, Update, Alert;

        /**
         * Same ordinal lookup as Direction.fromInteger: 2 yields Alert, and any out-of-range value
         * falls back to Note.
         */
        public static Type fromInteger(int n)
        {
            Type type = Note;

            for (Type enumVal : values())
            {
                if (n == enumVal.ordinal())
                {
                    type = enumVal;
                }
            }

            return type;
        }
    }

    // CONTENT URI : NOTIFICATION
    public static Uri getNotificationsUri()
    {
        // Combines the content scheme, the provider authority and the table path into the base
        // table URI.
        Uri.Builder notificationsBuilder = new Uri.Builder();

        notificationsBuilder.scheme       ("content");
        notificationsBuilder.authority    (PROVIDER_URI);
        notificationsBuilder.appendPath  (NOTIFICATION_TABLE_PATH);

        return notificationsBuilder.build();
    }

    public static Uri getNotificationsUri(int notificationId)
    {
        // Starts from the table URI and appends the id as one more path segment, so id 42 ends the
        // path with 42.
        Uri.Builder messageBuilder = getNotificationsUri().buildUpon();

        ContentUris.appendId(messageBuilder, notificationId);

        return messageBuilder.build();
    }

    // Conversion: Android Cursor <==> Notifications Model
    public static Notification fromCursor(Cursor cursor)
    {
        // Reads the row the cursor currently points at, so the caller must position it first;
        // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is missing
        // from the projection.
        Notification notification = new Notification();

        notification.setIdentifier          (cursor.getInt    (cursor.getColumnIndexOrThrow(COLUMN_Id)));
        notification.setText                (cursor.getString (cursor.getColumnIndexOrThrow(COLUMN_Text)));
        notification.setSender              (cursor.getString (cursor.getColumnIndexOrThrow(COLUMN_Sender)));
        // The flag is stored as an integer, so any non-zero value counts as acknowledged.
        notification.setAcknowledged        (cursor.getInt    (cursor.getColumnIndexOrThrow(COLUMN_IsAcknowledged)) != 0);
        // The timestamp is kept as epoch milliseconds, the same value getContentValues writes with
        // getTime.
        notification.setTimestamp           (new Date(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_Timestamp))));
        notification.setDirection           (Direction.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_Direction))));
        notification.setType                (Type.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_Type))));
        notification.setExternalId          (cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ExternalId)));

        return notification;
    }

    public static ContentValues getContentValues(Notification notification)
    {
        ContentValues contentValues = new ContentValues();

        // An id is put only when it is positive; 0 or INVALID_ID leave _id out of the values
        // entirely.
        if ((notification.getIdentifier() != INVALID_ID) &&
            (notification.getIdentifier() > 0))
            contentValues.put(COLUMN_Id, notification.getIdentifier());

        contentValues.put(COLUMN_Text, notification.getText());
        contentValues.put(COLUMN_Sender, notification.getSender());
        // Dereferences the timestamp here and the direction and type below, so each must be
        // non-null or this throws NullPointerException.
        contentValues.put(COLUMN_Timestamp, notification.getTimestamp().getTime());
        contentValues.put(COLUMN_IsAcknowledged, notification.isAcknowledged());
        contentValues.put(COLUMN_Direction, notification.getDirection().ordinal());
        contentValues.put(COLUMN_ServerKey, NotificationContentContract.EXTERNAL_SERVER_KEY);
        contentValues.put(COLUMN_Type, notification.getType().ordinal());
        contentValues.put(COLUMN_ExternalId, notification.getExternalId());

        return contentValues;
    }

}
