package com.ralvavan.utils.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a live list: each page is a new view of the given class, made through its
 * (Context) constructor and handed its object through PagerItemListener.updateModel.
 */
public class GenPagerAdapter<T> extends PagerAdapter {

    protected Context _context;
    protected List<T> _list;
    protected Class<?> _viewClass;

    public GenPagerAdapter(Context context, List<T> list, Class<?> viewClass) {
        _context = context;
        _list = list;
        _viewClass = viewClass;
    }

    @Override
    public int getCount() {
        return _list == null ? 0 : _list.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        try {
            view = (View) _viewClass.getConstructor(Context.class).newInstance(_context);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + _viewClass.getName(), e);
        }
        ((PagerItemListener<T>) view).updateModel(_list.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are made again on a data change, so they show the list's current objects.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
