/*
 * Value holder for a frame tag. The parser fills every colour with 0 when its attribute is absent
 * and sets gradientDirection to "left" when that is absent.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A plain frame: frameType 0 fills with color, 1 draws a gradient from color1 to color2 ("top" direction = vertical).
 */
public class LEFrameDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private int frameType;
    /**
     * Colours are ints as Android's Color.parseColor returns them from the tag's text, e.g.
     * "#FF0000" gives 0xFFFF0000.
     */
    private int color;
    private int color1;
    private int color2;
    /**
     * Stored as given with no check of the value.
     */
    private String gradientDirection;

    public LEFrameDescription(int frameType, int color, int color1, int color2, String gradientDirection) {
        this.frameType = frameType;
        this.color = color;
        this.color1 = color1;
        this.color2 = color2;
        this.gradientDirection = gradientDirection;
    }

    public int getFrameType() {
        return frameType;
    }

    public int getColor() {
        return color;
    }

    public int getColor1() {
        return color1;
    }

    public int getColor2() {
        return color2;
    }

    public String getGradientDirection() {
        return gradientDirection;
    }
}
