package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.Map;

/**
 * Shows an element in a popup: type 1 in an activity, 2 fullscreen, else inline (type 805). The parser sets the
 * content from the element nested in the action tag.
 */
public class AveActionShowPopup extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private int popupType;
    private LayoutElementDescription content;

    public AveActionShowPopup() {
        super(805);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        popupType = getInt(a, "popupType", 0);
    }

    public int getPopupType() {
        return popupType;
    }

    public LayoutElementDescription getContent() {
        return content;
    }

    public void setContent(LayoutElementDescription content) {
        this.content = content;
    }
}
