package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.ImageProcessor;

/**
 * An ImageView showing an image from a URL. The image is taken from the memory cache when it is
 * there, otherwise loaded in the background and put there (processed by the image processor), under
 * the id made by getBitmapIdentifier from URL, cache key and processor.
 */
public class AsyncImageView extends ImageView implements ImageLoader.ImageLoaderCallback {

    /**
     * Told when an image was loaded; animate tells whether the caller wanted it faded in.
     */
    public interface OnImageViewLoadListener {
        public void onLoadingEnded(AsyncImageView view, Bitmap image, boolean animate);
    }

    private String _url;
    private String _identifier;
    private ImageProcessor _imageProcessor;
    private boolean _animate;
    private boolean _loading;
    private boolean _loaded;
    private boolean _fitBottom;
    private OnImageViewLoadListener _loadListener;
    private Drawable _defaultDrawable;

    public AsyncImageView(Context context) {
        super(context);
    }

    public static String getBitmapIdentifier(String url, String cacheKey, ImageProcessor processor) {
        return (cacheKey != null ? cacheKey : url) + "|" + (processor != null ? processor.toString() : "");
    }

    /**
     * Shown while no image of the URL is shown (none set, loading, or failed).
     */
    public void setDefaultImageDrawable(Drawable drawable) {
        _defaultDrawable = drawable;
        if (!_loaded)
            setImageDrawable(drawable);
    }

    public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
        _loadListener = listener;
    }

    public void setImageProcessor(ImageProcessor imageProcessor) {
        _imageProcessor = imageProcessor;
    }

    public void setUrl(String url) {
        setUrl(url, null, false);
    }

    public void setUrl(String url, String cacheKey) {
        setUrl(url, cacheKey, false);
    }

    /**
     * Shows the cached image at once, or starts loading it (unless that image is loading already). A
     * null URL shows the default image.
     */
    public void setUrl(String url, String cacheKey, boolean animate) {
        String identifier = url == null ? null : getBitmapIdentifier(url, cacheKey, _imageProcessor);
        if (identifier != null && identifier.equals(_identifier) && _loading)
            return;
        _url = url;
        _identifier = identifier;
        _animate = animate;
        _loaded = false;
        _loading = false;
        setImageDrawable(_defaultDrawable);
        if (url == null)
            return;
        Bitmap cached = GDUtils.getImageCache(getContext()).get(identifier);
        if (cached != null) {
            onImageLoadingEnded(identifier, cached);
        } else {
            reload();
        }
    }

    /**
     * Loads the image of the current URL unless it is shown or loading.
     */
    public void reload() {
        if (_url == null || _loaded || _loading)
            return;
        _loading = true;
        new ImageLoader(getContext()).loadImage(_url, _identifier, _imageProcessor, this);
    }

    @Override
    public void onImageLoadingEnded(String identifier, Bitmap bitmap) {
        if (!identifier.equals(_identifier))
            return;
        _loading = false;
        _loaded = true;
        setImageBitmap(bitmap);
        if (_loadListener != null)
            _loadListener.onLoadingEnded(this, bitmap, _animate);
    }

    @Override
    public void onImageLoadingFailed(String identifier, Throwable error) {
        if (identifier.equals(_identifier))
            _loading = false;
    }

    /**
     * When enabled, the image is scaled to fit and laid on the bottom edge, centred horizontally.
     */
    public void setEnableFitBottom(boolean enable) {
        _fitBottom = enable;
        if (enable)
            setScaleType(ScaleType.MATRIX);
        updateFitBottomMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateFitBottomMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFitBottomMatrix();
    }

    private void updateFitBottomMatrix() {
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!_fitBottom || d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        float scale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((w - d.getIntrinsicWidth() * scale) / 2f, h - d.getIntrinsicHeight() * scale);
        setImageMatrix(m);
    }
}
