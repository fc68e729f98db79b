package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache and manager for covers urls.
 * The URLs can be saved in shared preferences for the next launches.
 */
public class CoverUrlCache {

    /**
     * Lazy singleton. The map and the shared key builder are not synchronized, so callers must
     * stay on one thread.
     */
    private static CoverUrlCache instance = null;

    private Context context;
    private StringBuilder keyBuilder;
    private Map<String, String> urlCache;

    public static CoverUrlCache getInstance(Context context) {
        if (instance == null)
            instance = new CoverUrlCache(context);
        return instance;
    }

    private CoverUrlCache(Context context) {
        this.context = context;

        urlCache = new HashMap<String, String>();
        keyBuilder = new StringBuilder();

        // Urls saved on a previous launch are loaded at creation, so they are available before any
        // fetch.
        loadUrls();
    }

    /**
     * Retrieve the URL for an issue's cover, keeping in cache the URL for
     * the next calls
     *
     * @param issue the issue to get the cover URL for
     * @param coverSize the size of the cover
     * @return the cover URL
     */
    public String getCoverUrl(Issue issue, Point coverSize) {
        String key = buildCacheKey(issue, coverSize);
        return fetchCoverUrl(issue, coverSize, key);
    }

    /**
     * Retrieve the URL for an issue's cover, keeping in cache the URL for
     * the next calls using a provided key
     *
     * @param issue the issue to get the cover URL for
     * @param coverSize the size of the cover
     * @param key the caching key
     * @return the cover URL
     */
    public String fetchCoverUrl(Issue issue, Point coverSize, String key) {
        // On a miss the url is fetched, stored, and then other-version entries for the same issue
        // are dropped, so urls do not pile up as versions change.
        String url = urlCache.get(key);
        if (url == null) {
            // No url for this cover, need to fetch one
            url = KioskKitController.getInstance(context).getImageUrl(issue.getCoverId(), coverSize);
            urlCache.put(key, url);

            // Removes all useless urls for this issue
            // Removing through the iterator, as the map is being iterated
            Iterator<Map.Entry<String, String>> it = urlCache.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, String> item = it.next();
                if(item.getKey().startsWith(issue.getId() + "*") &&
                        !item.getKey().contains("*" + issue.getVersion() + "*")) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the map is being iterated.
                    it.remove();
                }
            }
        }
        return url;
    }

    /**
     * Builds a caching key for url retrieval
     * @param issue Issue to build the key for
     * @param coverSize Size of the cover to build the key for
     * @return the caching key for url retrieval
     */
    public String buildCacheKey(Issue issue, Point coverSize) {
        // The builder is reused, so its length is reset first. Key example: id "42", version 3 and
        // size 200x300 give "42*3*200300".
        keyBuilder.setLength(0);
        keyBuilder.append(issue.getId()).append("*")
                .append(issue.getVersion()).append("*")
                .append(coverSize.x).append(coverSize.y);
        return keyBuilder.toString();
    }

    /**
     * Tells if we already have cached the cover url of a certain key.
     * @param key the key to test
     * @return true if we already have a cached cover url of the key
     */
    public boolean hasCachedUrl(String key) {
        // Must be checked before fetchCoverUrl, which adds the key on a miss.
        return urlCache.containsKey(key);
    }

    /**
     * Save the current map of urls into sharedPreferences
     */
    public void saveUrls() {
        SharedPreferences sp = context.getSharedPreferences("CoverSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();

        for (String key : urlCache.keySet()) {
            editor.putString(key, urlCache.get(key));
        }

        // commit writes synchronously and blocks the calling thread until the file is written.
        editor.commit();
    }

    /**
     * Loads the map of url from sharedPreferences, in order to prevent a refetch
     * of the covers urls just by restarting the app
     */
    public void loadUrls() {
        SharedPreferences sp = context.getSharedPreferences("CoverSharedPreferences", Context.MODE_PRIVATE);
        Map<String, ?> map = sp.getAll();

        for (String key : map.keySet()) {
            // The cast assumes every value in this preferences file is a String, which saveUrls
            // ensures.
            String url = (String) map.get(key);
            urlCache.put(key, url);
        }
    }

    /**
     * Builds the default shadow processor.
     * @param context the context used to convert the shadow size
     * @return the shadow processor
     */
    public static ImageProcessor createShadowProcessor(Context context) {
        ShadowImageProcessor shadowImageProcessor = new ShadowImageProcessor();
        // An 8dp shadow in black at alpha 120 of 255, about 47% opacity.
        shadowImageProcessor.setShadowSize(Pixels.convertDipsToPixels(context, 8));
        shadowImageProcessor.setShadowColor(Color.argb(120, 0, 0, 0));
        return shadowImageProcessor;
    }
}
