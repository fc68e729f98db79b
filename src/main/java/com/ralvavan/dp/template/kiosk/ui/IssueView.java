package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.gridview.GridCellSizes;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.AsyncAnimImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tr.bimeks.bihaber.R;

/**
 * View displaying a issue : his cover, his title. It is also displaying a
 * "action panel", which allows to perform the operations available for this
 * issue (showed by the action panel).<br/>
 * This view will manage itself its display layout when trying to display an
 * issue, though if you prefer you can also specify the layout ressource to use
 */
public abstract class IssueView extends FrameLayout implements View.OnClickListener, IssueActionPanelView.OnIssueActionPanelEnableListener {
    /**
     * Each field stays null when its id is absent from the layout.
     */
    protected TextView synopsisView, titleView, dateView, priceView;
    protected AsyncAnimImageView coverView;
    protected IssueActionPanelView actionPanel;
    protected ProgressBar downloadProgressBar, dualProgressBar;
    protected String displayText;

    private SimpleDateFormat dateFormat;

    /** Issue to show data from **/
    protected IssueKiosk issue;

    /** Listener to fire events from panel buttons **/
    private IssueViewListener listener;

    /**
     * Instantiate the view.
     * @param context
     */
    public IssueView(Context context) {
        super(context);
        // Called during construction, so an override cannot depend on subclass fields.
        int xmlLayoutId = getXMLLayoutId();
        // Order matters: texts and the date format must exist before any binding. Progress colors
        // need the bound progress bars. Click listeners come last so they find every view,
        // including those inside the action panel.
        initTexts();
        applyLayout(xmlLayoutId);
        bindViews();
        adjustProgressColors();
        bindViews();
        bindClickListeners();
    }

    /**
     * Init the display text and the date format
     */
    private void initTexts() {
        displayText = getResources().getString(R.string.afdptek_public_issue_text_display);

        String dFormat = getResources().getString(R.string.afdptek_public_issue_date_format);

        // The date pattern comes from resources and uses the default locale for month and day
        // names.
        dateFormat = new SimpleDateFormat(dFormat, Locale.getDefault());
    }

    public IssueKiosk getIssue() {
        return issue;
    }

    /**
     * Returns the listener to fire events when user performs operations.
     * @return the listener to fire events when user performs operations.
     */
    public IssueViewListener getIssueActionListener() {
        return listener;
    }
    /**
     * Sets the listener to fire events when user performs operations.
     * @param listener the listener to fire events when user performs operations.
     */
    public void setIssueViewListener(IssueViewListener listener) {
        this.listener = listener;
    }

    /**
     * Inflate the layout or create manually the views.
     *
     * @param xmlLayoutId The id of the layout to inflate.
     */
    private void applyLayout(int xmlLayoutId) {
        // The base getXMLLayoutId returns -1, so without an override the views are built in code.
        if (xmlLayoutId > 0) {
            inflateLayout(xmlLayoutId);
        } else {
            createViews();
        }
    }

