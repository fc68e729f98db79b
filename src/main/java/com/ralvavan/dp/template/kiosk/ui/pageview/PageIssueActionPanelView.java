/*
 * Lays out and switches the action buttons of a page-template issue cell. bindViews looks up the
 * outer button panel and its two sub-panels, which adjustForDevice aligns left in landscape and
 * right in portrait, adding a 100 dip minimum height on tablets. resetButtons hides every action
 * view, and each show…State method only turns views on or changes their enabled state, so the
 * visible set after a state change relies on resetButtons having run first.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

import tr.bimeks.bihaber.R;

/**
 * Action panel used by {@link IssuePageCellView}.
 */
public class PageIssueActionPanelView extends IssueActionPanelView {

    /**
     * Looked up by id in bindViews; adjustForDevice dereferences them, so bindViews must have run
     * before it.
     */
    private LinearLayout buttonsPanel;
    private LinearLayout subPanel1;
    private LinearLayout subPanel2;

    /**
     * Constructor.
     *
     * @param context the context
     */
    public PageIssueActionPanelView(final Context context) {
        super(context);
    }

    /**
     * Constructor, with a specified layout id.
     *
     * @param context  the Context
     * @param layoutId The layout id for this panel
     */
    public PageIssueActionPanelView(final Context context, final int layoutId) {
        super(context, layoutId);
    }

    @Override
    protected int getXMLLayoutId() {
        return R.layout.issue_panelview_page;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        this.buttonsPanel = (LinearLayout) this.findViewById(R.id.AF_issuePagerButtonsPanelView);
        this.subPanel1 = (LinearLayout) this.findViewById(R.id.AF_issuePagerSubLinearLayout1);
        this.subPanel2 = (LinearLayout) this.findViewById(R.id.AF_issuePagerSubLinearLayout2);
    }

    @Override
    public void adjustForDevice() {
        super.adjustForDevice();
        if (DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.TABLET) {
            buttonsPanel.setMinimumHeight(Pixels.convertDipsToPixels(getContext(), 100));
        }
        // Orientation is read once per call; a later rotation does not re-align the panels unless
        // adjustForDevice runs again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            buttonsPanel.setGravity(Gravity.LEFT);
            subPanel1.setGravity(Gravity.LEFT);
            subPanel2.setGravity(Gravity.LEFT);
        } else {
            buttonsPanel.setGravity(Gravity.RIGHT);
            subPanel1.setGravity(Gravity.RIGHT);
            subPanel2.setGravity(Gravity.RIGHT);
        }
    }

    @Override
    protected void resetButtons() {
        super.resetButtons();

        // Hide all the views by default
        buyView.setVisibility(View.GONE);
        cancelDownloadView.setVisibility(View.GONE);
        deleteContentView.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the download button's space, so neighbouring buttons do
        // not shift when it appears.
        downloadView.setVisibility(View.INVISIBLE);
        readView.setVisibility(View.GONE);
        progressReadButton.setVisibility(View.GONE);
        progressReadBackgroundButton.setVisibility(View.GONE);
    }

    @Override
    protected void showDownloadingState(IssueKiosk issue) {
        cancelDownloadView.setVisibility(View.VISIBLE);

        // An issue counts as multi-part if its own kind says so or if the stored settings record
        // it as MULTI_PART; only then is the read-while-downloading button shown.
        if ((!TextUtils.isEmpty(issue.getKind()) && issue.getKind().equals("MULTI_PART"))
                || settings.getIssueKind(issue.getId()).equals("MULTI_PART")) {
            progressReadBackgroundButton.setVisibility(View.VISIBLE);
            progressReadButton.setVisibility(View.VISIBLE);
            // Until the issue is readable the button is disabled and its background drawn as a bar
            // filled to the first part's download progress; once readable it is enabled with the
            // normal selector.
            if (!issue.isReadable()) {
                progressReadButton.setEnabled(false);
                ButtonUtils.drawProgressBar9patchBackground(getContext(), progressReadButton, R.drawable.afdptek_app_btn_normal, issue.getFirstPartDownloadProgress());
            } else {
                progressReadButton.setEnabled(true);
                progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);
            }
        } else {
            progressReadButton.setVisibility(View.GONE);
            progressReadBackgroundButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showReadableState(IssueKiosk issue) {
        deleteContentView.setVisibility(View.VISIBLE);
        readView.setVisibility(View.VISIBLE);
        // Download is offered next to read only while the content is not fully downloaded.
        if (!issue.isDownloaded()) {
            downloadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showNotAcquiredState(IssueKiosk issue) {
        buyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showNotReadableState(IssueKiosk issue) {
        downloadView.setVisibility(View.VISIBLE);
    }
}
