package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FeaturedItemController {
	private static FeaturedItemController instance = null;
	private static String TAG = "FeaturedItemController";

	/**
	 * 15 min × 60 s × 1000 ms = 900,000 ms.
	 */
	public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15l * 60 * 1000;

	public interface FeaturedItemControllerListener {
		void onFeaturedItemRetrieved(List<FeaturedItem> items);
	}

	private List<FeaturedItemControllerListener> listeners = new ArrayList<FeaturedItemControllerListener>();
	private HashMap<String, List<FeaturedItem>> featuredItemsByKey = new HashMap<String, List<FeaturedItem>>();
	private HashMap<String, Long> lastRequestTimes = new HashMap<String, Long>();

	/**
	 * Returns the singleton instance of {@link FeaturedItemController}.
	 * 
	 * @return the {@link FeaturedItemController} instance.
	 */
	public final static FeaturedItemController getInstance() {
		if (instance == null)
			instance = new FeaturedItemController();
		return instance;
	}

	private FeaturedItemController() {
	}

	/**
	 * Add a new {@link FeaturedItemControllerListener} to store.
	 * 
	 * @param listener
	 *            the {@link FeaturedItemControllerListener} to add.
	 */
	public void addFeaturedItemControllerListener(
			FeaturedItemControllerListener listener) {
		// Duplicate registrations, judged by equals, are ignored, so a listener is called once per
		// notification.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Remove a previsouly added {@link FeaturedItemControllerListener}.
	 * 
	 * @param listener
	 *            the {@link FeaturedItemControllerListener} to remove.
	 */
	public void removeFeaturedItemControllerListener(
			FeaturedItemControllerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Get the {@link List} of {@link FeaturedItem} for the given key.
	 * 
	 * @param context
	 *            an Android {@link Context}
	 * @param key
	 *            the key of the featured items.
	 * @return {@link List} if {@link FeaturedItem}.
	 */
	public List<FeaturedItem> getFeaturedItems(Context context, String key) {
		// A copy is returned, so callers may change it without touching the cache. An unknown key
		// gives an empty list.
		List<FeaturedItem> result = new ArrayList<FeaturedItem>();
		if (this.featuredItemsByKey.containsKey(key))
			result.addAll(featuredItemsByKey.get(key));
		return result;
	}

	/**
	 * Request the {@link List} of {@link FeaturedItem} for the given key. If a
	 * request has already been made recently (see
	 * {@link FeaturedItemController#DELAY_BETWEEN_TWO_REQUESTS_IN_MS}, this
	 * request will not be executed).
	 * 
	 * @param context
	 *            an Android {@link Context}.
	 * @param key
	 *            the key of the featured items.
	 */
	public void requestFeaturedItems(Context context, final String key) {
		// Within the delay, the cached list is re-sent to every registered listener, not only the
		// caller. needsUpdate is false only for a key with a timestamp, and timestamps are only
		// set alongside a stored list.
		if (!needsUpdate(key)) {
			notifyListeners(featuredItemsByKey.get(key));
		} else {
			KioskKitController.getInstance(context).requestFeaturedItems(key,
					Locale.getDefault().getLanguage(),
					new OnConnectionHelperFeaturedItemsListener() {

						@Override
						public void onGetFeaturedItems(final List<FeaturedItem> featuredItems,
								final ConnectionError connectionError) {

							// On an error nothing is cached, no timestamp is set and listeners are
							// not told, so the next call retries at once.
							if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
								Log.i(TAG, "Featured items retrieved (" + key
										+ " : " + featuredItems.size()
										+ " item"
										+ (featuredItems.size() > 1 ? "s)"
												: ")"));

								featuredItemsByKey.put(key, featuredItems);
								// The timestamp marks when the response arrived, not when it was
								// requested. Calls made before the first response arrives each
								// send their own request.
								lastRequestTimes.put(key,
										SystemClock.uptimeMillis());
								notifyListeners(featuredItems);
							}

						}
					});
		}
	}

	private boolean needsUpdate(String key) {
		boolean needsUpdate = true;
		// Uses uptime, which pauses during deep sleep and restarts at boot. Example: stored at
		// 1,000,000 ms, checked at 1,500,000 ms gives 500,000 < 900,000, so no update. An empty or
		// null key always updates.
		if (!TextUtils.isEmpty(key) && lastRequestTimes.containsKey(key)
				&& SystemClock.uptimeMillis() - lastRequestTimes.get(key) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS) {
			Log.w(TAG,
					"Doesn't need update, request already made "
							+ (SystemClock.uptimeMillis() - lastRequestTimes
									.get(key)) + "ms ago.");
			needsUpdate = false;
		}

		return needsUpdate;
	}

	private void notifyListeners(List<FeaturedItem> publications) {
		for (FeaturedItemControllerListener listener : listeners) {
			listener.onFeaturedItemRetrieved(publications);
		}
	}
}
