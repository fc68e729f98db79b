/*
 * Drives a single ongoing progress notification for a task manager. The constructor builds the
 * notification without posting it, through a RemoteViews layout below ICE_CREAM_SANDWICH or
 * otherwise a Notification.Builder kept for reuse, and records the build time. A setProgress call
 * goes through only when enough time has passed since the last accepted update. updateNotification
 * then reads the current task's TaskInfo, builds a title and a remaining-count line, updates
 * whichever notification form the API level uses and posts it under _notifId.
 */
package com.ralvavan.tasks;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralvavan.notifications.Notification;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.R;
import com.ralvavan.utils.notifications.NotificationUtils;

import java.util.HashMap;

// This class can be used to add a preview (ITasksManagerView) on TasksManager.
// A preview is the view explaining what the manager is currently doing (progressing, completed, cancelled...).
// In this case the preview is a notification (so displayed in the system's bar on the top of the screen)
// This class will build a notification and update the notification when each task progressed.
// Updates arriving less than 500 ms after the previous one are skipped.
public class TasksManagerNotifView implements ITasksManagerView {

    // time of the last notification update
    private long _lastTimeNotifUpdated;
    /**
     * Holding the application context keeps this long-lived view from retaining an activity.
     */
    private Context _context;
    /**
     * One id per instance, used for posting, as the PendingIntent request code and as the value
     * getId returns.
     */
    private int _notifId = Notification.nextId();
    private int _iconResource;
    private PendingIntent _contentIntent = null;

    /**
     * Only set on API 14 and above; updateNotification reuses it, so settings made here, such as
     * the small icon and ticker, carry over between updates.
     */
    private android.app.Notification.Builder _notificationBuilderV14;
    /**
     * Rebuilt on each update in the builder path, so getNotification returns whatever the last
     * build produced.
     */
    private android.app.Notification _notification;

    @SuppressLint("NewApi")
    public TasksManagerNotifView(Context context, int iconResource, String ticker, String initialTitle, Intent intentProgressing) {
        _context = context.getApplicationContext();

        _iconResource = iconResource;
        NotificationUtils.extractInformations(_context);

        // Without an intent the content intent stays null in both paths until a TaskInfo supplies
        // one.
        if (intentProgressing != null) {
            _contentIntent = PendingIntent.getActivity(context, _notifId, intentProgressing, 0);
        }

        // Create notification default values
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            _notification = new android.app.Notification(iconResource, ticker, System.currentTimeMillis());
            if (_contentIntent != null) {
                _notification.contentIntent = _contentIntent;

            }
            // Ongoing plus no-clear keeps the user from dismissing it, and only-alert-once stops
            // each update from alerting again.
            _notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
            _notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
            _notification.flags |= android.app.Notification.FLAG_ONLY_ALERT_ONCE;
            RemoteViews lRemoteViews = new RemoteViews(_context.getPackageName(), R.layout.notification_template_download);
            lRemoteViews.setImageViewResource(R.id.notifDownloadImage, iconResource);
            // The progress bar starts at 0 of 100, matching the builder path.
            lRemoteViews.setProgressBar(R.id.notifDownloadProgressBar, 100, 0, false);
            lRemoteViews.setTextViewText(R.id.notifDownloadTitle, initialTitle);
            lRemoteViews.setTextViewText(R.id.notifDownloadSubTitle, "");
            // Below GINGERBREAD the text colours are set explicitly from NotificationUtils rather
            // than left to the layout.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                lRemoteViews.setTextColor(R.id.notifDownloadTitle, NotificationUtils.getNotificationTitleColor(_context));
                lRemoteViews.setTextColor(R.id.notifDownloadSubTitle, NotificationUtils.getNotificationTitleColor(_context));
            }

