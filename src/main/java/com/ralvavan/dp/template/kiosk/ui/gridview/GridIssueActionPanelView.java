/*
 * Shows the action area under an issue cover in the grid, inflating issue_panelview_grid and
 * binding four state panels (buy, download, downloading, read) plus a metadata panel. resetButtons
 * hides all five; each show...State method then reveals its own panel and enables its button from
 * external storage state, network and server availability and the issue's busy flags.
 * setPanelEnabled copies the resulting enabled flag onto the whole panel and reports it to
 * enableListener. The show methods need bindViews to have run first, since they use the
 * downloading, read, download and metadata panels without null checks.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.common.KioskDrawables;
import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.Internet;

import tr.bimeks.bihaber.R;

public class GridIssueActionPanelView extends IssueActionPanelView {

    /**
     * Each state panel is made INVISIBLE rather than GONE in resetButtons, so it keeps its space
     * in the layout while hidden.
     */
    protected LinearLayout buyStatePanel;

    protected LinearLayout downloadStatePanel;

    protected LinearLayout downloadingStatePanel;

    protected LinearLayout readStatePanel;

    /**
     * Metadatas panel.
     */
    private LinearLayout metadatasPanel;

    public GridIssueActionPanelView(Context context) {
        super(context);
    }

    public GridIssueActionPanelView(Context context, int layoutResID) {
        super(context, layoutResID);
    }

    @Override
    protected int getXMLLayoutId() {
        return R.layout.issue_panelview_grid;
    }

    @Override
    protected void bindViews() {
        // The base views are bound first; the grid panels are then looked up by id, and
        // findViewById returns null for any id the inflated layout lacks.
        super.bindViews();
        buyStatePanel = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateBuy);
        downloadStatePanel = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateDownload);
        downloadingStatePanel = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateDownloading);
        readStatePanel = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateRead);
        metadatasPanel = (LinearLayout) findViewById(R.id.AF_issueGridPanelMetadatas);
    }

    @Override
    protected void resetButtons() {
        super.resetButtons();
        // These checks let a reset run when a panel id was not found in the layout.
        if (buyStatePanel != null) {
            buyStatePanel.setVisibility(INVISIBLE);
        }
        if (downloadStatePanel != null) {
            downloadStatePanel.setVisibility(INVISIBLE);
        }
        if (downloadingStatePanel != null) {
            downloadingStatePanel.setVisibility(INVISIBLE);
        }
        if (readStatePanel != null) {
            readStatePanel.setVisibility(INVISIBLE);
        }
        if (metadatasPanel != null) {
            metadatasPanel.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void showDownloadingState(IssueKiosk issueKiosk) {
        // Only MEDIA_MOUNTED counts as mounted, so a read-only mount leaves storage-dependent
        // buttons disabled.
        boolean sdCardIsMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // For multi-part issues a read button shows during download: disabled, with a progress bar
        // drawn from the first part's progress, until the issue is readable, then enabled with the
        // normal selector.
        if (KioskDrawables.isMultiPart(issueKiosk, getContext())) {
            progressReadBackgroundButton.setVisibility(VISIBLE);
            progressReadButton.setVisibility(VISIBLE);
            if (!issueKiosk.isReadable()) {
                progressReadButton.setEnabled(false);
                ButtonUtils.drawProgressBar9patchBackground(getContext(), progressReadButton,
                        R.drawable.afdptek_app_btn_normal, issueKiosk.getFirstPartDownloadProgress());
            } else {
                progressReadButton.setEnabled(true);
                progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);
            }
        } else {
            progressReadButton.setVisibility(GONE);
            progressReadBackgroundButton.setVisibility(GONE);
        }

        if (cancelDownloadView != null) {
            // Cancelling needs the issue not to be deleting and storage to be mounted.
            cancelDownloadView.setEnabled(!issueKiosk.isDeleting() && sdCardIsMounted);
        }

        // While a cancel is in progress the whole panel is disabled; this method never re-enables
        // it.
        if (issueKiosk.isDownloadCancelling()) {
            setEnabled(false);
        }

        cancelDownloadView.setEnabled(!(issueKiosk.isDeleting() || !sdCardIsMounted));
        downloadingStatePanel.setVisibility(View.VISIBLE);
        metadatasPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showReadableState(IssueKiosk issueKiosk) {
        // Each call re-checks internet, storage and server, so the buttons reflect conditions at
        // the moment the state is shown.
        boolean isInternetAvailable = Internet.checkInternetConnection(getContext());
        boolean sdCardIsMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean serverIsAvailable = ConnectionHelper.isServerAvailable();

        if (readView != null) {
            readView.setEnabled(!issueKiosk.isDeleting() && sdCardIsMounted);
            // Read and delete use the same condition, so the panel ends with that value whichever
            // branch runs last.
            setPanelEnabled(!issueKiosk.isDeleting() && sdCardIsMounted);
        }
        if (deleteContentView != null) {
            deleteContentView.setEnabled(!issueKiosk.isDeleting() && sdCardIsMounted);
            setPanelEnabled(!issueKiosk.isDeleting() && sdCardIsMounted);
        }

        // A readable issue that is not fully downloaded gets a download button; for example with
        // the internet off, or a download already started, it is shown but disabled.
        if (!issueKiosk.isDownloaded()) {
            if (progressDownloadView != null) {
                progressDownloadView.setEnabled(!(issueKiosk.isDownloadStarted() || !isInternetAvailable
                        || !sdCardIsMounted || !serverIsAvailable));
                progressDownloadView.setVisibility(View.VISIBLE);
            }
        } else {
            metadatasPanel.setVisibility(View.VISIBLE);
        }
        readStatePanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showNotAcquiredState(IssueKiosk issueKiosk) {
        // Buying needs only the network and server, not storage.
        boolean isInternetAvailable = Internet.checkInternetConnection(getContext());
        boolean serverIsAvailable = ConnectionHelper.isServerAvailable();

        if (buyStatePanel != null) {
            // buyView is used under the buyStatePanel check, so both come from the same layout;
            // the panel follows the same condition as the button.
            buyView.setEnabled(!issueKiosk.isBuying() && isInternetAvailable && serverIsAvailable);
            setPanelEnabled(!(issueKiosk.isBuying() || !isInternetAvailable || !serverIsAvailable));
            buyStatePanel.setVisibility(VISIBLE);
        }
        metadatasPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showNotReadableState(IssueKiosk issueKiosk) {
        boolean isInternetAvailable = Internet.checkInternetConnection(getContext());
        boolean sdCardIsMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean serverIsAvailable = ConnectionHelper.isServerAvailable();

        if (downloadView != null) {
            // Download requires all four conditions: not started, online, storage mounted and
            // server reachable.
            downloadView.setEnabled(!issueKiosk.isDownloadStarted() && isInternetAvailable && sdCardIsMounted
                    && serverIsAvailable);
            setPanelEnabled(!(issueKiosk.isDownloadStarted() || !isInternetAvailable || !sdCardIsMounted || !serverIsAvailable));
        }
        downloadStatePanel.setVisibility(VISIBLE);
        metadatasPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Reports isEnabled() as read back from the view rather than the argument, and only when a
     * listener is set.
     */
    private void setPanelEnabled(boolean enabled) {
        this.setEnabled(enabled);
        if (enableListener != null) {
            enableListener.onEnabledChanged(this.isEnabled());
        }
    }
}
