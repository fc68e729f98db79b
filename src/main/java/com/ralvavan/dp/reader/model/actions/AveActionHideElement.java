/*
 * Action code 804 reading the show/hide mode, whether the change persists, and the fade length
 * from the tag.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Shows (0), hides (1) or toggles (other) the targets, fading over fadeDuration ms. (type 804)
 */
public class AveActionHideElement extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private int hidden;
    private boolean persistent;
    private double fadeDuration;

    public AveActionHideElement() {
        super(804);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        // A missing attribute gives 2, which is neither 0 nor 1, so the action toggles.
        hidden = getInt(a, "hidden", 2);
        persistent = getBoolean(a, "persistent", false);
        // Parsed with Double.parseDouble after trimming; text such as "fast" throws
        // NumberFormatException and aborts the whole action.
        fadeDuration = getDouble(a, "fadeDuration", 0);
    }

    public int getHidden() {
        return hidden;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public double getFadeDuration() {
        return fadeDuration;
    }
}
