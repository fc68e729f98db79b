package com.ralvavan.dp.kioskwidgets.issues;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * An issues UI driven by an IssuesController: it sends its actions to the controller and shows the
 * issues and errors the controller reports.
 */
public interface IssuesControllerListener {

    public void addIssuesActionListener(IssuesActionListener actionListener);

    public void removeIssuesActionListener(IssuesActionListener actionListener);

    public void onIssuesUpdated(List<IssueKiosk> issues);

    public void onIssuesErrorOccurred(ConnectionError error);
}
