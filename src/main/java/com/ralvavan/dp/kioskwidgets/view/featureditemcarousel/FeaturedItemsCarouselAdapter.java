package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.ralvavan.utils.widgets.viewpager.GenPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of the carousel: each page is a cell of the given class showing one item, with
 * the placeholder image and the carousel's listeners.
 */
public class FeaturedItemsCarouselAdapter<T> extends GenPagerAdapter<T> {

    private Drawable placeholderDrawable;
    private FeaturedItemsCarouselVideoListener videoListener;
    private List<FeaturedItemsCarouselListener> carouselListeners = new ArrayList<FeaturedItemsCarouselListener>();

    public FeaturedItemsCarouselAdapter(Context context, List<T> items, Class<? extends FeaturedItemsCarouselCellView> cellClass, Drawable placeholderDrawable) {
        super(context, items, cellClass);
        this.placeholderDrawable = placeholderDrawable;
    }

    public void setVideoListener(FeaturedItemsCarouselVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * The pages are made again, so every cell gets these listeners.
     */
    public void setCarouselListeners(List<FeaturedItemsCarouselListener> listeners) {
        carouselListeners = listeners;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FeaturedItemsCarouselCellView cell = (FeaturedItemsCarouselCellView) super.instantiateItem(container, position);
        cell.setDefaultImageResource(placeholderDrawable);
        cell.setVideoListener(videoListener);
        cell.setCarouselListener(carouselListeners);
        return cell;
    }
}
