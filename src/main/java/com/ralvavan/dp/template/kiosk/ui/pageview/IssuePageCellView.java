/*
 * Builds, sizes and binds one issue cell of the horizontal page pager: a cover image, progress
 * bar, title, date, price and a PageIssueActionPanelView, all created in code. computeSizes
 * derives cover, progress-bar, padding and text sizes from display size, orientation, device type
 * and the cover-orientation string resource. It stores them in static fields shared by every cell,
 * so each call (constructor, computeSpacing or rotation) changes what later layouts of all cells
 * read. adjustProgressColors creates and ids the children, then applyLayout positions them with
 * RelativeLayout rules per orientation. bindIssue fills in the price and optional subtitle.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverUrlCache;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DeviceUtils.DeviceType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.AsyncAnimImageView;
import com.ralvavan.utils.widgets.viewpager.PagerItemListener;

import tr.bimeks.bihaber.R;

/**
 * Implements a view for an IssueKiosk, as drawn into the horizontal pager in the 'page' template.<br/>
 */
public class IssuePageCellView extends IssueView implements PagerItemListener {

    /**
     * Cover size in pixels, used for the landscape cover width in applyLayout and by getCoverSize;
     * static, so one value is shared by all cells.
     */
    private static int coverWidth;
    private static int coverHeight;

    /**
     * Progress bar width is in pixels and padding is in dips, converted when applied; the text
     * sizes go to TextView.setTextSize. All are static and rewritten by computeSizes.
     */
    private static int progressBarWidth;
    private static int padding;
    private static int titleTextSize;
    private static int dateTextSize;
    private static int priceTextSize;

    private RelativeLayout contentLayout;
    private View spacerView;
    /**
     * Fixed 15 dip margin in pixels, set per instance in the constructor and used around the
     * cover, panel and text views; computeSpacing returns twice this amount.
     */
    private int margin;

    /**
     * Price label built in adjustProgressColors; bindIssue decides its text and visibility.
     */
    private TextView priceView2;

    static {
        // Defaults used until computeSizes first runs; dateTextSize is kept one size below
        // titleTextSize here and in computeSizes.
        coverWidth = 600;
        padding = 50;
        titleTextSize = 24;
        dateTextSize = titleTextSize - 1;
        priceTextSize = 20;
        coverHeight = 750;

        progressBarWidth = 300;
    }

    @Override
    public void updateModel(Object model) {
        // Pager callback; the model must be an IssueKiosk or the cast throws ClassCastException.
        bindIssue((IssueKiosk) model);
    }

    /**
     * Constructs a new IssuePageCellView, with a specified context.
     *
     * @param context the context
     */
    public IssuePageCellView(final Context context) {
        super(context);
        // Refreshes the shared static sizes for the current orientation before this cell lays
        // itself out.
        computeSizes(context, context.getResources().getConfiguration().orientation);
        margin = Pixels.convertDipsToPixels(getContext(), 15);
        spacerView = new View(getContext());
        // Id 42 is the anchor referenced by the LEFT_OF and RIGHT_OF rules in applyLayout.
        spacerView.setId(42);
    }

    /**
     * Compute the cell size, font size, ... according to the orientation and the screen resolution of the current
     * device
     *
     * @param context     the context
     * @param orientation the orientation
     */
    public static void computeSizes(final Context context, final int orientation) {
        int displayWidth = DeviceUtils.getDisplaySize(context).x;
        int displayHeight = DeviceUtils.getDisplaySize(context).y;
        int minWidth, height;

        // The value "vertical" (any case) selects the portrait-shaped cover rules; any other value
        // selects the wide ones. In each branch phones start with padding 10 and text 18/16,
        // tablets switch to padding 50 and text 24/20, and a cover that does not fit is shrunk
        // with text 16/14.
        String defaultResource = context.getString(R.string.afdptek_public_cover_orientation);
        if (defaultResource.equalsIgnoreCase("vertical")) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Example on a 1920×1080 phone: height 1060, coverHeight 1060, minWidth 940,
                // coverWidth (int)(1060×0.65) = 689; 940 is not below 689 so no clamp, and
                // progressBarWidth = (int)(689×0.66) = 454.
                height = displayHeight - 20;
                coverHeight = height;
                minWidth = (displayWidth / 2) - 20;
                padding = 10;
                titleTextSize = 18;
                priceTextSize = 16;
                if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET) {
                    coverHeight = Pixels.convertDipsToPixels(context, 600);
                    padding = 50;
                    titleTextSize = 24;
                    priceTextSize = 20;
                }
                coverWidth = (int) (coverHeight * 0.65f);

