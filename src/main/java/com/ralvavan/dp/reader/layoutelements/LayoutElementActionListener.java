package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Receives the actions a LayoutElement dispatches (the reader's action controller).
 */
public interface LayoutElementActionListener
{
    void performAction(View layoutElement, AveActionDescription action);

    void performActions(View layoutElement, List<AveActionDescription> actions);

    /** Called by LayoutElement.dispatchAction. */
    default void onAction(View layoutElement, AveActionDescription action)
    {
        performAction(layoutElement, action);
    }

    /** Called by LayoutElement.dispatchActions. */
    default void onActions(View layoutElement, List<AveActionDescription> actions)
    {
        performActions(layoutElement, actions);
    }
}
