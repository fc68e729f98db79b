package com.ralvavan.dp.reader.gallery.detail;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one image of the gallery with its details, from ExtraDiaporamaIndex. Without a gallery it closes.
 */
public class GalleryDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object gallery = getIntent().getSerializableExtra("ExtraGalleryDescription");
        if (gallery == null) {
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText(gallery + " #" + getIntent().getIntExtra("ExtraDiaporamaIndex", 0));
        setContentView(view);
    }
}
