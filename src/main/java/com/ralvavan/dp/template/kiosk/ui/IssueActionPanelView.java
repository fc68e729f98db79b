package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;

import tr.bimeks.bihaber.R;

/**
 * Panel showing buttons and progress bars to perform actions related to publication's issues (new issue, download an issue which was bought, reading,...).
 */
public abstract class IssueActionPanelView extends FrameLayout {

    /** Enable listener **/
    protected OnIssueActionPanelEnableListener enableListener;

    /** Issue manager, only set when a layout id is given to the constructor **/
    protected KioskIssueManager settings;

    /** Views for the panel actions and the price **/
    protected TextView buyView, downloadView, readView, cancelDownloadView, deleteContentView, progressDownloadView, priceView;

    /** Button to display read action when progress is displayed **/
    protected Button progressReadButton, progressReadBackgroundButton;

    /** Progress bar to display download progress **/
    protected ProgressBar downloadProgressBar;

    /** Progress bars to display extraction progress and both download and extraction progress **/
    protected ProgressBar extractionProgressBar, dualProgressBar;

    /**
     * Instantiate the view with the given layout.
     */
    public IssueActionPanelView(final Context context, int xmlLayoutId) {
        super(context);
        // The id is set before inflating so that IssueView.bindViews can find this panel by
        // R.id.AF_issueButtonsPanelView.
        setId(R.id.AF_issueButtonsPanelView);
        applyLayout(xmlLayoutId);
        this.settings = KioskIssueManager.getInstance(context);
    }

    /**
     * Instantiate the view from code.
     */
    public IssueActionPanelView(final Context context) {
        super(context);
        setId(R.id.AF_issueButtonsPanelView);
        // getXMLLayoutId runs during construction, before subclass fields are initialized, so
        // overrides must return a constant.
        applyLayout(getXMLLayoutId());
    }

