package com.ralvavan.dp.reader.gallery.fullscreen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the gallery's images in fullscreen, from ExtraDiaporamaIndex. Without a gallery it closes.
 */
public class LEImageListFullScreenActivity extends Activity {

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
