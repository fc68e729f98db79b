/*
 * Layout element that shows a local file, a folder's index page or a remote URL in a WebViewTouch,
 * with an LEImage overlay that holds an alternate image or a snapshot. playContent builds the web
 * view, registers two JavaScript bridges, applies gesture settings and loads the URL while the
 * view is hidden; onPageFinished then fades it in, and the end of that fade enables snapshots.
 * Native code talks to the page through javascript: URLs, and the page answers through the
 * bridges, whose work is posted to handler2. Scale changes swap in a snapshot and restore the live
 * view one second after the last change.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.engine.ScoreSaver;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.utils.SafeHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LEWebView extends LayoutElement<LEWebViewDescription> implements Animation.AnimationListener,
        ScoreSaver.Listener, ActionDataListener<AveActionDescription>
{
    /**
     * Set only when fadeInAnimation2 finishes; until then renderSnapshot does nothing.
     */
    private boolean animationEnded;

    /*
     * Bitmap of the web view snapshot
     */
    protected Bitmap snapshot;

    /*
     * imageView containing the alternative image
     */
    private LEImage imageView;

    /*
     * Bridge needed to get javascript value
     */
    @SuppressLint("UseSparseArrays")
    protected Map<Integer, DictRequestListener> dictCallbacks = new HashMap<Integer, DictRequestListener>();
    /**
     * Next request id; it starts at 0 and goes up by one for each getDictValue call.
     */
    protected Integer requestCounter = 0;

    /*
     * WebView defined as attribute to access it on page loaded
     */
    protected WebViewTouch webView;
    protected LEWebViewEventListener eventListener;

    /*
     * Handler used to post the work on the web view
     */
    protected Handler handler2;

    /*
     * Runnable used to show the webview again after a scale change
     */
    private Runnable showWebViewRunnable = new Runnable()
    {
        // Ends a snapshot phase: restores the web view to the element's bounds, shows it, fades
        // the snapshot out over 200 ms and clears rendering so that the next scale change can
        // capture again.
        public void run()
        {
            if (webView != null)
            {
                webView.setLayoutParams(new FrameLayout.LayoutParams((int)bounds.size.width, (int)bounds.size.height));
                webView.setVisibility(View.VISIBLE);
                webView.invalidate();
            }

            imageView.setVisibilityWithAnimation(View.INVISIBLE, 200);
            LEWebView.this.requestLayout();
            invalidate();
            rendering = false;
        }
    };

    /*
     * Simple animation used to show the webview
     */
    protected AlphaAnimation fadeInAnimation2 = new AlphaAnimation(0, 1);

    /**
     * Boolean used to say if the view should be unhidden on the page finish
     * event
     */
    protected boolean pendingShow;

    /**
     * Set by the page through setScaleFeatureEnabled; when false, setFactorScale skips the
     * snapshot swap.
     */
    private boolean scaleEnabled;
    /**
     * True from a snapshot capture until showWebViewRunnable runs, which blocks a second capture.
     */
    private boolean rendering;

    /*
     * Method to create the imageView
     */
    public void createImageView()
    {
        // Fills its parent and starts visible, but it joins the hierarchy only later, through
        // showFallbackImage or updateVisibility.
        this.imageView = new LEImage(getContext());
        this.imageView.setLayoutParams(new FrameLayout.LayoutParams((int)ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.imageView.setBackgroundColor(Color.TRANSPARENT);
        this.imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Default constructor
     * 
     * @param context
     */
    public LEWebView(Context context)
    {
        super(context);
        // The fade reports back to this element, whose onAnimationEnd marks the first reveal as
        // done.
        this.fadeInAnimation2.setDuration(375);
        this.fadeInAnimation2.setInterpolator(new AccelerateInterpolator());
        this.fadeInAnimation2.setAnimationListener(this);
        this.pendingShow = false;
        this.scaleEnabled = true;
        this.rendering = false;
        this.webView = null;
        this.eventListener = new LEWebViewEventListener(this);
        this.handler2 = SafeHandler.getInstance().createHandler();

        createImageView();
    }

    @Override
    public void setBounds(Constants.Rect bounds)
    {
        super.setBounds(bounds);
        // Before createWebView there is no web view to resize; createWebView reads the bounds
        // itself.
        if (this.webView != null)
        {
            this.webView.setLayoutParams(new FrameLayout.LayoutParams((int)this.bounds.size.width, (int)this.bounds.size.height));
        }
    }

    /**
     * Create a webview and add it to the view hierarchy
     * 
     */
    public void createWebView()
    {
        // An existing web view is detached first, so repeated calls do not stack web views.
        if (this.webView != null)
        {
            removeView(this.webView);
        }

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.webView = (WebViewTouch)inflater.inflate(R.layout.afdpreaderengine_webview, null);
        this.webView.setLayoutParams(new FrameLayout.LayoutParams((int)this.bounds.size.width, (int)this.bounds.size.height));
        this.webView.setPadding(0, 0, 0, 0);
        this.webView.setFocusable(true);
        // Touches on the web view are reported through this element's listener.
        this.webView.setLayoutElementEventWellRef(this.eventListener);

        // Use outside overlay scroll bars
        this.webView.setScrollBarStyle(33554432);

        WebViewConfigurator.configure(this.webView);

        this.webView.setWebViewClient(new WebViewClient()
        {
            // Every link opens inside this same web view.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Pages with certificate errors are not loaded.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Subclasses hook in here before the reveal.
                onPageLoaded(view, url);
                // Set by init, so only the first finished page after each init is faded in; later
                // navigations leave visibility alone.
                if (LEWebView.this.pendingShow)
                {
                    LEWebView.this.webView.setVisibility(View.VISIBLE);
                    LEWebView.this.webView.startAnimation(LEWebView.this.fadeInAnimation2);
                    LEWebView.this.pendingShow = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.w("LEWebView", "onReceivError : " + errorCode);
                // Any load error swaps the web view for the alternate image.
                showFallbackImage();
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient());
        addView(this.webView);
    }

    /**
     * Method called when a webPage is finished, can be used to set js
     * parameters
     * 
     * @param view
     * @param url
     */
    protected void onPageLoaded(WebView view, String url)
    {
    }

    @Override
    public void loadElementContent()
    {
        // The alternate image starts loading now so that it is ready if showFallbackImage needs
        // it.
        if (this.layoutElementDescription.isAlternativeImageEnabled())
        {
            this.imageView.setLayoutElementDescription(this.layoutElementDescription.getAlternateImageDescription());
            this.imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.imageView.startLoading();
        }

        // Reports the element as loaded right away; the page itself is only fetched in
        // playContent.
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onShowContent()
    {
    }

    /**
     * Method called when the webpage content must be included to the view
     * hierarchy
     */
    @Override
    public void playContent()
    {
        // The order matters: each later call uses the web view made here.
        createWebView();
        addJavascriptInterfaces();
        configureWebView();
        init();
    }

    @Override
    public void pauseElementContent()
    {
    }

    @Override
    public void releaseElementContent()
    {
        // Teardown happens on release; unloadElementContent does nothing.
        transitionsAllowed();
        if (snapshot != null)
            snapshot.recycle();
    }

    @Override
    public void unloadElementContent()
    {
    }

    @Override
    public void onContentReleased()
    {
        super.onContentReleased();
        resumeWebView();
    }

    @Override
    public void onContentPrepared()
    {
        super.onContentPrepared();
        // Paused while the content is being prepared, and resumed from onContentReleased.
        pauseWebView();
    }

    @SuppressLint("NewApi")
    public void configureWebView()
    {
        // allow vertical or horizontal scroll
        if ((this.layoutElementDescription.isUserInteractionEnable() || this.layoutElementDescription.canScroll() || this.layoutElementDescription.canScale())
                && !isBlockGesture())
        {
            // Any of interaction, scrolling or scaling turns gestures on, unless the element
            // blocks gestures.
            this.webView.setGestureEnable(true);
        }
        else
        {
            this.webView.setGestureEnable(false);
        }

        this.webView.getSettings().setSupportZoom(this.layoutElementDescription.canScale());
        this.webView.setDoubleTapEnable(this.layoutElementDescription.canScale());
        // Returning true keeps the event from the web view.
        this.webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean handled = false;
                if (!((LEWebViewDescription)layoutElementDescription).canScroll())
                {
                    // Without scrolling, every move is consumed.
                    handled = event.getAction() == MotionEvent.ACTION_MOVE;
                }

                if (!((LEWebViewDescription)layoutElementDescription).canScale())
                {
                    // Without scaling, multi-finger moves are consumed too. For example, with
                    // scrolling allowed and scaling off, a one-finger drag reaches the page but a
                    // two-finger pinch does not.
                    handled = handled || event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1;
                }

                return handled;
            }
        });

        final LEWebViewDescription description = this.layoutElementDescription;
        if (description.isBackgroundTransparent())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                this.webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            }
            else
            {
                this.webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        }
    }

    /*
     * Load the content of the description in the webView
     */
    @SuppressLint("NewApi")
    public void init()
    {
        FileSource fileSource = this.layoutElementDescription.getFileSource();
        // May repoint a folder source at its index.html before the path is read.
        resolveIndexFile(fileSource);
        String url = fileSource.getAbsoluteFilePath();

        if (fileSource.getType() == Constants.FileSourceType.File || fileSource.getType() == Constants.FileSourceType.Folder)
        {
            url = "file://" + url;
        }

        if ((url.endsWith(".pdf") || url.endsWith(".doc") || url.endsWith(".ppt")) && fileSource.getType() == Constants.FileSourceType.URL)
        {
            // Remote pdf, doc and ppt URLs are wrapped in an embedded online viewer page instead
            // of being loaded directly.
            url = "https://docs.google.com/viewer?embedded=true&url=" + url;
        }

        // Stays hidden until onPageFinished sees pendingShow and fades it in.
        this.pendingShow = true;
        this.webView.setVisibility(View.INVISIBLE);
        this.webView.loadUrl(url);
    }

    /*
     * Stop and destroy the webView
     */
    @SuppressLint("NewApi")
    protected void transitionsAllowed()
    {
        // Any exception during teardown is ignored.
        try
        {
            if (this.webView != null)
            {
                // Cancels a queued reveal so that it does not run against this web view after
                // teardown.
                this.handler2.removeCallbacks(showWebViewRunnable);
                this.webView.stopLoading();
                this.removeView(this.webView);
                this.webView.removeAllViews();
                this.webView.destroy();
                this.removeView(this.imageView);
            }
        }
        catch (Exception e)
        {
        }
    }

    protected void showFallbackImage()
    {
        // Detaches the web view from whatever parent holds it, not only from this element.
        if (this.webView.getParent() != null)
        {
            ((ViewGroup)this.webView.getParent()).removeView(this.webView);
        }
        this.imageView.setVisibility(View.VISIBLE);
        if (this.imageView.getParent() == null)
        {
            addView(this.imageView);
        }
    }

    @SuppressLint("NewApi")
    private void pauseWebView()
    {
        // Runs only above Honeycomb; on older versions, or without a web view, this does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && this.webView != null)
        {
            this.webView.onPause();
        }
    }

    @SuppressLint("NewApi")
    private void resumeWebView()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && this.webView != null)
        {
            this.webView.onResume();
        }
    }

    @Override
    public EventWellListener<?> getEventWellListener()
    {
        return this.eventListener;
    }

    /**
     * Pass an action to the javascript of the page
     * 
     * @param actionXML
     *            XML representation of the action
     */
    public void callJavascript(final String actionXML)
    {
        ((Activity)getContext()).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Skipped if the web view was never created or has been detached, for example by
                // showFallbackImage.
                if (LEWebView.this.webView != null && LEWebView.this.webView.getParent() != null)
                {
                    // The XML goes inside a double-quoted JavaScript string, so it must contain no
                    // double quotes or line breaks; handleAction normalizes it for that.
                    LEWebView.this.webView.loadUrl("javascript:afdp.callInAction(\"" + actionXML + "\");");
                }
            }
        });
    }

    @Override
    protected long computeMemorySize()
    {
        return 0;
    }

    /*
     * Point the file source to the index.html of a folder
     */
    private void resolveIndexFile(FileSource source)
    {
        // Only directories are rewritten. For example, absolute /books/a and relative a become
        // /books/a/index.html and a/index.html when that file exists, and stay unchanged
        // otherwise.
        if (new File(source.getAbsoluteFilePath()).isDirectory())
        {
            String absoluteFilePath = source.getAbsoluteFilePath();
            String relativePath = source.getRelativePath();
            // Trailing slashes are added so the file name appends correctly whether or not the
            // path already ends in one.
            if (!absoluteFilePath.endsWith("/"))
            {
                absoluteFilePath = absoluteFilePath + "/";
            }
            if (!relativePath.endsWith("/"))
            {
                relativePath = relativePath + "/";
            }
            if (new File(absoluteFilePath + "index.html").exists())
            {
                String indexPath = absoluteFilePath + "index.html";
                source.setRelativePath(relativePath + "index.html");
                source.setAbsoluteFilePath(indexPath);
            }
        }
    }

    /**
     * JavaScript interface allowing plugged in javascript to send interesting
     * action to the application
     */
    protected class WebViewJavascriptInterface
    {
        WebViewJavascriptInterface()
        {
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void JsActionToAndroid(final String jsActionText)
        {
            // Called from page script as WebViewJsInterface.JsActionToAndroid; the actual work is
            // posted on handler2.
            LEWebView.this.handleJsAction(jsActionText);
        }

        /**
         * Enable a callback mechanism to pass a feature value from the web page
         * to the rest of the application. It works by maintaining an internal
         * list of requester, each one having a unique id, these ids are passed
         * to the web page and the web page can tell back who fill the
         * corresponding request
         * 
         * @param callbackIdText
         *            Serialized id of the request
         * @param jsonValue
         *            Value assigned to the request
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void passDictValue(final String callbackIdText, final String jsonValue)
        {
            handler2.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Ids arrive as text, matching the number that getDictValue wrote into the
                    // script.
                    Integer callbackId = Integer.valueOf(callbackIdText);
                    // Extract the callback locally
                    DictRequestListener callback;
                    // The callback is looked up under the lock but invoked outside it.
                    synchronized (dictCallbacks)
                    {
                        callback = dictCallbacks.get(callbackId);
                    }

                    // Notify the callback
                    if (callback != null)
                    {
                        // Replies with unknown or already answered ids reach no callback.
                        callback.onValueRetreived(jsonValue);
                    }

                    // Remove the callback from the list
                    synchronized (dictCallbacks)
                    {
                        // Removal means each id is answered at most once.
                        dictCallbacks.remove(callbackId);
                    }
                }

            });

        }
    }

    protected class WebViewOptionsJavascriptInterface
    {
        WebViewOptionsJavascriptInterface()
        {
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setScaleFeatureEnabled(final boolean enabled)
        {
            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    // Read by setFactorScale to decide whether scale changes use the snapshot
                    // swap; the web view is also resized to fill its parent.
                    scaleEnabled = enabled;
                    webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    webView.requestLayout();
                }
            };

            handler2.post(run);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void setScrollBarEnabled(final boolean enabled)
        {
            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    webView.setVerticalScrollBarEnabled(enabled);
                    webView.setHorizontalScrollBarEnabled(enabled);
                }
            };

            handler2.post(run);
        }

    };

    /**
     * Receives the reply to one getDictValue request, from the runnable that passDictValue posts
     * on handler2.
     */
    public interface DictRequestListener
    {
        /**
         * Notifies the observer that a value has been retrieved from the web
         * page
         * 
         * @param value
         *            the retrieved value
         */
        void onValueRetreived(String value);
    }

    /**
     * Request a value from the webpage environment. The value is passed to the
     * callback as a string, JSON encoded when requested.
     * 
     * @param varName
     *            Name of the feature (its need to be accessible in javascript
     *            by the expression afdp.afDict[varName].
     * @param jsonEncode
     *            Whether the value is encoded with JSON.stringify
     * @param callback
     *            Callback called with the value
     */
    @SuppressLint("UseSparseArrays")
    public void getDictValue(final String varName, final boolean jsonEncode, DictRequestListener callback)
    {
        // Compute the id of this request by generating a unique id
        // based on requestCounter which is incremented each time
        // a new request is emitted
        Integer customId;
        synchronized (requestCounter)
        {
            // The first request gets id 0, the next gets 1, and so on.
            customId = requestCounter;
            ++requestCounter;
        }

        // Generate the javascript request
        StringBuilder javascript = new StringBuilder();
        // For example, varName score without JSON gives
        // javascript:WebViewJsInterface.passDictValue(0, afdp.afDict['score']); with JSON, the
        // lookup is wrapped in JSON.stringify.
        javascript.append("javascript:");

        javascript.append("WebViewJsInterface.passDictValue(");
        javascript.append(customId);
        javascript.append(", ");

        if (jsonEncode)
            javascript.append("JSON.stringify(");

        javascript.append("afdp.afDict['");
        javascript.append(varName);
        javascript.append("']");

        if (jsonEncode)
            javascript.append(")");

        javascript.append(")");

        javascript.append(";");

        // Add the listener
        synchronized (dictCallbacks)
        {
            // Registered before the script runs so that a fast reply finds its callback.
            dictCallbacks.put(customId, callback);
        }

        // Notify the web page
        webView.loadUrl(javascript.toString());

    }

    protected void addJavascriptInterfaces()
    {
        // These names are how page script reaches the bridges; the script that getDictValue
        // generates calls WebViewJsInterface.
        this.webView.addJavascriptInterface(new WebViewJavascriptInterface(), "WebViewJsInterface");
        this.webView.addJavascriptInterface(new WebViewOptionsJavascriptInterface(), "WebViewOptionsInterface");
    }

    public void handleJsAction(final String jsActionText)
    {
        Runnable model = new Runnable()
        {
            public void run()
            {
                // Parsing and running the page's action text is left to JsActionTask, which runs
                // on handler2.
                JsActionTask action = new JsActionTask(jsActionText);
                action.setLayoutElement(LEWebView.this);
                action.execute();
            }
        };
        handler2.post(model);
    }

    public void handleAction(final AveGenAction action)
    {
        if (action.getActionName().equals("saveScore"))
        {
            // Reads afdp.afDict['score'] from the page as plain text.
            getDictValue("score", false, new DictRequestListener()
            {
                @Override
                public void onValueRetreived(String score)
                {
                    long longScore = 0;
                    try
                    {
                        // For example, 120 is saved through ScoreSaver, which calls onScoreSaved
                        // on success; 0 or a negative value skips saving but still notifies the
                        // page.
                        longScore = Long.valueOf(score);
                        if (longScore > 0)
                        {
                            ScoreSaver worker = new ScoreSaver(getContext(), action.getContentID(), LEWebView.this, longScore);
                            worker.save();
                        }
                        else
                            onScoreSaved();
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric score is only logged, and the page gets no didSaveScore.
                        Log.e("SaveScore", "Incompatible score value, expected a long, got " + score);
                        e.printStackTrace();
                    }
                }

            });
        }
        else if (action.getActionName().equals("webAction") && action.getActionKey() != null)
        {
            // Runs every non-null description that this element lists under the action's key; a
            // missing or empty list does nothing.
            List<AveActionDescription> ActionDescriptions = this.layoutElementDescription.getAveActionsList(action.getActionKey());
            if (ActionDescriptions != null && !ActionDescriptions.isEmpty())
            {
                for (AveActionDescription description : ActionDescriptions)
                {
                    if (description != null && description instanceof AveActionDescription)
                    {
                        dispatchAction(description);
                    }
                }
            }
        }
        else
        {
            // Wrap the action in the right xml notification
            Runnable run = new Runnable()
            {

                @Override
                public void run()
                {
                    String normalized = action.getActionXml();

                    // Double quotes become single quotes so the XML fits the double-quoted string
                    // in callJavascript; for example, a value quoted as "x" becomes 'x'.
                    normalized = normalized.replace("\"", "'");
                    normalized = normalized.replace("\n", "");
                    normalized = normalized.replace("\t", "");

                    callJavascript(normalized);
                }
            };
            handler2.post(run);
        }
    }

    @Override
    public void onActionReceived(View view, AveGenAction action)
    {
        handleAction(action);
    }

    /**
     * Called by {@link ScoreSaver} when the saving is successful, and when the
     * score is not positive.
     */
    @Override
    public void onScoreSaved()
    {
        // Notify the web page of the success
        String didSaveScoreXml = "<action targetId='self' name='didSaveScore' />";
        // Sent both after a saved score and when the score was not positive.
        callJavascript(didSaveScoreXml);
    }

    @Override
    public void onActionDataReceived(AveGenAction action, List<AveActionDescription> actionDescriptions)
    {
    }

    @Override
    public void setFactorScale(double factor)
    {
        super.setFactorScale(factor);
        if (scaleEnabled)
        {
            // Each call cancels the queued reveal and reposts it, so the web view returns 1000 ms
            // after the last change of a series; for example, calls at 0, 300 and 600 ms show it
            // at 1600 ms.
            handler2.removeCallbacks(showWebViewRunnable);
            renderSnapshot();
            handler2.postDelayed(showWebViewRunnable, 1000);
        }
    }

    public void renderSnapshot()
    {
        // Captures only once the first fade-in is done and no capture is already active.
        if (!rendering && animationEnded)
        {
            rendering = true;
            try
            {
                // The previous bitmap is passed in. An OutOfMemoryError leaves the snapshot
                // unshown, and rendering stays set until showWebViewRunnable clears it.
                snapshot = this.captureBitmap(this.snapshot);
                this.imageView.setImageBitmap(this.snapshot);
                updateVisibility();
            }
            catch (OutOfMemoryError e1)
            {
                e1.printStackTrace();
            }

        }
    }

    public void updateVisibility()
    {
        // Puts the snapshot overlay on top and hides the web view. It attaches the overlay if
        // detached, reveals it if hidden, creates it if missing, or restarts its reveal if both
        // views were showing.
        if (this.imageView != null && this.imageView.getParent() == null)
        {
            this.imageView.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.INVISIBLE);
            addView(this.imageView);
        }
        else if (this.imageView != null && this.imageView.getParent() != null && this.imageView.getVisibility() == View.INVISIBLE)
        {
            this.imageView.setVisibilityWithAnimation(View.VISIBLE, 0);
            this.webView.setVisibility(View.INVISIBLE);
        }
        else if (this.imageView == null)
        {
            createImageView();
            addView(this.imageView);
            this.webView.setVisibility(View.INVISIBLE);
        }
        else if (this.imageView != null && this.imageView.getParent() != null && this.imageView.getVisibility() == View.VISIBLE && this.webView.getVisibility() == View.VISIBLE)
        {
            this.imageView.cancelAnimations();
            this.imageView.setVisibility(View.INVISIBLE);
            this.imageView.setVisibilityWithAnimation(View.VISIBLE, 0);
            this.webView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationStart(Animation aniomation)
    {
        super.onAnimationStart(aniomation);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        super.onAnimationEnd(animation);
        // Only the page fade-in counts; other animations reported here do not enable snapshots.
        if (animation.equals(LEWebView.this.fadeInAnimation2))
            animationEnded = true;
    }
}
