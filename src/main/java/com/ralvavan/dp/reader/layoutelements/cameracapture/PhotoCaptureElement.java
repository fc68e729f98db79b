package com.ralvavan.dp.reader.layoutelements.cameracapture;

import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;

/**
 * An element that takes a photo on the photo capture action.
 */
public interface PhotoCaptureElement
{
    void capturePhoto(AveActionPhotoCapture action);
}
