/*
 * Shows download progress in the system notification area through the NotificationManager, using a
 * custom RemoteViews layout with a progress bar scaled 0 to 100. Each progress Notification is
 * stored in a map under an ID taken from a static counter. createProgressNotification posts the
 * notification and returns that ID, and updateProgressNotification redraws the bar and percentage
 * text and posts it again under the same ID. finishProgressNotification removes it through
 * cancelNotification and then posts a plain completion notification under a new ID. Update, finish
 * and cancel need an ID still in the map; otherwise they post nothing and return false.
 */
package com.ralvavan.utils.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralvavan.utils.R;

import java.util.HashMap;
import java.util.Map;

public class DownloadNotifications
{

    private NotificationManager _notificationManager;

    private Context _context;

    /**
     * Only progress notifications are kept here, keyed by their notification ID, so their
     * RemoteViews can be changed and posted again.
     */
    private Map<Integer, Notification> _notifications;

    /**
     * Static, so every instance draws from one counter starting at 0, and IDs keep increasing
     * across instances.
     */
    private static int NOTIFICATION_ID = 0;

    public DownloadNotifications(Context context)
    {

        super();
        _context = context;
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        _notifications = new HashMap<Integer, Notification>();

    }

    public int createProgressNotification(String productTitle, int notificationIconID, Class<?> classIntent)
    {

        Notification notification = new Notification(notificationIconID, "MyKiosk - 1 transfert started...", System.currentTimeMillis());

        RemoteViews remoteViews = new RemoteViews(_context.getPackageName(), R.layout.notification_progress);

        remoteViews.setImageViewResource(R.id.notifImage, R.drawable.ic_pause);

        // The maximum is 100, so progress values are percentages: progress 42 fills 42 of 100 and
        // shows "42%".
        remoteViews.setProgressBar(R.id.notifProgressBar, 100, 0, false);

        remoteViews.setTextViewText(R.id.notifTitle, "MyKiosk - Transfering " + productTitle);

        remoteViews.setTextViewText(R.id.notifText, "0%");

        notification.contentView = remoteViews;

        Intent switchIntent = new Intent(_context, classIntent);

        PendingIntent switchPendingIntent = PendingIntent.getActivity(_context, 0, switchIntent, 0);

        notification.contentIntent = switchPendingIntent;

        // The current value becomes this notification's ID and the counter moves on, so the next
        // call gets the next number.
        int notificationID = NOTIFICATION_ID;
        NOTIFICATION_ID++;
        _notifications.put(notificationID, notification);
        _notificationManager.notify(notificationID, notification);

        return (notificationID);

    }

    public boolean updateProgressNotification(int notificationID, int progress)
    {

        boolean toReturn = false;

        Notification notification = _notifications.get(notificationID);
        if (notification != null)
        {
            // The stored RemoteViews is changed in place, and posting again under the same ID
            // replaces the shown notification rather than adding one.
            notification.contentView.setProgressBar(R.id.notifProgressBar, 100, progress, false);
            notification.contentView.setTextViewText(R.id.notifText, progress + "%");
            _notificationManager.notify(notificationID, notification);

            toReturn = true;
        }

        return (toReturn);

    }

    public boolean finishProgressNotification(int notificationID, String productTitle, boolean transfertSucceeded, Class<?> classIntent)
    {

        boolean toReturn = false;

        // Cancelling also checks the ID: an ID that is unknown or already finished makes this
        // method post nothing and return false.
        if (cancelNotification(notificationID))
        {
            String textNotif = "Transfert is finished for " + productTitle;
            if (!transfertSucceeded)
            {
                textNotif = "Transfert is failed for " + productTitle;

            }

            Notification notification = new Notification(R.drawable.ic_pause, "MyKiosk - " + textNotif, System.currentTimeMillis());

            Intent switchIntent = new Intent(_context, classIntent);

            PendingIntent pIntent = PendingIntent.getActivity(_context, 0, switchIntent, 0);

            notification.contentIntent = pIntent;

            notification.setLatestEventInfo(_context, "MyKiosk", textNotif, pIntent);

            // Send the notification.
            notificationID = NOTIFICATION_ID;
            // The completion notification is not put in the map, so a later cancelNotification
            // with its ID returns false.
            NOTIFICATION_ID++;
            _notificationManager.notify(notificationID, notification);
            toReturn = true;
        }

        return (toReturn);

    }

    public boolean cancelNotification(int notificationID)
    {
        boolean toReturn = false;

        Notification notification = _notifications.get(notificationID);

        if (notification != null)
        {
            // Removing the entry means later updates for this ID find nothing and return false.
            _notifications.remove(notificationID);
            _notificationManager.cancel(notificationID);

            toReturn = true;
        }

        return (toReturn);
    }

    public void clearAllNotification()
    {

    }

}
