/*
 * Turns one featured entry, given as a loosely typed key/value map, into a typed model whose
 * fields are all filled once by the constructor. Scalar values are converted through their string
 * form, the "link" and "media" sub-maps are mapped to enums, and the "images" list fills four
 * resolution slots, from which one image source is chosen by device type and density. The start
 * and end dates are read as epoch milliseconds. After construction, setIsVisible pushes each
 * visibility change to the single registered listener.
 */
package com.ralvavan.dp.connection.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class FeaturedItem {


    /**
     * Resolved from the link map's "type" string by exact match; unknown covers a missing, empty
     * or unrecognised string, and none is used when there is no link map at all.
     */
    public enum FeaturedItemLinkType {
        unknown, url, video, title, issue, custom, ave, none
    }

    /**
     * unknown covers an empty or unrecognised media type string, and none is used when there is no
     * media map.
     */
    public enum FeaturedItemMediaType {
        unknown,
        video,
        none
    }

    private static String LOG_TAG = "FeaturedItem";

    /**
     * Top-level keys read from the infos map; TYPE_KEY and SRC_KEY are also read inside the link,
     * media and image sub-maps.
     */
    private static String ID_KEY = "id";
    private static String PUBLIC_ID_KEY = "publicIdentifier";
    private static String START_DATE_KEY = "startDate";
    private static String END_DATE_KEY = "endDate";
    private static String INDEX_KEY = "index";
    private static String ENABLE_KEY = "enable";
    private static String TYPE_KEY = "type";
    private static String ITEM_ID_KEY = "itemId";

    private static String IMAGES_KEY = "images";
    private static String SRC_KEY = "src";
    /**
     * These are matched against each image entry's "type" value, not used as map keys.
     */
    private static String RES_PHONE_LD = "phone-LD";
    private static String RES_PHONE_HD = "phone-HD";
    private static String RES_TABLET_LD = "tablet-LD";
    private static String RES_TABLET_HD = "tablet-HD";

    private static String MEDIA_KEY = "media";
    private static String MEDIA_TYPE_VIDEO = "video";

    private static String LINK_KEY = "link";
    private static String LINK_TYPE_URL = "url";
    private static String LINK_TYPE_VIDEO = "video";
    private static String LINK_TYPE_TITLE = "title";
    private static String LINK_TYPE_ISSUE = "issue";
    private static String LINK_TYPE_CUSTOM = "custom";
    private static String LINK_TYPE_AVE = "ave";
    private static String LINK_TYPE_NONE = "none";

    /**
     * Kept as the same map reference the constructor received, and getInfos returns that
     * reference.
     */
    private Map<String, Object> _infos;
    private boolean _isVisible;
    private boolean _isEnabled;

    private String _id;
    private String _publicIdentifier;
    private FeaturedItemLinkType _linkType;
    private String _linkSrc;
    private FeaturedItemMediaType _mediaType;
    private String _mediaSrc;
    private int _index;

    private Date _startDate;
    private Date _endDate;
    private String _itemId;
    private String _imagePhoneLdSource;
    private String _imagePhoneHdSource;
    private String _imageTabletLdSource;
    private String _imageTabletHdSource;
    private String _imageSource;

    private FeaturedItemListener _featuredItemListener;

    /**
     * A null infos leaves every field at its Java default, so the link and media types stay null
     * rather than none. Context is used only to read the device type and density.
     */
    public FeaturedItem(Context context, Map<String, Object> infos) {
        this._infos = infos;

        if (_infos != null) {
            if (_infos.containsKey(ID_KEY)) {
                // A key that is present with a null value gives the four-character string "null"
                // here, because String.valueOf turns null into that text.
                _id = String.valueOf(_infos.get(ID_KEY));
            }
            if (_infos.containsKey(PUBLIC_ID_KEY)) {
                _publicIdentifier = String.valueOf(_infos.get(PUBLIC_ID_KEY));
            }
            if (_infos.containsKey(ENABLE_KEY)) {
                // Only a value whose text is "true", ignoring case, enables the item; Boolean.TRUE
                // and "TRUE" both pass, while "1" or "yes" give false.
                _isEnabled = Boolean.valueOf(String.valueOf(_infos.get(ENABLE_KEY)));
            }
            if (_infos.containsKey(ITEM_ID_KEY)) {
                _itemId = String.valueOf(_infos.get(ITEM_ID_KEY));
            }

            _index = 0;
            if (_infos.containsKey(INDEX_KEY)) {
                try {
                    // Parsing goes through the text form, so "3" and the Integer 3 both give 3,
                    // but a Double 3.0 becomes "3.0", throws, and falls back to 0.
                    _index = Integer.valueOf(String.valueOf(_infos.get(INDEX_KEY)));
                } catch (Exception e) {
                    _index = 0;
                }
            }

            Map<String, Object> linkMap = null;
            try {
                // The generic cast only checks for a raw Map, so a non-map value such as a string
                // throws here, is logged, and leaves linkMap null, which selects none below.
                linkMap = _infos.containsKey(LINK_KEY) ? (Map<String, Object>) _infos.get(LINK_KEY) : null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "error on link parse (" + _infos.get(LINK_KEY) + ") : " + e.getMessage());
            }

            if (linkMap != null) {
                if (linkMap.containsKey(TYPE_KEY)) {
                    // If the map has no type key, _linkType stays null; a type key with a null
                    // value becomes unknown.
                    _linkType = determineLinkType(linkMap.get(TYPE_KEY) != null ? linkMap.get(TYPE_KEY).toString() : null);
                }
                if (linkMap.containsKey(SRC_KEY)) {
                    _linkSrc = linkMap.get(SRC_KEY) != null ? linkMap.get(SRC_KEY).toString() : null;
                }
            } else {
                _linkType = FeaturedItemLinkType.none;
            }


            Map<String, String> mediaMap = null;
            try {
                // As with the link map, a value that is not a Map is logged and treated as absent,
                // which gives the none media type.
                mediaMap = _infos.containsKey(MEDIA_KEY) ? (Map<String, String>) _infos.get(MEDIA_KEY) : null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "error on media parse (" + _infos.get(MEDIA_KEY) + ") : " + e.getMessage());
            }

            if (mediaMap != null) {
                if (mediaMap.containsKey(TYPE_KEY)) {
                    _mediaType = determineMediaType(mediaMap.get(TYPE_KEY));
                }
                if (mediaMap.containsKey(SRC_KEY)) {
                    _mediaSrc = mediaMap.get(SRC_KEY);
                }
            } else {
                _mediaType = FeaturedItemMediaType.none;
            }

            List<Map<String, String>> images = null;
            try {
                images = _infos.containsKey(IMAGES_KEY) ? (List<Map<String, String>>) _infos.get(IMAGES_KEY) : null;
            } catch (Exception e) {
                Log.e(LOG_TAG, "error on images parse (" + _infos.get(IMAGES_KEY) + ") : " + e.getMessage());
            }

            if (images != null && images.size() > 0) {
                // Each entry writes its src into the slot named by its type, so a later entry with
                // the same type overwrites an earlier one. Null entries, entries without a type,
                // and unrecognised types are skipped.
                for (Map<String, String> map : images) {
                    if (map != null) {
                        String src = null;
                        if (map.containsKey(SRC_KEY)) {
                            src = map.get(SRC_KEY);
                        }
                        if (map.containsKey(TYPE_KEY) && map.get(TYPE_KEY) != null) {
                            if (map.get(TYPE_KEY).contentEquals(RES_PHONE_LD)) {
                                _imagePhoneLdSource = src;
                            }
                            if (map.get(TYPE_KEY).contentEquals(RES_PHONE_HD)) {
                                _imagePhoneHdSource = src;
                            }
                            if (map.get(TYPE_KEY).contentEquals(RES_TABLET_LD)) {
                                _imageTabletLdSource = src;
                            }
                            if (map.get(TYPE_KEY).contentEquals(RES_TABLET_HD)) {
                                _imageTabletHdSource = src;
                            }
                        }
                    }
                }
            }

            int density = DeviceUtils.getDensity(context);

            // Pick the first available image, preferring the device type and density
            boolean isPhone = DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE;
            // Candidates are handed to StringUtils.firstNonNullOrEmpty in preference order. For
            // example, a phone with density 320 tries phone-HD, phone-LD, tablet-LD, then
            // tablet-HD, while a phone below 240 tries phone-LD first.
            if(isPhone) {
                if(density >= 240) {
                    _imageSource = StringUtils.firstNonNullOrEmpty(_imagePhoneHdSource,_imagePhoneLdSource,_imageTabletLdSource,_imageTabletHdSource);
                } else {
                    _imageSource = StringUtils.firstNonNullOrEmpty(_imagePhoneLdSource,_imagePhoneHdSource,_imageTabletLdSource,_imageTabletHdSource);
                }
            } else {
                // Tablets at density 240 or more try tablet-HD, tablet-LD, phone-HD, then
                // phone-LD; at lower density tablet-LD comes first and phone-HD still comes before
                // phone-LD.
                if(density >= 240) {
                    _imageSource = StringUtils.firstNonNullOrEmpty(_imageTabletHdSource, _imageTabletLdSource, _imagePhoneHdSource,_imagePhoneLdSource);
                } else {
                    _imageSource = StringUtils.firstNonNullOrEmpty(_imageTabletLdSource, _imageTabletHdSource, _imagePhoneHdSource, _imagePhoneLdSource);
                }
            }

            // -1 means no date, so a missing or unparsable value, or a stored value of exactly -1,
            // leaves _startDate null. A value such as "1000" becomes new Date(1000).
            long dateInLong = -1;
            if (_infos.containsKey(START_DATE_KEY)) {
                dateInLong = -1;
                try {
                    dateInLong = Long.valueOf(String.valueOf(_infos.get(START_DATE_KEY)));
                } catch (Exception e) {

                }
            }
            if (dateInLong != -1) {
                _startDate = new Date(dateInLong);
            }

            // Reset so a parsed start value is never reused as the end date when the end key is
            // missing.
            dateInLong = -1;
            if (_infos.containsKey(END_DATE_KEY)) {
                dateInLong = -1;
                try {
                    dateInLong = Long.valueOf(String.valueOf(_infos.get(END_DATE_KEY)));
                } catch (Exception e) {

                }
            }
            if (dateInLong != -1) {
                _endDate = new Date(dateInLong);
            }
        }
    }

    public Map<String, Object> getInfos() {
        return _infos;
    }

    public String getId() {
        return _id;
    }

    public String getPublicIdentifier() {
        return _publicIdentifier;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public Date getEndDate() {
        return _endDate;
    }

    /**
     * Overrides the index parsed from the infos map; the map itself is not updated.
     */
    public void setIndex(int index) {
        this._index = index;
    }

    public int getIndex() {
        return this._index;
    }

    public void setLinkType(FeaturedItemLinkType linkType) {
        this._linkType = linkType;
    }

    public FeaturedItemLinkType getLinkType() {
        return this._linkType;
    }

    public String getLinkSource() {
        return this._linkSrc;
    }

    public void setMediaType(FeaturedItemMediaType mediaType) {
        this._mediaType = mediaType;
    }

    public FeaturedItemMediaType getMediaType() {
        return this._mediaType;
    }

    public String getMediaSrc() {
        return this._mediaSrc;
    }

    public String getItemId() {
        return _itemId;
    }

    public void setEnabled(boolean enable) {
        this._isEnabled = enable;
    }

    public boolean isEnabled() {
        return this._isEnabled;
    }

    /**
     * Replaces the source chosen by the constructor; the four resolution slots are left unchanged.
     */
    public void setImageSource(String source) {
        this._imageSource = source;
    }

    public String getImageSource() {
        return this._imageSource;
    }

    public String getPhoneLdImageSource() {
        return this._imagePhoneLdSource;
    }

    public String getPhoneHdImageSource() {
        return this._imagePhoneHdSource;
    }

    public String getTabletLdImageSource() {
        return this._imageTabletLdSource;
    }

    public String getTabletHdImageSource() {
        return this._imageTabletHdSource;
    }

    /**
     * Only one listener is held; a new call replaces the old one, and null stops notifications.
     */
    public void setFeaturedItemListener(FeaturedItemListener connectionSplashesDownloaderListener) {
        this._featuredItemListener = connectionSplashesDownloaderListener;
    }

    /**
     * The listener is notified on every call, even when the value does not change.
     */
    public void setIsVisible(boolean isVisible) {
        this._isVisible = isVisible;
        performIsVisible();
    }

    public boolean isVisible() {
        return this._isVisible;
    }

    private void performIsVisible() {
        if (_featuredItemListener != null) {
            _featuredItemListener.onFeaturedItemVisible(_isVisible);
        }
    }


    /**
     * The checks are separate, case-sensitive exact matches, so "URL" or " url" give unknown.
     * Because the constants are distinct, at most one branch can match.
     */
    private static FeaturedItemLinkType determineLinkType(String stringLinkType) {
        FeaturedItemLinkType linkType = FeaturedItemLinkType.unknown;
        if (!TextUtils.isEmpty(stringLinkType)) {
            if (stringLinkType.contentEquals(LINK_TYPE_URL)) {
                linkType = FeaturedItemLinkType.url;
            }
            if (stringLinkType.contentEquals(LINK_TYPE_VIDEO)) {
                linkType = FeaturedItemLinkType.video;
            }
            if (stringLinkType.contentEquals(LINK_TYPE_TITLE)) {
                linkType = FeaturedItemLinkType.title;
            }
            if (stringLinkType.contentEquals(LINK_TYPE_ISSUE)) {
                linkType = FeaturedItemLinkType.issue;
            }
            if (stringLinkType.contentEquals(LINK_TYPE_CUSTOM)) {
                linkType = FeaturedItemLinkType.custom;
            }
            if (stringLinkType.contentEquals(LINK_TYPE_AVE)) {
                linkType = FeaturedItemLinkType.ave;
            }
            if (stringLinkType.contentEquals(LINK_TYPE_NONE)) {
                linkType = FeaturedItemLinkType.none;
            }
        }

        return linkType;
    }

    /**
     * Only the exact string "video" maps to video; anything else that is not empty gives unknown.
     */
    private static FeaturedItemMediaType determineMediaType(String stringMediaType) {
        FeaturedItemMediaType mediaType = FeaturedItemMediaType.unknown;
        if (!TextUtils.isEmpty(stringMediaType)) {
            if (stringMediaType.contentEquals(MEDIA_TYPE_VIDEO)) {
                mediaType = FeaturedItemMediaType.video;
            }
        }
        return mediaType;
    }

    public interface FeaturedItemListener {
        void onFeaturedItemVisible(boolean isVisible);
    }
}
