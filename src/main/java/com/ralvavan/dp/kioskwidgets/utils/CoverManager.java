package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

/**
 * Cover URLs of issues at a given size, and the id their images are cached under.
 */
public class CoverManager {

    private static CoverManager _instance;

    private Context _context;

    public static CoverManager getInstance(Context context) {
        if (_instance == null)
            _instance = new CoverManager(context.getApplicationContext());
        return _instance;
    }

    private CoverManager(Context context) {
        _context = context;
    }

    public String getCoverURL(Issue issue, Point size) {
        return KioskKitController.getInstance(_context).getImageUrl(issue.getCoverId(), size);
    }

    /**
     * The id of one cover version at one size, e.g. "42*3*100100".
     */
    public String getCoverID(Issue issue, Point size) {
        return issue.getId() + "*" + issue.getVersion() + "*" + size.x + size.y;
    }

    /**
     * A shadow of the given size below and right of the cover.
     */
    public static ImageProcessor buildRightBottomShadowImageProcessor(Context context, int shadowSizePx) {
        ShadowImageProcessor processor = new ShadowImageProcessor();
        processor.setShadowSize(shadowSizePx);
        processor.setShadowColor(Color.argb(120, 0, 0, 0));
        return processor;
    }
}
