package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid adapter over the entries of one clipping directory, in the directory's order, each shown by
 * a ClippingFileItem of the configured size.
 */
public class ClippingAdapter extends BaseAdapter
{
    /**
     * Told of each new item view, e.g. to give it the app's colours and drawables.
     */
    public interface OnInitClippingItemListener
    {
        void onInitClippingItem(ClippingFileItem item);
    }

    protected Context _context;
    protected List<ClippingFile> _files = new ArrayList<ClippingFile>();
    protected int _width;
    protected int _height;
    protected OnInitClippingItemListener _onInitClippingItemListener;

    public ClippingAdapter(Context context, int width, int height)
    {
        _context = context;
        _width = width;
        _height = height;
    }

    /**
     * Shows a copy of files, so positions match the list as it is now.
     */
    public void updateData(List<ClippingFile> files)
    {
        _files = new ArrayList<ClippingFile>(files);
        notifyDataSetChanged();
    }

    /**
     * Takes the entries at these positions out of the adapter.
     *
     * @return the removed entries
     */
    public List<ClippingFile> removeRange(List<Integer> positions, boolean notify)
    {
        List<Integer> sorted = new ArrayList<Integer>(positions);
        Collections.sort(sorted, Collections.reverseOrder());
        List<ClippingFile> removed = new ArrayList<ClippingFile>();
        for (int position : sorted)
        {
            if (position >= 0 && position < _files.size())
            {
                removed.add(0, _files.remove(position));
            }
        }
        if (notify)
        {
            notifyDataSetChanged();
        }
        return removed;
    }

    public void setOnInitClippingItemListener(OnInitClippingItemListener listener)
    {
        _onInitClippingItemListener = listener;
    }

    public void setWidth(int width)
    {
        _width = width;
        notifyDataSetChanged();
    }

    public void setHeight(int height)
    {
        _height = height;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return _files.size();
    }

    @Override
    public ClippingFile getItem(int position)
    {
        return _files.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ClippingFileItem item = (ClippingFileItem) convertView;
        if (item == null)
        {
            item = new ClippingFileItem(_context);
            if (_onInitClippingItemListener != null)
            {
                _onInitClippingItemListener.onInitClippingItem(item);
            }
        }
        // The grid's own params stay on a cell it measured (their forceAdd attaches it), resized.
        ViewGroup.LayoutParams params = item.getLayoutParams() != null ? item.getLayoutParams() : new AbsListView.LayoutParams(_width, _height);
        params.width = _width;
        params.height = _height;
        item.setLayoutParams(params);
        item.updateModel(_files.get(position));
        return item;
    }
}
