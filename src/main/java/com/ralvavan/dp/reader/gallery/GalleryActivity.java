package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the gallery's images, from ExtraCurrentImage. Without a gallery it closes.
 */
public class GalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object gallery = getIntent().getSerializableExtra("ExtraGallery");
        if (gallery == null) {
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText(gallery + " #" + getIntent().getIntExtra("ExtraCurrentImage", 0));
        setContentView(view);
    }
}
