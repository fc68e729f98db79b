package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A default image (e.g. a waiting sign) over an AsyncImageView: the default image is shown until
 * the image is loaded, then the loaded one fades in (or appears at once).
 */
public class AsyncAnimImageView extends FrameLayout implements AsyncImageView.OnImageViewLoadListener {

    private static final int FADE_DURATION_MS = 300;

    private ImageView _defaultImageView;
    private AsyncImageView _asyncImageView;

    public AsyncAnimImageView(Context context) {
        super(context);
        _asyncImageView = new AsyncImageView(context);
        _asyncImageView.setOnImageViewLoadListener(this);
        _defaultImageView = new ImageView(context);
        addView(_asyncImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(_defaultImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getDefaultImageView() {
        return _defaultImageView;
    }

    public AsyncImageView getAsyncImageView() {
        return _asyncImageView;
    }

    /**
     * Shows the default image again, hiding the loaded one, without animation.
     */
    public void showDefaultImageWithoutAnimation() {
        _asyncImageView.animate().cancel();
        _asyncImageView.setAlpha(0f);
        _defaultImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingEnded(AsyncImageView view, Bitmap image, boolean animate) {
        _defaultImageView.setVisibility(View.GONE);
        if (animate) {
            _asyncImageView.setAlpha(0f);
            _asyncImageView.animate().alpha(1f).setDuration(FADE_DURATION_MS);
        } else {
            _asyncImageView.setAlpha(1f);
        }
    }
}
