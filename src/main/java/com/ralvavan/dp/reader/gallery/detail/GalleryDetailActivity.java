/*
 * Opens one gallery image full screen on a black background. It reads the gallery description and
 * the image index from the intent, gets that image's bitmap through ImageTileManager's cache and
 * shows it in a single ImageView, or closes when no gallery was passed.
 */
package com.ralvavan.dp.reader.gallery.detail;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.image.tile.ImageTileManager;
import com.ralvavan.dp.reader.model.GalleryDescription;

/**
 * Shows one image of the gallery, from ExtraDiaporamaIndex. Without a gallery it closes.
 */
public class GalleryDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalleryDescription gallery = (GalleryDescription) getIntent().getSerializableExtra("ExtraGalleryDescription");
        if (gallery == null) {
            finish();
            return;
        }
        ImageView view = new ImageView(this);
        view.setBackgroundColor(Color.BLACK);
        // The index is 0 when the intent has no ExtraDiaporamaIndex; a file that can't be decoded
        // gives a null bitmap, and the view stays plain black.
        view.setImageBitmap(ImageTileManager.getInstance().getBitmap(this,
                gallery.getImages().get(getIntent().getIntExtra("ExtraDiaporamaIndex", 0)).getAbsoluteFilePath()));
        setContentView(view);
    }
}
