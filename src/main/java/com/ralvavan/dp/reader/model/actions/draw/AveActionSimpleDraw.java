/*
 * Action code 809 with no members of its own; only the base target and trigger fields are filled
 * from the tag.
 */
package com.ralvavan.dp.reader.model.actions.draw;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * Opens the simple drawing screen (type 809).
 */
public class AveActionSimpleDraw extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    public AveActionSimpleDraw() {
        super(809);
    }
}
