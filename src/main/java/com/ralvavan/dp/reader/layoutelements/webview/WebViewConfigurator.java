package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings shared by the reader's web views: the pages' scripts run and the files can be read.
 */
public class WebViewConfigurator
{
    @SuppressLint("SetJavaScriptEnabled")
    public static void configure(WebView webView)
    {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
    }
}
