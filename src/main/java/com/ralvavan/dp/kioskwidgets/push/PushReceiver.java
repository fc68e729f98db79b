package com.ralvavan.dp.kioskwidgets.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.PushNotificationListener;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.notifications.NotificationStackWrapper;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The Class PushReceiver
 * 
 * <p>
 * Default widgets-based implementation of {@link PushNotificationListener#onPushNotificationReceived(PushData)}:
 * it shows stacked notifications for push messages and downloads pushed content in background.
 * </p>
 *
 */
public class PushReceiver implements KioskKitControllerListener, PushNotificationListener {

    /** The Constant PUSH_PREF. */
    private static final String PUSH_PREF = "PushNotificationPreferences";

    /** The Constant KEY_ALLOW_DOWNLOAD_IN_BACKGROUND. */
    private static final String KEY_ALLOW_DOWNLOAD_IN_BACKGROUND = "AllowDownloadInBackground";

    /** The Constant KEY_PUSH_ID. */
    private static final String KEY_PUSH_ID = "PushId";

    /** Intent extra key: set to true when the activity is launched from a push notification. */
    public static final String EXTRA_PUSH_RECEIVED = "extra_push_received";

    /** Intent extra key: id of the pushed title. */
    public static final String EXTRA_PUSH_TITLE = "extra_push_title";

    /** Intent extra key: id of the pushed issue. */
    public static final String EXTRA_PUSH_ISSUE = "extra_push_issue";

    /** Intent extra key: unique id of the push notification. */
    public static final String EXTRA_PUSH_ID = "extra_push_id";

    /** Reference to the application activity launcher class : {@link Class}. */
    public static Class<?> NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = null;

    /** Reference to the application icon notification : {@link Integer}. */
    public static int NOTIFICATION_ICON;

    /** Reference to the application name for notification : {@link String}. */
    public static String NOTIFICATION_APP_NAME;

    /** Reference to the task info factory for push content downloading : {@link TaskInfoPushFactory}. */
    public static TaskInfoPushFactory sTaskInfoFactory;

    /** Reference to the IssueController (<b>optional</b>) registered as listener of push content downloads : {@link IssuesController}. */
    public static IssuesController sIssueController;

    /** The context. */
    private Context _context;

    /** The list of pending downloads. */
    private List<PushData> _pendingDownloads;

    private KioskKitController _kioskKitController;

    /** The Constant NOTIFICATION_CHANNEL_ALERT. */
    public static final int NOTIFICATION_CHANNEL_ALERT = 1;

    /**
     * The Constant NOTIFICATION_CHANNEL_NEW_CONTENT.
     */
    public static final int NOTIFICATION_CHANNEL_NEW_CONTENT = 2;

    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = "PushReceiver";

    /**
     * Instantiates a new push receiver.
     *
     * @param context
     *            the context
     */
    public PushReceiver(Context context) {
        _context = context;
        _pendingDownloads = new ArrayList<PushData>();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onPushNotificationReceived(PushData pushData) {
        // Content pushes with background download allowed are routed by account. Testers and
        // non-subscribers first get the free issue added to their account and then download it.
        // Subscribers download directly. The "subscriber" field must be a String: Boolean.valueOf
        // gives false for null or anything other than "true", ignoring case.
        if (pushData.isContentAvailable() && isDownloadInBackgroundAllowed(_context)) {
            boolean isSubscriber = Boolean.valueOf((String) pushData.getAdditionalFields().get("subscriber"));
            Log.i(LOG_TAG, "PushController is Content available (is subscribed : " + isSubscriber + ", isTester : " + ConnectionHelper.getInstance(_context).isTester() + ")");
            if (ConnectionHelper.getInstance(_context).isTester()) {
                // if the user is a tester, add the free issue to his account, then download it
                addFreeIssueToAccount(pushData);
            }
            else if (isSubscriber) {
                // if the user is subscribed, start the download
                startDownloadInBackground(pushData);
            }
            else {
                // otherwise add the free issue to the current account, then download it
                addFreeIssueToAccount(pushData);
            }
        }
        else if (pushData.isContentAvailable()) {
            // if not, display an adaptative notification, depending on other push data
            Log.i(LOG_TAG, "PushController is Adaptative");
            // Both remaining branches post the same notification; startNotification picks the
            // channel from isContentAvailable.
            startNotification(pushData);
        }
        else {
            // else use the default push controller notification
            Log.i(LOG_TAG, "PushController is Notification");
            startNotification(pushData);
        }

    }

    /**
     * Start a push notification.
     *
     * @param pushData
     *            the push data : {@link PushData}
     */
    public void startNotification(PushData pushData) {
        // Auto-cancel dismisses the notification when it is tapped.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(_context);
        notification.setSmallIcon(NOTIFICATION_ICON);
        notification.setAutoCancel(true);

        // Build the notification:
        // - Title of the notification: this is usually your application name.
        notification.setContentTitle(NOTIFICATION_APP_NAME);
        // - First line of text in the platform notification template.
        notification.setContentText(pushData.getMessage());
        // - Text that summarizes this notification for accessibility services.
        notification.setTicker(pushData.getMessage());
        // - Vibration
        if (_context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            // Pattern in ms: no delay, vibrate 500, pause 250, vibrate 500. It is set only when
            // the VIBRATE permission is granted.
            long[] vibrate = {0, 500, 250, 500};
            notification.setVibrate(vibrate);
        }
        // - Activity to lauch when notification tapped
        Intent contentIntent = new Intent();
        // The intent is built even with a null launcher class; in that case no extras or flags are
        // added.
        if (NOTIFICATION_ACTIVITY_LAUNCHER_CLASS != null) {
            contentIntent.setClass(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
            contentIntent.putExtra(EXTRA_PUSH_RECEIVED, true);
            // A random id gives each launch a distinct EXTRA_PUSH_ID.
            contentIntent.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
            // SINGLE_TOP with CLEAR_TOP reuses an existing launcher activity and clears the
            // activities above it instead of stacking a new one.
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if ((pushData.getAdditionalFields().containsKey("titleId")) && (pushData.getAdditionalFields().containsKey("issueId"))) {
                String titleId = (String) pushData.getAdditionalFields().get("titleId");
                String issueId = (String) pushData.getAdditionalFields().get("issueId");
                // Title and issue extras are added only when both are present and non-empty.
                if (!TextUtils.isEmpty(titleId) && !TextUtils.isEmpty(issueId)) {
                    contentIntent.putExtra(EXTRA_PUSH_TITLE, titleId);
                    contentIntent.putExtra(EXTRA_PUSH_ISSUE, issueId);
                }
            }
        }
        else {
            Log.w(LOG_TAG, "Launcher Class not set properly");
        }

        String formattedDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date());
        String notificationContent = pushData.getMessage();

        if (pushData.isContentAvailable()) {
            JsonArray list = NotificationStackWrapper.loadDisplayedNotifications(_context, NOTIFICATION_CHANNEL_NEW_CONTENT);
            // The count includes the notification being posted: with 2 already shown it is 3, and
            // "-number-" becomes "3". The title is replaced by the stacked text only when the
            // count is above 1.
            int newCount = list.size() + 1;
            String stackedTitle = _context.getString(R.string.push_new_issues);
            stackedTitle = stackedTitle.replace("-number-", String.valueOf(newCount));
            if (newCount > 1) {
                // Set the info for the views that show in the notification panel.
                notification.setContentTitle(stackedTitle);
            }
            // Content pushes and alerts are stacked on separate channels, so their counts are
            // independent.
            NotificationStackWrapper.postStackedNotification(_context, NOTIFICATION_CHANNEL_NEW_CONTENT, notification, NOTIFICATION_ICON, stackedTitle, formattedDate, notificationContent,
                    NOTIFICATION_APP_NAME, contentIntent, null);
        }
        else {
            JsonArray list = NotificationStackWrapper.loadDisplayedNotifications(_context, NOTIFICATION_CHANNEL_ALERT);
            int newCount = list.size() + 1;
            String stackedTitle = _context.getString(R.string.push_new_alerts);
            stackedTitle = stackedTitle.replace("-number-", String.valueOf(newCount));
            if (newCount > 1) {
                // Set the info for the views that show in the notification panel.
                notification.setContentTitle(stackedTitle);
            }
            NotificationStackWrapper.postStackedNotification(_context, NOTIFICATION_CHANNEL_ALERT, notification, NOTIFICATION_ICON, stackedTitle, formattedDate, notificationContent, NOTIFICATION_APP_NAME,
                    contentIntent, null);
        }
    }

    /**
     * Start the download of the content of pushData.
     *
     * @param pushData
     *            the push data : {@link PushData}
     */
    public void startDownloadInBackground(final PushData pushData) {
        // Kept in a field because the login callback and removePendingDownload use the same
        // controller.
        _kioskKitController = KioskKitController.getInstance(_context);
        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            
            @Override
            public void onKioskKitInitialized(boolean initialized) {
                // If already connected, the download starts now. Otherwise the push is queued, the
                // paths are set, this receiver is registered and a connection is started. The
                // queue is drained in onLoginCompleted. On an initialization failure the push is
                // only logged.
                if (initialized) {
                    if (_kioskKitController.isConnected()) {
                        downloadIssueDatas(pushData);
                    }
                    else {
                        _pendingDownloads.add(pushData);
                        initControllers();
                        _kioskKitController.addKioskKitControllerListener(PushReceiver.this);
                        _kioskKitController.connect();
                    }
                }
                else {
                    Log.e(LOG_TAG, "KioskKit initialization error : ");
                }
            }
        });
    }

    /**
     * This method allows or forbids the auto download in background of the
     * content of an issue announced by a Push notification<br/>
     * <b>Default value is true.</b>
     *
     * @param context
     *            the context : {@link Context}
     * @param allow
     *            True if the auto download is allowed, false otherwise.
     */
    public static void allowDownloadInBackground(Context context, boolean allow) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously.
        SharedPreferences.Editor editPrefs = context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE).edit();
        editPrefs.putBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, allow);
        editPrefs.commit();
    }

    /**
     * Test if auto download in background is allowed.
     *
     * @param context
     *            the context : {@link Context}
     * @return true if auto download in background is allowed.
     */
    public static boolean isDownloadInBackgroundAllowed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE);
        // Returns true when the preference was never set.
        return prefs.getBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, true);
    }

    /**
     * Called when the login step is completed : {@inheritDoc}.
     */
    @Override
    public void onLoginCompleted(KioskKitController kioskKitController) {
        // Requests every queued push. Entries leave the queue only in removePendingDownload, which
        // is reached from downloadZave.
        for (PushData pushData : _pendingDownloads) {
            downloadIssueDatas(pushData);
        }
    }

    /**
     * Called when the login step is failed : {@inheritDoc}.
     */
    @Override
    public void onLoginFailed(KioskKitController kioskKitController, ConnectionError extensionError) {
        // Nothing to do
    }

    /**
     * Called when the issues list is updated : {@inheritDoc}.
     */
    @Override
    public void onIssueListUpdated(KioskKitController kioskKitController) {
        // Nothing to do
    }

    /**
     * Called when an issue content is updated : {@inheritDoc}.
     */
    @Override
    public void onIssueContentUpdated(KioskKitController kioskKitController, Issue issue) {
        // Nothing to do
    }

    /**
     * Called when an error occured on a step : {@inheritDoc}.
     */
    @Override
    public void onError(KioskKitController kioskKitController, ConnectionError connectionError) {
        // Nothing to do
    }

    /**
     * Can remove data for the specified issues : {@inheritDoc}.
     */
    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
        // Nothing to do
    }

    /**
     * Inits the controllers.
     */
    private void initControllers() {
        // Sets static values shared with the rest of the kiosk components, so this affects them
        // too.
        KioskKitController.initHandler();

        KioskKitController.MULTI_PART_ACCESS = true;
        // init filedumps path
        if (_context.getExternalCacheDir() != null) {
            // getExternalCacheDir returns null when external storage is unavailable, hence the
            // fixed fallback path.
            ImageLoader.CACHE_SDCARD_DIR_PATH = _context.getExternalCacheDir().getAbsolutePath();
            KioskConstants.PATH_DIR = _context.getExternalCacheDir().getAbsolutePath() + File.separator;
        }
        else {
            ImageLoader.CACHE_SDCARD_DIR_PATH = "mnt" + File.separator + "sdcard" + File.separator;
            KioskConstants.PATH_DIR = "mnt" + File.separator + "sdcard" + File.separator;
        }

    }

    /**
     * Adds the free issue to account.
     *
     * @param pushData
     *            the push data : {@link PushData}
     */
    private void addFreeIssueToAccount(final PushData pushData) {
        // The id is read before the asynchronous calls. The download is requested whatever the
        // initialized flag or the add result; downloadIssueDatas checks for errors itself.
        final String issueId = (String) pushData.getAdditionalFields().get("issueId");
        _kioskKitController = KioskKitController.getInstance(_context);
        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            
            @Override
            public void onKioskKitInitialized(boolean initialized) {
                ConnectionHelper.getInstance(_context).addFreeIssueToCurrentAccount(issueId, new OnIssueAddedListener() {
                    
                    @Override
                    public void onIssueAdded(String operationId, ConnectionError connectionError, final String issueId) {
                        downloadIssueDatas(pushData);
                    }
                });
            }
        });

        
    }

    /**
     * Download issue datas.
     *
     * @param pushData
     *            the push data : {@link PushData}
     */
    private void downloadIssueDatas(PushData pushData) {

        // Both ids come from the push's additional fields.
        String issueId = (String) pushData.getAdditionalFields().get("issueId");
        String titleId = (String) pushData.getAdditionalFields().get("titleId");
        _kioskKitController.requestIssueAndSource(issueId, titleId, new KioskKitIssueAndSourceListener() {
            @Override
            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError connectionError) {
                // Cover and package downloads run only on NoError. On any error the push stays in
                // the pending queue.
                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    Log.i(LOG_TAG, "issueAndSource done");
                    downloadIssueCoverThumbnail(issue);
                    downloadZave(issue, sourceInfo);
                }
                else {
                    Log.e(LOG_TAG, "requestIssueAndSource error : " + connectionError.getMessage());
                }
            }
        });
    }

    /**
     * Download Issue Cover/Thumbnail.
     *
     */
    private void downloadIssueCoverThumbnail(Issue issue) {
        // preload the cover at a 50dp square size
        int heightInPixels = Pixels.convertDipsToPixels(_context, 50);
        // Square of 50dp in pixels, e.g. 100 x 100 at density 2.
        Point size = new Point(heightInPixels, heightInPixels);

        String coverURL = CoverManager.getInstance(_context).getCoverURL(issue, size);
        // The view is never attached; it is created only to load the cover URL.
        AsyncImageView imageView = new AsyncImageView(_context);
        imageView.setUrl(coverURL);
        imageView.reload();
    }

    /**
     * Download zave.
     *
     * @param issue
     *            the issue : {@link Issue}
     * @param sourceInfo
     *            the source info : {@link SourceInfo}
     */
    private void downloadZave(Issue issue, SourceInfo sourceInfo) {
        // Nothing is fetched if the issue is already downloaded.
        if (issue != null && sourceInfo != null) {
            ZaveDownloadManager zdm = ZaveDownloadManager.getInstance(_context);
            if (zdm.isDownloaded(issue.getId())) {
                // the issue is already downloaded
            }
            else {
                if (sIssueController != null) {
                    zdm.addListener(sIssueController);
                }
                // store the source hash of the issue
                SettingsManager.addIssueHash(_context, issue.getId(), sourceInfo.getHash());

                // download it
                TaskInfo taskInfo = getTaskInfoDownloader(issue, false);
                // Fetched as a single-part package with the task info built below.
                zdm.getZave(_context, issue.getId(), sourceInfo.getUrl(), taskInfo, ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null);
            }
        }
        // Runs whether or not a download was started, so the queue entry is dropped in both cases.
        removePendingDownload(issue.getId());
    }

    /**
     * Gets the task info downloader.
     *
     * @param issue
     *            the issue : {@link Issue}
     * @param isSelected
     *            the is selected
     * @return the task info downloader
     */
    private TaskInfo getTaskInfoDownloader(Issue issue, boolean isSelected) {
        TaskInfo taskInfo;
        
        if (sTaskInfoFactory != null) {
            // The factory receives an IssueKiosk copy of the issue.
            taskInfo = sTaskInfoFactory.getTaskInfo(new IssueKiosk(issue), _context);
        }
        else {
            int iconResId = NOTIFICATION_ICON;
            String sku = issue.getId();
    
            int coverSize = Pixels.convertDipsToPixels(_context, 50);
            Point size = new Point(coverSize, coverSize);
            AsyncImageView.getBitmapIdentifier(CoverManager.getInstance(_context).getCoverURL(issue, size), CoverManager.getInstance(_context).getCoverID(issue, size),
                    CoverManager.buildRightBottomShadowImageProcessor(_context, Pixels.convertDipsToPixels(_context, 6)));
    
            // Same launch setup as in startNotification, plus title and issue ids; the same intent
            // is passed twice to TaskInfo.
            Intent contentIntent = new Intent();
            if (NOTIFICATION_ACTIVITY_LAUNCHER_CLASS != null)
                contentIntent.setClass(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
            contentIntent.putExtra(PushReceiver.EXTRA_PUSH_RECEIVED, true);
            contentIntent.putExtra(PushReceiver.EXTRA_PUSH_ID, UUID.randomUUID().toString());
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra(PushReceiver.EXTRA_PUSH_TITLE, issue.getTitle().getId());
            contentIntent.putExtra(PushReceiver.EXTRA_PUSH_ISSUE, issue.getId());
            Intent intent = contentIntent;
    
            String persistentTitle = _context.getString(R.string.afdpkw_notif_persistent_title);
            String persistentText = issue.getName();            
            String persistentSummary = issue.getName();
            String successTitle = _context.getString(R.string.afdpkw_notif_success_txt);
            String successText = issue.getName();
            String errorTitle = _context.getString(R.string.afdpkw_notif_failed_txt);
            String errorText = issue.getName();
            String errorSummary = _context.getString(R.string.afdpkw_notif_failed_txt);        
    
    
            // The task is keyed by the issue id, passed as sku.
            taskInfo = new TaskInfo(sku, iconResId, null, null, intent, contentIntent, null, persistentTitle, persistentText, persistentSummary, successTitle, successText, errorTitle, errorText, errorSummary);            
        }
        
        return taskInfo;
    }

    /**
     * Removes the pending download.
     *
     * @param issueId
     *            the issue id
     */
    private void removePendingDownload(String issueId) {
        // Drops every queued push for this issue id.
        Iterator<PushData> iterator = _pendingDownloads.iterator();
        while (iterator.hasNext()) {
            PushData pd = iterator.next();
            if (issueId.contentEquals((CharSequence) pd.getAdditionalFields().get("issueId"))) {
                iterator.remove();
            }
        }

        // Once the queue is empty the listener is removed, so later login events no longer reach
        // this receiver.
        if (_pendingDownloads.isEmpty()) {
            Log.i(LOG_TAG, "Pending downloads done !");
            _kioskKitController.removeKioskKitControllerListener(this);
        }
    }
}
