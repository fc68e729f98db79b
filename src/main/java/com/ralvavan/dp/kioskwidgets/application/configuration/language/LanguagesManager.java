package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the app in one of its approved languages. The settings file (a classpath resource) lists
 * them: {@code <languages default="tr"><language code="tr"/>...</languages>}. When the device
 * language is not approved, the default one is forced on the app's resources.
 */
public class LanguagesManager {

    private static final String LOG_TAG = "LanguagesManager";

    private Context _context;
    private List<String> _approvedLanguages = new ArrayList<String>();
    private String _defaultLanguage;

    public LanguagesManager(Context context) {
        _context = context;
    }

    /**
     * Reads the approved languages from the classpath resource, then applies them. A missing or
     * unreadable file leaves the device language in place.
     */
    public void loadConfigurationFromFile(String classpathResource) {
        _approvedLanguages.clear();
        _defaultLanguage = null;
        InputStream in = LanguagesManager.class.getClassLoader().getResourceAsStream(classpathResource);
        if (in == null) {
            Log.w(LOG_TAG, "no settings file " + classpathResource);
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("languages".equals(parser.getName())) {
                    _defaultLanguage = parser.getAttributeValue(null, "default");
                } else if ("language".equals(parser.getName())) {
                    _approvedLanguages.add(parser.getAttributeValue(null, "code"));
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "settings file " + classpathResource + ": " + e);
            _defaultLanguage = null;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        applyApprovedLanguage();
    }

    /**
     * Forces the default language when the current one is not approved.
     */
    public void applyApprovedLanguage() {
        if (_defaultLanguage == null || _approvedLanguages.contains(Locale.getDefault().getLanguage()))
            return;
        Locale locale = new Locale(_defaultLanguage);
        Locale.setDefault(locale);
        Resources res = _context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
