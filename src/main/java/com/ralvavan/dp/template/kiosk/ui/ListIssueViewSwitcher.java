/*
 * Shows one issue list in two interchangeable forms, a scrolling grid and a swipeable pager, both
 * wired to the same action listener. The constructor adds the grid as child 0 and the pager as
 * child 1, so the grid is visible first, and cross-fades between them. setMode flips to the other
 * child whenever the mode value changes. Each page selection is stored in KioskPreferences, and
 * syncCurrentPage refreshes both adapters and then moves the pager back to that stored position.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesPresenter.IssuesMode;
import com.ralvavan.dp.template.kiosk.preferences.KioskPreferences;
import com.ralvavan.dp.template.kiosk.ui.gridview.GridCellSizes;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridAdapter;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageAdapter;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.viewpager.transformer.ZoomOutPageTransformer;

import java.util.List;

import tr.bimeks.bihaber.R;

@SuppressLint("ViewConstructor")
public class ListIssueViewSwitcher extends ViewSwitcher implements ViewPager.OnPageChangeListener {
    private GridView gridView;
    private ViewPager pager;

    private List<Issue> issues;
    private IssueGridAdapter<Issue> gridAdapter;
    private IssuePageAdapter<Issue> pageAdapter;

    /**
     * Starts at 20, and setMode only checks for inequality. For example, setMode(20) does nothing,
     * setMode(5) switches to the pager, and setMode(6) switches back to the grid.
     */
    private int mode = 20;

    public ListIssueViewSwitcher(Context context, List<Issue> issues, IssueView.IssueViewListener actionListener, IssuesMode issuesMode) {
        super(context);
        this.issues = issues;

        gridAdapter = new IssueGridAdapter<Issue>(context,this.issues, IssueGridCellView.class, issuesMode);
        gridAdapter.setIssueViewListener(actionListener);

        gridView = new GridView(context);
        gridView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        gridView.setBackgroundColor(Color.TRANSPARENT);
        gridView.setFastScrollEnabled(true);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setSelector(android.R.color.transparent);
        gridView.setScrollbarFadingEnabled(context.getString(R.string.afdptek_public_scrollbars_fading_enable).equalsIgnoreCase("true"));
        // With AUTO_FIT and STRETCH_COLUMN_WIDTH, the grid fits as many columns of this width as
        // it can and spreads the leftover width across them.
        gridView.setColumnWidth(GridCellSizes.getInstance(getContext()).getWidth());
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setGravity(Gravity.CENTER);
        gridView.setLongClickable(true);
        gridView.setAdapter(gridAdapter);

        // The 4 dip padding is applied only on the left and right, leaving no gap at the top or
        // bottom of the grid.
        final int cellSpacing = Pixels.convertDipsToPixels(getContext(), 4);
        gridView.setPadding(cellSpacing, 0, cellSpacing, 0);

        pageAdapter = new IssuePageAdapter<Issue>(context, issues, IssuePageCellView.class);
        pageAdapter.setListener(actionListener);

        pager = new ViewPager(context);
        pager.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        pager.setBackgroundColor(Color.TRANSPARENT);
        // Keeps two pages on each side of the current one alive, so neighbours are already built
        // when the zoom-out transformer shows them during a swipe.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(this);
        // Pushes the pages down by the action tab's height so the covers are not drawn underneath
        // the tabs.
        pager.setPadding(0, KioskActionTab.tabHeight, 0, 0);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());


        addView(gridView, 0);
        addView(pager, 1);
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A negative margin makes neighbouring pages overlap by the spacing computed for the new
        // orientation.
        final int pageSpacing = IssuePageCellView.computeSpacing(getContext(), newConfig.orientation);
        pager.setPageMargin(-pageSpacing);
    }

    public void syncCurrentPage(int desiredPosition) {
        // Both adapters are refreshed first so that getCount reflects the current list before the
        // stored position is checked against it. The position comes from preferences, not from
        // desiredPosition, and is applied only when it lies between 0 and count minus 1 and
        // differs from the current page.
        pageAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
        int coverFlowPos = KioskPreferences.getInstance(getContext()).getCoverflowPosition();
        if (coverFlowPos >= 0 && coverFlowPos < pageAdapter.getCount()) {
            if (coverFlowPos != pager.getCurrentItem()) {
                pager.setCurrentItem(coverFlowPos);
            }
        }
    }

    public void setMode(int mode) {
        if(mode != this.mode) {
            this.mode = mode;
            showNext();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        // Stores every selected page so that syncCurrentPage can restore it later.
        KioskPreferences.getInstance(getContext()).setCoverflowPosition(pos);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
