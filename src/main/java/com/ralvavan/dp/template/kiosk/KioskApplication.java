/*
 * Configures process-wide static settings when the application starts. These cover language
 * settings from a bundled file, the market id and licence type, kiosk controller flags, action tab
 * sizes, cache paths and the push receiver's notification setup. onTerminate saves the cover URL
 * cache. A configuration change reapplies the approved language through the LanguagesManager
 * created in onCreate.
 */
package com.ralvavan.dp.template.kiosk;

import android.content.res.Configuration;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.application.configuration.language.LanguagesManager;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.dp.template.kiosk.common.IssueTaskInfoFactory;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.ui.CoverUrlCache;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.GDApplication;
import com.ralvavan.utils.greendroid.ImageLoader;

import java.io.File;

import tr.bimeks.bihaber.R;

public class KioskApplication extends GDApplication {

    private LanguagesManager languagesManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Load application wide language settings
        languagesManager = new LanguagesManager(getApplicationContext());
        languagesManager.loadConfigurationFromFile("com/ralvavan/dp/template/resources/aveappsettings.xml");

        // Market type and licence configuration
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.clear();
        if (getString(R.string.afdptek_public_market_cfg).equalsIgnoreCase("amazon")) {
            ConnectionGlobals.MARKET_TYPE_ID = "4";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.amazon.simplekiosk");
        }else{
            ConnectionGlobals.MARKET_TYPE_ID = "2";
            ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("com.ralvavan.appfactory.googleplay.simplekiosk");
        }

        KioskKitController.initHandler();
        KioskIssueManager.waitForLooper();

        KioskKitController.MULTI_PART_ACCESS = true;
        // Tab height and padding of 56 and 12 density-independent pixels, converted to pixels for
        // this screen's density.
        KioskActionTab.tabHeight = Pixels.convertDipsToPixels(this, 56);
        KioskActionTab.tabPadding = Pixels.convertDipsToPixels(this, 12);

        initCacheDirectories();

        configurePush();
    }

    @Override
    public void onTerminate() {
        CoverUrlCache.getInstance(this).saveUrls();
        super.onTerminate();
    }

    private void initCacheDirectories() {
        // Prefers the external cache directory; when it is unavailable, both paths fall back to a
        // fixed relative sdcard path. In the first branch only the KioskStorage root gets a
        // trailing separator.
        if (getExternalCacheDir() != null) {
            ImageLoader.CACHE_SDCARD_DIR_PATH = getExternalCacheDir().getAbsolutePath();
            KioskStorage.cacheRoot = getExternalCacheDir().getAbsolutePath() + File.separator;
        } else {
            ImageLoader.CACHE_SDCARD_DIR_PATH = "mnt" + File.separator + "sdcard" + File.separator;
            KioskStorage.cacheRoot = "mnt" + File.separator + "sdcard" + File.separator;
        }
    }

    private void configurePush(){
        // Static fields read by PushReceiver: the issue controller and task factory for handling
        // issues, plus the app name, launcher activity and icon used for notifications.
        PushReceiver.sIssueController = new KioskIssuesController(this);
        PushReceiver.sTaskInfoFactory = new IssueTaskInfoFactory();
        PushReceiver.NOTIFICATION_APP_NAME = getString(R.string.afdptek_public_app_name);
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = LauncherActivity.class;
        PushReceiver.NOTIFICATION_ICON = R.drawable.afdptek_ic_notifications;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapply the approved language
        languagesManager.applyApprovedLanguage();
    }
}
