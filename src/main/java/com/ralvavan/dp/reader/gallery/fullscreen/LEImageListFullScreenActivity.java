/*
 * Pages through all the gallery's images full screen. A ViewPager on a black background gets an
 * adapter with one page for each image of the description in the intent. Each page is an ImageView
 * built when the pager asks for it and removed when the pager drops it, and the pager opens on the
 * image at ExtraDiaporamaIndex. Without a gallery description the activity finishes before
 * building anything.
 */
package com.ralvavan.dp.reader.gallery.fullscreen;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.image.tile.ImageTileManager;
import com.ralvavan.dp.reader.model.GalleryDescription;

/**
 * Shows the gallery's images full screen, one after another, from ExtraDiaporamaIndex. Without a gallery it closes.
 */
public class LEImageListFullScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GalleryDescription gallery = (GalleryDescription) getIntent().getSerializableExtra("ExtraGalleryDescription");
        if (gallery == null) {
            finish();
            return;
        }
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The count is read from the list each time the pager asks, so it follows the
                // description passed in; an empty list gives a pager with no pages.
                return gallery.getImages().size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The ImageView is itself the key handed back to the pager, which is why
                // isViewFromObject compares by identity and destroyItem can remove the object
                // directly. Bitmaps come from ImageTileManager's cache, so a page rebuilt for an
                // image still cached is not decoded again.
                ImageView view = new ImageView(LEImageListFullScreenActivity.this);
                view.setImageBitmap(ImageTileManager.getInstance().getBitmap(LEImageListFullScreenActivity.this,
                        gallery.getImages().get(position).getAbsoluteFilePath()));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter so the index has pages to land on; 0, the first image, when no
        // index was passed.
        pager.setCurrentItem(getIntent().getIntExtra("ExtraDiaporamaIndex", 0));
        setContentView(pager);
    }
}
