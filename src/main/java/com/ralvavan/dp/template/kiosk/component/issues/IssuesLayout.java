/*
 * Issue list view that swaps between three children: a loading spinner, a centered empty message,
 * and content made of the issue switcher with an error banner and a display-mode button overlaid.
 * It starts on the loading child; updateState picks empty or content from the list size, telling
 * the current child apart by which container has a parent. pauseUpdates returns to the spinner and
 * blocks updateState until resumeUpdates.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

import java.util.ArrayList;
import java.util.List;

import tr.bimeks.bihaber.R;

public class IssuesLayout extends LinearLayout {

    /**
     * The same list instance is handed to the ListIssueViewSwitcher, so it is only ever cleared
     * and refilled, never reassigned.
     */
    private List<Issue> issues;
    private IssuesPresenter.IssuesMode mode;
    private FrameLayout contentContainer;
    private LinearLayout emptyContainer;
    private LinearLayout loadingContainer;
    private ListIssueViewSwitcher issueSwitcher;
    private DisplayModeButton displayModeButton;
    private ErrorView errorView;
    private TextView emptyMessageView;
    private boolean suspended = false;

    /**
     * linialibrary is the issues mode, passed on to the issue switcher.
     */
    public IssuesLayout(Context context, IssuesPresenter.IssuesMode linialibrary, IssueView.IssueViewListener listener) {
        super(context);
        this.mode = linialibrary;
        setupViews(listener);
    }

    private void setupViews(IssueView.IssueViewListener issueListener) {
        this.setBackgroundColor(Color.TRANSPARENT);
        // Created before the switcher so the switcher receives this instance.
        issues = new ArrayList<Issue>();

        contentContainer = new FrameLayout(getContext());
        // Weight 1 lets the container take the space left in this LinearLayout.
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        contentContainer.setBackgroundColor(Color.TRANSPARENT);

        displayModeButton = new DisplayModeButton(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, KioskActionTab.HEIGHT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        displayModeButton.setLayoutParams(layoutParams);

        FrameLayout list = new FrameLayout(getContext());
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        list.setBackgroundColor(Color.TRANSPARENT);
        issueSwitcher = new ListIssueViewSwitcher(getContext(), issues, issueListener, mode);
        issueSwitcher.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        issueSwitcher.setBackgroundColor(Color.TRANSPARENT);
        errorView = new ErrorView(getContext());
        FrameLayout.LayoutParams errorLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Pixels.convertDipsToPixels(getContext(), 46));
        errorLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Puts the 46dp error banner 6dp below the display-mode button, which sits at the top with
        // the action tab's height.
        errorLayoutParams.topMargin = KioskActionTab.HEIGHT + Pixels.convertDipsToPixels(getContext(), 6);
        errorView.setLayoutParams(errorLayoutParams);

        // The error view is drawn above the issue list
        list.addView(issueSwitcher);
        list.addView(errorView);

        contentContainer.addView(list);
        // Added after the list, so the button is drawn above the issues and the error banner.
        contentContainer.addView(displayModeButton);

        // The banner begins hidden, with no hide animation run during setup.
        errorView.getAnimatedLayoutController().hideWithoutAnimation();

        emptyContainer = new LinearLayout(getContext());
        emptyContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        emptyContainer.setGravity(Gravity.CENTER);

        emptyMessageView = new TextView(getContext());
        // Full width on phones, 450dp wide on other devices, with 30dp margins and padding.
        LinearLayout.LayoutParams emptyMessageViewParams = new LinearLayout.LayoutParams(DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.PHONE ? LayoutParams.MATCH_PARENT : Pixels.convertDipsToPixels(getContext(), 450), LayoutParams.WRAP_CONTENT);
        int emptyMessageViewMargin = Pixels.convertDipsToPixels(getContext(), 30);
        emptyMessageViewParams.setMargins(emptyMessageViewMargin, emptyMessageViewMargin, emptyMessageViewMargin, emptyMessageViewMargin);
        emptyMessageView.setLayoutParams(emptyMessageViewParams);
        emptyMessageView.setTextSize(20.0f);
        emptyMessageView.setTypeface(Typeface.DEFAULT_BOLD);
        emptyMessageView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
        emptyMessageView.setGravity(Gravity.CENTER);
        emptyMessageView.setBackgroundResource(R.drawable.library_text_background);
        emptyMessageView.setPadding(emptyMessageViewMargin, emptyMessageViewMargin, emptyMessageViewMargin, emptyMessageViewMargin);
        emptyContainer.addView(emptyMessageView);

        loadingContainer = new LinearLayout(getContext());
        loadingContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        loadingContainer.setGravity(Gravity.CENTER);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        loadingContainer.addView(progressBar);
        // Only the loading child is attached at first; the content appears once updateState sees
        // issues.
        addView(loadingContainer);

        enableDisplayModeButton();
    }

    public void setEmptyMessage(String message) {
        emptyMessageView.setText(message);
    }

    /**
     * Copies the given issues into the shared list, so later changes to the caller's list are not
     * seen.
     */
    public void setIssues(List<? extends Issue> issues) {
        this.issues.clear();
        this.issues.addAll(issues);
        // Refreshes both adapters whenever the content changes.
        issueSwitcher.syncCurrentPage(-1);
        updateState();
    }

    public void refresh() {
        issueSwitcher.syncCurrentPage(-1);
        updateState();
    }

    /**
     * Does nothing while suspended. An empty list shows the empty message from any child; a
     * non-empty one switches to content only from the empty or loading child, so content already
     * shown stays attached. E.g. after resumeUpdates, three issues move the loading child to
     * content.
     */
    public void updateState() {
        if (suspended) {
            return;
        }

        if (issues.size() == 0 && !isEmptyViewShown()) {
            showEmptyView();
        } else if (issues.size() > 0 && (isEmptyViewShown() || isLoadingViewShown())) {
            showIssueList();
        }
    }

    /**
     * Only clears the flag; the view stays on the spinner until setIssues, refresh or updateState
     * runs.
     */
    public void resumeUpdates() {
        suspended = false;
    }

    /**
     * Blocks updateState and shows the spinner, whatever child was shown.
     */
    public void pauseUpdates() {
        suspended = true;
        this.removeAllViews();
        this.addView(loadingContainer);
    }

    private void showEmptyView() {
        this.removeAllViews();
        this.addView(emptyContainer);
    }

    private void showIssueList() {
        this.removeAllViews();
        this.addView(contentContainer);
    }

    /**
     * Containers are attached only by this class, and removeAllViews detaches them, so a parent
     * means this child is current.
     */
    public boolean isEmptyViewShown() {
        return emptyContainer.getParent() != null;
    }

    public boolean isLoadingViewShown() {
        return loadingContainer.getParent() != null;
    }

    public void setIssueViewMode(int issueClientMode) {
        issueSwitcher.setMode(issueClientMode);
    }

    /**
     * Adds the given type to the error banner; removeErrorListener removes it.
     */
    public void addErrorListener(ErrorView.ErrorViewType errorView){
        this.errorView.addError(errorView);
    }

    public void removeErrorListener(ErrorView.ErrorViewType errorView){
        this.errorView.removeError(errorView);

    }

    public void setAnimationErrorView(boolean enableAnimation){
        errorView.setAnimationEnable(enableAnimation);
    }

    /**
     * Called at the end of setupViews.
     */
    protected void enableDisplayModeButton(){
        displayModeButton.setEnableDisplayMode(true);
    }

    public DisplayModeButton getDisplayModeButton(){
        return displayModeButton;
    }
}
