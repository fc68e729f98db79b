package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.Map;

/**
 * Opens the reader at a location given by extra data (e.g. a clipping's article, spread and page).
 */
public interface ComplexReaderActionListener extends ReaderActionListener {

    public void onStartReader(KioskController controller, IssueKiosk issue, boolean isPreview,
            Map<String, Object> extraDatas);
}
