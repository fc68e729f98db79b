package com.ralvavan.dp.reader.gallery;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The gallery of the document being read, with the images picked or waiting in the gallery
 * screens. A document without a gallery gives a null description, and the gallery action then
 * opens nothing.
 */
public class GalleryManager {

    private static GalleryManager sInstance;

    private Serializable description;
    private final List<Integer> pending = new ArrayList<>();
    private final Set<Integer> selectedImages = new HashSet<>();
    private int currentImage;

    public static synchronized GalleryManager getInstance() {
        if (sInstance == null) {
            sInstance = new GalleryManager();
        }
        return sInstance;
    }

    public static void init(Activity activity, Object gallery) {
        getInstance().description = (Serializable)gallery;
    }

    public static synchronized void release() {
        sInstance = null;
    }

    public Serializable getDescription() {
        return description;
    }

    public void clearPending() {
        pending.clear();
    }

    public void clearSelectedImages() {
        selectedImages.clear();
    }

    public void clearGalleryState() {
        currentImage = 0;
    }
}
