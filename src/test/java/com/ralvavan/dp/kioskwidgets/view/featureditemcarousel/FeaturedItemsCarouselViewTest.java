/*
 * Exercises FeaturedItemsCarouselView inside a bare activity. The first test feeds it from
 * FeaturedItemController, which asks the portal for "tablet" items. It then waits for two pages
 * and for the carousel's own move to the second, and checks that a tap on that page's image
 * reaches the carousel listener. The second test builds a video item and an image item by hand
 * from maps. It checks that the video page plays its source URL, that the file is stored through
 * DocumentFileManager, and that the end of playback moves the pager on.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.VideoView;

import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskwidgets.featureditem.FeaturedItemController;
import com.ralvavan.dp.kioskwidgets.utils.DocumentFileManager;
import com.ralvavan.dp.template.KioskTestCase;
import com.ralvavan.utils.widgets.AsyncImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The carousel as a caller uses it: fed by FeaturedItemController from the portal stand-in.
 */
public class FeaturedItemsCarouselViewTest extends KioskTestCase {

	@Test
	public void showsThePortalsFeaturedItemsPagesThroughThemAndReportsATap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final FeaturedItemsCarouselView carousel = new FeaturedItemsCarouselView(activity, true, 1000, new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFF808080));
		activity.setContentView(carousel);
		final List<FeaturedItem> selected = new ArrayList<FeaturedItem>();
		carousel.addCarouselListener((cell, item, fromUser) -> selected.add(item));
		// The controller listener pushes each delivered list straight into the carousel; it is
		// registered before the request so the reply is not missed.
		FeaturedItemController.getInstance().addFeaturedItemControllerListener(items -> carousel.setFeaturedItems(items));
		FeaturedItemController.getInstance().requestFeaturedItems(activity, "tablet");

		ViewPager pager = findOne(carousel, ViewPager.class);
		// An adapter count of 2 means both of the portal's items have arrived.
		runUntil(() -> pager.getAdapter().getCount() == 2);
		// the first page shows, then the carousel moves on by itself
		runUntil(() -> pager.getCurrentItem() == 1);
		FeaturedItemsCarouselCellView shown = null;
		// The pager keeps neighbouring pages as children, so the cell is picked by its item's id
		// rather than by child position.
		for (FeaturedItemsCarouselCellView cell : find(pager, FeaturedItemsCarouselCellView.class)) {
			if (cell.getFeaturedItem().getId().equals("featured-2")) {
				shown = cell;
			}
		}
		// A click on the image inside the cell is what the carousel reports, so the first recorded
		// item must be "featured-2".
		findOne(shown, AsyncImageView.class).performClick();
		assertEquals("featured-2", selected.get(0).getId());
	}

	@Test
	public void playsTheVideoOfAVideoPageKeepsItAndMovesOnWhenItEnds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FeaturedItemsCarouselView carousel = new FeaturedItemsCarouselView(activity, true, 1000, null, null);
		activity.setContentView(carousel);
		// The video source is the local portal's media path for featured-1; the test later expects
		// it stored as "featured-1.mp4".
		String src = "http://127.0.0.1:" + portal.getPort() + "/media/featured/featured-1";
		Map<String, Object> media = new HashMap<String, Object>(), infos = new HashMap<String, Object>();
		media.put("type", "video");
		media.put("src", src);
		infos.put("id", "film");
		infos.put("media", media);
		Map<String, Object> image = new HashMap<String, Object>();
		image.put("id", "resim");
		// The second item carries only an id, giving the pager a page to move to after the video.
		carousel.setFeaturedItems(Arrays.asList(new FeaturedItem(activity, infos), new FeaturedItem(activity, image)));
		ViewPager pager = findOne(carousel, ViewPager.class);
		runUntil(() -> !find(pager, VideoView.class).isEmpty());
		VideoView video = find(pager, VideoView.class).get(0);
		assertEquals(src, shadowOf(video).getVideoURIString());
		runUntil(() -> DocumentFileManager.getInstance(activity).documentFileExist("featured-1.mp4"));
		// Calling the completion listener directly simulates the end of playback, which must move
		// the pager from page 0 to page 1.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(1, pager.getCurrentItem());
	}
}
