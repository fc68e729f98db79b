package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import com.ralvavan.dp.connection.model.FeaturedItem;

/**
 * Told when a page of the carousel is tapped.
 */
public interface FeaturedItemsCarouselListener {

    public void onFeaturedItemsSelected(FeaturedItemsCarouselCellView cell, FeaturedItem featuredItem, boolean fromUser);
}
