package com.ralvavan.dp.reader.layoutelements;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveGenAction;

import java.util.List;

/**
 * An element that handles generic actions (AveGenAction) and receives the data read from them.
 */
public interface ActionDataListener<T>
{
    /** Receives a generic action sent to the element. */
    void onActionReceived(View view, AveGenAction action);

    /** Receives the data parsed from an action (e.g. by ToggleBodyEnableTask), on the main thread. */
    void onActionDataReceived(AveGenAction action, List<T> actionData);

    /** The action controller's entry point. */
    default void handleAction(View view, AveGenAction action)
    {
        onActionReceived(view, action);
    }
}
