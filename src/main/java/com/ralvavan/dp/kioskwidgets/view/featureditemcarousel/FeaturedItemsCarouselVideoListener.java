package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import android.view.View;

import com.ralvavan.utils.widgets.video.InterfaceVideo;

/**
 * Told when the video of a carousel page starts and ends.
 */
public interface FeaturedItemsCarouselVideoListener {

    public void videoStartPlaying(View view, InterfaceVideo videoView);

    public void videoEndPlaying(View view, InterfaceVideo videoView);
}
