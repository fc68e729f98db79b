package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a live list: each row is a view of the given class, made through its (Context)
 * constructor (or reused), and handed its object through AFIGenItem.updateModel; an AFItemOptimized
 * row is first told its place in the list.
 */
public class AFGenAdapter<T> extends BaseAdapter {

    protected Context _context;
    protected List<T> _list;
    protected Class<?> _itemViewClass;

    public AFGenAdapter(Context context, List<T> list, Class<?> itemViewClass) {
        _context = context;
        _list = list;
        _itemViewClass = itemViewClass;
    }

    @Override
    public int getCount() {
        return _list == null ? 0 : _list.size();
    }

    @Override
    public T getItem(int position) {
        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null || view.getClass() != _itemViewClass) {
            try {
                view = (View) _itemViewClass.getConstructor(Context.class).newInstance(_context);
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + _itemViewClass.getName(), e);
            }
        }
        if (view instanceof AFItemOptimized) {
            int count = getCount();
            ((AFItemOptimized) view).setItemTypePosition(count == 1 ? AFItemOptimized.ItemPosition.Alone
                    : position == 0 ? AFItemOptimized.ItemPosition.First
                    : position == count - 1 ? AFItemOptimized.ItemPosition.Last : AFItemOptimized.ItemPosition.Middle);
        }
        ((AFIGenItem<T>) view).updateModel(getItem(position));
        return view;
    }
}
