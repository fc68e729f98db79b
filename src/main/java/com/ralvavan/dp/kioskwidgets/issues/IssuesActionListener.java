/*
 * Each action carries the tapped view and the issue it concerns. Reading and previewing each have
 * a second form that also takes the ReaderActionListener that opens the reader and a map of extra
 * data for it.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.view.View;

import com.ralvavan.dp.kioskwidgets.kiosk.ReaderActionListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.Map;

/**
 * The actions a user takes on an issue, from the UI to the controller.
 */
public interface IssuesActionListener {

    public void onReadActionHappened(View tappedView, IssueKiosk issue);

    /**
     * The listener and extraDatas are passed on for opening the reader, e.g. the location a
     * ComplexReaderActionListener reads from the map.
     */
    public void onReadActionHappened(ReaderActionListener listener, View tappedView, IssueKiosk issue,
            Map<String, Object> extraDatas);

    public void onReadPreviewActionHappened(View tappedView, IssueKiosk issue);

    public void onReadPreviewActionHappened(ReaderActionListener listener, View tappedView, IssueKiosk issue,
            Map<String, Object> extraDatas);

    public void onDeleteActionHappened(View tappedView, IssueKiosk issue);

    public void onCancelDownloadActionHappened(View tappedView, IssueKiosk issue);

    public void onDownloadActionHappened(View tappedView, IssueKiosk issue);

    /**
     * The preview download has its own start and cancel, apart from the full issue download.
     */
    public void onCancelDownloadPreviewActionHappened(View tappedView, IssueKiosk issue);

    public void onDownloadPreviewActionHappened(View tappedView, IssueKiosk issue);

    public void onBuyActionHappened(View tappedView, IssueKiosk issue);

    public void onSelectActionHappened(View tappedView, IssueKiosk issue);
}
