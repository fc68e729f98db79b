/*
 * Holds the three settings the parser reads from a physicsLight tag. Each is optional there: the
 * colour defaults to "#00000000", and accelerometer and debug drawing default to false.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A physics scene over its sibling elements: background colour (RGBA), gravity from the accelerometer, debug drawing.
 */
public class LEPhysicsLightDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as the tag's text; nothing here parses or checks it.
     */
    private String bGroundColor;
    private boolean accelerometer;
    private boolean debugActivate;

    public LEPhysicsLightDescription(String bGroundColor, boolean accelerometer, boolean debugActivate) {
        this.bGroundColor = bGroundColor;
        this.accelerometer = accelerometer;
        this.debugActivate = debugActivate;
    }

    public String getBGroundColor() {
        return bGroundColor;
    }

    public boolean getAccelerometer() {
        return accelerometer;
    }

    public boolean isDebugActivate() {
        return debugActivate;
    }
}
