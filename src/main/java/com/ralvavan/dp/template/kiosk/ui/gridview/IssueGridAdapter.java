package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.component.issues.IssuesPresenter;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

/**
 * Adapter for issue views listable. Associates display mode and issue view listener.
 * 
 * @param <Issue> item type
 */
public class IssueGridAdapter<Issue> extends AFGenAdapter<Issue> {

    /**
     * Issue view listener.
     */
    private IssueView.IssueViewListener issueViewListener;

    /**
     * Fixed at construction. LIBRARY mode hides actions on every cell.
     */
    private IssuesPresenter.IssuesMode displayMode;

    public void setIssueViewListener(IssueView.IssueViewListener listener) {
        issueViewListener = listener;
    }

    /**
     * Constructs adapter with items view class and display mode.
     * 
     * @param context
     * @param list
     * @param classDefinition
     * @param displayMode
     */
    public IssueGridAdapter(Context context, List<Issue> list, Class<?> classDefinition,
            IssuesPresenter.IssuesMode displayMode) {
        super(context, list, classDefinition);
        this.displayMode = displayMode;
    }

    /**
     * All rows stay clickable, whatever the state of each issue.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Action mode, listener and top padding are reapplied on every call because convertView may be
     * a recycled cell. The top padding reads KioskActionTab.topPadding each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IssueView issueView = (IssueView) super.getView(position, convertView, parent);
        // Actions are hidden in library mode
        issueView.setActionsEnabled(!(displayMode == IssuesPresenter.IssuesMode.LIBRARY));
        issueView.setIssueViewListener(issueViewListener);
        issueView.setPadding(0, KioskActionTab.topPadding, 0, 0);
        return issueView;
    }
}
