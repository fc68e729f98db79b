package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Changes the shown content index of the targets (e.g. an image collection): to index, or one step in direction
 * (type 802).
 */
public class AveActionChangeContentIndex extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    public enum Direction { NONE, PREVIOUS, NEXT }

    private int index;
    private Direction direction = Direction.NONE;

    public AveActionChangeContentIndex() {
        super(802);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        index = getInt(a, "index", 0);
        direction = Direction.valueOf(get(a, "direction", "NONE"));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Direction getDirection() {
        return direction;
    }
}
