package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.widgets.viewpager.GenPagerAdapter;

import java.util.List;

/**
 * Pager adapter handling IssueView objects, setting their listener in instantiateItem().
 *
 * @param <Issue> the class of the Objects that compose this pager
 */
public class IssuePageAdapter<Issue> extends GenPagerAdapter<Issue> {

    /**
     * Shared by every view this adapter instantiates; it may be null.
     */
    private IssueView.IssueViewListener listener;

    /**
     * Constructs a new adapter.
     *
     * @param context         the context
     * @param objectsList     the list of the objects to represent
     * @param customViewClass the class of the view that represent one object
     */
    public IssuePageAdapter(Context context, List<Issue> objectsList, Class<?> customViewClass) {
        super(context, objectsList, customViewClass);
    }

    /**
     * Sets the IssueViewListener that will be set to the IssueViews instantiated by this pager.
     *
     * @param listener the listener object that will be set
     */
    public void setListener(IssueView.IssueViewListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view class given to the constructor must be an IssueView, or this cast throws. The
        // listener is set at each instantiation, so a later setListener reaches existing pages
        // only when they are instantiated again.
        Object object = super.instantiateItem(container, position);

        IssueView view = (IssueView) object;
        if (view != null) {
            view.setIssueViewListener(listener);
        }

        return object;
    }
}
