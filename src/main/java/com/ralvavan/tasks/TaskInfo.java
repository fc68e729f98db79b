/*
 * Holds the display data for one task. It carries the icon as a resource, bitmap or URI, three
 * intents for the progressing, completed and cancelled states, and title and text pairs for the
 * running, success, cancel and exception cases. It also carries an optional notification tag and
 * the ellipsis appended to the running text. Both tagged constructors delegate to the untagged one
 * and then set the tag, and the longest also replaces the default ellipsis. Only the completed
 * intent and the ellipsis can change after construction.
 */
package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

// Should be used to store all data/UX information concerning a Task.
// Particularly icon, intents, notification infos (title,text...)
// Has to be stored in the Task's tag map under the key TaskInfo.class.getName().
// Read by TaskNotifView and TasksManagerNotifView.
public class TaskInfo {

    /**
     * TasksManagerNotifView turns this into the content intent of the progress notification on
     * each update that carries a TaskInfo.
     */
    private Intent _intentProgressing;
    private Intent _intentCompleted;
    private Intent _intentCancelled;
    private String _titleForTask;
    private String _txtForTask;
    private String _titleForSuccess;
    private String _txtForSuccess;
    /**
     * TasksManagerNotifView uses it only in its pre-ICE_CREAM_SANDWICH layout, when no bitmap is
     * set and the value is not -1.
     */
    private int _iconResource;
    private String _titleForCancel;
    private String _txtForCancel;
    private Bitmap _iconBitmap;
    private Uri _iconBitmapUri;
    /**
     * Null unless a tagged constructor is used; TaskNotifView posts by tag when it is non-empty
     * and by its own id otherwise.
     */
    private String _notifTag;

    private String _titleForException;
    private String _txtForException;
    /**
     * Appended right after the running text in the progress title: title Downloading, text Issue
     * 12 and ... give Downloading Issue 12...
     */
    private String _txtForEllipse;

    public TaskInfo(int iconResource, Bitmap iconBitmap, Uri iconBitmapUri, Intent intentProgressing, Intent intentCompleted, Intent intentCancelled, String titleForTask,//
                       String txtForTask, String titleForSuccess, String txtForSuccess, String titleForCancel, String txtForCancel, String titleForException, String txtForException) {
        super();
        _intentProgressing = intentProgressing;
        _intentCompleted = intentCompleted;
        _intentCancelled = intentCancelled;
        _iconResource = iconResource;
        _iconBitmap = iconBitmap;
        _iconBitmapUri = iconBitmapUri;

        _titleForTask = titleForTask;
        _txtForTask = txtForTask;
        _titleForSuccess = titleForSuccess;
        _txtForSuccess = txtForSuccess;
        _titleForCancel = titleForCancel;
        _txtForCancel = txtForCancel;
        _titleForException = titleForException;
        _txtForException = txtForException;
        // Default ellipsis; only the longest constructor or setTextForEllipse replaces it.
        _txtForEllipse = "...";
    }

    /**
     * Constructor to be used if you wish to display Notification (TaskNotifView)
     */
    public TaskInfo(String notifTag, int iconResource, Bitmap iconBitmap, Uri iconBitmapUri, Intent intentProgressing, Intent intentCompleted, Intent intentCancelled, String titleForTask,//
                    String txtForTask, String titleForSuccess, String txtForSuccess, String titleForCancel, String txtForCancel, String titleForException, String txtForException) {
        this(iconResource, iconBitmap, iconBitmapUri, intentProgressing, intentCompleted, intentCancelled, titleForTask, txtForTask, titleForSuccess, txtForSuccess, titleForCancel, txtForCancel, titleForException, txtForException);
        _notifTag = notifTag;
    }

    public TaskInfo(String notifTag, int iconResource, Bitmap iconBitmap, Uri iconBitmapUri, Intent intentProgressing, Intent intentCompleted, Intent intentCancelled,//
                    String titleForTask, String txtForTask, String titleForSuccess, String txtForSuccess, String titleForCancel, String txtForCancel, String titleForException, String txtForException, String txtForEllipse) {
        this(iconResource, iconBitmap, iconBitmapUri, intentProgressing, intentCompleted, intentCancelled, titleForTask, txtForTask, titleForSuccess, txtForSuccess, titleForCancel, txtForCancel,//
                titleForException, txtForException);
        _notifTag = notifTag;
        _txtForEllipse = txtForEllipse;
    }

    public Intent getIntentProgressing() {
        return _intentProgressing;
    }

    public Intent getIntentCompleted() {
        return _intentCompleted;
    }

    public Intent getIntentCancelled() {
        return _intentCancelled;
    }

    public String getTitleForSuccess() {
        return _titleForSuccess;
    }

    public String getTextForSuccess() {
        return _txtForSuccess;
    }

    public int getIconResource() {
        return _iconResource;
    }

    public String getTitleForCancel() {
        return _titleForCancel;
    }

    public String getTextForCancel() {
        return _txtForCancel;
    }

    public String getTitleForTask() {
        return _titleForTask;
    }

    public String getTextForTask() {
        return _txtForTask;
    }

    public String getTitleForException() {
        return _titleForException;
    }

    public String getTextForException() {
        return _txtForException;
    }

    public Bitmap getIconBitmap() {
        return _iconBitmap;
    }

    public Uri getIconBitmapUri() {
        return _iconBitmapUri;
    }

    public String getNotifTag() {
        return _notifTag;
    }

    /**
     * TaskNotifView copies the intents in its constructor, so a change made after that view exists
     * is not seen by it.
     */
    public void setIntentCompleted(Intent intentCompleted) {
        _intentCompleted = intentCompleted;
    }

    public String getTextForEllipse() {
        return _txtForEllipse;
    }

    /**
     * TasksManagerNotifView reads this on each update that passes its time gate, so a new value
     * shows at the next such update.
     */
    public void setTextForEllipse(String textForEllipse) {
        _txtForEllipse = textForEllipse;
    }
}
