/*
 * Action code 820 whose only member, the anchor name, is read from "anchorName" by fromAttributes
 * through readAttributes and is null when the attribute is missing.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Goes to a named anchor. (type 820)
 */
public class AveActionGoToAnchor extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String anchorName;

    public AveActionGoToAnchor() {
        super(820);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        anchorName = get(a, "anchorName", null);
    }

    public String getAnchorName() {
        return anchorName;
    }
}
