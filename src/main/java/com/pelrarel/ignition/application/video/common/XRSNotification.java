/*
 * Posts and cancels one status notification under a fixed ID and channel. On API level 26 and
 * above, the constructor registers the channel that notifications there must name.
 * updateNotificationNormalStyle then posts on that channel ID. Because it always uses
 * NOTIFICATION_ID, each post replaces the one shown before it.
 */
package com.pelrarel.ignition.application.video.common;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelrarel.xrsmainlibs.R;

public class XRSNotification
{
    /**
     * Passing this ID to cancelNotification removes the notification posted by
     * updateNotificationNormalStyle.
     */
    public static final int NOTIFICATION_ID = 1234;
    private Context mContext;

    public XRSNotification(Context context)
    {
        this.mContext = context;
        
        // On older versions no channel is created. NotificationCompat still takes the channel ID
        // there and does not use it.
        if (Build.VERSION.SDK_INT >= 26)
        {
            createDefaultChannel();
        }
    }
    
    @TargetApi(26)
    private void createDefaultChannel()
    {
        CharSequence name = mContext.getString(R.string.notification_channel_name);
        String description = mContext.getString(R.string.notification_channel_description);
        
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
        // Registering a channel ID that already exists does not add a second channel, so creating
        // several instances is harmless.
        notificationManager.createNotificationChannel(channel);
    }
    
    public void updateNotificationNormalStyle(String statusBarString, String messageString) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.logo_ignition);
        builder.setTicker(statusBarString);
        builder.setContentTitle(NOTIFICATION_TITLE);
        builder.setContentText(messageString);
        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    
    public void cancelNotification(int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }
    
    private static final String NOTIFICATION_TITLE = "XRS";
    
    private static final String NOTIFICATION_CHANNEL_ID = "xrs_channel_id";
}
