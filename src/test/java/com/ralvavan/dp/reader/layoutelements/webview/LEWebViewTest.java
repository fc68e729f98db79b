/*
 * Checks the web view element of the sample issue on three points. It loads its HTML from the
 * issue folder with JavaScript enabled. Actions arriving through the JavaScript bridge go either
 * to the action listener or on to the page's script. A persistent channel's text scale carries
 * over to a new element built from the same description. sampleWebView parses the issue again on
 * each call and returns the description with id web1. Bridge calls are made by reflection on the
 * object registered with the shadowed WebView.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.parser.AVEDocumentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The web view element of a sample issue: its page, the JS bridge, and the text scale of LETextResizable.
 */
@RunWith(RobolectricTestRunner.class)
public class LEWebViewTest {

    /**
     * Set-up activity used as context for the parse and for the elements.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private LEWebViewDescription sampleWebView() throws InterruptedException {
        AtomicReference<AVEDocument> doc = new AtomicReference<>();
        AVEDocumentController controller = new AVEDocumentController(activity, new File("stubs/portal/data/issues/gundem-001").getAbsolutePath());
        controller.setOnDocumentParsedListener((success, d) -> doc.set(d));
        controller.parseDocumentAsync();
        // At most 1000 polls of 5 ms with looper idles; if the parse never reports, doc.get()
        // stays null and the lookup below throws.
        for (int i = 0; i < 1000 && doc.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The cast fails the test if web1 is not a web view description.
        return (LEWebViewDescription) doc.get().findLayoutElementDescriptionByID("web1");
    }

    @Test
    public void loadsItsHtmlAndHandsBridgeActionsToTheListener() throws Exception {
        LEWebView element = (LEWebView) LayoutElementFactory.createElement(sampleWebView(), activity);
        List<Object> received = new ArrayList<>();
        element.setOnActionListener(new LayoutElementActionListener() {
            @Override
            public void performAction(View v, AveActionDescription action) {
                received.add(action);
            }

            @Override
            public void performActions(View v, List<AveActionDescription> actions) {
                // Everything the listener gets is kept in order: single actions and action lists
                // alike.
                received.addAll(actions);
                // as the action controller does for a generic action aimed at "self"
                ((ActionDataListener<?>) v).handleAction(v, (AveGenAction) actions.get(0));
            }
        });
        element.loadContent();

        // The shadow keeps the URL of the most recent loadUrl call.
        String url = shadowOf(element.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("html/index.html") && new File(url.substring(7)).isFile());
        assertTrue(element.webView.getSettings().getJavaScriptEnabled());

        // The object the element registered under this name, as the page's script would reach it.
        Object bridge = shadowOf(element.webView).getJavascriptInterface("WebViewJsInterface");
        Method call = bridge.getClass().getMethod("JsActionToAndroid", String.class);
        // setAccessible lets the reflective call go through even when the bridge's class itself is
        // not public.
        call.setAccessible(true);
        // A generic action aimed at self with key site; the listener above feeds it back to the
        // element.
        call.invoke(bridge, "<action type='-1' contentId='self' actionName='webAction' actionKey='site'/>");
        shadowOf(Looper.getMainLooper()).idle();

        // The bridge action itself arrives first, before any actions it leads to.
        assertEquals("webAction", ((AveGenAction) received.get(0)).getActionName());
        // the page's "site" actions of the document reach the listener in turn
        assertTrue(((AveActionGoToWeb) received.get(1)).getUrl().endsWith("html/index.html"));

        // any other action goes on to the page's script
        call.invoke(bridge, "<action type='-1' contentId='self' actionName='didLoad'/>");
        // Idled so the forwarded action has been posted to the web view before the last URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(element.webView).getLastLoadedUrl();
        // The action reaches the page's script as a javascript: URL calling afdp.callInAction with
        // the action XML in double quotes.
        assertTrue(js, js.startsWith("javascript:afdp.callInAction(\"<action ") && js.contains("actionName='didLoad'"));
    }

    @Test
    public void textScaleOfAPersistentChannelOutlivesItsElement() throws Exception {
        LEWebViewDescription description = sampleWebView();
        // Channel 2 and the persistent flag together are what the second element below shares its
        // scale through.
        description.setChannel(2);
        description.setPersistent(true);
        LETextResizable first = (LETextResizable) LayoutElementFactory.createElement(description, activity);
        first.loadContent();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> zoomIn = new HashMap<>();
        zoomIn.put("type", "-1");
        zoomIn.put("actionName", "zoom");
        zoomIn.put("typeId", "action.zoomInText");
        // The zoom-in type id raises the scale from 1 to 1.1.
        first.handleAction((AveGenAction) AveActionDescription.fromAttributes(zoomIn, ""));
        // The new scale is pushed to the page as a setSize call.
        assertEquals("javascript:setSize(1.1)", shadowOf(first.webView).getLastLoadedUrl());

        LETextResizable second = (LETextResizable) LayoutElementFactory.createElement(description, activity);
        second.loadContent();
        // Read straight after loadContent, with no looper idle, so the second element has the 1.1
        // scale before any posted work runs.
        assertEquals(1.1f, second.textScale, 1e-6);
    }
}