    public IssueActionPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IssueActionPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setId(R.id.AF_issueButtonsPanelView);
        applyLayout(getXMLLayoutId());
    }

    public void setDualProgressBar(ProgressBar dualProgressBar) {
        this.dualProgressBar = dualProgressBar;
    }

    /**
     * Inflate the layout or create manually the views.
     *
     * @param xmlLayoutId The id of the layout to inflate.
     */
    private void applyLayout(int xmlLayoutId) {
        // A positive id is inflated; 0 or a negative value builds the views in code instead.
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
        // Inflating with this panel as root attaches the layout's children here, so bindViews can
        // then find them with findViewById.
        inflater.inflate(xmlLayoutId, this);
        bindViews();
    }

    /**
     * Manually create the views.
     */
    private void createViews() {
        priceView = new TextView(getContext());
        priceView.setId(R.id.AF_issuePrice);
        buyView = new TextView(getContext());
        buyView.setId(R.id.AF_issueBuyButton);
        downloadView = new TextView(getContext());
        downloadView.setId(R.id.AF_issueDownloadButton);
        readView = new TextView(getContext());
        readView.setId(R.id.AF_issueReadButton);
        cancelDownloadView = new TextView(getContext());
        cancelDownloadView.setId(R.id.AF_issueCancelDownloadButton);
        deleteContentView = new TextView(getContext());
        deleteContentView.setId(R.id.AF_issueDeleteContentButton);

        downloadProgressBar = new ProgressBar(getContext());
        downloadProgressBar.setId(R.id.AF_issueDownloadProgressBar);
        extractionProgressBar = new ProgressBar(getContext());
        extractionProgressBar.setId(R.id.AF_issueExtractionProgressBar);
        dualProgressBar = new ProgressBar(getContext());
        dualProgressBar.setId(R.id.AF_issueDualProgressBar);

        progressDownloadView = new TextView(getContext());
        progressDownloadView.setId(R.id.AF_issueProgressDownloadButton);
        progressReadButton = new Button(getContext());
        progressReadButton.setId(R.id.AF_issueProgressReadButton);
        progressReadBackgroundButton = new Button(getContext());
        progressReadBackgroundButton.setId(R.id.AF_issueProgressReadButtonBackground);
    }

    /**
     * Any id missing from the layout leaves the matching field null. The methods below null-check
     * most of these fields before use.
     */
    protected void bindViews() {
        buyView = (TextView)findViewById(R.id.AF_issueBuyButton);
        downloadView = (TextView)findViewById(R.id.AF_issueDownloadButton);
        readView = (TextView)findViewById(R.id.AF_issueReadButton);
        progressReadButton = (Button)findViewById(R.id.AF_issueProgressReadButton);
        progressReadBackgroundButton = (Button)findViewById(R.id.AF_issueProgressReadButtonBackground);
        cancelDownloadView = (TextView)findViewById(R.id.AF_issueCancelDownloadButton);
        progressDownloadView = (TextView)findViewById(R.id.AF_issueProgressDownloadButton);
        deleteContentView = (TextView)findViewById(R.id.AF_issueDeleteContentButton);

        downloadProgressBar = (ProgressBar)findViewById(R.id.AF_issueDownloadProgressBar);
        extractionProgressBar = (ProgressBar)findViewById(R.id.AF_issueExtractionProgressBar);
        dualProgressBar = (ProgressBar)findViewById(R.id.AF_issueDualProgressBar);

        priceView = (TextView)(TextView)findViewById(R.id.AF_issuePrice);
    }

    /**
     * Layout resource for this panel; return 0 or less to build the views in code.
     */
    protected abstract int getXMLLayoutId();

    /**
     * Updates the panel for the provided issue.
     * @param issue issue to modify the panel for
     */
    public void updateForIssue(IssueKiosk issue) {
        // Network state is read once per update. Buy stays disabled while offline or while a
        // purchase is in progress.
        boolean hasNetwork = Internet.checkInternetConnection(getContext());

        resetButtons();

        if (buyView != null && issue != null) {

            buyView.setEnabled(!issue.isBuying() && hasNetwork);
        }
        // From here on the issue must be non-null. An issue with a SKU shows "buy", one without
        // shows "obtain".
        if (!TextUtils.isEmpty(issue.getSku())) {
            buyView.setText(R.string.buy);
        } else {
            buyView.setText(R.string.obtain);
        }
        // An empty or null price shows "free". priceView can be null after adjustForDevice removes
        // it, so both branches check it.
        if(priceView != null && !TextUtils.isEmpty(issue.getPrice())) {
            String price = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue);
            priceView.setText(price);
        }
        else if(priceView != null){
            priceView.setText(R.string.free);
        }

        progressReadButton.setEnabled(true);
        progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);

        // Order matters: a running or started download wins over every other state. Readable
        // applies only to acquired issues not being deleted, and anything else falls through to
        // not readable.
        if(issue.isDownloading() || issue.isDownloadStarted()) {
            showDownloadingState(issue);
        }
        else if(!issue.isAcquired()) {
            showNotAcquiredState(issue);
        }
        else if (issue.isReadable() && !issue.isDeleting()){
            showReadableState(issue);
        }
        else{
            showNotReadableState(issue);
        }
    }

    /**
     * Show the changes related to downloading state for this issue kiosk
     * @param issue issue to modify the state for
     */
    protected abstract void showDownloadingState(IssueKiosk issue);

    /**
     * Show the changes related to readable state for this issue kiosk
     * @param issue issue to modify the state for
     */
    protected abstract void showReadableState(IssueKiosk issue);

    /**
     * Show the changes related to not acquired state for this issue kiosk
     *
     * @param issue issue to modify the state for
     */
    protected abstract void showNotAcquiredState(IssueKiosk issue);
    /**
     * Show the changes related to not readable state for this issue kiosk
     *
     * @param issue issue to modify the state for
     */
    protected abstract void showNotReadableState(IssueKiosk issue);


    /**
     * INVISIBLE hides the progress-row buttons but keeps their space in the layout. The enabled
     * state of every action view is then reset to true through setEnabled.
     */
    protected void resetButtons(){
        if(progressReadButton != null){
            progressReadButton.setVisibility(View.INVISIBLE);
        }
        if(progressReadBackgroundButton != null){
            progressReadBackgroundButton.setVisibility(View.INVISIBLE);
        }
        if(progressDownloadView != null){
            progressDownloadView.setVisibility(View.INVISIBLE);
        }

        setEnabled(true);
    }

    public void adjustForDevice()
    {
        // MULTIPLY tints the progress drawables while keeping their own shading.
        int progressColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);

        if (downloadProgressBar != null && downloadProgressBar.getProgressDrawable() != null)
            downloadProgressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
        if (extractionProgressBar != null && extractionProgressBar.getProgressDrawable() != null)
            extractionProgressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);
        if (dualProgressBar != null && dualProgressBar.getProgressDrawable() != null)
            dualProgressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);

        // When prices cannot be retrieved, the price view is removed and nulled, so later updates
        // skip the price.
        if (!KioskKitController.getInstance(getContext()).canRetrievePrices()) {
            removeView(priceView);
            priceView = null;
        }
        // On phones, deleteContentView and readView must be non-null and have
        // LinearLayout.LayoutParams, or the cast fails. A weight of 1 on both splits the row's
        // free space equally between them.
        if (DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.PHONE) {
            LinearLayout.LayoutParams deleteLayoutParams = (LinearLayout.LayoutParams)deleteContentView.getLayoutParams();
            deleteLayoutParams.weight = 1;
            deleteContentView.setLayoutParams(deleteLayoutParams);

            LinearLayout.LayoutParams readLayoutParams = (LinearLayout.LayoutParams)readView.getLayoutParams();
            readLayoutParams.weight = 1;
            readView.setLayoutParams(readLayoutParams);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Propagates the state to each action view that exists. Views absent from the layout are
        // skipped.
        super.setEnabled(enabled);
        if (cancelDownloadView != null) cancelDownloadView.setEnabled(enabled);
        if (buyView != null) buyView.setEnabled(enabled);
        if (downloadView != null) downloadView.setEnabled(enabled);
        if (readView != null) readView.setEnabled(enabled);
        if (progressReadButton != null) progressReadButton.setEnabled(enabled);
        if (progressDownloadView != null) progressDownloadView.setEnabled(enabled);
    }

    /**
     * Getter for {@link OnIssueActionPanelEnableListener}.
     *
     * @return The {@link OnIssueActionPanelEnableListener} attached to {@link IssueActionPanelView}.
     */
    public OnIssueActionPanelEnableListener getOnIssueActionPanelEnable() {
        return enableListener;
    }

    /**
     * Setter for {@link OnIssueActionPanelEnableListener}.
     *
     * @param enableListener the {@link OnIssueActionPanelEnableListener} to set to {@link IssueActionPanelView}.
     */
    public void setOnIssueActionPanelEnable(OnIssueActionPanelEnableListener enableListener) {
        this.enableListener = enableListener;
    }

    /** Simple listener to be notified when the panel has been enabled or disabled **/
    public interface OnIssueActionPanelEnableListener {
        void onEnabledChanged(boolean enabled);
    }
}
