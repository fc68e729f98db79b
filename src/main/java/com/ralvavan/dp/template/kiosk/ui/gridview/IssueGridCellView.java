/*
 * Builds one issue cell of the grid in code: adjustProgressColors sizes the cell from the
 * GridCellSizes singleton and stacks a cover image above a GridIssueActionPanelView. updateModel,
 * the AFIGenItem hook, passes the model to bindIssue, which fills the title and price and turns
 * the actions off when no price text is available. setActionsEnabled switches between a shown
 * price with a left-aligned title and a hidden price with a centred title.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverUrlCache;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.AsyncAnimImageView;

import tr.bimeks.bihaber.R;

public class IssueGridCellView extends IssueView implements AFIGenItem {

    /**
     * Cover size in pixels.
     */
    private Point coverSize;

    @Override
	public void updateModel(Object model) {
		// The model must be an IssueKiosk; any other type throws ClassCastException.
		bindIssue((IssueKiosk)model);
	}


    public IssueGridCellView(Context context) {
        super(context);
    }

    @Override
    public int getXMLLayoutId() {
        // Returns -1 instead of a layout resource; the cell's child views are created in
        // adjustProgressColors.
        return -1;
    }

    @Override
    protected Point getCoverSize() {
        // Null until adjustProgressColors has run.
        return coverSize;
    }

    @Override
    protected void createActionPanel() {
        // adjustProgressColors later assigns a new panel built with the grid layout, replacing
        // this one if it runs afterwards.
        actionPanel = new GridIssueActionPanelView(getContext());
    }

    @Override
    public void adjustProgressColors() {

        // Both cell and cover take the full cell size, e.g. on a phone 250 by 330 dp, plus 40 dp
        // of height for vertical covers, converted to pixels.
        setLayoutParams(new AbsListView.LayoutParams(GridCellSizes.getInstance(getContext()).getWidth(),
                GridCellSizes.getInstance(getContext()).getHeight()));

        setBackgroundResource(R.drawable.afdptek_issues_item_bg_selector);

        // Cover panel padding is 4 dp left and right, 8 dp at the top and none at the bottom.
        final int topBottomSpace = Pixels.convertDipsToPixels(getContext(), 8);
        final int leftRightSpace = Pixels.convertDipsToPixels(getContext(), 4);

        LinearLayout coverPanel = new LinearLayout(getContext());
        coverPanel.setOrientation(LinearLayout.VERTICAL);
        coverSize = new Point();
        coverSize.set(GridCellSizes.getInstance(getContext()).getWidth(), GridCellSizes.getInstance(getContext())
                .getHeight());

        coverPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        coverPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        coverPanel.setPadding(leftRightSpace, topBottomSpace, leftRightSpace, 0);

        coverView = new AsyncAnimImageView(getContext());
        // Weight 1 lets the cover fill the height left over after the action panel below it is
        // measured.
        coverView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        coverView.getDefaultImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        // pb_wait is shown until the async image loads, and loaded covers pass through the shadow
        // processor.
        coverView.getDefaultImageView().setImageResource(R.drawable.pb_wait);
        coverView.getAsyncImageView().setImageProcessor(CoverUrlCache
                .createShadowProcessor(getContext()));

        actionPanel = new GridIssueActionPanelView(getContext(), R.layout.issue_panelview_grid);
        actionPanel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        actionPanel.adjustForDevice();

        coverView.setId(R.id.AF_issueCover);
        actionPanel.setId(R.id.AF_issueButtonsPanelView);

        coverPanel.addView(coverView);
        coverPanel.addView(actionPanel);
        this.addView(coverPanel);

    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        // Enabled shows the price with 18 dp right padding beside a left-aligned title; disabled
        // hides the price and centres the title.
        if (enabled) {
            int space = Pixels.convertDipsToPixels(getContext(), 18);
            priceView.setPadding(0, 0, space, 0);
            priceView.setVisibility(View.VISIBLE);
            titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        } else {
            priceView.setVisibility(View.GONE);
            priceView.setPadding(0, 0, 0, 0);
            titleView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void bindIssue(IssueKiosk issueKiosk) {
        super.bindIssue(issueKiosk);

        // displayText chooses the title: "date", the "subtitle" metadata (the issue name when
        // it is absent), or else the issue name.
        if (displayText.contentEquals("date")) {
            titleView.setText(getFormatedDate());
        } else {
            if (displayText.contentEquals("subtitle")) {
                Object subtitle = issue.getMetaDatas().get("subtitle");
                titleView.setText(subtitle != null ? String.valueOf(subtitle) : issue.getName());
            } else {
                titleView.setText(issue.getName());
            }
        }
        // The title always gets 18 dp left padding and left alignment here; a later
        // setActionsEnabled(false) recentres it.
        int space = Pixels.convertDipsToPixels(getContext(), 18);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleView.setPadding(space, 0, 0, 0);

        if (issueKiosk.isFree()) {
            priceView.setText(R.string.free);
        } else {
            String price = "";
            // The formatter is only consulted when a raw price exists.
            if (!TextUtils.isEmpty(issueKiosk.getPrice())) {
                price = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issueKiosk);
            }

            if (!TextUtils.isEmpty(price)) {
                priceView.setText(price);
            } else {
                priceView.setText(price);
                // With no price text the actions are switched off, hiding the price and centring
                // the title.
                setActionsEnabled(false);
            }

        }

        // The date is never shown separately in a grid cell.
        if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Mirrors the reported flag onto the whole cell.
        this.setEnabled(enabled);
    }
}
