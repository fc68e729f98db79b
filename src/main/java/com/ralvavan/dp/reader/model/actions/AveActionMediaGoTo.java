/*
 * Action code -20 giving the target media a position, whether it should play, and whether full
 * screen is allowed; all three can be changed through setters after parsing.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Moves the target media to a position. (type -20)
 */
public class AveActionMediaGoTo extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private int targetPosition;
    private boolean playing;
    private boolean allowedFullScreen;

    public AveActionMediaGoTo() {
        super(-20);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        targetPosition = getInt(a, "targetPosition", 0);
        playing = getBoolean(a, "playing", false);
        // Defaults to true only when the attribute is missing; Boolean.parseBoolean turns any
        // present value other than "true" (any case), such as "1" or "yes", into false.
        allowedFullScreen = getBoolean(a, "allowedFullScreen", true);
    }

    public int getTargetPosition() {
        return targetPosition;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isAllowedFullScreen() {
        return allowedFullScreen;
    }

    public void setTargetPosition(int targetPosition) {
        this.targetPosition = targetPosition;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setAllowedFullScreen(boolean allowedFullScreen) {
        this.allowedFullScreen = allowedFullScreen;
    }
}
