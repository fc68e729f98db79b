/*
 * Keeps an in-memory list of kiosk issues in step with the stored issue data and the download
 * manager. It turns user actions on those issues (read, preview, download, cancel, delete, buy)
 * into source requests, downloads, purchases and reader launches. Issue lists are rebuilt in a
 * background task that wraps the subclass's issues and binds their download flags, then swapped
 * into _issuesList and pushed to every registered layout listener; changes to a single issue go
 * through that issue's own observers. Download progress, completion, cancellation and failure come
 * back from ZaveDownloadManager with ids that may carry the preview suffix, and each callback maps
 * them back to the listed issue. Calls are expected in lifecycle order: initialize, then onResume
 * to attach listeners and receivers, then onPause to detach them, while a shared TouchLocker is
 * locked around long operations and unlocked when each one ends or fails.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.kiosk.ComplexReaderActionListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.kiosk.ReaderActionListener;
import com.ralvavan.dp.kioskwidgets.memory.MemoryController;
import com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.restore.RestoreManager;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses supply the issue source and the download task details through the three abstract
 * methods at the end. One instance receives layout actions, KioskKit events, memory updates and
 * download callbacks, because it registers itself as the listener for each of them.
 */
public abstract class IssuesController extends KioskController implements KioskKitControllerListener,
        IssuesActionListener, MemoryUpdateListener, ZaveDownloadManager.ZaveDownloadListener {

    /**
     * Progress notifications are throttled: observers are notified at most
     * once per progressIntervalMs milliseconds.
     */
    private static long lastProgressTime = 0;
    /**
     * Both values are static, so one throttle window is shared by every controller and every
     * issue. A progress event for one issue can therefore suppress the notification for another
     * issue that arrives within the same window.
     */
    private static long progressIntervalMs = 2000;

    /**
     * Callback for updateIssuesKioskFromDB. It runs after _issuesList has been replaced and
     * receives the same freshly bound issues.
     */
    public static interface OnIssuesUpdated {
        public void onIssuesUpdated(List<IssueKiosk> issues);
    }

    /**
     * Appended to an issue id to form the download id of that issue's preview, for example "42"
     * becomes "42-preview". Download callbacks split on it to find the listed issue again.
     */
    protected static String SUFFIX_PREVIEW_ID = "-preview";

    protected boolean _isInitialized = false;
    /**
     * Set by initialize right after it loads issues, so the first onResume skips its own rebind
     * and reload. onResume then clears it, so every later resume rebinds.
     */
    protected boolean _isIssuesUpdated = false;

    /**
     * Static, so it is shared by all controllers. onLoginFailed sets it on the first
     * NoConnectionError, and the connectivity receiver clears it once a broadcast reports a
     * connection.
     */
    protected static boolean IKNOW_IM_OFFLINE = false;

    /**
     * The issues the layouts show, and the list every id lookup searches. It is refilled in place
     * rather than replaced, and performIssuesUpdated passes this same object, so listeners holding
     * it see later refills.
     */
    protected List<IssueKiosk> _issuesList = new ArrayList<IssueKiosk>();
    /**
     * Copy-on-write, so each notification loop walks a snapshot; a listener added or removed
     * during a callback does not disturb that loop.
     */
    protected CopyOnWriteArrayList<IssuesControllerListener> _issuesLayoutlistener = new CopyOnWriteArrayList<IssuesControllerListener>();
    protected ReaderActionListener _readerActionListener = null;

    protected BroadcastReceiver _connectivityReceiver;
    protected BroadcastReceiver _sdCardReceiver;
    protected boolean _registerSDCard;
    protected boolean _registerConnectivity;

    /**
     * Field initializers run after the KioskController constructor returns, so this uses whatever
     * _context that constructor has set.
     */
    protected SettingsManager _settings = SettingsManager.getInstance(_context);

    /**
     * Id of the issue whose purchase is pending. It is set in onBuyActionHappened and cleared in
     * onPurchaseSuccess, and onError uses it to clear that issue's buying flag.
     */
    protected String _currentIssue;

    /**
     * Static handler shared by all controllers. Deletion threads post their model and database
     * updates back through it.
     */
    protected static final Handler sHandler = SafeHandler.getInstance().createHandler();

    public IssuesController(Context context) {
        super(context);
    }

    /**
     * Listeners are attached before the database reload starts, so the notification sent when the
     * asynchronous reload finishes reaches this layout. The subclass's updateIssues is then asked
     * for fresh data.
     */
    public void initialize(IssuesControllerListener issuesListener, ReaderActionListener readerListener,
            KioskDialogListener kioskDialogListener) {
        _isInitialized = false;
        setIssuesControllerListener(issuesListener);
        setReaderActionListener(readerListener);
        setKioskDialogListener(kioskDialogListener);

        updateIssuesKioskFromDB();
        updateIssues();
        _isIssuesUpdated = true;

        // Starts with nothing recorded as registered, so the next onResume creates and registers
        // both receivers.
        _registerSDCard = false;
        _registerConnectivity = false;

        _connectivityReceiver = null;
        _sdCardReceiver = null;
    }

    @Override
    public void onStart() {
        // Do nothing
    }

    @Override
    public void onStop() {
        // Do nothing
    }

    @Override
    public void onResume() {
        // Registers the receivers first, then re-adds the KioskKit and memory listeners that
        // onPause removed.
        registerReceivers();

        _kkController.addKioskKitControllerListener(this);
        MemoryController.getInstance(_context).addMemoryUpdateListener(this);
        // Runs only on resumes after the first. It rebinds download state onto the existing list
        // items in place, because downloads may have progressed while paused, then notifies the
        // layouts and asks the subclass to refresh.
        if (!_isIssuesUpdated) {
            bindIssues(_issuesList);
            performIssuesUpdated();
            updateIssues();
        }

        _isIssuesUpdated = false;

        // Runs on every resume, so any issue still stored as buying is saved as not buying.
        resetBuyingStates();
        // Re-adds this controller as download listener; removeListeners dropped it in onPause.
        bindResources();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: detaches the download, KioskKit and memory listeners, persists
        // settings, then unregisters both receivers.
        removeListeners();
        _settings.save(_context);

        unregisterBroadcastReceivers();
    }

    /**
     * The controller is added as action listener of the layout on every call, but the layout
     * itself is stored only once, so repeated calls do not duplicate notifications from this
     * controller.
     */
    public void setIssuesControllerListener(IssuesControllerListener issuesLayoutListener) {
        issuesLayoutListener.addIssuesActionListener(this);
        if (!_issuesLayoutlistener.contains(issuesLayoutListener)) {
            _issuesLayoutlistener.add(issuesLayoutListener);
        }
    }

    public void setReaderActionListener(ReaderActionListener readerActionListener) {
        _readerActionListener = readerActionListener;
    }

    /**
     * Also clears the reader listener. After this call, reads started through the two-argument
     * actions find no listener and launch nothing.
     */
    public void removeListeners(IssuesControllerListener issuesLayoutListener) {
        issuesLayoutListener.removeIssuesActionListener(this);

        if (_issuesLayoutlistener.contains(issuesLayoutListener)) {
            _issuesLayoutlistener.remove(issuesLayoutListener);
        }

        setReaderActionListener(null);
    }

    /**
     * Layout listeners are kept; only the three listeners attached in onResume and bindResources
     * are removed.
     */
    public void removeListeners() {
        ZaveDownloadManager.getInstance(_context).removeListener(this);

        _kkController.removeKioskKitControllerListener(this);
        MemoryController.getInstance(_context).removeMemoryUpdateListener(this);
    }

    public void unbindResources() {
        // Methods here that use _context, such as settings saving and receiver unregistration,
        // expect it to be non-null, so they should not run after this call.
        _context = null;
    }

    // Override KioskKitListener

    @Override
    public void onLoginCompleted(KioskKitController kkController) {
    }

    @Override
    public void onLoginFailed(KioskKitController kkController, ConnectionError error) {
        // Layouts are refreshed with the current list first. This way a failed login still shows
        // whatever issues are already stored.
        performIssuesUpdated();
        // Only the first NoConnectionError flips the static offline flag; later ones leave it set.
        // The error is forwarded to listeners in every case.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError && !IKNOW_IM_OFFLINE) {
            IKNOW_IM_OFFLINE = true;
        } else if (IKNOW_IM_OFFLINE && error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError) {
        }

        performIssuesErrorOccurred(error);
    }

    @Override
    public void onIssueListUpdated(KioskKitController kkController) {
        // The KioskKit data changed, so the list is rebuilt from storage; the reload's callback
        // notifies the layouts.
        updateIssuesKioskFromDB();
    }

    @Override
    public void onIssueContentUpdated(KioskKitController kkController, Issue issue) {
    }

    @Override
    public void onError(KioskKitController kkController, ConnectionError error) {
        // Releases the touch lock taken by a pending buy or source request.
        TouchLocker.getInstance().unlock();
        // Only a pending purchase is rolled back: its buying flag is cleared and saved. Layouts
        // are refreshed only in this case.
        if (_currentIssue != null) {
            IssueKiosk buyingIssue = getIssueForID(_currentIssue);
            if (buyingIssue != null) {
                buyingIssue.setBuying(false);

                _kkController.saveIssue(buyingIssue);
                performIssueUpdated(buyingIssue);
            }
            performIssuesUpdated();
        }

        if (error != null) {
            performIssuesErrorOccurred(error);
        }

        // Cleared after every error, so a later onError does not touch this issue again.
        _currentIssue = null;
    }

    protected void updateIssuesKioskFromDB() {
        updateIssuesKioskFromDB(new OnIssuesUpdated() {
            @Override
            public void onIssuesUpdated(List<IssueKiosk> issues) {
                performIssuesUpdated();
            }
        });
    }

    /**
     * Rebuilds the issue list asynchronously. getIssuesKiosk and bindIssues work on a private list
     * in doInBackground, and _issuesList is only cleared and refilled in onPostExecute. Until
     * then, lookups still see the previous items.
     */
    protected void updateIssuesKioskFromDB(final OnIssuesUpdated onIssuesUpdated) {
        BaseAsyncTask<Void, Void, Boolean> task = new BaseAsyncTask<Void, Void, Boolean>() {
            // A temporary list, so _issuesList is never half-filled while the task is working.
            List<IssueKiosk> issues = new ArrayList<IssueKiosk>();

            @Override
            protected Boolean doInBackground(Void... params) {

                long begin = SystemClock.uptimeMillis();
                List<IssueKiosk> list = getIssuesKiosk();

                if (list.size() != 0) {
                    issues.addAll(list);
                }

                long afterGetIssues = SystemClock.uptimeMillis();

                // Binds download flags before the list becomes visible, so layouts never see
                // unbound items from this path.
                bindIssues(issues);

                long afterBind = SystemClock.uptimeMillis();

                Log.e("KioskController", "updateIssues from DB : " + (afterBind - begin) + "ms - "
                        + "Binding values took " + (afterBind - afterGetIssues) + "ms");

                // The result is not inspected; onPostExecute only uses the issues field.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // The list is cleared and refilled rather than replaced, so references held by
                // listeners stay valid.
                _issuesList.clear();
                _issuesList.addAll(issues);

                // The callback is optional; passing null just swaps the list without notifying
                // anyone.
                if (onIssuesUpdated != null) {
                    onIssuesUpdated.onIssuesUpdated(issues);
                }
            }
        };
        task.submit();
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
        // Each issue's folder is deleted on its own background thread, and its read state is then
        // reset.
        for (Issue issue : issues) {
            deleteOldData(issue);
        }
    }

    /**
     * Marks the issue as deleting and notifies listeners before the files go. After deletion, the
     * download, readable, read and progress state are reset and saved, and then the lock is
     * released. If the id is not in the list, only the lock is taken and released.
     */
    public void removeDataForIssue(String idIssue) {
        TouchLocker.getInstance().lock();

        final IssueKiosk issue = getIssueForID(idIssue);

        if (issue != null) {
            issue.setDeleting(true);
        }

        // performIssueUpdated ignores null, so this call is harmless when the id was not found.
        performIssueUpdated(issue);
        performIssuesUpdated();

        if (issue != null) {
            // Deletes the final download destination from ZaveDownloadManager on a worker thread,
            // then posts the model changes to sHandler.
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Remove file from SDCARD synchronously
                    FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(
                            issue.getId()));
                    // Now we can update the model and the DB on the main UI thread
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            issue.setIsDownloaded(false);
                            issue.setIsReadable(false);
                            issue.setRead(false);
                            issue.setReadDate(null);
                            issue.setGlobalDownloadProgress(0);
                            issue.setFirstPartDownloadProgress(0);
                            _kkController.saveIssue(issue, false);

                            // Pairs with the lock taken at the top of removeDataForIssue. The
                            // deleting flag is cleared afterwards, and observers are notified of
                            // the reset state.
                            TouchLocker.getInstance().unlock();

                            issue.setDeleting(false);
                            performIssueUpdated(issue);
                            performIssuesUpdated();
                        }
                    });
                }
            });
            // Priority 4 is one below Thread.NORM_PRIORITY (5), so deletion yields to normal
            // threads.
            deleteThread.setPriority(4);
            deleteThread.start();
        } else {
            TouchLocker.getInstance().unlock();
        }
    }

    /**
     * Unlike removeDataForIssue, this deletes the path built by KioskConstants.buildIssueFilePath.
     * It takes no touch lock and only clears the read state. A null issue is ignored.
     */
    public void deleteOldData(final Issue issue) {
        if (issue != null) {
            Thread deleteThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Remove file from SDCARD synchronously
                    FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(_context.getApplicationContext(),
                            issue.getId()));

                    // Now we can update the model and the DB on the main UI thread
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            issue.setRead(false);
                            issue.setReadDate(null);
                            _kkController.saveIssue(issue, false);
                        }
                    });
                }
            });
            deleteThread.setPriority(4);
            deleteThread.start();
        }
    }

    /**
     * Wraps every Issue returned by the subclass in a new IssueKiosk. These new objects are not
     * linked to the current list items, so they still need bindIssues.
     */
    public List<IssueKiosk> getIssuesKiosk() {
        List<IssueKiosk> issuesKiosk = new ArrayList<IssueKiosk>();
        for (Issue issue : getIssues()) {
            issuesKiosk.add(new IssueKiosk(issue));
        }
        return issuesKiosk;
    }

    /**
     * @return the last issue of the list whose id matches, or null
     */
    public IssueKiosk getIssueForID(String issueID) {
        // Scans the whole list without breaking, so with duplicate ids the last one wins. Ids
        // compare exactly and issueID must not be null. A preview id such as "42-preview" does not
        // match an issue listed as "42", so download callbacks strip the suffix and search again.
        IssueKiosk issue = null;
        for (IssueKiosk local : _issuesList) {
            if (local.getId().contentEquals(issueID)) {
                issue = local;
            }
        }
        return issue;
    }

    public boolean isIssuesRetrieved() {
        // False until the first reload has filled the list, and also when the subclass has no
        // issues.
        return _issuesList.size() != 0;
    }

    public boolean isLinked() {
        return _kkController.isLinked();
    }

    /**
     * Queries stored issues with the "buuyingState" setting, clears the buying flag on each match,
     * and saves them together in one call. An empty result saves nothing.
     */
    public void resetBuyingStates() {
        HashMap<String, Object> currentSettings = new HashMap<String, Object>();
        currentSettings.put("buuyingState", true);
        List<Issue> issues = _kkController.getIssues(-1, currentSettings);
        if (!issues.isEmpty()) {
            List<Issue> modifiedIssues = new ArrayList<Issue>();
            for (Issue issue : issues) {
                issue.setBuying(false);
                modifiedIssues.add(issue);
            }
            if (modifiedIssues.size() > 0) {
                _kkController.saveIssues(modifiedIssues);
            }
        }

    }

    public void bindResources() {
        ZaveDownloadManager.getInstance(_context).addListener(this);
    }

    /**
     * Rebuilds every download flag from ZaveDownloadManager rather than trusting stored values.
     * Each issue is reset to zero, then later checks override earlier ones. Example: with the
     * first part on disk and a task still running, readable becomes true, and first-part progress
     * is first set to 100, then replaced by the task's live value.
     */
    public void bindIssues(List<IssueKiosk> issues) {
        // Bind the download state for all issues (isDownloaded,
        // isDownloadStarted, isPreviewDownloaded, downloadProgress,
        // isReadable)
        for (IssueKiosk issue : issues) {
            // Resets all flags first, so state left from a finished or cancelled download does not
            // survive the rebind.
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setIsDownloaded(false);
            issue.setDownloadCancelling(false);
            issue.setDownloadingPreview(false);
            issue.setPreviewDownloaded(false);
            issue.setGlobalDownloadProgress(0);
            issue.setFirstPartDownloadProgress(0);
            issue.setPreviewDownloadProgress(0);
            issue.setIsReadable(false);

            // In order, Readable then download, then preview
            boolean readable = ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(issue.getId());
            // First part present means the issue can already be opened, even though it is not
            // fully downloaded.
            if (readable) {
                issue.setFirstPartDownloadProgress(100);
                issue.setIsReadable(readable);
            }

            boolean downloaded = ZaveDownloadManager.getInstance(_context).isDownloaded(issue.getId());
            // A complete download implies readable, with both progress values at 100.
            if (downloaded) {
                issue.setIsDownloaded(true);
                issue.setIsReadable(true);
                issue.setFirstPartDownloadProgress(100);
                issue.setGlobalDownloadProgress(100);
            }

            // The preview is tracked under the suffixed id, so it is checked separately from the
            // full issue.
            if (ZaveDownloadManager.getInstance(_context).isDownloaded(issue.getId() + SUFFIX_PREVIEW_ID)) {
                issue.setPreviewDownloaded(true);
                issue.setPreviewDownloadProgress(100);
            }

            // A running task for the plain id means a full download is in progress, so it is not a
            // preview download.
            if (ZaveDownloadManager.getInstance(_context).getTaskFromIssueId(issue.getId()) != null) {
                // zave is downloading
                issue.setDownloadStarted(true);
                issue.setDownloading(true);
                issue.setDownloadCancelling(false);
                issue.setDownloadingPreview(false);

                int downloadProgress = ZaveDownloadManager.getInstance(_context).getGlobalProgress(issue.getId());
                // A progress of -1 from the download manager is shown as 0.
                downloadProgress = (downloadProgress == -1) ? 0 : downloadProgress;
                issue.setGlobalDownloadProgress(downloadProgress);

                downloadProgress = ZaveDownloadManager.getInstance(_context).getFirstPartProgress(issue.getId());
                downloadProgress = (downloadProgress == -1) ? 0 : downloadProgress;
                issue.setFirstPartDownloadProgress(downloadProgress);
            }

            // A running preview task also marks the issue as downloading, with preview progress
            // taken from the preview task's global progress.
            if (ZaveDownloadManager.getInstance(_context).getTaskFromIssueId(issue.getId() + SUFFIX_PREVIEW_ID) != null) {
                // zave preview is downloading
                issue.setDownloadStarted(true);
                issue.setDownloading(true);
                issue.setDownloadCancelling(false);
                issue.setDownloadingPreview(true);

                int downloadProgress = ZaveDownloadManager.getInstance(_context).getGlobalProgress(
                        issue.getId() + SUFFIX_PREVIEW_ID);
                downloadProgress = (downloadProgress == -1) ? 0 : downloadProgress;
                issue.setPreviewDownloadProgress(downloadProgress);
            }
        }
    }

    /**
     * Storage is checked before connectivity. With storage unmounted, the onSDCardAvailable hook
     * runs even when offline. With storage mounted but no connection, onConnectivityAvailable
     * shows the no-network dialog. Only with both available does a download start.
     */
    private void startDownloadIfConnected(IssueKiosk issue, boolean isPreview) {
        boolean isConnected = Internet.checkInternetConnection(_context);
        boolean isSdCardReachable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isSdCardReachable) {
            if (isConnected) {
                downloadShouldStart(issue, isPreview);
            } else {
                onConnectivityAvailable(isConnected, true);
            }
        } else {
            onSDCardAvailable(isSdCardReachable, true);
        }
    }

    /**
     * Checks only whether the issue's file path exists; it does not consult ZaveDownloadManager.
     */
    public static boolean isIssueDownloaded(Issue issue) {
        return new File(KioskConstants.buildIssueFilePath(issue.getId())).exists();
    }

    /**
     * Takes the touch lock. Every path either unlocks here or reaches performDownload, which
     * unlocks at its end. A full download first asks KioskKit for the source. A preview uses the
     * "alternate" entry named "preview" from the issue's metadata.
     */
    protected void downloadShouldStart(final IssueKiosk issue, final boolean isPreview) {
        TouchLocker.getInstance().lock();

        if (issue != null) {
            if (!isPreview) {
                final String idIssue = issue.getId();
                // Asynchronous request; the lock stays held until the answer arrives.
                _kkController.requestSourceForIssue(idIssue, null, new SourceIssueListener() {

                    @Override
                    public void onIssueSourceFinished(String idIssue, String sourceUrl, String sourceHash, String kind,
                            ConnectionError error, List<ZavePart> zaveParts) {
                        // The error object is read without a null check, so the source listener
                        // must always pass one, using NoError for success.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            IssueKiosk listedIssue = getIssueForID(idIssue);
                            // The parts are stored on the listed item, which performDownload later
                            // hands to the download manager. If the issue is no longer listed, the
                            // parts are dropped.
                            if (listedIssue != null)
                                listedIssue.setIssueParts(zaveParts);
                            performDownload(sourceUrl, idIssue, sourceHash, kind, isPreview);
                        } else {
                            // On failure, unlocks, clears the started flags, refreshes the layouts
                            // and reports the error.
                            TouchLocker.getInstance().unlock();
                            issue.setDownloadStarted(false);
                            issue.setDownloadingPreview(false);
                            performIssueUpdated(issue);
                            performIssuesUpdated();
                            performIssuesErrorOccurred(error);
                        }
                    }
                });
            } else {
                // The preview source comes only from the issue's metadata; no server request is
                // made.
                HashMap<String, Object> privateDatas = issue.getMetaDatas();

                if (privateDatas != null && privateDatas.containsKey("alternate")) {
                    ArrayList<HashMap<String, Object>> alternates = (ArrayList<HashMap<String, Object>>) privateDatas
                            .get("alternate");
                    HashMap<String, Object> toDownloadFeed = null;
                    if (alternates != null) {
                        // Takes the first alternate whose "name" equals "preview" in any letter
                        // case and stops there.
                        for (int i = 0; i < alternates.size(); i++) {
                            HashMap<String, Object> local = alternates.get(i);
                            if (local.containsKey("name")) {
                                String name = (String) local.get("name");
                                if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase("preview")) {
                                    toDownloadFeed = local;
                                    break;
                                }
                            }
                        }
                    }

                    String sourceUrl = null;
                    // Only a non-empty "zaveUrl" starts a download. An entry that is empty or
                    // lacks the key falls through to the reset branch.
                    if (toDownloadFeed != null && toDownloadFeed.size() > 0 && toDownloadFeed.containsKey("zaveUrl")) {
                        sourceUrl = (String) toDownloadFeed.get("zaveUrl");
                    }
                    if (!TextUtils.isEmpty(sourceUrl)) {
                        // A preview has no source hash, and its kind "DEFAULT" selects a
                        // single-part download in performDownload.
                        performDownload(sourceUrl, issue.getId(), null, "DEFAULT", isPreview);
                    } else {
                        TouchLocker.getInstance().unlock();
                        issue.setDownloadStarted(false);
                        issue.setDownloadingPreview(false);
                        performIssueUpdated(issue);
                        performIssuesUpdated();
                    }
                } else {
                    // Without "alternate" metadata, only the lock is released; no flags are reset
                    // and no listener is notified.
                    TouchLocker.getInstance().unlock();
                }
            }
        } else {
            TouchLocker.getInstance().unlock();
        }
    }

    /**
     * Stores the hash and kind, picks single-part or multi-part, marks the listed item as started,
     * and starts the download under the plain id or the preview id. If the target is already
     * downloaded, it marks the listed item readable instead. The touch lock is released at the end
     * in every case.
     */
    protected void performDownload(String sourceUrl, String idIssue, String sourceHash, String kind, boolean isPreview) {

        if (!TextUtils.isEmpty(idIssue)) {

            // The stored hash is compared by onReadActionHappened to detect a newer source; null
            // or empty hashes leave the previous value in place.
            if (!TextUtils.isEmpty(sourceHash)) {
                // store the hash, to know later if the source hash has changed
                SettingsManager.addIssueHash(_context, idIssue, sourceHash);
            }

            IssueKiosk issue = getIssueForID(idIssue);
            // The kind is saved only for full downloads, so later reads and resets can tell
            // multi-part issues apart.
            if (!isPreview) {
                if (issue != null) {
                    if (kind != null) {
                        // we will store the kind, so we can know if the issue is singlepart/multipart multi sources
                        issue.setKind(kind);
                        _kkController.saveIssue(issue);
                    }
                }
            }

            // Only a kind equal to "MULTI_PART" in any case selects MULTIPART; null, "DEFAULT" and
            // anything else select SINGLEPART.
            ZaveDownloadManager.ZaveType zaveType = ZaveDownloadManager.ZaveType.SINGLEPART;
            if (kind != null && kind.equalsIgnoreCase("MULTI_PART")) {
                zaveType = ZaveDownloadManager.ZaveType.MULTIPART;
            }

            ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
            String id = isPreview ? idIssue + SUFFIX_PREVIEW_ID : idIssue;
            // Uses the suffixed id for previews, so an existing full download does not block a
            // preview download, and an existing preview does not block a full one.
            boolean isNotDownload = !zaveDownloadManager.isDownloaded(id);
            if (isNotDownload && issue != null) {
                IssueKiosk issueKiosk = getIssueForID(idIssue);
                if (issueKiosk != null) {
                    if (isPreview) {
                        issueKiosk.setDownloadingPreview(true);
                        int downloadProgress = zaveDownloadManager.getGlobalProgress(id);
                        downloadProgress = (downloadProgress == -1) ? 0 : downloadProgress;
                        issueKiosk.setPreviewDownloadProgress(downloadProgress);
                    } else {
                        // For a full download, the raw progress values from the manager are
                        // copied, including -1 if that is what it returns.
                        issueKiosk.setDownloadingPreview(false);
                        issueKiosk.setDownloadStarted(true);
                        issueKiosk.setDownloading(false);
                        int downloadProgress = zaveDownloadManager.getGlobalProgress(idIssue);
                        issueKiosk.setGlobalDownloadProgress(downloadProgress);
                        downloadProgress = zaveDownloadManager.getFirstPartProgress(idIssue);
                        issueKiosk.setFirstPartDownloadProgress(downloadProgress);
                    }
                }
                performIssueUpdated(issueKiosk);
                performIssuesUpdated();

                // Adding the listener again is needed when the download starts after onPause
                // removed it.
                zaveDownloadManager.addListener(this);
                // The subclass builds the task info. This runs after the layouts were notified, so
                // the started state shows before the download begins.
                TaskInfo taskInfo = getTaskInfoDownloader(issue, isPreview);

                idIssue = isPreview ? issue.getId() + SUFFIX_PREVIEW_ID : issue.getId();

                // Passes the parts stored by downloadShouldStart; for a preview, these are
                // whatever the listed issue already holds.
                zaveDownloadManager.getZave(_context, idIssue, sourceUrl, taskInfo, zaveType, null, null,
                        issueKiosk.getIssueParts());
            } else {
                // Reached when the target id is already downloaded, or when the issue is not
                // listed. In the second case, the lookup returns null and nothing changes.
                IssueKiosk issueKiosk = getIssueForID(idIssue);
                if (issueKiosk != null) {
                    issueKiosk.setGlobalDownloadProgress(100);
                    issueKiosk.setFirstPartDownloadProgress(100);
                    issueKiosk.setIsReadable(true);
                    issueKiosk.setDownloadStarted(false);
                }
            }
        }

        TouchLocker.getInstance().unlock();
    }

    protected Bitmap getThumbBitmap(Context context, Bitmap source) {

        Bitmap bitmap = null;
        if (source == null) {
            // no source, no thumbnail
        } else {
            // The thumbnail is 50 dp wide and keeps the source's aspect ratio. Example: a 200 x
            // 300 source on a screen where 50 dp is 100 px gives 100 x 150 (100 * 300 / 200). A
            // null source returns null.
            int width = Pixels.convertDipsToPixels(context, 50);
            int height = (width * source.getHeight()) / source.getWidth();

            bitmap = Bitmap.createScaledBitmap(source, width, height, true);
        }

        return bitmap;
    }

    // Cancels the download task with the given id
    protected void performShowCancelDownloadDialog(final IssueKiosk issueToDownload, final long taskId) {

        // Shows no dialog: it looks the task up asynchronously and cancels the head of the task it
        // finds. The cancelling flag is set at once; onCanceled or onExceptionOccurred later
        // resets the state. If no task is found, nothing changes.
        TasksManagerProxy.getInstance(_context).find(taskId, new TasksManagerProxy.SearchTaskRequestListener() {

            @Override
            public void onTaskRequestReturned(Task<?, ?, ?> task) {
                if (task != null) {
                    task.head().cancel(false);
                    issueToDownload.setDownloadCancelling(true);
                    issueToDownload.setDownloadingPreview(false);
                    performIssueUpdated(issueToDownload);
                    performIssuesUpdated();
                }
            }
        });
    }

    /**
     * Takes the touch lock that deleteIssueFromSDCard releases once the files are gone.
     */
    protected void deleteContentForIssue(IssueKiosk issueKiosk) {
        TouchLocker.getInstance().lock();
        deleteIssueFromSDCard(issueKiosk);
    }

    /**
     * Marks the issue as deleting and notifies listeners, deletes its folder on a low-priority
     * thread, then clears the flag on the handler. This method does not lock the TouchLocker
     * itself but does unlock it, so callers are expected to lock first, as deleteContentForIssue
     * does.
     */
    protected void deleteIssueFromSDCard(final IssueKiosk issueKiosk) {
        issueKiosk.setDeleting(true);
        performIssueUpdated(issueKiosk);
        performIssuesUpdated();

        Thread deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Remove file from SDCARD synchronously
                FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(_context, issueKiosk.getId()));

                // Now we can update the model and the DB on the main UI thread
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Now we can release the touchlocker
                        TouchLocker.getInstance().unlock();
                        issueKiosk.setDeleting(false);
                        performIssueUpdated(issueKiosk);
                        performIssuesUpdated();
                    }
                });
            }
        });
        deleteThread.setPriority(4);
        deleteThread.start();
    }

    protected void performShowDownloadAVEVersionDialog(final String sourceUrl, final String idIssue,
            final String sourceHash, final String kind) {
        // Show the dialog to propose the user to download a new AVE version; if he declines, the previously
        // downloaded issue is opened.
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(
                R.string.afdpkw_dialog_title_information), _context.getResources().getString(
                R.string.a_new_version_is_now_available__would_you_like_to_update_it__),
                new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean response, Object sender) {
                        // Accepting re-downloads with the new hash and kind. performDownload then
                        // finds the plain id already downloaded and only marks the issue readable
                        // again.
                        if (response) {
                            // download the new version
                            performDownload(sourceUrl, idIssue, sourceHash, kind, false);
                        } else {
                            // the issue has already been downloaded, just start the reader
                            IssueKiosk issue = getIssueForID(idIssue);
                            // Declining opens the copy already on disk, and marks it read because
                            // this is not a preview.
                            performStartReader(issue, false);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object sender) {
                        // DO NOTHING
                    }

                });
    }

    public void performStartReader(IssueKiosk issue, boolean isPreview) {
        // Uses the controller's own reader listener with no extra data.
        performStartReader(_readerActionListener, issue, isPreview, null);
    }

    public void performStartReader(ReaderActionListener listener, IssueKiosk issue, boolean isPreview,
            Map<String, Object> extraDatas) {
        if (listener != null) {
            if (!isPreview) {
                issue.setReadDate(new Date());
                issue.setRead(true);
                _kkController.saveIssue(issue, false);
            }

            if (listener instanceof ComplexReaderActionListener && extraDatas != null) {
                ((ComplexReaderActionListener) listener).onStartReader(this, issue, isPreview, extraDatas);
            } else {
                listener.onStartReader(this, issue, isPreview);
            }
        } else if (_readerActionListener != null) {
            // The recursive call has a non-null listener, so it ends after one step.
            performStartReader(_readerActionListener, issue, isPreview, extraDatas);
        }
    }

    protected void performIssuesUpdated() {
        // Sends the live _issuesList itself to every layout listener.
        for (IssuesControllerListener controllerListener : _issuesLayoutlistener) {
            controllerListener.onIssuesUpdated(_issuesList);
        }
    }

    protected void performIssueUpdated(IssueKiosk issueKiosk) {
        // Null is ignored, so callers may pass the result of a failed lookup.
        if (issueKiosk != null) {
            issueKiosk.notifyObservers();
        }
    }

    protected void performIssuesErrorOccurred(ConnectionError error) {
        // Every registered layout receives the same error object.
        for (IssuesControllerListener controllerListener : _issuesLayoutlistener) {
            controllerListener.onIssuesErrorOccurred(error);
        }
    }

    @Deprecated
    public String getThumbURLFromIssue(String id) {
        // Delegates to the KioskKit controller.
        return _kkController.getThumbUrlForIssue(id);
    }

    @Deprecated
    public String getThumbURLFromIssue(String id, Point sizeOfLayoutInPixel) {
        return _kkController.getThumbUrlForIssue(id, sizeOfLayoutInPixel);
    }

    /**
     * Delegates to the KioskKit controller; the overload below also passes the layout size in
     * pixels.
     */
    public String getCoverUrl(Issue issue) {
        return _kkController.getCoverUrl(issue);
    }

    public String getCoverUrl(Issue issue, Point sizeOfLayoutInPixel) {
        return _kkController.getCoverUrl(issue, sizeOfLayoutInPixel);
    }

    @Override
    public void onReadActionHappened(final View tappedView, final IssueKiosk issue) {
        // Uses the controller's reader listener and no extra data.
        onReadActionHappened(_readerActionListener, tappedView, issue, null);
    }

    @Override
    public void onReadActionHappened(final ReaderActionListener listener, final View tappedView,
            final IssueKiosk issue, final Map<String, Object> extraDatas) {

        // When offline, the reader opens at once with whatever is on disk. When online, the source
        // is requested first, so a changed source hash can offer an update. Example: stored hash
        // "a1" and new hash "b2" show the update dialog. An empty stored hash, left by a cancel or
        // exception, opens directly.
        if (Internet.checkInternetConnection(_context)) {
            TouchLocker.getInstance().lock();

            final String idIssue = issue.getId();
            _kkController.requestSourceForIssue(idIssue, null, new SourceIssueListener() {

                @Override
                public void onIssueSourceFinished(String idIssue, String sourceUrl, String sourceHash, String kind,
                        ConnectionError error, List<ZavePart> zaveParts) {
                    // Every response releases the lock taken before the request.
                    TouchLocker.getInstance().unlock();

                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        String savedSourceHash = SettingsManager.getIssueHash(_context, idIssue);
                        // The new hash is read without a null check. The issue must be in the list
                        // here, because its stored parts are updated through the lookup without a
                        // check.
                        if (!TextUtils.isEmpty(savedSourceHash) && !sourceHash.equals(savedSourceHash)) {
                            getIssueForID(idIssue).setIssueParts(zaveParts);
                            performShowDownloadAVEVersionDialog(sourceUrl, idIssue, sourceHash, kind);
                            performIssueUpdated(issue);
                            performIssuesUpdated();
                        } else {
                            NotificationManager notificationManager = (NotificationManager) tappedView.getContext()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            // Cancels the notification tagged with the issue id and id 0 before
                            // opening.
                            notificationManager.cancel(issue.getId(), 0);
                            boolean isDownloading = ZaveDownloadManager.getInstance(_context).getTaskFromIssueId(
                                    idIssue) != null;
                            boolean isDownloaded = ZaveDownloadManager.getInstance(_context)
                                    .isDownloaded(idIssue);
                            // A multi-part issue that is neither complete nor downloading resumes
                            // its remaining parts; the reader still opens right after.
                            if ("MULTI_PART".equals(kind) && !isDownloaded && !isDownloading) {
                                // resume the download of the remaining parts
                                startDownloadIfConnected(issue, false);
                            }

                            performStartReader(listener, issue, false, extraDatas);
                        }
                    } else {
                        NotificationManager notificationManager = (NotificationManager) tappedView.getContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(issue.getId(), 0);

                        // A failed source request still opens the reader, with the notification
                        // cleared the same way.
                        performStartReader(listener, issue, false, extraDatas);
                    }
                }
            });
        } else {
            performStartReader(listener, issue, false, extraDatas);
        }
    }

    @Override
    public void onReadPreviewActionHappened(final View tappedView, final IssueKiosk issue) {
        onReadPreviewActionHappened(_readerActionListener, tappedView, issue, null);
    }

    @Override
    public void onReadPreviewActionHappened(final ReaderActionListener listener, final View tappedView,
            final IssueKiosk issue, final Map<String, Object> extraDatas) {
        // Notifications for previews are tagged with the suffixed id. Opening a preview does not
        // mark the issue read.
        String issueId = issue.getId() + SUFFIX_PREVIEW_ID;
        NotificationManager notificationManager = (NotificationManager) tappedView.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(issueId, 0);

        performStartReader(listener, issue, true, extraDatas);
    }

    @Override
    public void onDeleteActionHappened(final View delete, final IssueKiosk issueKiosk) {
        // Goes through removeDataForIssue, so deletion uses the download destination and resets
        // the stored download state.
        removeDataForIssue(issueKiosk.getId());
    }

    @Override
    public void onCancelDownloadActionHappened(final View cancel, IssueKiosk issueKiosk) {

        // The task id comes from the download manager for the plain issue id.
        performShowCancelDownloadDialog(issueKiosk,
                ZaveDownloadManager.getInstance(cancel.getContext()).getDownloadTaskIDForIssueID(issueKiosk.getId()));
    }

    @Override
    public void onDownloadActionHappened(View tappedView, final IssueKiosk issue) {
        // cancel preview
        onCancelDownloadPreviewActionHappened(tappedView, issue);
        startDownloadIfConnected(issue, false);

    }

    @Override
    public void onCancelDownloadPreviewActionHappened(final View tappedView, IssueKiosk issue) {
        String previewId = issue.getId() + SUFFIX_PREVIEW_ID;
        performShowCancelDownloadDialog(issue,
                ZaveDownloadManager.getInstance(tappedView.getContext()).getDownloadTaskIDForIssueID(previewId));
    }

    @Override
    public void onDownloadPreviewActionHappened(final View tappedView, final IssueKiosk issue) {
        // Goes through the storage and connectivity checks before downloadShouldStart.
        startDownloadIfConnected(issue, true);
    }

    @Override
    public void onBuyActionHappened(final View tappedView, final IssueKiosk issue) {
        // The lock is released here only when buyIssue fails at once. Otherwise onPurchaseFailed
        // or the download started on success releases it.
        TouchLocker.getInstance().lock();
        // Recorded so onError can clear this issue's buying flag if KioskKit reports an error.
        _currentIssue = issue.getId();
        ConnectionError error = _kkController.buyIssue(tappedView.getContext(), issue, new KioskKitPurchaseListener() {

            @Override
            public void onPurchaseCompleted(String productId, String receipt) {
                IssuesController.this.onPurchaseSuccess(productId, receipt, issue, tappedView);
            }

            @Override
            public void onPurchaseFailed(String productId, ConnectionError connectionError,
                    boolean alreadyPurchased) {

                IssuesController.this.onPurchaseFailed(productId, connectionError, alreadyPurchased, issue,
                        tappedView);
            }
        });
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError) {
            TouchLocker.getInstance().unlock();
            performIssuesErrorOccurred(error);
        }
    }

    @Override
    public void onSelectActionHappened(View tappedView, IssueKiosk issue) {

    }

    protected void onPurchaseSuccess(String productId, String receipt, IssueKiosk issue, View tappedView) {
        // Clears the pending purchase, so a later onError does not roll it back.
        _currentIssue = null;

        // Marks the listed issue as acquired and not buying, saves it, and starts its full
        // download.
        IssueKiosk localIssue = getIssueForID(issue.getId());
        if (localIssue != null) {
            localIssue.setBuying(false);
            localIssue.setAcquired(true);
            _kkController.saveIssue(localIssue);

            // the issue should be downloaded
            downloadShouldStart(localIssue, false);
        } else {
            // The purchased issue is not listed yet, so a copy is taken. The list is then
            // reloaded, and the copy is downloaded once the reload finishes. performDownload then
            // finds the issue by id in the refreshed list.
            final IssueKiosk copy = new IssueKiosk(issue);

            // in case the local db has not been updated yet
            // after that method, issuesKiosk will be recreate,
            // so we need to wait and then retrieved the copy of the issue !
            updateIssuesKioskFromDB(new OnIssuesUpdated() {
                @Override
                public void onIssuesUpdated(List<IssueKiosk> issues) {
                    // copy issue should be downloaded
                    downloadShouldStart(copy, false);
                }
            });

        }
    }

    protected void onPurchaseFailed(String productId, ConnectionError connectionError, boolean alreadyPurchased,
            final IssueKiosk issue, final View tappedView) {

        // Unlocks first. Errors other than the two handled below only release the lock.
        TouchLocker.getInstance().unlock();
        // A ConsumableAlreadyBoughtError with a view and issue, when not already purchased, offers
        // a retry. Accepting the retry calls onBuyActionHappened again with the same view and
        // issue.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError
                && tappedView != null && issue != null && !alreadyPurchased) {

            String title = _context.getResources().getString(R.string.error);
            String message = _context.getResources().getString(
                    R.string.an_error_occurred_during_google_play_startup__do_you_want_to_retry_);
            String positiveMessage = _context.getResources().getString(R.string.yes);
            String negativeMessage = _context.getResources().getString(R.string.no);

            DialogUtils.showSimpleQuestionDial(tappedView.getContext(), 0, title, message, positiveMessage,
                    negativeMessage, new DialogUtils.SimpleQuestionListener() {

                        @Override
                        public void dialogResponse(boolean response, Object sender) {
                            if (response) {
                                // retry the purchase
                                onBuyActionHappened(tappedView, issue);
                            }
                        }

                        @Override
                        public void dialogCancelled(Object sender) {
                        }
                    });

        } else if (connectionError.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {

            // For an issue already bought, the lock is taken again for the restore. _context is
            // cast to Activity here, so it must be one. When the restore finishes, the lock is
            // released, the user library is requested and the list is reloaded.
            TouchLocker.getInstance().lock();
            RestoreManager.getInstance(_context).startRestore((Activity) _context,
                    _context.getString(R.string.afdpkw_restore_issue_already_bought,
                            RestoreManager.getInstance(_context).getMarketName()), new RestoreManager.RestoreListener() {
                        @Override
                        public void onRestoreFinished() {
                            TouchLocker.getInstance().unlock();
                            _kkController.requestUserLibrary();
                            // Update icons (in catalog grid)
                            updateIssuesKioskFromDB();
                        }
                    });
        }

    }

    // PROGRESS ZAVE
    @Override
    public void onFirstPartCompleted(String issueId, boolean fromResume) {
        // Acts only when issueId matches a listed issue directly. A suffixed preview id finds no
        // issue, and the suffix check below only sets isPreview, so preview completions change
        // nothing here.
        IssueKiosk issue = getIssueForID(issueId);
        boolean isPreview = false;
        if (issue == null) {
            String[] datas = issueId.split(SUFFIX_PREVIEW_ID);
            String actualIssueId = (datas.length > 0) ? datas[0] : null;

            if (!TextUtils.isEmpty(actualIssueId)) {
                isPreview = true;
            } else {
                isPreview = false;
            }
        }

        if (issue != null && !isPreview) {
            issue.setIsReadable(true);
            issue.setFirstPartDownloadProgress(100);
            performIssueUpdated(issue);
            performIssuesUpdated();
        }
    }

    @Override
    public void onProgressChanged(String issueId, int progress, int readableProgress) {
        // Tries the id as given, then the part before the suffix. Example: "42-preview" finds no
        // issue, split gives "42", and if issue 42 is listed the event counts as preview progress.
        // A plain unknown id splits to itself, fails again and stays non-preview.
        IssueKiosk issue = getIssueForID(issueId);
        boolean isPreview = false;
        if (issue == null) {
            String[] datas = issueId.split(SUFFIX_PREVIEW_ID);
            String actualIssueId = (datas.length > 0) ? datas[0] : null;

            if (!TextUtils.isEmpty(actualIssueId)) {
                issue = getIssueForID(actualIssueId);
                if (issue != null) {
                    isPreview = true;
                } else {
                    isPreview = false;
                }
            } else {
                isPreview = false;
            }
        }

        if (issue != null) {
            if (isPreview) {
                issue.setDownloadStarted(true);
                issue.setDownloading(true);
                issue.setDownloadingPreview(true);
                // progress parameter is "globalProgress" in case of preview
                issue.setPreviewDownloadProgress(progress);
            } else {
                // For a full download, readableProgress drives the first-part value and progress
                // drives the global value.
                issue.setDownloadStarted(true);
                issue.setDownloading(true);
                issue.setDownloadingPreview(false);
                issue.setFirstPartDownloadProgress(readableProgress);
                issue.setGlobalDownloadProgress(progress);
            }
        }

        long now = System.currentTimeMillis();

        // The model is updated on every event, but observers and layouts are notified at most once
        // per interval. Example: with the last notify at 4000 ms, an event at 5000 is skipped and
        // one at 6500 notifies. onCompleted always notifies, so the final state is not lost.
        if (now - lastProgressTime > progressIntervalMs) {
            lastProgressTime = now;
            performIssueUpdated(issue);
            performIssuesUpdated();
        }
    }

    @Override
    public void onCanceled(String issueId) {
        // The lookup uses the raw id, so for a preview id the hash step is skipped. An issue with
        // a non-empty kind other than exactly "MULTI_PART" loses its stored hash. Multi-part
        // issues and issues without a kind keep it.
        IssueKiosk issue = getIssueForID(issueId);
        // in case of canceled download, we need to reset the issue hash
        if (issue != null) {
            if (!TextUtils.isEmpty(issue.getKind()) && !issue.getKind().contentEquals("MULTI_PART")) {
                SettingsManager.addIssueHash(_context, issue.getId(), null);
            }
        }
        resetDownload(issueId);
    }

    @Override
    public void onCompleted(String issueId) {
        IssueKiosk issue = getIssueForID(issueId);

        boolean isPreview = false;
        // Maps a suffixed preview id back to its issue, as in onProgressChanged.
        if (issue == null) {
            String[] datas = issueId.split(SUFFIX_PREVIEW_ID);
            String actualIssueId = (datas.length > 0) ? datas[0] : null;

            if (!TextUtils.isEmpty(actualIssueId)) {
                issue = getIssueForID(actualIssueId);
                if (issue != null) {
                    isPreview = true;
                } else {
                    isPreview = false;
                }
            } else {
                isPreview = false;
            }
        }

        // Clears every in-progress flag. Then either the preview or the full download is marked
        // complete at 100.
        if (issue != null) {
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setDownloadCancelling(false);
            issue.setDownloadingPreview(false);
            if (isPreview) {
                issue.setPreviewDownloaded(true);
                issue.setPreviewDownloadProgress(100);
            } else {
                issue.setFirstPartDownloadProgress(100);
                issue.setGlobalDownloadProgress(100);
                issue.setIsDownloaded(true);
                issue.setIsReadable(true);
            }
        }

        // Not throttled, so the completed state always reaches the layouts; a null issue skips
        // only the observer call.
        performIssueUpdated(issue);
        performIssuesUpdated();
    }

    @Override
    public void onExceptionOccurred(String issueId, Exception exception) {
        // Unlike onCanceled, the hash of a directly matched issue is cleared whatever its kind.
        // Preview ids do not match, so their hash is left alone.
        IssueKiosk issue = getIssueForID(issueId);
        // in case of exception, we need to reset the issue hash
        if (issue != null) {
            SettingsManager.addIssueHash(_context, issue.getId(), null);
        }
        resetDownload(issueId);
        if (exception != null && !(exception instanceof CancellationException)) {
        }
    }

    /**
     * Reset the download state of the issue (or of its preview)
     */
    protected void resetDownload(String issueId) {
        // Maps a suffixed preview id back to its issue, as in the other download callbacks.
        IssueKiosk issue = getIssueForID(issueId);

        boolean isPreview = false;
        if (issue == null) {
            String[] datas = issueId.split(SUFFIX_PREVIEW_ID);
            String actualIssueId = (datas.length > 0) ? datas[0] : null;

            if (!TextUtils.isEmpty(actualIssueId)) {
                issue = getIssueForID(actualIssueId);
                if (issue != null) {
                    isPreview = true;
                } else {
                    isPreview = false;
                }
            } else {
                isPreview = false;
            }
        }

        // Clears the in-progress flags in every case before choosing what to restore.
        if (issue != null) {
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setDownloadCancelling(false);
            issue.setDownloadingPreview(false);

            // A preview goes back to not downloaded with progress 0.
            if (isPreview) {
                issue.setPreviewDownloaded(false);
                issue.setPreviewDownloadProgress(0);
            } else if (issue.getKind() == null || issue.getKind().equalsIgnoreCase("MULTI_PART")) {

                // inform issue that is progress values are stored in database
                issue.setGlobalDownloadProgress(ZaveDownloadManager.getInstance(_context).getGlobalProgress(
                        issue.getId()));
                issue.setFirstPartDownloadProgress(ZaveDownloadManager.getInstance(_context).getFirstPartProgress(
                        issue.getId()));
                issue.setIsDownloaded(ZaveDownloadManager.getInstance(_context).isDownloaded(issue.getId()));
                issue.setIsReadable(ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(issue.getId()));

            } else {
                // not multipart zave
                issue.setGlobalDownloadProgress(0);
                // Any other kind restarts from nothing: both progress values are 0, and the issue
                // is neither downloaded nor readable.
                issue.setFirstPartDownloadProgress(0);
                issue.setIsDownloaded(false);
                issue.setIsReadable(false);
            }
        }

        // Listeners are notified even when no issue matched; performIssueUpdated ignores the null.
        performIssueUpdated(issue);
        performIssuesUpdated();
    }

    /**
     * Called when a download is requested; shows an alert when there is no connection
     * @param isConnected
     * @param showDialogs
     */
    protected void onConnectivityAvailable(boolean isConnected, boolean showDialogs) {

        // Shows the no-network dialog only when disconnected; the dialog has no listener, so
        // dismissing it does nothing more.
        if (!isConnected) {
            // disconnected alert
            String message = _context.getResources().getString(R.string.no_network__please_try_again);
            String title = _context.getResources().getString(R.string.no_connection);
            performShowInfoDialog(android.R.drawable.ic_dialog_alert, title, message, null);
        }
    }

    /**
     * Called when a download is requested while the external storage is not mounted
     * @param isSdCardReachable
     * @param showDialogs
     */
    protected void onSDCardAvailable(boolean isSdCardReachable, boolean showDialogs) {
    }

    private void registerReceivers() {
        // Each flag stops a second registration when onResume runs again without an onPause in
        // between.
        if (!_registerSDCard) {
            registerSdCardReceiver();
        }
        if (!_registerConnectivity) {
            registerConnectivityReceiver();
        }
    }

    protected void unregisterBroadcastReceivers() {
        // Safe to call when nothing is registered, because both helpers check their receiver and
        // flag first.
        unregisterSdCardReceiver();
        unregisterConnectivityReceiver();
    }

    private void registerConnectivityReceiver() {
        // The receiver is created lazily and reused until unregistration clears it.
        if (_connectivityReceiver == null) {
            _connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    Bundle extras = intent.getExtras();
                    // Reads the "noConnectivity" extra of the connectivity broadcast. Missing
                    // extras count as not connected, so only a broadcast with extras and no flag
                    // clears the offline flag.
                    boolean isConnected = extras != null && !extras.getBoolean("noConnectivity");

                    if (isConnected) {
                        IssuesController.IKNOW_IM_OFFLINE = false;
                    }
                }
            };
        }

        if (!_registerConnectivity) {
            _registerConnectivity = true;
            // Listens for the connectivity broadcast action. An IllegalArgumentException from
            // registration is logged rather than thrown.
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            try {
                _context.registerReceiver(_connectivityReceiver, filter);
            } catch (IllegalArgumentException iae) {
                Log.e("IllegalArgumentException", iae.toString());
            }
        }
    }

    private void registerSdCardReceiver() {
        if (_sdCardReceiver == null) {
            // The receiver body is empty, so media events are received but cause no change.
            _sdCardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
        }

        if (!_registerSDCard) {
            _registerSDCard = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);

            // Media mount, unmount and eject broadcasts carry file: data, so the filter needs this
            // scheme to match them.
            filter.addDataScheme("file");
            try {
                _context.registerReceiver(_sdCardReceiver, filter);
            } catch (IllegalArgumentException iae) {
                Log.e("IllegalArgumentException", iae.toString());
            }
        }
    }

    // UNREGISTER RECEIVER

    private void unregisterConnectivityReceiver() {
        // Only a receiver that exists and is marked registered is removed. On success, both the
        // flag and the field are cleared, so the next onResume builds a new receiver.
        if (_connectivityReceiver != null && _registerConnectivity) {
            try {
                _context.unregisterReceiver(_connectivityReceiver);
                _registerConnectivity = false;
                _connectivityReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    private void unregisterSdCardReceiver() {
        // Same rules as the connectivity receiver: unregister only when created and flagged, then
        // clear both.
        if (_sdCardReceiver != null && _registerSDCard) {
            try {
                _context.unregisterReceiver(_sdCardReceiver);
                _registerSDCard = false;
                _sdCardReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    // MemoryUpdateListener
    @Override
    public void onMemoryUpdateIssue() {
        // A memory update reloads and rebinds the whole list from storage.
        updateIssuesKioskFromDB();
    }

    // Abstract methods needed to be overriden

    protected abstract void updateIssues();

    /**
     * The source for getIssuesKiosk. It is called from the background reload task.
     */
    protected abstract List<Issue> getIssues();

    /**
     * Builds the task info passed to ZaveDownloadManager.getZave for full and preview downloads,
     * with isPreview telling which one is requested.
     */
    protected abstract TaskInfo getTaskInfoDownloader(IssueKiosk issue, boolean isPreview);

}
