/*
 * A list row for one SearchResult, with a 64dp thumbnail on the left and the page caption stacked
 * above the highlighted snippet on the right. updateModel rebinds every view for the new result.
 * The image is cleared first, then the single BitmapWrapper is pointed at the preview path and
 * loads it into the thumbnail through the listener set up in the constructor.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.os.Task;

public class SearchItemView extends AFItem {
    TextView pageNumberView;

    ImageView thumbnailView;
    TextView contentView;

    BitmapWrapper bitmapWrapper;


    Task<String, Bitmap> thumbnailTask = null;

    public SearchItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutParams parameters = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout descriptionLayout = new LinearLayout(getContext());

        thumbnailView = new ImageView(context);
        pageNumberView = new TextView(getContext());
        contentView = new TextView(getContext());

        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(HORIZONTAL);
        line.addView(thumbnailView, new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(context, 64), Pixels.convertDipsToPixels(context, 64)));
        thumbnailView.setAdjustViewBounds(true);
        line.addView(descriptionLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        descriptionLayout.setOrientation(VERTICAL);
        descriptionLayout.addView(pageNumberView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        descriptionLayout.addView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(line, parameters);
        pageNumberView.setBackgroundColor(Color.GRAY);
        // Created once per row view and reused on every bind.
        bitmapWrapper = new BitmapWrapper(getContext(), new BitmapWrapper.SimpleImageViewProviderListener(thumbnailView));
    }

    @Override
    public void updateModel(Object model) {
        // A model that is not a SearchResult throws ClassCastException here.
        bind((SearchResult) model);
    }

    public void bind(SearchResult model) {

        setBackgroundColor(0xaa000000);
        // Cleared so that a recycled row does not show the previous hit's thumbnail while the new
        // one loads.
        thumbnailView.setImageBitmap(null);

        pageNumberView.setTextColor(Color.WHITE);
        pageNumberView.setText("Page " + model.pageCaption);



        contentView.setTextColor(Color.WHITE);
        // The snippet carries the HTML highlight markup from the search query, so it is rendered
        // as HTML. CRLF pairs become spaces, and a null content throws.
        contentView.setText(Html.fromHtml(model.content.replaceAll("\\r\\n", " ")));

        bitmapWrapper.reuse(model.previewPath);

        bitmapWrapper.load();

    }

}
