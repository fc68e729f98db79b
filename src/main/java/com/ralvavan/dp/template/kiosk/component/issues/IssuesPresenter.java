/*
 * Connects KioskIssueManager to an IssuesLayout for the store or the library. start sets the mode
 * and reader listener, then either loads issues at once or, while the kit is not initialized,
 * pauses the layout until onKioskKitInitialized resumes and loads it. onResume attaches the
 * manager's listeners and registers receivers whose connectivity, storage and server broadcasts
 * add or remove error types on the layout; onPause detaches and unregisters them. Clicks on grid
 * cells run shouldDisplayIssue, which downloads, opens, resumes or buys an issue, and reader
 * starts from the manager reach the IssuesReaderListener.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.component.IssuesComponent;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.KioskPreferences;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.List;
import java.util.Map;

import tr.bimeks.bihaber.R;

public class IssuesPresenter implements AdapterView.OnItemClickListener,
        OnKioskKitInitializedListener,
        KioskIssueManager.KioskEventListener, IssuesComponent {

    /**
     * Receives the request to open an issue, with or without rich media data.
     */
    public interface IssuesReaderListener {
        void onStartReader(Issue issue);

        void onStartReader(Issue issue, Map<String, Object> jsonRichMedia);
    }

    public enum IssuesMode {
        STORE, LIBRARY
    }

    protected static String previewSuffix = "-preview";

    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver storageReceiver;
    private BroadcastReceiver serverErrorReceiver;

    private Context context;
    private IssuesMode mode;
    private IssuesReaderListener readerListener;
    private IssuesLayout layout;
    private KioskIssueManager kioskKitManager;
    private KioskPreferences kioskSettings;


    /**
     * The layout is dereferenced here, so it must be non-null; its context is used for settings,
     * the manager and receivers.
     */
    public IssuesPresenter(IssuesLayout issuesLayout) {
        this.layout = issuesLayout;
        this.context = layout.getContext();
        this.kioskSettings = KioskPreferences.getInstance(context);
        this.kioskKitManager = KioskIssueManager.getInstance(context);
    }

    /**
     * Must run before content can load, since currentIssues reads mode. The dialog handler is set
     * on the shared manager.
     */
    public void start(IssuesMode mode, IssuesReaderListener readerController, KioskIssueManager.InfoDialogHandler infoDialogHandler){
        this.mode = mode;
        this.readerListener = readerController;
        this.kioskKitManager.setDialogHandler(infoDialogHandler);
        if (!kioskKitManager.isKitInitialized()) {
            // Let's wait for kiosk initialization
            kioskKitManager.setInitializedListener(this);
            if(layout != null){
                layout.pauseUpdates();
            }
        } else {
            onKioskContentChanged();
        }
    }

    @Override
    public void onResume() {


        // Re-attaches this presenter as the manager's event listener, cleared in onPause, and
        // binds tasks before the current storage and network state is shown.
        kioskKitManager.setEventListener(this);
        kioskKitManager.resetBuyingStates();
        kioskKitManager.registerDownloadListener();
        kioskKitManager.bindAllTasks();

        boolean isInternetAvailable = Internet.checkInternetConnection(context);
        boolean isSdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if(layout != null) {
            layout.setAnimationErrorView(false);
            layout.setAnimationErrorView(true);
        }

        // Initial state is applied with refresh false; later broadcasts pass true. Server state is
        // not checked here and changes only through the server receiver.
        updateStorageState(isSdCardMounted, false);
        updateNetworkState(isInternetAvailable, false);

        // Must be paired with unregisterReceivers in onPause, because Context.unregisterReceiver
        // throws for a receiver that is not registered.
        registerReceivers();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {
        // Without the event listener, content changes no longer reach the layout while paused;
        // settings are saved on each pause.
        kioskKitManager.setEventListener(null);
        kioskKitManager.unregisterDownloadListener();
        kioskSettings.savePreferences(context);
        unregisterReceivers();
    }

    private List<? extends Issue> currentIssues() {
        List<? extends Issue> issues = null;

        // LIBRARY lists acquired issues; STORE, and a null mode before start, list available ones.
        if (mode == IssuesMode.LIBRARY) {
            issues = kioskKitManager.getAcquiredIssues();

        } else {
            issues = kioskKitManager.getAvailableIssues();
        }

        return issues;
    }

    @Override
    public void onKioskKitInitialized(boolean isAvailable) {
        if (layout != null) {
            layout.resumeUpdates();
        }

        onKioskContentChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Assumes the clicked view is an IssueGridCellView; any other view throws
        // ClassCastException.
        IssueKiosk issue = ((IssueGridCellView) view).getIssue();

        shouldDisplayIssue(issue);
    }

    @Override
    public void onKioskContentChanged() {
        showIssues(currentIssues());
    }

    private void openReader(Issue issue) {
        if (readerListener != null) {
            readerListener.onStartReader(issue);
        }
    }

    private void openReaderWithExtras(Issue issue, Map<String, Object> jsonRichMedia) {
        if (readerListener != null) {
            readerListener.onStartReader(issue, jsonRichMedia);
        }
    }

    /* Action */
    @Override
    public void shouldDisplayIssue(IssueKiosk issue) {
        // Conditions are checked on each click; when one fails, the click does nothing and shows
        // no message.
        boolean isInternetAvailable = Internet.checkInternetConnection(context);
        boolean isSdCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean isServerAvailable = ConnectionHelper.isServerAvailable();
        // Nothing happens unless storage is mounted. Network actions also need both internet and
        // the server. An acquired issue with no download started is downloaded if it is neither
        // downloaded nor readable, and opened otherwise. A started download goes to
        // onReadClicked, which does not restart it. An unacquired issue is bought.
        if (isSdCardMounted) {
            if (issue.isAcquired()) {
                if (!issue.isDownloadStarted()) {
                    if (!issue.isDownloaded() && !issue.isReadable()) {
                        if (isInternetAvailable) {
                            if (isServerAvailable) {
                                kioskKitManager.downloadIssue(issue);
                            }
                        }
                    } else {
                        // Reached when the issue is downloaded or readable. The reader opens at
                        // once, and a missing zave download is also started when online with the
                        // server up; e.g. a readable issue not yet downloaded opens and begins
                        // downloading.
                        kioskKitManager.openReader(issue);
                        boolean zaveIsDownloaded = ZaveDownloadManager.getInstance(context).isDownloaded(issue.getId());
                        if (!zaveIsDownloaded && isInternetAvailable) {
                            if (isServerAvailable) {
                                kioskKitManager.downloadIssue(issue);
                            }
                        }
                    }
                } else {
                    kioskKitManager.onReadClicked(issue);
                }
            } else {
                if (isInternetAvailable) {
                    if (isServerAvailable) {
                        kioskKitManager.onBuyClicked(issue);
                    }
                }
            }
        }
    }

    @Override
    public void readerShouldStart(IssueKiosk issue) {
        openReader(issue);
    }

    @Override
    public void onErrorKioskKitHappened(final ConnectionError error) {
        // Every error type except these three is shown as an alert dialog with the error's
        // message; these three show nothing here.
        if (error.getType() != ConnectionError.ConnectionErrorType.NoIssuesError
                && error.getType() != ConnectionError.ConnectionErrorType.NoTitlesError && error.getType() != ConnectionError.ConnectionErrorType.NoConnectionError ) {
            DialogUtils.showSimpleDialog(
                    context,
                    android.R.drawable.ic_dialog_alert,
                    context.getString(R.string.afdpreaderengine_dialog_title_error),
                    error.getMessage(),
                    null);
        }
    }

    /* View */
    private void showIssues(List<? extends Issue> issues) {
        // With no layout the issues are dropped.
        if (layout != null) {
            layout.setIssues(issues);
        }
    }

    public void setViewMode(int issueClientMode) {
        if (layout != null) {
            layout.setIssueViewMode(issueClientMode);
        }
    }

    /**
     * Adds or removes the internet error type; refresh also resyncs the switcher and runs
     * updateState.
     */
    protected void updateNetworkState(boolean isInternetAvailable, boolean refresh) {
        if (layout != null) {
            if (!isInternetAvailable) {
                layout.addErrorListener(ErrorView.ErrorViewType.INTERNET_UNVAILABLE);
            } else {
                layout.removeErrorListener(ErrorView.ErrorViewType.INTERNET_UNVAILABLE);
            }

            if (refresh) {
                layout.refresh();
            }
        }
    }

    /**
     * Same pattern for the storage error type.
     */
    protected void updateStorageState(boolean isSdCardMounted, boolean refresh) {
        if (layout != null) {
            if (!isSdCardMounted) {
                layout.addErrorListener(ErrorView.ErrorViewType.SDCARD_UNVAILABLE);
            } else {
                layout.removeErrorListener(ErrorView.ErrorViewType.SDCARD_UNVAILABLE);
            }

            if (refresh) {
                layout.refresh();
            }
        }
    }

    /**
     * Same pattern for the 503 error type.
     */
    protected void updateServerState(boolean isServerAvailable, boolean refresh) {
        if (layout != null) {
            if (!isServerAvailable) {
                layout.addErrorListener(ErrorView.ErrorViewType.ERROR_503_OCCURED);
            } else {
                layout.removeErrorListener(ErrorView.ErrorViewType.ERROR_503_OCCURED);
            }
            if (refresh) {
                layout.refresh();
            }
        }
    }

    /* Receivers */
    private void registerReceivers() {
        registerStorageReceiver();
        registerConnectivityReceiver();
        registerServerErrorReceiver();
    }

    /**
     * Each receiver is removed through the same manager it was registered with: the context for
     * connectivity and storage, the local manager for server errors.
     */
    private void unregisterReceivers() {
        unregisterStorageReceiver();
        unregisterConnectivityReceiver();
        if (serverErrorReceiver != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(serverErrorReceiver);
        }
    }

    private void registerConnectivityReceiver() {
        /** BroadcastReceiver for network connectivity changes. */
        if (connectivityReceiver == null) {
            // Created once and reused across resume cycles; registration repeats on each onResume.
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isInternetAvailable = false;
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // EXTRA_NO_CONNECTIVITY true means offline. With no extras the state
                        // counts as offline; extras without this key count as online, since
                        // getBoolean defaults to false.
                        isInternetAvailable = !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
                    }

                    updateNetworkState(isInternetAvailable, true);
                    if (isInternetAvailable) {
                        // Clears the manager's no-connection flag once connectivity returns.
                        KioskIssueManager.resetNoConnectionFlag();
                    }
                }
            };
        }

        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    private void registerStorageReceiver() {
        /** BroadcastReceiver for storage status. */
        if (storageReceiver == null) {
            storageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isSdCardMounted = false;

                    // The intent's action is ignored; the current storage state is read again, so
                    // mount, unmount and eject all resolve the same way.
                    String status = Environment.getExternalStorageState();
                    isSdCardMounted = Environment.MEDIA_MOUNTED.equals(status);

                    updateStorageState(isSdCardMounted, true);
                }
            };
        }

        IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI, and a filter without a matching data scheme would not
        // receive them.
        storageFilter.addDataScheme("file");
        context.registerReceiver(storageReceiver, storageFilter);
    }

    private void registerServerErrorReceiver() {
        /** Local Broadcast Receiver for server availability.*/

        if (serverErrorReceiver == null) {
            serverErrorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra counts as available, which removes the 503 error type.
                    boolean isServerAvailable = intent.getBooleanExtra("serverAvailable", true);

                    updateServerState(isServerAvailable,true);
                }
            };
        }

        IntentFilter errorFilter = new IntentFilter("error503Intent");
        // Registered with the local manager, so only broadcasts sent inside the app through
        // LocalBroadcastManager arrive.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(serverErrorReceiver, errorFilter);
    }

    /**
     * The null check only covers the case where the receiver was never created.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
        }
    }

    private void unregisterStorageReceiver() {
        if (storageReceiver != null) {
            context.unregisterReceiver(storageReceiver);
        }
    }

    @Override
    public void readerShouldStart(IssueKiosk issue, Map<String, Object> jsonRichMedia) {
        // Forwards the rich media map along with the issue.
        openReaderWithExtras(issue,jsonRichMedia);
    }
}
