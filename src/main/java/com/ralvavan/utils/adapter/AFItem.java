package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row view of an AFGenAdapter, built in code.
 */
@SuppressWarnings("rawtypes")
public abstract class AFItem extends LinearLayout implements AFIGenItem {

    public AFItem(Context context) {
        super(context);
    }

    @Override
    public abstract void updateModel(Object model);
}
