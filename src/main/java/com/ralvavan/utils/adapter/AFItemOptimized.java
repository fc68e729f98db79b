package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row view of an AFGenAdapter that knows where it stands in its list, so that it can draw itself
 * as the first, a middle, the last or the only row. The adapter sets the position before
 * updateModel.
 */
@SuppressWarnings("rawtypes")
public abstract class AFItemOptimized extends LinearLayout implements AFIGenItem {

    public enum ItemPosition {
        First, Middle, Last, Alone
    }

    private ItemPosition _itemTypePosition = ItemPosition.Alone;

    public AFItemOptimized(Context context) {
        super(context);
    }

    public ItemPosition getItemTypePosition() {
        return _itemTypePosition;
    }

    void setItemTypePosition(ItemPosition itemTypePosition) {
        _itemTypePosition = itemTypePosition;
    }

    @Override
    public abstract void updateModel(Object model);
}
