/*
 * Posts a system notification when a task reaches COMPLETED. The constructor copies texts,
 * intents, icons and the tag from the TaskInfo in the task's tag map, keeping built-in defaults
 * when none is found. setStatus builds a notification only for COMPLETED and posts it under the
 * tag with id 0, or under this instance's own id when there is no tag. Other statuses and
 * setErrorMessage produce nothing.
 */
package com.ralvavan.tasks;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.ralvavan.notifications.Notification;

import java.util.HashMap;

// Class for displaying a notification on the system's bar.
// A notification is displayed when a task is completed only
public class TaskNotifView implements ITaskStatus
{

    private Task<?, ?, ?> _task;
    private Context _context;

    private int _iconResource = -1;
    private Bitmap _iconBitmap = null;
    private Intent _intentProgressing;
    private Intent _intentCompleted;
    private Intent _intentCancelled;
    private String _notifTag;
    /**
     * Taken once per instance; used as the notification id when no tag is set and as the
     * PendingIntent request code.
     */
    private int _id = Notification.nextId();
    private String _titleSuccess = "Task succeeded!";
    private String _txtSuccess = "";

    private String _titleCancel = "Task failed!";
    private String _txtCancel = "Task has been canceled.";

    private String _titleError = "Task failed!";
    private String _txtError = "Exception: ";

    @SuppressLint("NewApi")
    public TaskNotifView(Context context, Task<?, ?, ?> task) {
        _task = task;
        _context = context;
        try
        {
            // A tag that is not a map throws ClassCastException here, which is caught below and
            // leaves every default in place.
            HashMap<String, Object> lExtraData = (HashMap<String, Object>) _task.getTag();
            if(lExtraData != null && lExtraData.containsKey(TaskInfo.class.getName())) {
                TaskInfo lTaskInfo = (TaskInfo) lExtraData.get(TaskInfo.class.getName());

                _intentProgressing = lTaskInfo.getIntentProgressing();
                _intentCompleted = lTaskInfo.getIntentCompleted();
                _intentCancelled =lTaskInfo.getIntentCancelled();

                // Values from TaskInfo replace the defaults even when null, so a TaskInfo with no
                // success title gives a notification with no title.
                _titleSuccess = lTaskInfo.getTitleForSuccess();
                _txtSuccess = lTaskInfo.getTextForSuccess();
                _titleCancel = lTaskInfo.getTitleForCancel();
                _txtCancel = lTaskInfo.getTextForCancel();

                _titleError = lTaskInfo.getTitleForException();
                _txtError = lTaskInfo.getTextForException();
                _iconResource = lTaskInfo.getIconResource();
                _iconBitmap = lTaskInfo.getIconBitmap();
                _notifTag = lTaskInfo.getNotifTag();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    protected android.app.Notification buildNotif(int iconResource, Bitmap iconBitmap, String titleForTask, String textForTask, Intent intentProgressing) {
        PendingIntent lPendingIntent = null;
        if (intentProgressing != null) {
            lPendingIntent = PendingIntent.getActivity(_context, _id, intentProgressing, 0);
        }
        android.app.Notification lNotif = null;
        // Before HONEYCOMB the legacy constructor and setLatestEventInfo are used, and auto-cancel
        // has to be set through the flags field.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            lNotif = new android.app.Notification(android.R.drawable.stat_sys_download_done, titleForTask, System.currentTimeMillis());
            lNotif.setLatestEventInfo(_context, titleForTask, textForTask, lPendingIntent);
            lNotif.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        } else {
            // The small icon is the platform download-done drawable in both paths; the bitmap,
            // when present, becomes the large icon.
            @SuppressWarnings("deprecation")
            android.app.Notification.Builder lBuilder = new android.app.Notification.Builder(_context)//
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)//
                    .setContentIntent(lPendingIntent)//
                    .setTicker(titleForTask)//
                    .setContentTitle(titleForTask)//
                    .setContentText(textForTask)//
                    .setWhen(System.currentTimeMillis())//
                    .setAutoCancel(true)//
                    .setOngoing(false);
            if (iconBitmap != null) {
                lBuilder.setLargeIcon(iconBitmap);
            }
            lNotif = lBuilder.getNotification();
        }
        return lNotif;
    }

    @Override
    public void setStatus(ITaskView.TaskStatus status) {
        android.app.Notification lNotif = null;
        if (status == ITaskView.TaskStatus.COMPLETED) {
            lNotif = buildNotif(_iconResource, _iconBitmap, _titleSuccess, _txtSuccess, _intentCompleted);
        } else if (status == ITaskView.TaskStatus.CANCELLED) {
            // No notification is shown on cancellation.
        }
        if (lNotif != null) {
            // TextUtils.isEmpty treats null and an empty tag alike. With a tag the id is fixed at
            // 0, so two views sharing a tag replace each other's notification, while untagged
            // views each keep their own.
            if (TextUtils.isEmpty(_notifTag)) {
                NotificationManager lNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                lNotificationManager.notify(_id, lNotif);
            } else {
                NotificationManager lNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                lNotificationManager.notify(_notifTag, 0, lNotif);
            }
        }
    }

    @Override
    public void setErrorMessage(String errorMessage) {

    }
}
