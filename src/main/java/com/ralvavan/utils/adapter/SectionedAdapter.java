/*
 * Flattens several section adapters into one list in which each section takes its own row count
 * plus one, the extra row being its header. Every lookup by position walks the sections in order,
 * subtracting each section's count plus one until the position falls inside a section. There,
 * position 0 is the header and position p from 1 to count is row p - 1 of that adapter. A single
 * shared observer passes each section's changes on to this adapter's own observers.
 */
package com.ralvavan.utils.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each section led by a header row made by getHeaderView.
 * Header rows are not enabled (not clickable). Row types: 0 for headers, then each section's own
 * types in turn.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final List<String> _captions = new ArrayList<String>();
    private final List<Adapter> _sections = new ArrayList<Adapter>();
    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    public void addSection(String caption, Adapter adapter) {
        _captions.add(caption);
        _sections.add(adapter);
        // Registering here makes a change in any section refresh the whole list; clearSections
        // unregisters it again.
        adapter.registerDataSetObserver(_observer);
    }

    public void clearSections() {
        for (Adapter adapter : _sections)
            adapter.unregisterDataSetObserver(_observer);
        _captions.clear();
        _sections.clear();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : _sections)
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < _sections.size(); i++) {
            Adapter adapter = _sections.get(i);
            if (position == 0)
                return _captions.get(i);
            if (position <= adapter.getCount())
                return adapter.getItem(position - 1);
            // With sections of 3 and 2 rows, position 5 is past the first section (5 > 3), becomes
            // 5 - 4 = 1, and maps to row 0 of the second.
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : _sections)
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's types start after the header type and after the types of all earlier
        // sections. With view type counts 2 and 1, the second section's type 0 becomes 1 + 2 = 3.
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Adapter adapter : _sections) {
            if (position == 0)
                return TYPE_SECTION_HEADER;
            if (position <= adapter.getCount())
                return typeOffset + adapter.getItemViewType(position - 1);
            position -= adapter.getCount() + 1;
            typeOffset += adapter.getViewTypeCount();
        }
        // Reached only for a position past the last row.
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // A position out of range gives type -1, so it counts as enabled.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < _sections.size(); i++) {
            Adapter adapter = _sections.get(i);
            if (position == 0)
                return getHeaderView(_captions.get(i), i, convertView, parent);
            if (position <= adapter.getCount())
                return adapter.getView(position - 1, convertView, parent);
            position -= adapter.getCount() + 1;
        }
        return null;
    }
}
