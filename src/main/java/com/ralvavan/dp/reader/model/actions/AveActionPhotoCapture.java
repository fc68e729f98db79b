package com.ralvavan.dp.reader.model.actions;

import java.util.HashMap;

/**
 * Takes a photo into the target element; the controller adds the element's aspect ratio for each screen
 * orientation before the capture (type 832).
 */
public class AveActionPhotoCapture extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private HashMap<Integer, Float> orientationRatios = new HashMap<Integer, Float>();

    public AveActionPhotoCapture() {
        super(832);
    }

    public void addOrientationRatio(int configurationOrientation, float ratio) {
        orientationRatios.put(configurationOrientation, ratio);
    }
}