            _notification.contentView = lRemoteViews;
        } else {
            _notificationBuilderV14 = new android.app.Notification.Builder(_context);
            _notificationBuilderV14.setContentIntent(_contentIntent)//
                    .setSmallIcon(_iconResource)//
                    .setTicker(ticker)//
                    .setContentTitle(initialTitle)//
                    .setContentText("")//
                    .setProgress(100, 0, false)//
                    .setOngoing(true).setOnlyAlertOnce(true);
            // The builder covers ongoing and only-alert-once; no-clear has no builder setter, so
            // it is added on the built object.
            _notification = _notificationBuilderV14.getNotification();
            _notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
        }
        // Counting from construction means a setProgress within 500 ms of creating the view is
        // skipped: built at 1000, a call at 1400 is dropped and one at 1501 posts.
        _lastTimeNotifUpdated = SystemClock.uptimeMillis();

    }

    @Override
    public void setPresenter(Object presenter) {

    }

    @Override
    public android.app.Notification getNotification() {
        return _notification;
    }

    @Override
    public void setErrorMessage(String errorMessage) {

    }

    @SuppressLint("NewApi")
    @Override
    public void setProgress(Task<?, ?, ?> task, int indexTotal, int indexCurrent, int totalTasks, GlobalProgress globalProgress)
    {
        long mTimeSpentNow = SystemClock.uptimeMillis();
        // Strictly greater than 500, so a call exactly 500 ms later is still skipped; skipped
        // calls are dropped, not queued.
        if (mTimeSpentNow - _lastTimeNotifUpdated > 500) {
            _lastTimeNotifUpdated = mTimeSpentNow;
            if (Debug.LOGENABLED)
                Log.i("TaskNotification", "Update notification at " + mTimeSpentNow);
            updateNotification(task, indexTotal, indexCurrent, totalTasks, globalProgress);
        }
    }

    @SuppressLint("NewApi")
    private void updateNotification(Task<?, ?, ?> task, int indexTotal, int indexCurrent, int totalTasks, GlobalProgress globalProgress)
    {
        String title = "";
        String subtitle = "";
        String ellipses = "";
        int iconResource = -1;
        Intent intentProgressing = null;
        Bitmap icon = null;
        if (task != null) {
            try {
                HashMap<String, Object> lExtraData = (HashMap<String, Object>) task.getTag();
                if (lExtraData == null) {
                    // Falls back to the tag of the task's head when the task itself has none.
                    lExtraData = (HashMap<String, Object>) task.head().getTag();
                }
                if (lExtraData != null && lExtraData.containsKey(TaskInfo.class.getName())) {
                    TaskInfo lTaskInfo = (TaskInfo) lExtraData.get(TaskInfo.class.getName());

                    if (lTaskInfo != null) {
                        title = lTaskInfo.getTitleForTask();
                        subtitle = lTaskInfo.getTextForTask();
                        ellipses = lTaskInfo.getTextForEllipse();
                        icon = lTaskInfo.getIconBitmap();
                        iconResource = lTaskInfo.getIconResource();
                        intentProgressing = lTaskInfo.getIntentProgressing();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Counts the tasks after the current one: with totalTasks 5 and indexCurrent 2, two remain
        // and the plural string is used; zero or a negative result leaves the line empty.
        int numberOfTaskRemaining = totalTasks - indexCurrent - 1;
        String bottomStr = "";
        if (numberOfTaskRemaining == 1)
        {
            bottomStr = numberOfTaskRemaining + " " + _context.getString(R.string.task_notif_pending_download);
        }
        else if (numberOfTaskRemaining > 1)
        {
            bottomStr = numberOfTaskRemaining + " " + _context.getString(R.string.task_notif_pending_downloads);
        }
        // With no TaskInfo all three parts are empty and the title is a single space; with title
        // Downloading, text Issue 12 and the default ellipsis it reads Downloading Issue 12...
        String titleStr = title + " " + subtitle + ellipses;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // A new RemoteViews replaces the whole content view each time, so every field, the
            // image included, is set again.
            RemoteViews lRemoteViews = new RemoteViews(_context.getPackageName(), R.layout.notification_template_download);

            if (icon != null) {
                lRemoteViews.setImageViewBitmap(R.id.notifDownloadImage, icon);
            }
            else {
                // Prefers the TaskInfo bitmap, then its resource when not -1, then the icon given
                // to the constructor.
                lRemoteViews.setImageViewResource(R.id.notifDownloadImage, iconResource != -1 ? iconResource : _iconResource);
            }
            lRemoteViews.setTextViewText(R.id.notifDownloadTitle, titleStr);
            // indexTotal is used directly as progress out of 100, and indeterminate mode follows
            // the task.
            lRemoteViews.setProgressBar(R.id.notifDownloadProgressBar, 100, indexTotal, task.isIndeterminateProgress());
            lRemoteViews.setTextViewText(R.id.notifDownloadSubTitle, bottomStr);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                lRemoteViews.setTextColor(R.id.notifDownloadTitle, NotificationUtils.getNotificationTitleColor(_context));
                lRemoteViews.setTextColor(R.id.notifDownloadSubTitle, NotificationUtils.getNotificationTitleColor(_context));
            }

            _notification.contentView = lRemoteViews;
            if (intentProgressing != null) {
                // Same request code and flags 0: an intent equal by filterEquals to an earlier one
                // gets back the existing PendingIntent, so only a different intent changes what a
                // tap opens.
                PendingIntent lPendingIntent = PendingIntent.getActivity(_context, _notifId, intentProgressing, 0);
                _notification.contentIntent = lPendingIntent;
            }
        }
        else
        {
            if (intentProgressing != null)
            {
                PendingIntent lPendingIntent = PendingIntent.getActivity(_context, _notifId, intentProgressing, 0);
                _notificationBuilderV14.setContentIntent(lPendingIntent);
            }

            _notificationBuilderV14.setContentTitle(titleStr);
            _notificationBuilderV14.setContentText(bottomStr);
            // Unlike the legacy path, the progress here is always determinate.
            _notificationBuilderV14.setProgress(100, indexTotal, false);

            // A null bitmap clears any large icon left from an earlier task.
            _notificationBuilderV14.setLargeIcon(icon);

            // The builder path replaces _notification with a new object, while the legacy path
            // edits the existing one in place.
            _notification = _notificationBuilderV14.getNotification();
        }
        // Posting under the same id updates the one notification rather than adding another.
        NotificationManagerCompat.from( _context ).notify( _notifId, _notification );

    }

    @Override
    public int getId() {
        return _notifId;
    }
}
