/*
 * Reads a GalleryDescription from the "ExtraGallery" intent extra and shows each of its images in
 * a grid of auto-fit columns. The grid is positioned at the index given by "ExtraCurrentImage", or
 * 0 by default. Each cell gets its bitmap from the shared ImageTileManager cache.
 */
package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.image.tile.ImageTileManager;
import com.ralvavan.dp.reader.model.GalleryDescription;

/**
 * Shows the gallery's images as a grid, from ExtraCurrentImage. Without a gallery it closes.
 */
public class GalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GalleryDescription gallery = (GalleryDescription) getIntent().getSerializableExtra("ExtraGallery");
        if (gallery == null) {
            finish();
            return;
        }
        // Converts 160 dp to pixels; at density 2.0 this gives 320 px. The value is both the
        // column width and each cell's height.
        final int size = (int) (160 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(this);
        grid.setColumnWidth(size);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return gallery.getImages().size();
            }

            public Object getItem(int position) {
                return gallery.getImages().get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Every view this adapter makes is an ImageView, so a recycled view can be cast
                // and reused.
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(GalleryActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // getBitmap returns null for an unreadable file, and the cell then shows no image.
                view.setImageBitmap(ImageTileManager.getInstance().getBitmap(GalleryActivity.this,
                        gallery.getImages().get(position).getAbsoluteFilePath()));
                return view;
            }
        });
        grid.setSelection(getIntent().getIntExtra("ExtraCurrentImage", 0));
        setContentView(grid);
    }
}
