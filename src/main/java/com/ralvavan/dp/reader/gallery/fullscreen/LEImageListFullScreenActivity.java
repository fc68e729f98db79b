package com.ralvavan.dp.reader.gallery.fullscreen;

import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;

/**
 * Shows the gallery's images in fullscreen, from ExtraDiaporamaIndex, as the detail screen does. Without a gallery it closes.
 */
public class LEImageListFullScreenActivity extends GalleryDetailActivity {
}