    /**
     * Inflate the layout.
     *
     * @param xmlLayoutId The id of the layout to inflate.
     */
    private void inflateLayout(int xmlLayoutId) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(xmlLayoutId, this);
        bindViews();
    }

    /**
     * Manually create the views.
     */
    private void createViews() {
        // Create the issue title
        titleView = new TextView(getContext());
        titleView.setId(R.id.AF_issueTitle);
        titleView.setGravity(Gravity.CENTER);

        dateView = new TextView(getContext());
        dateView.setId(R.id.AF_issueDate);
        dateView.setGravity(Gravity.CENTER);

        // Create the cover image
        coverView = new AsyncAnimImageView(getContext());
        coverView.setId(R.id.AF_issueCover);

        // createActionPanel must assign actionPanel, or the next line fails with a
        // NullPointerException.
        createActionPanel();
        actionPanel.setId(R.id.AF_issueButtonsPanelView);

    }

    /**
     * Retrieves the views from this layout.
     */
    @SuppressLint("WrongViewCast")
    protected void bindViews() {
        titleView = (TextView)(TextView)findViewById(R.id.AF_issueTitle);
        dateView = (TextView)(TextView)findViewById(R.id.AF_issueDate);

        priceView = (TextView)(TextView)findViewById(R.id.AF_issuePrice);
        coverView = (AsyncAnimImageView)(AsyncAnimImageView)findViewById(R.id.AF_issueCover);
        synopsisView = (TextView)(TextView)findViewById(R.id.AF_issueSynopsis);
        actionPanel = (IssueActionPanelView)(IssueActionPanelView)findViewById(R.id.AF_issueButtonsPanelView);
        downloadProgressBar = (ProgressBar)(ProgressBar)findViewById(R.id.AF_issueDownloadProgressBar);
        dualProgressBar = (ProgressBar)(ProgressBar)findViewById(R.id.AF_issueDualProgressBar);

        // Title and price take their text sizes from the shared grid cell sizes.
        if(titleView != null) {
            titleView.setTextSize(GridCellSizes.getInstance(getContext()).getTitleTextSize());
            titleView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        }

        if(priceView != null) {
            priceView.setTextSize(GridCellSizes.getInstance(getContext()).getSubtitleTextSize());
            priceView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        }

        if(actionPanel != null) {
            // The panel reports its enable changes back to this view.
            actionPanel.setOnIssueActionPanelEnable(this);
        }

    }

    protected int getXMLLayoutId() {
        return -1;
    }

    /**
     * findViewById searches all descendants, so this also finds buttons inside the action panel.
     * Missing buttons are skipped.
     */
    protected void bindClickListeners() {
        View buyView = findViewById(R.id.AF_issueBuyButton);
        View downloadView = findViewById(R.id.AF_issueDownloadButton);
        View readView = findViewById(R.id.AF_issueReadButton);
        View progressReadButton = findViewById(R.id.AF_issueProgressReadButton);
        View cancelDownloadButton = findViewById(R.id.AF_issueCancelDownloadButton);
        View deleteContentButton = findViewById(R.id.AF_issueDeleteContentButton);
        View progressDownloadButton = findViewById(R.id.AF_issueProgressDownloadButton);

        if (buyView != null) buyView.setOnClickListener(this);
        if (downloadView != null) downloadView.setOnClickListener(this);
        if (readView != null) readView.setOnClickListener(this);
        if (progressReadButton != null) progressReadButton.setOnClickListener(this);
        if (cancelDownloadButton != null) cancelDownloadButton.setOnClickListener(this);
        if (deleteContentButton != null) deleteContentButton.setOnClickListener(this);
        if (progressDownloadButton != null) progressDownloadButton.setOnClickListener(this);

        // The view itself also listens. A click on any id not matched in onClick counts as a click
        // on the issue.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored without a listener. Both read buttons report onReadClicked, and both
        // download buttons report onDownloadClicked.
        if(listener != null) {
            if(v.getId()==R.id.AF_issueBuyButton) {
                listener.onBuyClicked(this.issue);
            }
            else if(v.getId()==R.id.AF_issueReadButton) {
                listener.onReadClicked(this.issue);
            }
            else if(v.getId()==R.id.AF_issueProgressReadButton) {
                listener.onReadClicked(this.issue);
            }

            else if(v.getId()==R.id.AF_issueDownloadButton) {
                listener.onDownloadClicked(this.issue);
            }
            else if(v.getId()==R.id.AF_issueCancelDownloadButton) {
                listener.onCancelDownloadClicked(this.issue);
            }
            else if(v.getId()==R.id.AF_issueDeleteContentButton) {
                listener.onDeleteClicked(this.issue);
            }
            else if(v.getId()==R.id.AF_issueProgressDownloadButton) {
                listener.onDownloadClicked(this.issue);
            }
            else {
                listener.onIssueClicked(this.issue);
            }
        }
    }

    public abstract void setActionsEnabled(boolean enabled);

    /**
     * Create the IssueActionPanelView contained in this view.
     */
    protected abstract void createActionPanel();

    /**
     * Get the size of the cover for this issue.
     *
     * @return The size of the cover.
     */
    protected abstract Point getCoverSize();

    /**
     * No-op by default; subclasses may override to react to the panel's enable state.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    protected void adjustProgressColors()
    {
        int progressColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);

        if (downloadProgressBar != null && downloadProgressBar.getProgressDrawable() != null)
            downloadProgressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
        if (dualProgressBar != null && dualProgressBar.getProgressDrawable() != null)
            dualProgressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Bind the view with the specified issue
     * @param issue issue to show the data from
     */
    @SuppressLint("NewApi")
    protected void bindIssue(IssueKiosk issue) {
        // The issue must be non-null. It is stored first because getFormatedDate and onClick read
        // the field.
        this.issue = issue;

        if(titleView != null) {
            titleView.setText(this.issue.getName());
        }

        if(dateView != null) {
            dateView.setText(getFormatedDate());
        }

        Point coverSize = getCoverSize();
        String key = CoverUrlCache.getInstance(getContext()).buildCacheKey(this.issue, coverSize);
        // The cached-url check must come before fetchCoverUrl, which stores the url. The cover
        // animates only the first time a url is seen for that issue, version and size.
        boolean shouldAnimateCover = !CoverUrlCache.getInstance(getContext()).hasCachedUrl(key);
        String coverUrl = CoverUrlCache.getInstance(getContext()).fetchCoverUrl(this.issue, coverSize, key);

        if (coverView != null) {
            // The default image is reset first so a reused view does not keep showing the previous
            // issue's cover while the new one loads.
            coverView.showDefaultImageWithoutAnimation();
            coverView.getAsyncImageView().setUrl(coverUrl, key, shouldAnimateCover);
        }

        if(synopsisView != null) {
            synopsisView.setText(this.issue.getDescription());
        }

        if(actionPanel != null) {
            actionPanel.updateForIssue(issue);
        }

        if(downloadProgressBar != null) {
            // Progress runs from 0 to 100. A value of -1 means the progress is unknown and
            // switches the bar to indeterminate.
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(issue.getGlobalDownloadProgress());
            downloadProgressBar.setIndeterminate(issue.getGlobalDownloadProgress()==-1);
        }

        // The issue cannot be clicked while its download is being cancelled.
        setClickable(!issue.isDownloadCancelling());
        if (dualProgressBar != null) {
            if (issue.isDownloadStarted()) {
                dualProgressBar.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (issue.isDownloading() || issue.isExtracting()) {
                        dualProgressBar.setAlpha(1.0f);
                    } else {
                        dualProgressBar.setAlpha(1.0f);
                    }
                }
            } else {
                // INVISIBLE keeps the bar's space, so the layout does not shift when a download
                // starts.
                dualProgressBar.setVisibility(View.INVISIBLE);
            }

            dualProgressBar.setMax(100);
            int progress = issue.getGlobalDownloadProgress();
            dualProgressBar.setIndeterminate(issue.getGlobalDownloadProgress() == -1);
            dualProgressBar.setProgress(progress);
        }
    }

    /**
     * This method allow for a potential override to update the date view.
     */
    protected String getFormatedDate() {
        // The publication date must not be null, since SimpleDateFormat.format does not accept
        // null. Only the first letter is capitalized, e.g. "march 2015" becomes "March 2015".
        Date date = issue.getPublicationDate();
        return StringUtils.capitalizeFirstLetter(dateFormat.format(date));
    }

    /**
     * Interface to implement in order to know when the user performs
     * an operation on the issue (including using the panel button),
     * or when the user simply clicks the issue.
     */
    public interface IssueViewListener {
        public void onIssueClicked(IssueKiosk issue);
        public void onReadClicked(IssueKiosk issue);
        public void onDeleteClicked(IssueKiosk issue);
        public void onCancelDownloadClicked(IssueKiosk issue);
        public void onDownloadClicked(IssueKiosk issue);
        public void onBuyClicked(IssueKiosk issue);
    }
}