                // The cover would be wider than half the screen, so the width is pinned to
                // minWidth and the height derived from it with the 1.45 ratio.
                if (minWidth < coverWidth) {
                    titleTextSize = 16;
                    priceTextSize = 14;
                    coverWidth = minWidth;
                    coverHeight = (int) (coverWidth * 1.45f);
                }
                progressBarWidth = (int) (coverWidth * 0.66f);
            } else {
                // Example on a 1080×1920 phone where 300 dips is 900 px: coverWidth 1060, height
                // 1020, coverHeight (int)(1060×1.45) = 1537; 1020 < 1537 so coverHeight becomes
                // 1020, coverWidth (int)(1020×0.7) = 714 and progressBarWidth 471.
                minWidth = displayWidth - 20;
                coverWidth = minWidth;
                // Reserves 300 dips of the screen height for the text and action panel below the
                // cover.
                height = displayHeight - Pixels.convertDipsToPixels(context, 300);
                padding = 10;
                titleTextSize = 18;
                priceTextSize = 16;
                if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET) {
                    coverWidth = Pixels.convertDipsToPixels(context, 600);
                    padding = 50;
                    titleTextSize = 24;
                    priceTextSize = 20;
                }
                coverHeight = (int) (coverWidth * 1.45);

                if (height < coverHeight) {
                    titleTextSize = 16;
                    priceTextSize = 14;
                    coverHeight = height;
                    coverWidth = (int) (coverHeight * 0.7f);
                }
                progressBarWidth = (int) (coverWidth * 0.66f);
            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Wide cover in landscape: 60% of the display width with height 0.7 of the width;
                // on 1920×1080 that gives 1152×806, which fits under 1060, and a progress bar of
                // 576.
                coverWidth = (int) (displayWidth * 0.6f);
                height = displayHeight - 20;
                padding = 10;
                titleTextSize = 18;
                priceTextSize = 16;
                if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET) {
                    padding = 50;
                    titleTextSize = 24;
                    priceTextSize = 20;
                }
                coverHeight = (int) (coverWidth * 0.7f);

                if (height < coverHeight) {
                    titleTextSize = 16;
                    priceTextSize = 14;
                    coverHeight = height;
                    // Dividing by 0.7 keeps the same width-to-height ratio as the unclamped case.
                    coverWidth = (int) (coverHeight / 0.7f);
                }
                progressBarWidth = coverWidth / 2;
            } else {
                minWidth = displayWidth - 20;
                coverWidth = minWidth;
                // On phones height equals coverWidth, so the 1.45 ratio exceeds it and the clamp
                // runs: for width 1060 the cover becomes 731×1060. On tablets coverWidth becomes
                // 600 dips while height stays the display width minus 20.
                height = coverWidth;
                padding = 10;
                titleTextSize = 18;
                priceTextSize = 16;
                if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET) {
                    coverWidth = Pixels.convertDipsToPixels(context, 600);
                    padding = 50;
                    titleTextSize = 24;
                    priceTextSize = 20;
                }
                coverHeight = (int) (coverWidth * 1.45);

                if (height < coverHeight) {
                    titleTextSize = 16;
                    priceTextSize = 14;
                    coverHeight = height;
                    coverWidth = (int) (coverHeight / 1.45);
                }
                progressBarWidth = (int) (coverWidth * 0.66f);
            }
        }
        // Set once after all branches so the date always ends up one size below the title.
        dateTextSize = titleTextSize - 1;
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();

        // Whatever the superclass bound, this cell itself is left without a click listener.
        this.setOnClickListener(null);
    }

    @Override
    public int getXMLLayoutId() {
        // No layout resource is supplied; the view tree is built in code in adjustProgressColors.
        return -1;
    }

    @Override
    public void adjustProgressColors() {
        super.adjustProgressColors();
        // Builds the whole cell in code: each child is created, styled and given a fixed id before
        // applyLayout runs, because the rules there refer to those ids.
        contentLayout = new RelativeLayout(getContext());
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        int iPadding = Pixels.convertDipsToPixels(getContext(), padding);
        // padding is stored in dips; it is applied left, right and bottom only, leaving the top
        // flush.
        contentLayout.setPadding(iPadding, 0, iPadding, iPadding);

        // A fresh spacer replaces the constructor's one and gets the same id 42 that the layout
        // rules anchor on.
        spacerView = new View(getContext());
        spacerView.setId(42);

        coverView = new AsyncAnimImageView(getContext());
        coverView.getDefaultImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverView.getDefaultImageView().setImageResource(R.drawable.pb_wait);
        coverView.getAsyncImageView().setImageProcessor(CoverUrlCache.createShadowProcessor(getContext()));

        // Horizontal, determinate and initially invisible; it is also handed to the action panel
        // through setDualProgressBar.
        dualProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        dualProgressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.afdptek_issues_item_progressbar_color));
        dualProgressBar.setIndeterminate(false);
        dualProgressBar.setVisibility(View.INVISIBLE);

        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        titleView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        titleView.setTextSize(titleTextSize);

        dateView = new TextView(getContext());
        dateView.setTypeface(Typeface.DEFAULT_BOLD);

        dateView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        dateView.setTextSize(dateTextSize);

        priceView2 = new TextView(getContext());
        priceView2.setTextSize(priceTextSize);
        priceView2.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        // Hidden until bindIssue shows it.
        priceView2.setVisibility(View.GONE);

        // Built from the page layout resource and aligned for device type and orientation before
        // it is positioned.
        actionPanel = new PageIssueActionPanelView(getContext(), R.layout.issue_panelview_page);
        actionPanel.adjustForDevice();
        actionPanel.setDualProgressBar(dualProgressBar);

        // Ids must be set before applyLayout, since a view without an id reports View.NO_ID and
        // rules anchored on it would not resolve.
        titleView.setId(R.id.AF_issueTitle);
        dateView.setId(R.id.AF_issueDate);
        priceView2.setId(R.id.AF_issuePrice);
        coverView.setId(R.id.AF_issueCover);
        actionPanel.setId(R.id.AF_issueButtonsPanelView);
        dualProgressBar.setId(R.id.AF_issueDualProgressBar);

        int titleTextColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);

        // Both bars are tinted by multiplying their progress drawable with the issue text color;
        // the download bar comes from the superclass and may be absent.
        if (downloadProgressBar != null && downloadProgressBar.getProgressDrawable() != null) {
            downloadProgressBar.getProgressDrawable().setColorFilter(titleTextColor, PorterDuff.Mode.MULTIPLY);
        }

        if (dualProgressBar != null && dualProgressBar.getProgressDrawable() != null) {
            dualProgressBar.getProgressDrawable().setColorFilter(titleTextColor, PorterDuff.Mode.MULTIPLY);
        }

        // Layout params are assigned before the views are added to contentLayout.
        applyLayout(getResources().getConfiguration().orientation);

        contentLayout.addView(spacerView);
        contentLayout.addView(coverView);
        contentLayout.addView(dualProgressBar);
        contentLayout.addView(titleView);
        contentLayout.addView(dateView);
        contentLayout.addView(priceView2);
        contentLayout.addView(actionPanel);
        // Moves the spacer to the end of the child order so it is drawn above the other children.
        contentLayout.bringChildToFront(spacerView);
        addView(contentLayout);
    }

    /**
     * Assigns fresh RelativeLayout params to every child for the given orientation, using the
     * static sizes as they are at call time, so it can run again on rotation without rebuilding
     * views.
     */
    private void applyLayout(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            // Landscape: a 1 px wide, 50 px tall spacer centred horizontally splits the cell, with
            // the cover left of it and the text column right of it.
            RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(1, 50);
            spaceParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            spacerView.setLayoutParams(spaceParams);

            RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(coverWidth, LayoutParams.MATCH_PARENT);
            coverParams.setMargins(margin, 0, 0, margin);
            coverParams.addRule(RelativeLayout.LEFT_OF, spacerView.getId());
            coverParams.addRule(RelativeLayout.CENTER_VERTICAL);
            coverParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            coverView.setLayoutParams(coverParams);
            coverView.getAsyncImageView().setEnableFitBottom(false);
            coverView.getAsyncImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The right column is stacked bottom-up: the panel aligns with the cover's bottom, and
            // progress bar, price, date and title each sit above the previous one.
            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            panelParams.setMargins(margin, 0, 0, 6);
            panelParams.addRule(RelativeLayout.RIGHT_OF, spacerView.getId());
            panelParams.addRule(RelativeLayout.ALIGN_BOTTOM, coverView.getId());
            actionPanel.setLayoutParams(panelParams);

            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(progressBarWidth, Pixels.convertDipsToPixels(getContext(), 5));
            progressParams.setMargins(margin + 3, margin, 0, margin);
            progressParams.addRule(RelativeLayout.ABOVE, actionPanel.getId());
            progressParams.addRule(RelativeLayout.RIGHT_OF, spacerView.getId());
            dualProgressBar.setLayoutParams(progressParams);

            RelativeLayout.LayoutParams priceParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            priceParams2.setMargins(margin + 3, margin, 0, 0);
            priceParams2.addRule(RelativeLayout.ABOVE, dualProgressBar.getId());
            priceParams2.addRule(RelativeLayout.RIGHT_OF, spacerView.getId());
            priceView2.setLayoutParams(priceParams2);

            RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dateParams.setMargins(margin + 3, 0, 0, 0);
            dateParams.addRule(RelativeLayout.ABOVE, priceView2.getId());
            dateParams.addRule(RelativeLayout.RIGHT_OF, spacerView.getId());
            dateView.setLayoutParams(dateParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(margin + 3, margin, 0, 0);
            titleParams.addRule(RelativeLayout.ABOVE, dateView.getId());
            titleParams.addRule(RelativeLayout.RIGHT_OF, spacerView.getId());
            titleView.setLayoutParams(titleParams);

        } else {
            // Portrait: the spacer collapses to 0×0 and the texts and panel sit under a cover that
            // takes the remaining space.
            contentLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            panelParams.setMargins(margin, margin, margin, margin);
            panelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            actionPanel.setLayoutParams(panelParams);

            RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(0, 0);
            spacerView.setLayoutParams(spaceParams);

            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(progressBarWidth, Pixels.convertDipsToPixels(getContext(), 5));
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(6, margin, 0, 0);
            titleParams.addRule(RelativeLayout.ALIGN_LEFT, coverView.getId());

            RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dateParams.setMargins(6, 0, 0, 0);
            dateParams.addRule(RelativeLayout.ALIGN_LEFT, coverView.getId());
            RelativeLayout.LayoutParams priceParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            priceParams.setMargins(margin + 6, 0, 0, 0);

            // Tablets put the progress bar above the panel and then title, date and price below it
            // in turn; phones stack price, date, title and progress bar upward from the panel.
            if (DeviceUtils.getDeviceType(getContext()) == DeviceType.TABLET) {
                progressParams.addRule(RelativeLayout.ABOVE, actionPanel.getId());
                titleParams.addRule(RelativeLayout.BELOW, dualProgressBar.getId());
                dateParams.addRule(RelativeLayout.BELOW, titleView.getId());
                priceParams.addRule(RelativeLayout.BELOW, dateView.getId());
            } else {
                priceParams.addRule(RelativeLayout.ABOVE, actionPanel.getId());
                dateParams.addRule(RelativeLayout.ABOVE, priceView2.getId());
                titleParams.addRule(RelativeLayout.ABOVE, dateView.getId());
                progressParams.addRule(RelativeLayout.ABOVE, titleView.getId());
            }

            titleView.setLayoutParams(titleParams);
            dateView.setLayoutParams(dateParams);
            dualProgressBar.setLayoutParams(progressParams);
            priceView2.setLayoutParams(priceParams);

            // The cover fills the space left above the progress bar.
            RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            coverParams.setMargins(margin, 0, margin, margin);
            coverParams.addRule(RelativeLayout.ABOVE, dualProgressBar.getId());
            coverView.setLayoutParams(coverParams);
            coverView.getAsyncImageView().setEnableFitBottom(true);

        }

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes must be recomputed before applyLayout reads them; text sizes and padding already
        // set on the views are not changed by this path.
        computeSizes(getContext(), newConfig.orientation);
        applyLayout(newConfig.orientation);
    }

    @Override
    public void bindIssue(IssueKiosk issue) {
        super.bindIssue(issue);

        // Shown by default; for a paid issue it is hidden again when no formatted price results,
        // as when getPrice() is empty.
        priceView2.setVisibility(View.VISIBLE);
        if (!issue.isFree()) {
            String price = "";
            if (!TextUtils.isEmpty(issue.getPrice())) {
                price = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue);
            }
            if (!TextUtils.isEmpty(price)) {
                priceView2.setText(price);
                priceView2.setVisibility(View.VISIBLE);
            } else {
                priceView2.setText("");
                priceView2.setVisibility(View.GONE);
            }
        } else {
            if (priceView2 != null) {
                // Free issues show the free label and keep the label visible.
                priceView2.setText(R.string.free);
            }
        }
        // Replaces the date with the "subtitle" metadata; a missing value shows as empty text.
        if (displayText.contentEquals("subtitle")) {
            Object subtitle = this.issue.getMetaDatas().get("subtitle");
            dateView.setText(subtitle != null ? String.valueOf(subtitle) : "");
        }
    }

    /**
     * Compute the dimension spacing we need around this cell.
     *
     * @param context     the Context
     * @param orientation the device orientation
     * @return size of the spacing in pixel that we need to display the cell correctly
     */
    public static int computeSpacing(Context context, int orientation) {
        // Called for its side effect of updating the shared static sizes; the result is the 15 dip
        // margin on both sides.
        computeSizes(context, orientation);
        return (Pixels.convertDipsToPixels(context, 15) * 2);
    }

    @Override
    protected Point getCoverSize() {
        // Scales the cover up, never down, to fill the shorter display side minus both margins
        // while keeping its ratio. Example: cover 714×1020 on 1080×1920 with a 45 px margin gives
        // minWidth 990 > 714, ratio 1020/714 ≈ 1.4286, height (int)(1.4286×990 + 0.5) = 1414, so
        // 990×1414.
        Point defaultSize = new Point(coverWidth, coverHeight);
        int defaultHeight = defaultSize.y;
        int defaultWidth = defaultSize.x;
        Point displaySize = DeviceUtils.getDisplaySize(getContext());
        int minWidth = Math.min(displaySize.x, displaySize.y) - (margin * 2);
        float ratio;
        if (minWidth > defaultWidth) {
            ratio = defaultHeight * (1.0f / defaultWidth);
            defaultHeight = (int) ((ratio * minWidth) + 0.5f);
            defaultWidth = minWidth;
        }
        Point result = new Point(defaultWidth, defaultHeight);
        return result;
    }

    @Override
    protected void createActionPanel() {
        // Uses the one-argument constructor; adjustProgressColors later replaces this panel with
        // one built from issue_panelview_page.
        actionPanel = new PageIssueActionPanelView(getContext());
    }

    @Override
    public void setActionsEnabled(boolean showIssueSettingsIndicatorDot) {
        // Intentionally does nothing
    }

}
