package com.ralvavan.dp.reader.engine;

import android.view.View;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * Runs the actions of a reader document; told of page changes to run the actions that wait for a page.
 */
public interface ActionExecutor extends ReaderViewAbs.PageListener {

    void performAction(View layoutElement, AveActionDescription aveAction);

    void performActions(View layoutElement, List<AveActionDescription> aveActions);
}
