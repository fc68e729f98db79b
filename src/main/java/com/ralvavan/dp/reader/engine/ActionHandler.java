package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Runs one type of action on its target elements: prepare once, apply on each target, finish once.
 */
public abstract class ActionHandler {

    public void prepare(Context context, AveActionDescription aveAction) {
    }

    public abstract void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction);

    /**
     * view is the view that triggered the action.
     */
    public void apply(Context context, View view, LayoutElement<?> element, AveActionDescription aveAction) {
        apply(context, element, aveAction);
    }

    public void finish(Context context, AveActionDescription aveAction) {
    }
}
