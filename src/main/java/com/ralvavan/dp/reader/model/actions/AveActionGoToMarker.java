/*
 * Action code -21 holding a marker id, read from "markerId" (null when missing).
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Scrolls the target sub-layout to a marker. (type -21)
 */
public class AveActionGoToMarker extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String markerId;

    public AveActionGoToMarker() {
        super(-21);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        markerId = get(a, "markerId", null);
    }

    public String getMarkerId() {
        return markerId;
    }

    /**
     * Lets the marker be replaced after parsing, without building a new action.
     */
    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }
}
