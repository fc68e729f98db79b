package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The document a nested reader was opened from, with the states of the elements it showed.
 */
public class DocumentHistoryEntry implements Serializable {

    private String documentPath;
    private final Map<String, LayoutElementState> leStates = new HashMap<>();

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public void addLEState(String layoutElementId, LayoutElementState state) {
        leStates.put(layoutElementId, state);
    }
}
