/*
 * Opens a full-screen web view with the reader's shared web view settings and loads the link
 * passed in the starting intent.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web link of an internal link action on the whole screen.
 */
public class LEWebViewFullScreenActivity extends Activity
{
    public static final String EXTRA_WEB_LINK = "EXTRA_WEB_LINK";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebViewConfigurator.configure(webView);
        // A plain WebViewClient keeps links followed in the page inside this view instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The caller must put the link under EXTRA_WEB_LINK.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_WEB_LINK));
    }
}
