package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Opens the reader on an issue.
 */
public interface ReaderActionListener {

    public void onStartReader(KioskController controller, IssueKiosk issue, boolean isPreview);
}
