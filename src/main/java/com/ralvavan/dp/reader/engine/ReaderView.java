/*
 * Presents an AVE document as a pager of articles and routes navigation requests (by article and
 * page, spread page, scene, anchor, layout element or reader location) into a direct pager scroll,
 * a faded jump, or a PagerAnimationFrame transition that covers distant targets. Work that needs a
 * built page is parked in maps keyed by Point(article, page) or by article index.
 * onLayoutElementsCreated and onLayoutElementsLoaded drain those entries once the matching
 * container reports its elements. The reader counts as started only after the pager first settles
 * in isAtIndex, and until then animated requests run as immediate ones. Orientation is held during
 * swipes and fullscreen zooms, then recomputed from the document's available layouts, and
 * fullscreen display zooms a captured bitmap of an element over the view before and after its
 * activity.
 */
package com.ralvavan.dp.reader.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.cache.DocumentCache;
import com.ralvavan.dp.reader.cache.ReaderBitmapCache;
import com.ralvavan.dp.reader.cache.ReaderStateManager;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectorListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.NavigationAnimation;
import com.ralvavan.dp.reader.engine.navigation.PageChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.engine.navigation.StatefulComponent;
import com.ralvavan.dp.reader.engine.navigation.SwipeDirection;
import com.ralvavan.dp.reader.engine.navigation.overlay.ProgressBarFactory;
import com.ralvavan.dp.reader.engine.search.SearchEngine;
import com.ralvavan.dp.reader.gallery.GalleryManager;
import com.ralvavan.dp.reader.layoutelements.FullscreenLEActivity;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGroups;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.events.MediaListener;
import com.ralvavan.dp.reader.layoutelements.events.SubLayoutListener;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.tile.ImageTileManager;
import com.ralvavan.dp.reader.layoutelements.map.LEMapCameraPosition;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfTileCache;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupView;
import com.ralvavan.dp.reader.layoutelements.slice.LESlice;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;
import com.ralvavan.dp.reader.services.rendering.RenderingService;
import com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.ReaderPagerAdapter;
import com.ralvavan.dp.reader.widget.pager.scroll.ScrollMode;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.support.IntentSupport;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A ReaderView is the Top View of an AVEDocument. It deals with the pages, content, interaction, ...
 */
@SuppressLint("ViewConstructor")
public class ReaderView extends ReaderViewAbs implements LayoutContainer.LayoutContainerListener, FullscreenLEActivity.FullscreenListener,
        LESlice.SliceListener, PropertyChangeListener, AnimationMultiple.AnimationMultipleListener, DialogUtils.SimpleQuestionListener, PagerLayout.SwipeListener,
        PhysicsEventListener {

    /**
     * Callback fired when the page shown by the reader has finished loading its layout elements.
     * Registrations live in pageLoadedListeners, keyed either by (article, 0) for one-shot page
     * listeners or by (-1, -1) for global listeners that stay registered.
     */
    public interface PageLoadedListener {

        /**
         * Receives the loaded container and the article index current at notification time, read
         * again from the pager rather than taken from the container's model.
         */
        void currentPageLoaded(LayoutContainer layoutContainer, int articleIndex);
    }

    /**
     * Tracks one PagerAnimationFrame transition. Touch is disabled while it runs, and the frame is
     * removed and touch re-enabled when it ends. If the target page finishes loading before the
     * animation ends, onLayoutElementsLoaded only sets pendingPageLoaded, and the end handler
     * performs the deferred page-loaded notification instead.
     */
    class PagerAnimationListener implements Animation.AnimationListener {

        /**
         * Read by onLayoutElementsLoaded to decide whether page-loaded listeners may be notified
         * at once or must wait for the end handler.
         */
        public boolean animationEnded = false;
        /**
         * Set when the current page loaded while the frame was still animating; consumed in the
         * posted end handler.
         */
        public boolean pendingPageLoaded = false;
        /**
         * The overlay frame this listener belongs to; it is removed from the reader view when the
         * animation ends.
         */
        public PagerAnimationFrame frame;

        public PagerAnimationListener(PagerAnimationFrame frame) {
            this.frame = frame;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Touch stays disabled for the whole transition so no gesture reaches the pager while
            // it is being scrolled under the frame; the posted end handler re-enables it.
            EventWellLayout.getInstance(activity).disableTouch();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The cleanup is posted to the handler rather than run inside the animation callback,
            // so removing the frame and notifying listeners happen on a later message.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    animationEnded = true;
                    removeView(frame);
                    // The field is cleared only if it still points to this listener, because a
                    // newer navigation may already have installed its own listener, which must
                    // survive for its own page-loaded handling.
                    if (pageAnimationListener == PagerAnimationListener.this) {
                        pageAnimationListener = null;
                    }
                    if (pendingPageLoaded) {
                        takePageLoadedListenersAndNotify(getCurrentLayoutContainer());
                    }

                    EventWellLayout.getInstance(activity).enableTouch();
                }
            });
        }
    }

    /**
     * Animated flag of the most recent goToSpreadPage call, reused by runPendingAnimation when a
     * queued container scroll finally runs after the page has been created.
     */
    private boolean pendingAnimationFlag;

    /**
     * Shared navigator taken from ReadingMotionNavigator.getInstance(); the constructor registers
     * this view as its event listener, and the setter can swap it afterwards.
     */
    private ReadingMotionNavigator readingMotionNavigator;

    /**
     * Created with this view and set as the action listener on every layout element reported by
     * onLayoutElementsCreated; handleActivityResult also routes restored actions through it.
     */
    private final AveActionController actionController;

    private final Activity activity;
    /**
     * Obtained from SafeHandler; used for the posted animation cleanup, the fade fallback timeout,
     * marker dispatch into sublayouts and the delayed scene zoom.
     */
    private final Handler handler;

    /**
     * Shared EventWellLayout instance, added as a child beneath the article pager and fed the
     * pager's own event well as a receiver.
     */
    private EventWellLayout eventWell;

    /**
     * Top-level pager holding one component per article; its current page number is what
     * getCurrentArticleIndex returns.
     */
    Pager pagerArticles;

    /**
     * Adapter built from the document; this view listens to it for page changes and swipes in the
     * same way as to the pager itself.
     */
    private ReaderPagerAdapter pagerAdapter;

    static {
        // Loads the native library once when the class is first initialised, before any reader
        // instance exists.
        System.loadLibrary("fpdfembedsdk");
        // Sets a global engine flag when the device model string contains the given text; the
        // check runs once per process.
        EngineFlags.isArc7HD = Build.MODEL.contains("arc 7HD");
    }

    /**
     * Builds the reader in a fixed order: caches and listeners first, then the gallery and
     * optional rendering service, then the requested orientation, and last the pager and fade
     * animations. The context must be an Activity, because it is cast to one immediately and that
     * cast throws otherwise.
     */
    public ReaderView(Context context, AVEDocument doc) {
        super(context, doc);
        // Drops any bitmap cache instance left by a previous reader before initDiskCache2 asks
        // BitmapCache for an instance again to attach the disk cache.
        BitmapCache.releaseInstance();

        // Throws ClassCastException when the reader is constructed with a non-Activity context.
        this.activity = (Activity)this.getContext();
        handler = SafeHandler.getInstance().createHandler();

        actionController = new AveActionController(this);
        readingMotionNavigator = ReadingMotionNavigator.getInstance();
        readingMotionNavigator.addEventListener(this);
        globalListener = new ReaderGlobalListener();
        readerStarted = false;
        popupView = null;
        orientationLocked = false;

        // The maps are created here because the fields are final; they hold pending markers,
        // scenes, container scrolls and page-loaded listeners until the matching page reports its
        // elements.
        markers = new HashMap<>();
        pendingScenes = new HashMap<>();
        pendingListeners = new HashMap<>();
        pageLoadedListeners = new HashMap<>();

        // Creates the .cache directory under the document path and registers it with BitmapCache,
        // before any page can be rendered.
        initDiskCache2();

        bitmapCache = ReaderBitmapCache.getInstance(context);

        // The bitmap cache is linked to the reader settings only when the menu bar contains item
        // 2; propertyChange repeats the same check before pushing updated settings.
        if (hasMenuBarItem()) {
            bitmapCache.setSettings(document.getReaderSettings());
            document.getReaderSettings().addPropertyChangeListener(this);
        }

        // Registers this view for four listener types through the dispatch manager; destroy does
        // not remove these registrations one by one but releases the whole
        // DispatchListenersManager instance.
        DispatchListenersManager.getInstance().addListener(LayoutContainer.LayoutContainerListener.class, this);

        DispatchListenersManager.getInstance().addListener(PhysicsEventListener.class, this);

        DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.FullscreenListener.class, this);

        DispatchListenersManager.getInstance().addListener(LESlice.SliceListener.class, this);

        GalleryManager.init(this.activity, document.getGallery());

        Point displaySize = DeviceUtils.getDisplaySize(getContext());

        // The rendering service is initialised only when the longer display side exceeds 1280
        // pixels: a 1920x1200 screen qualifies, a 1280x800 screen does not.
        if (Math.max(displaySize.x, displaySize.y) > 1280) {
            RenderingService.getInstance().init(context, doc);
        }

        // Applies the document-derived orientation at once; restoreOrientation reapplies it after
        // swipes and fullscreen zooms.
        setOrientationForDocument(activity, document);

        // The pager must exist before any navigation call, since nearly every method reads the
        // current article and container through pagerArticles.
        setupPager();
        setupAnimations();
    }

    /**
     * True when the document's menu bar contains item 2; gates both the initial settings link and
     * later settings updates to the bitmap cache.
     */
    public boolean hasMenuBarItem() {
        return document.getMenuBar().containsItem(2);
    }

    /**
     * Builds the adapter and the article pager from the document's navigation, paging and
     * reading-direction settings, then stacks the shared event well and the pager as children of
     * this view.
     */
    protected void setupPager() {
        // With fade transitions the view starts invisible; showFadeIn, called at the end of
        // onLayoutElementsLoaded, reveals it with the fade-in once a page has loaded.
        if (document.hasFadeTransitionEnable()) {
            setVisibility(INVISIBLE);
        }

        pagerAdapter = new ReaderPagerAdapter(document);
        pagerAdapter.addPageChangeListener(this);
        pagerAdapter.addSwipeListener(this);

        // When swiping is disabled the pager is given navigation mode NONE instead of the
        // document's article navigation.
        pagerArticles = new Pager(activity, document.isSwipeEnabled() ? document.getArticleNavigation() : AVEDocument.NavigationModeType.NONE);
        pagerArticles.addPageChangeListener(this);
        pagerArticles.addSwipeListener(this);
        if (document.isSwipeEnabled()) {
            // Elastic overscroll is only configured when swiping is enabled.
            pagerArticles.setOverScrollMode(ScrollMode.Behavior.ELLASTIC);
        }

        pagerArticles.setPagerType(PagerType.PagerArticle);

        pagerArticles.setForceClearEventWell(true);

        pagerArticles.setOrientation(LinearLayout.HORIZONTAL);

        // A paging mode of 1 turns pager paging off; setPagingEnabled can change it later.
        if (document.getPagingMode() == 1)
            pagerArticles.setPagingEnabled(false);

        // Right-to-left documents invert the reading order and force the pager to snap in the end
        // direction; left-to-right documents only clear the inversion.
        if (!document.isRightToLeftMode()) {
            pagerArticles.setInversedReading(false);
        }
        else {
            pagerArticles.setInversedReading(true);
            pagerArticles.setForceSnapEndDirection(true);
        }

        // Margin between pager views, 12 dp converted to pixels for the current display density.
        pagerArticles.setMarginViews(Pixels.convertDipsToPixels(getContext(), 12));

        pagerArticles.setAdapter(pagerAdapter, false);

        // The event well is a shared instance and may still be attached to a previous parent. A
        // view can have only one parent, so addView would throw IllegalStateException if it were
        // not detached first.
        eventWell = EventWellLayout.getInstance(activity);
        if (eventWell.getParent() != null) {
            ((ViewGroup)eventWell.getParent()).removeView(eventWell);
        }

        eventWell.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Gestures reaching the event well are forwarded to the pager's own event well.
        eventWell.addEventReceiver(pagerArticles.getPagerLayoutEventWell());
        // Added before the pager, so it sits beneath it in drawing order; children added later are
        // drawn on top.
        addView(eventWell);

        addView(pagerArticles);

    }

    /**
     * Both fades last 200 ms: fade-in decelerates and fade-out accelerates. They are shared
     * instances, so runWithFade replaces the fade-out listener on each use.
     */
    protected void setupAnimations() {
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(200);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Removes the shared event well from this view and returns it so the caller can attach it
     * elsewhere; the eventWell field still refers to it afterwards.
     */
    public EventWellLayout detachEventWell() {
        removeView(eventWell);
        return eventWell;
    }

    /**
     * The listener is always stored, but it is added to the navigator only if guided navigation is
     * active at the time of this call; turning guided navigation on later does not register it
     * here.
     */
    public void setOnReadingMotionNavigationListener(ReadingMotionListener readingMotionListener) {
        this.readingMotionListener = readingMotionListener;
        if (document.getReaderSettings().isGuidedNavigationActivated()) {
            readingMotionNavigator.addListener(this.readingMotionListener);
        }
    }

    /**
     * Same rule as the non-reflow setter: stored always, registered with the navigator only when
     * guided navigation is active now.
     */
    public void setOnReadingMotionNavigationListenerReflow(ReadingMotionListener readingMotionListener) {
        this.readingMotionReflowListener = readingMotionListener;
        if (document.getReaderSettings().isGuidedNavigationActivated()) {
            readingMotionNavigator.addReflowListener(readingMotionReflowListener);
        }
    }

    /**
     * Only stored; isAtIndex attaches it to the current container's reading motion detector each
     * time the pager settles while guided navigation is active.
     */
    public void setOnReadingMotionDetectorListener(ReadingMotionDetectorListener readingMotionDetectorListener) {
        this.readingMotionDetectorListener = readingMotionDetectorListener;
    }

    /**
     * Get the AveActionController of the ReaderView
     *
     * @return the AveActionController of the ReaderView
     */
    public AveActionController getAveActionController() {
        return actionController;
    }

    public ReadingMotionNavigator getReadingMotionNavigator() {
        return readingMotionNavigator;
    }

    /**
     * Swapping the navigator does not move listeners already registered on the old one, including
     * this view's event listener added in the constructor.
     */
    public void setReadingMotionNavigator(ReadingMotionNavigator readingMotionNavigator) {
        this.readingMotionNavigator = readingMotionNavigator;
    }

    /**
     * Find a LayoutElement from an ID.
     *
     * @param ID
     *                the ID of the LE
     * @param layoutElements
     *                the list where to search the LE
     * @return a LE with its ID equals to ID, null otherwise
     */
    public LayoutElement<?> findLayoutElementById(String ID, List<LayoutElement<?>> layoutElements) {
        // Searches depth first and skips null entries. An element whose own ID matches is not
        // searched inside; otherwise only visible sublayouts with a current container are
        // descended into. The loop does not stop on a match, so when several elements match, the
        // last one in list order wins. An empty list or no match returns null.
        LayoutElement<?> return_layoutElement = null;
        for (LayoutElement<?> tmpLE : layoutElements) {

            if (tmpLE != null) {
                if (tmpLE.getLayoutElementDescription().getID() != null && tmpLE.getLayoutElementDescription().getID().equals(ID)) {
                    return_layoutElement = tmpLE;
                } else if (tmpLE instanceof LESubLayout && tmpLE.getVisibility() == View.VISIBLE) {
                    LayoutContainer tempLayout = ((LESubLayout)tmpLE).getCurrentLayoutContainer();
                    if (tempLayout != null) {
                        tmpLE = findLayoutElementById(ID, tempLayout.getLayoutElements());
                        if (tmpLE != null) {
                            return_layoutElement = tmpLE;
                        }
                    }
                }
            }
        }
        return return_layoutElement;
    }

    /**
     * Find a LayoutElement by group.
     *
     * @param group
     *                the group to look for
     * @param layoutElements
     *                the list where to search
     * @return a list of LE containing group in their groups
     */
    public List<LayoutElement<?>> findLayoutElementsByGroup(String group, List<LayoutElement<?>> layoutElements) {
        // Walks each element's group IDs; the contains check keeps an element from being added
        // twice when it lists the same group more than once. Sublayouts are descended into
        // whatever their visibility, and their results are appended without that check.
        List<LayoutElement<?>> return_layoutElements = new ArrayList<>();
        for (LayoutElement<?> tmpLE : layoutElements) {

            for (String tempGroup : tmpLE.getLayoutElementDescription().getGroupsIDs()) {
                if (tempGroup.equals(group) && !return_layoutElements.contains(tmpLE)) {
                    return_layoutElements.add(tmpLE);
                }

            }

            if (tmpLE instanceof LESubLayout) {
                LayoutContainer tempLayout = ((LESubLayout)tmpLE).getCurrentLayoutContainer();
                if (tempLayout != null)
                    return_layoutElements.addAll(findLayoutElementsByGroup(group, tempLayout.getLayoutElements()));
            }

        }

        return return_layoutElements;
    }

    /**
     * Find a LayoutElement by channel.
     *
     * @param channel
     *                the channel to look for
     * @param layoutElements
     *                the list where to search
     * @return a list of LE with a channel matching channel.
     */
    public List<LayoutElement<?>> findLayoutElementsByChannel(int channel, List<LayoutElement<?>> layoutElements) {
        // Collects every element whose channel equals the argument, then appends matches from the
        // current container of each sublayout, visible or not. Order is list order with nested
        // results following their sublayout.
        List<LayoutElement<?>> return_layoutElements = new ArrayList<>();
        for (LayoutElement<?> tmpLE : layoutElements) {

            if (tmpLE.getLayoutElementDescription().getChannel() == channel) {
                return_layoutElements.add(tmpLE);
            }

            if (tmpLE instanceof LESubLayout) {
                LayoutContainer tempLayout = ((LESubLayout)tmpLE).getCurrentLayoutContainer();
                if (tempLayout != null)
                    return_layoutElements.addAll(findLayoutElementsByChannel(channel, tempLayout.getLayoutElements()));
            }

        }

        return return_layoutElements;
    }

    /**
     * Returns the associated AVEDocument.
     *
     * @return the associated AVEDocument
     */
    public AVEDocument getAVEDocument() {
        return this.document;
    }

    /**
     * Get the GlobalListener
     *
     * @return the ReaderGlobalListener
     */
    public ReaderGlobalListener getGlobalListener() {
        return globalListener;
    }

    /**
     * Tells the ReaderView to go to the previous Article. If first on stack, doesn't do anything.
     */
    public void goToPreviousArticle() {
        // Page index -1 means the article start. From article 0 the target becomes -1, which the
        // bounds check in goToPageInArticle rejects, so nothing happens.
        goToPage(getCurrentArticleIndex() - 1, -1);
    }

    /**
     * Tells the ReaderView to go to the next Article. If last on stack, doesn't do anything.
     */
    public void goToNextArticle() {
        // Past the last article the index equals the article count and is rejected by the bounds
        // check.
        goToPage(getCurrentArticleIndex() + 1, -1);
    }

    /**
     * Tells the ReaderView to go to the page pageIndex in the Article articleIndex.<br/>
     *
     * @param articleIndex
     *                the article index to go. Corresponds to the index of the AVEDocument's Article
     * @param pageIndex
     *                the page index of the articles to go. Corresponds to the index of the Article's Page
     */
    public void goToPage(final int articleIndex, final int pageIndex) {
        // Always requests animation; goToPageInArticle still downgrades it before the reader has
        // started.
        this.goToPageInArticle(articleIndex, pageIndex, true);
    }

    /**
     * Tells the ReaderView to go to the page pageIndex in the Article articleIndex.
     *
     * @param articleIndex
     *                the article index to go. Corresponds to the index of the AVEDocument's Article
     * @param pageIndex
     *                the page index of the articles to go. Corresponds to the index of the Article's Page
     * @param animated
     *                true if should use smooth scrolling, false if should scroll immediately
     */
    public void goToPageInArticle(final int articleIndex, final int pageIndex, boolean animated) {

        // Out-of-range articles are ignored silently; page indexes are not range-checked here.
        if (articleIndex < 0 || articleIndex >= document.getArticles().size()) {
            return;
        }

        // Before the first isAtIndex call there is no settled page to animate from, so requests
        // become immediate.
        if (!readerStarted && animated) {
            animated = false;
        }

        final int currentArticleIndex = getCurrentArticleIndex();
        final int currentPageIndex = getCurrentPageIndex();

        // The target article's component may not exist yet; biggestPage then falls back to the
        // requested page index.
        StatefulComponent component = pagerArticles.getComponentAt(articleIndex);
        Pager pager = component != null ? component.getPager() : null;

        final int biggestPage;
        if (pager != null) {
            biggestPage = pager.getCurrentPage();
        }
        else
            biggestPage = pageIndex;

        // Smooth scrolling is used only for near targets. Moving from article 2 to article 3 with
        // page -1 while article 3 has no component gives biggestPage -1, equal to pageIndex, with
        // an article distance of 1, so it animates. Moving from article 2 to article 5 fails both
        // clauses and takes the frame route.
        boolean mustAnimate = animated && (articleIndex == currentArticleIndex && Math.abs(currentPageIndex - biggestPage) < 2 || pageIndex == biggestPage
                && Math.abs(currentArticleIndex - articleIndex) < 2);

        // Far or non-animated requests: once started, a PagerAnimationFrame covers the view and
        // the real scroll happens under it when its animation starts; before start the jump is
        // made directly.
        if (!mustAnimate) {
            if (readerStarted) {
                // Needs a current container to read its page index in the spread, so this path
                // assumes the pager has settled at least once.
                pageAnimationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticleIndex, currentPageIndex, getCurrentLayoutContainer().getCurrentPageIndexInSpread(), articleIndex, pageIndex, -1);
                addView(pageAnimationFrame);
                pageAnimationListener = new PagerAnimationListener(pageAnimationFrame) {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);

                        // The article pager is moved first, then the page or article call finishes
                        // the move; a page index of -1 selects the article start.
                        pagerArticles.scrollToPage(articleIndex, pageIndex);
                        if (pageIndex != -1) {
                            goToPageWithPager(articleIndex, pageIndex, false);
                        }
                        else {
                            goToArticle(articleIndex, false);
                        }
                    }
                };
                pageAnimationFrame.setAnimationListener(pageAnimationListener);
            }
            else {
                if (pageIndex != -1) {
                    goToPageWithPager(articleIndex, pageIndex, false);
                }
                else {
                    goToArticle(articleIndex, false);
                }
            }
        }
        else {
            // Adjacent targets: within the current article only the page changes, otherwise the
            // pager scrolls to the article start or to the given page.
            if (articleIndex == currentArticleIndex) {
                goToPageInCurrentArticle(pageIndex, true);
            }
            else {
                if (pageIndex < 0) {
                    goToArticle(articleIndex, true);
                }
                else {
                    goToPageWithPager(articleIndex, pageIndex, true);
                }
            }
        }
    }

    /**
     * Tells the ReaderView to go to the page articleIndex and to apply the list of specified ReadingMotions.
     *
     * @param sceneId
     *                The ID of the scene we want to zoom at the end of the animation.
     * @param articleIndex
     *                the page index of the articles to go
     * @param readingMotions
     *                an array of ReadingMotions
     */
    public void goToSceneWithReadingMotions(String sceneId, int articleIndex, List<ReadingMotion> readingMotions) {
        // The navigation request is issued first and the motions are handed to the navigator
        // immediately, without waiting for the target page to load.
        goToPage(articleIndex, -1);

        getReadingMotionNavigator().navigateWithMotions(sceneId, readingMotions);
    }

    /**
     * goToScene : goes to the desired scene (if it concerns the current page) or Spread.
     *
     * @param sceneId
     *                The ID of the scene we want to zoom at the end of the animation.
     * @param animated
     *                true to animate the move, false otherwise.
     * @param fromMarker
     *                true if coming from a go to marker Action, false otherwise.
     */
    public void goToScene(String sceneId, boolean animated, boolean fromMarker) {
        // Unknown scene IDs give null and nothing happens; a scene entry that is not a Spread
        // makes the cast throw.
        Spread spread = (Spread)getAVEDocument().getScenes().get(sceneId);
        if (spread != null) {
            Constants.Rect pageRect = new Constants.Rect();

            // Finds which page of the spread intersects the scene rect. Page rects are in
            // fractions of the spread size, and the origin advances by the previous page's width
            // before each size is set, so with two pages each half the spread width the second
            // rect starts half a width after the first.
            int spreadPageIndex = 0;
            for (boolean found = false; spreadPageIndex < spread.getPages().size() && !found; ++spreadPageIndex) {
                Page page = (Page)spread.getPages().get(spreadPageIndex);
                pageRect.origin.x += pageRect.size.width;
                pageRect.size.height = page.getSize().height / spread.getSize().height;
                pageRect.size.width = page.getSize().width / spread.getSize().width;

                found = pageRect.isIntersect((Constants.Rect)getAVEDocument().getSceneRect().get(sceneId));
            }

            // The loop increments after the found test, so the index ends one past the match: a
            // match on page 0 leaves 1, and the decrement restores 0. With no match the loop ends
            // at the page count and the decrement selects the last page.
            spreadPageIndex--;

            // Remembered for applyPendingScene, which only zooms in landscape when this flag is
            // set.
            pendingSpreadFlag = animated;

            if (spread != null) {
                int spreadIndex = spread.getArticleIndex();
                // In another article the scene is parked under that article's index and the reader
                // navigates there; applyPendingScene zooms once that article's elements load.
                // fromMarker is passed as the animated argument of goToSpreadPage.
                if (spreadIndex != selectedArticleIndex) {
                    pendingArticleScroll = true;
                    pendingScenes.put(spreadIndex, sceneId);

                    goToSpreadPage(spreadIndex, spread.getIndexInArticle(), spreadPageIndex, null, fromMarker);

                }
                else if (!getCurrentLayoutContainer().isLoaded()) {
                    pendingArticleScroll = true;
                    pendingScenes.put(spreadIndex, sceneId);
                }
                else if (!pendingSpreadFlag && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // do nothing.
                }
                else {
                    // The zoom only happens when the current container shows a Spread.
                    if (getCurrentLayoutContainer().getPageModel() instanceof Spread) {
                        getReadingMotionNavigator().navigateToRect(sceneId, (Constants.Rect)getAVEDocument().getSceneRect().get(sceneId));
                    }
                }

            }
        }
    }

    /**
     * Chooses among a direct jump, a page scroll in the current article, a container scroll inside
     * the current spread, an article scroll to an adjacent article, or a frame transition. If the
     * target is a plain Page, or the pager or spread is not ready, it falls back to
     * goToPageInArticle treating spreadIndex as a page index.
     */
    public void goToSpreadPage(int articleIndex, int spreadIndex, final int pageIndex, final AnimationMultiple.AnimationMultipleListener animListener, boolean animated) {
        if (!readerStarted && animated) {
            animated = false;
        }

        final Spread spread;

        // getPage returns a Page; a plain Page fails the cast and is handled as an ordinary page
        // request.
        try {
            spread = (Spread)((Article)this.document.getArticles().get(articleIndex)).getPage(getContext(), spreadIndex);
        }
        catch (ClassCastException e) {
            Log.d("ReaderView", "goToPageInSpreadInArticle called on a Page instead of a spread.");
            goToPageInArticle(articleIndex, spreadIndex, animated);
            return;
        }

        if (null == spread || null == spread.getPages() || null == pagerArticles || null == pagerArticles.getCurrentLayoutPager() || getCurrentLayoutContainer() == null) {
            Log.d("ReaderView", "goToPageInSpreadInArticle called while in wrong state or bad spread");

            goToPageInArticle(articleIndex, spreadIndex, animated);
            return;
        }

        final int currentArticleIndex = getCurrentArticleIndex();
        final int currentPageIndex = getCurrentPageIndex();
        final int currentPageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
        final int spreadMax = spread.getPages().size();
        final boolean inPortrait = DeviceUtils.isInPortrait(getContext());

        // Stored so runPendingAnimation can replay the queued container scroll with the same
        // animation choice.
        pendingAnimationFlag = animated;

        if (!animated) {
            goToSpreadPageWithListener(articleIndex, spreadIndex, pageIndex, animListener);
        }
        else if (articleIndex == currentArticleIndex && spreadIndex != currentPageIndex) {
            goToPageInCurrentArticle(spreadIndex, true);
        }
        else {
            // Already on the target spread: only the container scrolls to the page inside it.
            if (articleIndex == currentArticleIndex && spreadIndex == currentPageIndex) {
                scrollContainerToPage(pageIndex, articleIndex, animListener, true);
            }
            else {
                // In portrait an adjacent article whose target page is at the opposite end of the
                // spread from the current one is reached by scrolling to the article. For a 2-page
                // spread, standing on page 1 of article 4 and targeting page 0 of article 5 gives
                // goToArticle(5, true).
                if (inPortrait && Math.abs(articleIndex - currentArticleIndex) < 2 && (0 == pageIndex && currentPageIndexInSpread == spreadMax - 1
                        || pageIndex == spreadMax - 1 && currentPageIndexInSpread == 0)) {
                    goToArticle(articleIndex, true);
                }
                else {
                    // Outside portrait, adjacent articles are always reached by an animated
                    // article scroll.
                    if (!inPortrait && Math.abs(articleIndex - currentArticleIndex) < 2) {
                        goToArticle(articleIndex, true);
                    }
                    else {
                        // Distant target: at animation start a null-listener entry for (article,
                        // pageIndex) is queued and pendingMarkerScroll set, so
                        // onLayoutElementsCreated later scrolls the new container to pageIndex
                        // through runPendingAnimation.
                        pageAnimationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticleIndex, currentPageIndex, currentPageIndexInSpread, articleIndex,
                            spreadIndex, pageIndex);
                        addView(pageAnimationFrame);
                        pageAnimationListener = new PagerAnimationListener(pageAnimationFrame) {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                super.onAnimationStart(animation);
                                pendingMarkerScroll = true;
                                pendingListeners.put(new Point(articleIndex, pageIndex), null);
                                pagerArticles.scrollToPage(articleIndex, spreadIndex);
                            }
                        };
                        pageAnimationFrame.setAnimationListener(pageAnimationListener);
                    }
                }
            }
        }
    }

    /**
     * Non-animated spread navigation. A spread index of -1 jumps to the article start; otherwise
     * another article is reached with a direction, and the current article either scrolls its
     * container now or queues the scroll.
     */
    public void goToSpreadPageWithListener(int articleIndex, int spreadIndex, final int pageIndex, AnimationMultiple.AnimationMultipleListener animListener) {
        final int currentArticleIndex = getCurrentArticleIndex();
        if (spreadIndex != -1) {
            if (articleIndex != getCurrentArticleIndex()) {
                // A page index of 1 selects RIGHT; every other value selects LEFT.
                SwipeDirection dir = SwipeDirection.LEFT;
                if (pageIndex == 1) {
                    dir = SwipeDirection.RIGHT;
                }
                goToPageWithDirection(articleIndex, spreadIndex, dir);
            }
            else {
                // The container is scrolled immediately only when the current article's container
                // exists and has loaded; otherwise the scroll is queued.
                if (articleIndex != getCurrentArticleIndex() || pagerArticles.getComponentAt(currentArticleIndex).getLayoutContainer() != null
                        && pagerArticles.getComponentAt(currentArticleIndex).getLayoutContainer().isLoaded()) {
                    scrollContainerToPage(pageIndex, currentArticleIndex, null, false);
                }
                else {
                    // Queued with a null animation listener; onLayoutElementsCreated runs it
                    // through runPendingAnimation once this article's elements exist.
                    pendingMarkerScroll = true;
                    pendingListeners.put(new Point(articleIndex, pageIndex), null);
                }
            }
        }
        else {
            goToArticle(articleIndex, false);
        }
    }

    /**
     * Ignored unless the article is the current one, so a queued scroll never moves a container
     * that is no longer displayed.
     */
    private void scrollContainerToPage(int pageIndex, int articleIndex, AnimationMultiple.AnimationMultipleListener animListener, boolean animated) {
        if (articleIndex != getCurrentArticleIndex()) {
            return;
        }

        pagerArticles.getComponentAt(articleIndex).getLayoutContainer().scrollToPage(pageIndex, animListener, animated);
    }

    /**
     * When already on the requested page, page selection is reported again and the view faded in,
     * so callers still get a selection event and a fade-hidden view becomes visible.
     */
    private void goToPageWithPager(final int articleIndex, final int pageIndex, boolean animated) {

        final int currentArticleIndex = this.getCurrentArticleIndex();
        final int currentPageIndex = this.getCurrentPageIndex();

        if (currentArticleIndex == articleIndex && currentPageIndex == pageIndex) {
            LayoutContainer oldContainerUsed = pagerArticles.getComponentAt(currentArticleIndex).getLayoutContainer();
            globalListener.onPageSelected(oldContainerUsed, articleIndex, pageIndex);
            showFadeIn();
            return;
        }

        // Touch stays off until the pager settles; isAtIndex re-enables it unless reading motions
        // are running.
        EventWellLayout.getInstance(activity).disableTouch();

        // Immediate jumps are wrapped in runWithFade, so with fade transitions the move happens
        // while the view is hidden.
        if (!animated) {
            runWithFade(new Runnable() {
                @Override
                public void run() {
                    pagerArticles.scrollToPage(articleIndex, pageIndex);
                }
            });
        }
        else if (currentArticleIndex == articleIndex && Math.abs(currentPageIndex - pageIndex) < 2 || Math.abs(currentArticleIndex - articleIndex) < 2) {
            pagerArticles.scrollToPage(articleIndex, pageIndex);
        }
        else {
            // Far targets get a frame transition with the scroll performed at its start.
            pageAnimationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticleIndex, currentPageIndex, getCurrentLayoutContainer().getCurrentPageIndexInSpread(),
                articleIndex, pageIndex, -1);
            addView(pageAnimationFrame);
            pageAnimationListener = new PagerAnimationListener(pageAnimationFrame) {
                @Override
                public void onAnimationStart(Animation animation) {
                    super.onAnimationStart(animation);
                    pagerArticles.scrollToPage(articleIndex, pageIndex);
                }
            };
            pageAnimationFrame.setAnimationListener(pageAnimationListener);
        }
    }

    /**
     * Direction-aware jump used by goToSpreadPageWithListener; it always goes through runWithFade
     * and never uses a frame.
     */
    private void goToPageWithDirection(final int articleIndex, final int pageIndex, final SwipeDirection direction) {

        final int currentArticleIndex = this.getCurrentArticleIndex();
        final int currentPageIndex = this.getCurrentPageIndex();

        if (currentArticleIndex == articleIndex && currentPageIndex == pageIndex) {
            LayoutContainer oldContainerUsed = pagerArticles.getComponentAt(currentArticleIndex).getLayoutContainer();
            globalListener.onPageSelected(oldContainerUsed, articleIndex, pageIndex);
            showFadeIn();
            return;
        }

        EventWellLayout.getInstance(activity).disableTouch();

        runWithFade(new Runnable() {
            @Override
            public void run() {
                pagerArticles.scrollToPage(articleIndex, pageIndex, direction);
            }
        });

    }

    /**
     * Jumps to the start of an article: immediate with fade, smooth for adjacent articles, or
     * through a frame for articles two or more away. Already being at page 0 of that article only
     * re-reports the selection.
     */
    private void goToArticle(final int articleIndex, boolean animated) {

        final int currentArticleIndex = this.getCurrentArticleIndex();
        final int currentPageIndex = this.getCurrentPageIndex();

        // Page 0 of the requested article counts as already there, matching the article-start
        // target used below.
        if (currentArticleIndex == articleIndex && currentPageIndex == 0) {
            LayoutContainer oldContainerUsed = pagerArticles.getComponentAt(currentArticleIndex).getLayoutContainer();
            globalListener.onPageSelected(oldContainerUsed, articleIndex, 0);
            showFadeIn();
            return;
        }

        // jump to the page without reading motions
        this.readingMotionNavigator.stop();

        EventWellLayout.getInstance(activity).disableTouch();

        if (!animated) {
            runWithFade(new Runnable() {
                @Override
                public void run() {
                    pagerArticles.scrollToArticle(articleIndex, false);
                }
            });
        }
        else if (Math.abs(currentArticleIndex - articleIndex) < 2) {
            pagerArticles.scrollToArticle(articleIndex, true);
        }
        else {
            pageAnimationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticleIndex, currentPageIndex, getCurrentLayoutContainer().getCurrentPageIndexInSpread(),
                articleIndex, 0, -1);
            addView(pageAnimationFrame);
            pageAnimationListener = new PagerAnimationListener(pageAnimationFrame) {
                @Override
                public void onAnimationStart(Animation animation) {
                    super.onAnimationStart(animation);
                    pagerArticles.scrollToArticle(articleIndex, false);
                }
            };
            pageAnimationFrame.setAnimationListener(pageAnimationListener);
        }
    }

    /**
     * Scrolls to page in article currently shown on the reader.
     *
     * @param pageIndex
     *                index of the page in the article
     * @param animated
     *                true if the move has to be animated, false otherwise.
     */
    private void goToPageInCurrentArticle(int pageIndex, boolean animated) {

        // -1 is the article-start marker used by other callers and means no page, so nothing is
        // done.
        if (pageIndex == -1) {
            return;
        }

        final int currentArticleIndex = getCurrentArticleIndex();
        final int currentPageIndex = getCurrentPageIndex();

        // The non-animated path does not fade; touch is disabled only when the page actually
        // changes.
        if (!animated) {
            if (currentPageIndex == pageIndex) {
                LayoutContainer oldContainerUsed = pagerArticles.getComponentAt(currentArticleIndex).getLayoutContainer();
                globalListener.onPageSelected(oldContainerUsed, currentArticleIndex, pageIndex);
                showFadeIn();
            }
            else {
                EventWellLayout.getInstance(activity).disableTouch();
                pagerArticles.scrollToPageInCurrent(pageIndex, false);
            }
        }
        else {
            // A one-page move scrolls smoothly; longer moves cover the jump with a frame.
            if (Math.abs(currentPageIndex - pageIndex) < 2)
                pagerArticles.scrollToPageInCurrent(pageIndex, true);
            else {
                pageAnimationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticleIndex, currentPageIndex,
                    getCurrentLayoutContainer().getCurrentPageIndexInSpread(), currentArticleIndex, pageIndex, -1);
                addView(pageAnimationFrame);
                pageAnimationListener = new PagerAnimationListener(pageAnimationFrame) {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);
                        pagerArticles.scrollToPageInCurrent(pageIndex, false);
                    }
                };
                pageAnimationFrame.setAnimationListener(pageAnimationListener);
            }

        }
    }

    /**
     * Cancels the 3 s fallback posted by runWithFade, then fades in only if the view is invisible;
     * calls while visible do nothing beyond the cancel.
     */
    private void showFadeIn() {
        if (document.hasFadeTransitionEnable()) {
            handler.removeCallbacks(hideEventWellRunnable);

            if (getVisibility() == INVISIBLE) {
                setVisibility(VISIBLE);
                startAnimation(fadeInAnimation);
            }
        }
    }

    /**
     * With fade transitions on and the view visible, the action runs in the fade-out end callback,
     * after the view has become invisible. The 3 s post of hideEventWellRunnable calls showFadeIn
     * so the view is not left hidden if no page load follows. Without fades, or when already
     * invisible, the action runs at once.
     */
    private void runWithFade(final Runnable action) {
        if (!document.hasFadeTransitionEnable()) {
            action.run();
        }
        else {
            if (getVisibility() == VISIBLE) {
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(INVISIBLE);
                        action.run();
                    }
                });
                startAnimation(fadeOutAnimation);
                handler.postDelayed(hideEventWellRunnable, 3000);
            }
            else {
                action.run();
            }
        }
    }

    /**
     * getCurrentLayoutContainer: returns the current layout container.
     *
     * @return the layoutContainer used for the reading right now in the reader.
     */
    public LayoutContainer getCurrentLayoutContainer() {
        // Goes through the pager's current layout pager; most navigation code calls this and
        // expects a container to exist.
        return pagerArticles.getCurrentLayoutPager().getLayoutContainer();
    }

    /**
     * Returns articleIndex seeing.
     *
     * @return articleIndex seeing
     */
    @Override
    public int getCurrentArticleIndex() {
        // The article pager's current page number is the article index.
        return pagerArticles.getCurrentPage();
    }

    /**
     * Returns pageIndex seeing.
     *
     * @return pageIndex seeing
     */
    @Override
    public int getCurrentPageIndex() {
        // Returns 0 when the current article has no component or inner pager, so an unloaded
        // article reads the same as page 0.
        Pager fetchPager = null;
        StatefulComponent component = pagerArticles.getComponentAt(getCurrentArticleIndex());
        if (component != null) {
            fetchPager = component.getPager();
        }
        return fetchPager != null ? fetchPager.getCurrentPage() : 0;
    }

    public Pager getPagerArticles() {
        return pagerArticles;
    }

    /**
     * Clear all the caches used by the ReaderView
     */
    public void clearCaches() {
        // Clears the pager and several process-wide caches; persistReadingState can store state
        // before this.
        pagerArticles.clear();
        LayoutElementGroups.clear();
        DocumentCache.clear();
        ReaderStateManager.release();
    }

    /**
     * Stores the document cache and reading state before refreshing the pager.
     */
    public void persistReadingState() {
        DocumentCache.getInstance(getContext()).store(getAVEDocument().getDocumentPath());
        ReaderStateManager.saveState(this, getAVEDocument());
        pagerArticles.refresh();
    }

    public void clearImageTileCache() {
        ImageTileManager.getInstance().clear();
    }

    /**
     * Cleaning method to remove all things linked with the ReaderView.
     */
    public void destroy() {
        // Unregisters the global listener first, then tears down pager views and process-wide
        // singletons, so later calls on this view or those singletons need new instances.
        globalListener.unregister(this);

        pagerArticles.releaseResources();
        pagerArticles.releaseResources();

        // Recycles the pager positions -1, 1 and 0 before the views are removed.
        pagerArticles.recycleAt(-1);
        pagerArticles.recycleAt(1);
        pagerArticles.recycleAt(0);

        pagerArticles.removeAllViews();
        this.removeAllViews();

        clearCaches();

        ReaderCache.clear();
        LayoutElementFactory.clear();

        GalleryManager.release();

        BitmapCache.releaseInstance();

        PdfContainer.getInstance().clear();
        PdfContainer.clearAll();

        // Releases the whole dispatch manager instance, which is how the constructor's four
        // listener registrations end.
        DispatchListenersManager.releaseInstance();

        EventWellLayout.releaseInstance();

        ReusedBitmapCache.releaseInstance();
        RenderingService.release();
        PdfTileCache.clearAll();
        LEBackgroundPDF.releaseAll();

        SearchEngine.clearLastSearchText();
    }

    public void onLoaded() {
    }

    /**
     * Runs when the article pager settles. The first call marks the reader started, which allows
     * animated navigation. Touch returns unless reading motions are running, the detector listener
     * is attached under guided navigation, and spreads are sent to the rendering service.
     */
    @Override
    public void isAtIndex(Pager pager, int articleIndex, GestureReceiver type) {
        if (!readerStarted) {
            readerStarted = true;
        }

        if (!readingMotionNavigator.isRunning()) {
            EventWellLayout.getInstance(activity).enableTouch();
        }

        if (document.getReaderSettings().isGuidedNavigationActivated()) {
            getCurrentLayoutContainer().getReadingMotionDetector().setListener(readingMotionDetectorListener);
        }

        super.isAtIndex(pager, articleIndex, type);

        final Page page = getCurrentLayoutContainer().getPageModel();

        if (page instanceof Spread) {
            RenderingService.getInstance().requestSpread(page);
        }
    }

    /**
     * Finds a queued container scroll for the current article and runs it with its stored listener
     * and pendingAnimationFlag, using the key's y as the page index. Point keys compare by x and
     * y; if several entries share the article, the one iterated last in HashMap order wins, and
     * only that one is removed.
     */
    public void runPendingAnimation() {
        AnimationMultiple.AnimationMultipleListener listener = null;
        final int i = getCurrentArticleIndex();
        Point toRemove = null;
        for (Map.Entry<Point, AnimationMultiple.AnimationMultipleListener> entry : pendingListeners.entrySet()) {
            Point p = entry.getKey();
            if (i == p.x) {
                listener = entry.getValue();
                toRemove = p;
            }
        }

        if (toRemove != null) {
            pendingListeners.remove(toRemove);

            scrollContainerToPage(toRemove.y, toRemove.x, listener, pendingAnimationFlag);
        }
    }

    /**
     * Stops at the first entry whose article matches; the page part of the key is ignored.
     */
    public boolean hasPendingAnimationForArticle(int articleIndex) {
        boolean found = false;
        for (Iterator<Map.Entry<Point, AnimationMultiple.AnimationMultipleListener>> iterator = pendingListeners.entrySet().iterator(); iterator.hasNext() && !found;) {
            Map.Entry<Point, AnimationMultiple.AnimationMultipleListener> entry = iterator.next();
            Point p = entry.getKey();
            found = articleIndex == p.x;
        }
        return found;
    }

    /**
     * The index is an article index. On a Spread, if the shown page intersects the scene and
     * either the request was animated or the screen is not landscape, the zoom happens now.
     * Otherwise the container scrolls to the mirrored page (for a 2-page spread, page 0 goes to 1)
     * and multipleAnimationListener zooms after that scroll. The current container is read, not
     * the parameter.
     */
    public void applyPendingScene(LayoutContainer layoutContainer, int index) {
        if (!pendingScenes.containsKey(index)) {
            return;
        }

        String pendingScene = pendingScenes.get(index);

        final Page page = getCurrentLayoutContainer().getPageModel();

        if (page instanceof Spread) {
            Spread spread = (Spread)page;
            final int pageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndexInSpread();

            if (getCurrentLayoutContainer().getPageRect(pageIndexInSpread).isIntersect((Constants.Rect)getAVEDocument().getSceneRect().get(pendingScene))
                    && (pendingSpreadFlag || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {

                getReadingMotionNavigator().navigateToRect(pendingScene, (Constants.Rect)getAVEDocument().getSceneRect().get(pendingScene));
                pendingScenes.remove(index);
            }
            else {
                // Remembered so multipleAnimationListener knows which pending scene to zoom to
                // after the container scroll ends.
                pendingAnchorIndex = index;
                getCurrentLayoutContainer().scrollToPage(spread.getPages().size() - 1 - pageIndexInSpread, multipleAnimationListener, false);
            }
        }
        else {
            getReadingMotionNavigator().navigateToRect(pendingScene, (Constants.Rect)getAVEDocument().getSceneRect().get(pendingScene));
            pendingScenes.remove(index);
        }
    }

    /**
     * Keeps the orientation family fixed while a swipe is in progress.
     */
    @Override
    public void onMovingToIndex(PagerLayout pager, int idxMovingTo, GestureReceiver type) {
        lockOrientationSensor();
    }

    /**
     * Restores the document orientation when the swipe ends, unless a fullscreen lock is active.
     */
    @Override
    public void onDroppedToIndex(PagerLayout pager, int idxDroppedTo, GestureReceiver type) {
        restoreOrientation();
    }

    /**
     * Holds the current orientation family while letting the sensor flip within it (for example
     * normal versus reverse landscape). Does nothing while orientationLocked is set by a
     * fullscreen lock.
     */
    public void lockOrientationSensor() {
        if (!orientationLocked) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
            }
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
            }
            else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Pins the exact current orientation and sets orientationLocked, which makes
     * lockOrientationSensor and restoreOrientation do nothing until the flag is cleared.
     */
    public void lockOrientation() {
        orientationLocked = true;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Reapplies the document-derived orientation unless a fullscreen lock is active.
     */
    public void restoreOrientation() {
        if (!orientationLocked) {
            setOrientationForDocument(activity, getAVEDocument());
        }
    }

    /**
     * Both layouts available allows any sensor orientation; only horizontal allows sensor
     * landscape; only vertical allows sensor portrait; neither leaves the orientation unspecified.
     */
    public static void setOrientationForDocument(Activity activity, AVEDocument doc) {
        if (doc.isAvailableHLayout() && doc.isAvailableVLayout()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if (doc.isAvailableHLayout()) {
            activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
        }
        else if (doc.isAvailableVLayout()) {
            activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Registers this view as the animation listener, so onAnimationMultipleEnded re-enables touch
     * and commits pager state when the zoom ends.
     */
    public void zoomToRect(Constants.Rect rect, double zoomFactor) {
        LayoutContainer layoutContainer = getCurrentLayoutContainer();
        layoutContainer.getAnimationsManager().setListener(this);
        layoutContainer.getAnimationsManager().zoomTo(rect, zoomFactor);
    }

    @Override
    public void onAnimationMultipleStarted(Object animation) {
    }

    @Override
    public void onAnimationMultipleChanged(Object animation, float[] values) {
    }

    @Override
    public void onAnimationMultipleStopped(Object animation) {
    }

    /**
     * Detaches itself so later animations on the same object do not call back here, re-enables
     * touch, and, if navigation was unlocked (as goToPageIndex does), locks it again and commits
     * page and article state.
     */
    @Override
    public void onAnimationMultipleEnded(Object animation) {
        ((NavigationAnimation)animation).setAnimationListener((AnimationMultiple.AnimationMultipleListener)null);

        EventWellLayout.getInstance(activity).enableTouch();

        if (!pagerArticles.isNavigationLocked()) {
            pagerArticles.setNavigationLocked(true);
            pagerArticles.commitPageState();
            pagerArticles.commitArticleState();
        }
    }

    /**
     * Resolves the page index string to an article, adds the caller's listener to the pager
     * without removing it later, unlocks navigation and scrolls smoothly to the article start;
     * onAnimationMultipleEnded is where navigation is locked again.
     */
    public void goToPageIndex(PageChangeListener pageChangeListener, String pageIndex) {
        int articleIndex = findArticleIndexForPage(pageIndex);
        pagerArticles.addPageChangeListener(pageChangeListener);
        pagerArticles.setNavigationLocked(false);
        pagerArticles.scrollToArticle(articleIndex, true);
    }

    /**
     * Scans the pages of every article in the best layout for this activity. When pages in several
     * articles match, the last article wins; with no match it returns 0, which cannot be told
     * apart from a match in the first article.
     */
    public int findArticleIndexForPage(String pageIndex) {
        LayoutDescription layout = document.getBestLayout(activity);

        int articleIndex = 0;
        int found = 0;
        for (Article article : document.getArticles()) {
            for (Page page : article.getLayout(layout).getPages()) {
                if (page.getIndex().equals(pageIndex)) {
                    found = articleIndex;
                }
            }
            articleIndex++;
        }
        return found;
    }

    /**
     * Sets the action controller on each new element. A queued container scroll runs only when one
     * exists for this container's article; otherwise pendingMarkerScroll stays set for a later
     * container.
     */
    @Override
    public void onLayoutElementsCreated(LayoutContainer layoutContainer, List<LayoutElement<?>> layoutElementsList) {
        for (LayoutElement<?> layoutElement : layoutElementsList) {
            layoutElement.setOnActionListener(actionController);
        }

        if (pendingMarkerScroll) {
            if (hasPendingAnimationForArticle(layoutContainer.getPageModel().getArticleIndex())) {
                runPendingAnimation();
                pendingMarkerScroll = false;
            }
        }
    }

    /**
     * Hooks media and sublayout listeners on each element and restores orientation unless the
     * pager switches by swipe or motions are running. Page-specific work (markers, page-loaded
     * listeners) runs only when this container is the page currently shown. Pending scenes and the
     * fade-in follow for every container.
     */
    @Override
    public void onLayoutElementsLoaded(LayoutContainer layoutContainer, List<LayoutElement<?>> layoutElementsList) {

        for (LayoutElement<?> layoutElement : layoutElementsList) {
            layoutElement.addMediaListener(mediaListener);
            layoutElement.addSubLayoutListener(subLayoutListener);
        }

        if (pagerArticles.getSwitchPageEventType() != AVEDocument.NavigationModeType.SWIPE && !readingMotionNavigator.isRunning())
            restoreOrientation();

        if (layoutContainer.getPageModel().getArticleIndex() == getCurrentArticleIndex()
                && layoutContainer.getPageModel().getIndexInArticle() == getCurrentPageIndex()) {

            if (pendingSceneScroll) {
                pendingSceneScroll = false;
            }

            dispatchPendingMarker();

            // During a frame transition the notification waits for the animation end; if the
            // animation already ended, listeners are notified now and the listener field cleared.
            if (pageAnimationListener != null) {
                if (!pageAnimationListener.animationEnded) {
                    pageAnimationListener.pendingPageLoaded = true;
                }
                else {
                    takePageLoadedListenersAndNotify(layoutContainer);
                    pageAnimationListener = null;
                }
            }
            else
                takePageLoadedListenersAndNotify(layoutContainer);
        }


        // pendingArticleScroll lets applyPendingScene run for any container; it returns early when
        // no scene is parked under this container's article.
        if (pendingArticleScroll || pendingScenes.containsKey(layoutContainer.getPageModel().getArticleIndex())) {
            applyPendingScene(layoutContainer, layoutContainer.getPageModel().getArticleIndex());
            pendingArticleScroll = false;
        }

        showFadeIn();

    }

    /**
     * Article listeners are taken out of the map so they fire once; global listeners under (-1,-1)
     * stay registered. Page keys use the current page clamped to 0, while addPageLoadedListener
     * always registers page 0, so those listeners fire only when page 0 of their article is
     * current.
     */
    private void takePageLoadedListenersAndNotify(LayoutContainer layoutContainer) {
        // The size test counts map entries, so an empty global list kept after removals still lets
        // this method proceed.
        if (pageLoadedListeners == null || pageLoadedListeners.size() <= 0) {
            return;
        }

        List<PageLoadedListener> toNotifyList = null;

        toNotifyList = takePageLoadedListeners();
        if (toNotifyList != null) {
            for (PageLoadedListener pageLoadedListener : toNotifyList) {
                pageLoadedListener.currentPageLoaded(layoutContainer, getCurrentArticleIndex());
            }
        }

        toNotifyList = pageLoadedListeners.get(new Point(-1, -1));
        if (toNotifyList != null) {
            for (PageLoadedListener pageLoadedListener : toNotifyList) {
                pageLoadedListener.currentPageLoaded(layoutContainer, getCurrentArticleIndex());
            }
        }
    }

    public void setPagingEnabled(boolean enable) {
        pagerArticles.setPagingEnabled(enable);
    }

    /**
     * Reports the current container's animations manager, not the pager or frame transitions.
     */
    public boolean isAnimating() {
        return getCurrentLayoutContainer().getAnimationsManager().isRunning();
    }

    /**
     * Captures the current article, spread and page inside the spread before prepareRefresh, then
     * reloads the same position without animation.
     */
    public void refreshCurrentPage() {
        int mCurrentArticleIndex = getCurrentArticleIndex();
        int mCurrentPageIndex = getCurrentPageIndex();
        int mCurrentLayoutContainerPageIndex = getCurrentLayoutContainer().getCurrentPageIndex();

        pagerArticles.prepareRefresh();
        goToSpreadPage(mCurrentArticleIndex, mCurrentPageIndex, mCurrentLayoutContainerPageIndex, null, false);
    }

    public void finishCurrentContainer() {
        getCurrentLayoutContainer().refreshLayout();
    }

    public void setBottomOffset(int yOffset) {
        getCurrentLayoutContainer().setBottomOffset(yOffset);
    }

    /**
     * Internal links other than mailto open in a fullscreen web activity, and the global listener
     * is notified only when the caller is a layout element. External or mailto links first show a
     * confirmation dialog that carries the action as its data, and dialogResponse opens the
     * browser on a yes.
     */
    public void openWebLink(View layoutElement, AveActionGoToWeb action) {
        String url = action.getUrl();

        // an internal link opens in a fullscreen web view
        if (!action.isExternMode() && !MailTo.isMailTo(url)) {

            if (layoutElement instanceof LayoutElement<?>) {
                globalListener.onWebOpened((LayoutElement<?>)layoutElement, action);
            }

            Intent intent = new Intent(this.activity, LEWebViewFullScreenActivity.class);
            intent.putExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK, url);
            this.activity.startActivity(intent);

            this.activity.overridePendingTransition(android.R.anim.fade_in, 0);
        }
        else {
            // if not, we ask to launch an external application to open the link (see dialogResponse)
            DialogUtils.showSimpleQuestionDial(this.activity, R.drawable.afdpreaderengine_ic_fullscreen, action.getWarningTitle(), action.getWarningMessage(), action.getValidLabel(), action.getCancelLabel(), this,
                action);
        }
    }

    /**
     * Launch an external application to open the link of the action.
     *
     */
    public void openInBrowser(AveActionGoToWeb action) {

        // Builds a VIEW intent for the action URL; when no activity resolves it, the intent is
        // aimed explicitly at the platform browser component.
        String viewAction = "android.intent.action.VIEW";
        String defaultBrowser = "com.android.browser";
        String defaultBrowserClass = "com.android.browser.BrowserActivity";

        Intent intent = new Intent(viewAction);
        intent.setData(Uri.parse(action.getUrl()));

        if (IntentSupport.isIntentAvailable(this.activity, intent)) {
            this.activity.startActivity(intent);

            this.activity.overridePendingTransition(android.R.anim.fade_in, 0);
        }
        else {
            intent.setComponent(new ComponentName(defaultBrowser, defaultBrowserClass));
            this.activity.startActivity(intent);

            this.activity.overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    /**
     * Return to the parent activity if the cancelled dialog reports a problem with the readerEngine
     *
     * @param data
     *                the data of the cancelled dialog
     */
    @Override
    public void dialogCancelled(Object data) {
        // Only the error marker finishes the activity; cancelling the web link question does
        // nothing.
        if (data.equals("ActionDialogError")) {
            this.activity.finish();
        }
    }

    /**
     * Launch an intent to open the url if the user pressed yes, and return to the parent activity if there is a problem with the readingEngine
     *
     * @param response
     *                user's answer
     * @param data
     *                the data based on what we want to perform the action
     */
    @Override
    public void dialogResponse(boolean response, Object data) {
        // The error marker finishes the activity whatever the answer; a web action opens the
        // browser only on a positive answer.
        if (data.equals("ActionDialogError")) {
            this.activity.finish();
        }
        else if (data instanceof AveActionGoToWeb) {
            if (response) {
                openInBrowser((AveActionGoToWeb)data);
            }
        }
    }

    /**
     * The content description travels through ActivityExtraReference keyed by the popup activity
     * class rather than as an intent extra; the initial scale is the current container's
     * screen-fit scale.
     */
    protected void showPopupActivity(AveActionShowPopup action, boolean isFullScreen, boolean forceVideoResize, boolean preferWrapContent) {
        Intent intent = new Intent(this.activity, LEPopupActivity.class);

        // force full screen
        intent.putExtra("EXTRA_FORCE_FULL_SCREEN", isFullScreen);

        // used to find if we must add automatically the LayoutElement after the animation
        intent.putExtra("EXTRA_ADD_LE_AFTER_ANIM", forceVideoResize);

        ActivityExtraReference.getInstance().putExtra(LEPopupActivity.class, action.getContent());
        intent.putExtra("EXTRA_INITIAL_SCALE", getCurrentLayoutContainer().getScreenFitScale());
        intent.putExtra("EXTRA_PREFER_WRAP_CONTENT", preferWrapContent);
        this.activity.startActivity(intent);
    }

    protected void showFullscreenPopup(AveActionShowPopup action) {
        Intent intent = new Intent(this.activity, LEPopupFullScreenActivity.class);
        ActivityExtraReference.getInstance().putExtra(LEPopupFullScreenActivity.class, action.getContent());
        this.activity.startActivity(intent);
        this.activity.overridePendingTransition(R.anim.afdpreader_slide_bottom_to_top, R.anim.afdpreader_none);
    }

    /**
     * Popup type 2 opens the slide-up fullscreen activity. Any type other than 1, when the content
     * is not a video, shows an in-place LEPopupView anchored on the element. Remaining cases start
     * the popup activity, where video content sets the add-after-animation flag and definition
     * content asks for wrap content.
     */
    protected void showPopup(final View layoutElement, final AveActionShowPopup action) {
        final LayoutElementDescription content = action.getContent();
        int typePopup = action.getPopupType();
        final boolean forceVideoResize = content instanceof LEVideoDescription;
        final boolean preferWrapContent = content instanceof LEDefinitionDescription;

        if (typePopup == 2) {
            showFullscreenPopup(action);
        }
        else if (typePopup != 1 && !forceVideoResize) {
            double screenFitScale = getCurrentLayoutContainer().getScreenFitScale();
            popupView = new LEPopupView(this.activity, action.getContent(), screenFitScale);
            popupView.show(layoutElement);
        }
        else {
            boolean isFullScreen = typePopup == 2;

            showPopupActivity(action, isFullScreen, forceVideoResize, preferWrapContent);
        }
    }

    /**
     * Reading motions are stopped before the base class handles the change. Once started, the
     * current container is told of the orientation change and hidden, and a showing in-place popup
     * is dismissed.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (readerStarted) {
            readingMotionNavigator.stop();
        }
        super.onConfigurationChanged(newConfig);

        if (readerStarted) {
            getCurrentLayoutContainer().onOrientationChanged();
            getCurrentLayoutContainer().setVisibility(GONE);

            if (popupView != null && popupView.isShowing()) {
                popupView.dismiss();
            }
        }
    }

    /**
     * Each of the three handled request codes rebuilds an action from the returned extras and runs
     * it through the action controller with no source view, carrying the child activity's final
     * state back to the element with the same ID. A result other than OK, or no data, leaves the
     * page unchanged.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5113) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEVideoDescription videoDescription = (LEVideoDescription)data.getSerializableExtra("ExtraDescription");
                int videoPosition = data.getExtras().getInt("resultPosition");
                boolean isPlaying = data.getExtras().getBoolean("resultIsPlaying");
                if (videoDescription != null) {
                    AveActionMediaGoTo goTo = new AveActionMediaGoTo();
                    goTo.setContentId(videoDescription.getID());
                    goTo.setTargetPosition(videoPosition);
                    goTo.setPlaying(isPlaying);
                    // The video resumes at the returned position and play state with full screen
                    // not allowed.
                    goTo.setAllowedFullScreen(false);
                    getAveActionController().performAction(null, goTo);
                }
            }
        }
        else if (requestCode == 4900) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEImageCollectionDescription imgCollectionDescription = (LEImageCollectionDescription)data
                    .getSerializableExtra("ExtraDescription");
                // Missing index extras fall back to 0.
                int index = data.getIntExtra("ExtraDiaporamaIndex", 0);
                if (imgCollectionDescription != null) {
                    AveActionChangeContentIndex action = new AveActionChangeContentIndex();
                    action.setContentId(imgCollectionDescription.getID());
                    action.setIndex(index);
                    getAveActionController().performAction(null, action);
                }
            }
        }
        else if (requestCode == 6000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEMapDescription mapDescription = (LEMapDescription)data.getSerializableExtra("ExtraDescription");
                LEMapCameraPosition cameraPosition = (LEMapCameraPosition)data.getSerializableExtra("ExtraCameraPosition");
                if (mapDescription != null) {
                    AveActionMapGoToLocation goTo = new AveActionMapGoToLocation();
                    goTo.setContentId(mapDescription.getID());
                    goTo.setLatitude(cameraPosition.getLatitude());
                    goTo.setLongitude(cameraPosition.getLongitude());
                    goTo.setZoom(cameraPosition.getZoom());
                    goTo.setMapType(cameraPosition.getMapType());
                    getAveActionController().performAction(null, goTo);
                }
            }
        }
    }

    /**
     * True for exactly the request codes that handleActivityResult handles.
     */
    public boolean isAnimationRequest(int requestCode) {
        if (requestCode == 5113 || requestCode == 4900
            || requestCode == 6000) {
            return true;
        }
        return false;

    }

    /**
     * Any reader settings change pushes the whole settings object to the bitmap cache, behind the
     * same menu bar check as the constructor.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        if (hasMenuBarItem()) {
            bitmapCache.updateSettings(document.getReaderSettings());
        }
    }

    /**
     * mkdir creates only the last directory, so the document directory must already exist for the
     * cache directory to be created.
     */
    protected void initDiskCache2() {
        if (document != null) {
            String cacheDirPath = document.getDocumentPath() + File.separator + ".cache";
            File cacheDir = new File(cacheDirPath);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

            // 50 MB
            BitmapCache.getInstance(activity).initDiskCache(cacheDirPath, "issueCache", 52428800);
        }
    }

    /**
     * The base class is notified first, then the global listener with the current container.
     */
    @Override
    protected void notifyPageSelected(int articleIndex, int pageIndex, boolean animated, ReaderViewAbs.NavigationType navigationType) {
        super.notifyPageSelected(articleIndex, pageIndex, animated, navigationType);
        globalListener.onPageSelected(getCurrentLayoutContainer(), articleIndex, pageIndex);
    }

    public EventWellLayout getEventWellLayout() {
        return eventWell;
    }

    /* ---------------------------- Scene / Marker Feature ---------------------------- */

    public void goToAnchor(String anchorName, boolean animated) {
        // Unknown anchor names are ignored. Sublayout anchors get a synthetic marker registered
        // for their page, which is dispatched right away if that page is shown, otherwise when it
        // loads.
        Anchor anchor = getAVEDocument().getAnchor(anchorName);

        if (anchor == null) {
            return;
        }

        int articleIndex = anchor.getArticleIndex();
        int pageIndex = anchor.getPageIndexInArticle();

        AveActionGoToMarker marker = null;

        if (anchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
            // we must notify the right sublayout. For this, we fake a marker.

            marker = new AveActionGoToMarker();

            marker.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);

            marker.setContentId(anchor.getLayoutElementID());
            marker.setMarkerId(anchor.getName());
        }

        if (marker != null) {
            registerMarker(articleIndex, pageIndex, marker);
        }

        // No scroll will happen, so no load callback would dispatch the marker; it is dispatched
        // here instead.
        if (articleIndex == getCurrentArticleIndex() && pageIndex == getCurrentPageIndex()) {
            // since the goTo won't action any scroll, we dispatch directly the marker.
            dispatchPendingMarker();
        }
        else {
            // Both branches navigate with animation; only a loaded target sets pendingSceneScroll,
            // which onLayoutElementsLoaded clears for the shown page.
            if (pagerArticles.getComponentAt(articleIndex) != null
                    && pagerArticles.getComponentAt(articleIndex).getLayoutContainer().isLoaded()) {
                goToPageInArticle(articleIndex, pageIndex, true);
                pendingSceneScroll = true;
            }
            else {
                goToPageInArticle(articleIndex, pageIndex, true);
            }
        }
    }

    /**
     * Negative page indexes are stored as 0, matching the clamp in dispatchPendingMarker, so an
     * article-start request (-1) is found when page 0 is shown. A second marker for the same point
     * replaces the first.
     */
    public void registerMarker(int articleIndex, int pageIndex, AveActionGoToMarker action) {

        if (pageIndex < 0) {
            pageIndex = 0;
        }

        markers.put(new Point(articleIndex, pageIndex), action);
    }

    /**
     * Looks up the marker for the current article and page (clamped to 0), removes it so it fires
     * once, and dispatches it.
     */
    private void dispatchPendingMarker() {
        AveActionGoToMarker action = null;

        final int mCurrentArticleIndex = getCurrentArticleIndex();
        int pageIndex = getCurrentPageIndex();

        if (pageIndex < 0) {
            pageIndex = 0;
        }

        Point toRemove = null;
        for (Map.Entry<Point, AveActionGoToMarker> entry : markers.entrySet()) {
            Point p = entry.getKey();
            if (mCurrentArticleIndex == p.x && pageIndex == p.y) {
                action = entry.getValue();
                toRemove = p;
            }
        }

        if (toRemove != null && action != null) {
            markers.remove(toRemove);

            dispatchMarker(action);
        }
    }

    /**
     * Removes the entry for the current page (clamped to 0) so its listeners fire only once;
     * returns null when none are registered.
     */
    private List<PageLoadedListener> takePageLoadedListeners() {
        final int currentArticleIndex = getCurrentArticleIndex();
        int currentPageIndex = getCurrentPageIndex();

        if (currentPageIndex < 0) {
            currentPageIndex = 0;
        }

        Point currentPoint = new Point(currentArticleIndex, currentPageIndex);
        List<PageLoadedListener> listeners = pageLoadedListeners.get(currentPoint);
        if (listeners != null) {
            pageLoadedListeners.remove(currentPoint);
        }

        return listeners;
    }

    /**
     * The first target that is a sublayout consumes the marker and opens the anchor on a later
     * handler message. Without such a target the reader goes, without animation, to the scene
     * holding the anchor's layout element.
     */
    public void dispatchMarker(AveActionGoToMarker action) {
        List<LayoutElement<?>> targets = actionController.resolveTargets(action);

        boolean markerConsumed = false;
        for (int i = 0; i < targets.size() && !markerConsumed; i++) {
            final LayoutElement<?> targetElement = targets.get(i);
            if (targetElement != null && targetElement instanceof LESubLayout) {
                String markerName = action.getMarkerId();
                markerConsumed = true;
                final Anchor anchor = (Anchor)getAVEDocument().getAnchors().get(markerName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((LESubLayout)targetElement).openAnchor(anchor);
                    }
                });
            }
        }

        if (!markerConsumed) {
            String markerName = action.getMarkerId();
            final Anchor anchor = (Anchor)getAVEDocument().getAnchors().get(markerName);
            String sceneID = getAVEDocument().getSceneIdOfLayoutElement(anchor.getLayoutElementID());
            goToScene(sceneID, false, false);
        }
    }

    /**
     * Always registers under page 0 of the article found for the page index, which is 0 when
     * nothing matches. Adding the same listener twice notifies it twice.
     */
    public void addPageLoadedListener(String pageIndex, PageLoadedListener pageLoadedListener) {
        int articleIndex = findArticleIndexForPage(pageIndex);

        Point point = new Point(articleIndex, 0);

        List<PageLoadedListener> listeners = pageLoadedListeners.get(point);
        if (listeners != null) {
            listeners.add(pageLoadedListener);
        }
        else {
            listeners = new ArrayList<>();
            listeners.add(pageLoadedListener);
            pageLoadedListeners.put(point, listeners);
        }

    }

    /**
     * Global listeners live under (-1,-1), are notified on every current-page load, and are never
     * removed by notification.
     */
    public void addGlobalPageLoadedListener(PageLoadedListener pageLoadedListener) {
        Point point = new Point(-1, -1);

        List<PageLoadedListener> listeners = pageLoadedListeners.get(point);
        if (listeners != null) {
            listeners.add(pageLoadedListener);
        }
        else {
            listeners = new ArrayList<>();
            listeners.add(pageLoadedListener);
            pageLoadedListeners.put(point, listeners);
        }
    }

    /**
     * Removes one occurrence; the list itself stays in the map even when it becomes empty.
     */
    public void removeGlobalPageLoadedListener(PageLoadedListener pageLoadedListener) {
        Point point = new Point(-1, -1);

        List<PageLoadedListener> listeners = pageLoadedListeners.get(point);
        if (listeners != null) {
            listeners.remove(pageLoadedListener);
        }
    }

    /**
     * Static: the overlay factory applies to every LayoutPagerPage, not just this reader.
     */
    public static void setProgressBarFactory(ProgressBarFactory factory) {
        LayoutPagerPage.setOverlayFactory(factory);
    }

    /**
     * Navigates to the location and returns {article, page, total pages of the article}, or null
     * when an anchor, scene or element cannot be resolved. Scene and element locations pass the
     * animated flag both as animated and as fromMarker. An element outside any scene reports {x,
     * y, 0} from the page map, with no page total.
     */
    public int[] goToLocation(ReaderLocation location, boolean animated) {
        int[] result = null;

        if (location instanceof AnchorLocation) {
            AnchorLocation anchorLocation = (AnchorLocation)location;
            AVEDocument avedocument = getAVEDocument();
            Anchor anchor = avedocument.getAnchor(anchorLocation.getAnchorName());

            if (anchor != null) {
                goToAnchor(anchorLocation.getAnchorName(), animated);

                int articleIndex = anchor.getArticleIndex();

                result = new int[] { articleIndex, anchor.getPageIndexInArticle(), avedocument.getArticle(articleIndex).getNbrTotalPages() };
            }
        }
        else if (location instanceof PagePositionLocation) {
            PagePositionLocation pageLocation = (PagePositionLocation)location;

            // Section, spread and page numbers map directly onto article, spread and
            // page-in-spread indexes, and the result is built whether or not the navigation
            // succeeds.
            goToSpreadPage(pageLocation.getNumSection(), pageLocation.getNumSpread(), pageLocation.getNumPage(), null, animated);
            AVEDocument avedocument = getAVEDocument();
            int numSection = pageLocation.getNumSection();
            result = new int[] { numSection, pageLocation.getNumPage(), avedocument.getArticle(numSection).getNbrTotalPages() };
        }
        else if (location instanceof SceneLocation) {
            SceneLocation sceneLocation = (SceneLocation)location;

            Spread spread = (Spread)getAVEDocument().getScenes().get(sceneLocation.getSceneId());
            if (spread != null) {
                goToScene(sceneLocation.getSceneId(), animated, animated);
                AVEDocument avedocument = getAVEDocument();
                int articleIndex = spread.getArticleIndex();

                result = new int[] { articleIndex, spread.getIndexInArticle(), avedocument.getArticle(articleIndex).getNbrTotalPages() };
            }
        }
        else if (location instanceof ElementLocation) {
            ElementLocation eleLocation = (ElementLocation)location;

            String scene = getAVEDocument().getSceneIdOfLayoutElement(eleLocation.getElementID());
            Spread spread = (Spread)getAVEDocument().getScenes().get(scene);
            Point point = (Point)getAVEDocument().getLayoutElementByPage().get(eleLocation.getElementID());

            if (spread != null) {
                goToScene(scene, animated, animated);
                AVEDocument avedocument = getAVEDocument();
                int articleIndex = spread.getArticleIndex();

                result = new int[] { articleIndex, spread.getIndexInArticle(), avedocument.getArticle(articleIndex).getNbrTotalPages() };
            }
            else if (point != null) {
                goToLayoutElement(eleLocation.getElementID(), animated);

                result = new int[] { point.x, point.y, 0 };
            }
        }

        return result;
    }

    /**
     * Elements found in the page map are reached with goToPage, which always requests animation;
     * the animated flag is used only for the scene route.
     */
    public void goToLayoutElement(String id, boolean animated) {
        Point point = (Point)getAVEDocument().getLayoutElementByPage().get(id);

        if (point != null) {
            goToPage(point.x, point.y);
        }
        else {
            goToScene(getAVEDocument().getSceneIdOfLayoutElement(id), false, animated);
        }
    }

    public void setPreviewsResolution(Point previewResolution) {
        // Only applied when preview resolution is enabled in the engine flags.
        if (EngineFlags.previewResolutionEnabled) {
            getAVEDocument().getReaderSettings().setPreviewsResolution(previewResolution);
        }
    }

    public void clipCurrentPage() {
        // A null area starts the clipping tool without a preselected rectangle.
        startClippingTool(null);
    }

    public void startClippingTool(Rect area) {
        ClippingToolActivity.start(getContext(), this, area);
    }

    /******************** FULLSCREEN ANIMATION ******************/

    @Override
    public void onFullscreenOpened() {
        lockOrientation();
    }

    /**
     * Start listeners are notified before the element is captured and zoomed.
     */
    @Override
    public void requestFullscreen(LayoutElement<?> element) {
        dispatchFullscreenStart();
        openFullscreenElement(element);
    }

    /**
     * Ends the lock taken in onFullscreenOpened by clearing orientationLocked.
     */
    @Override
    public void onFullscreenClosed() {
        restoreOrientation();
        orientationLocked = false;
    }

    /**
     * Finds the element whose ID equals cacheKey in the current container (visible sublayouts
     * included) and zooms the bitmap from the given rect to the element's on-screen rect over 1000
     * ms. When the zoom ends the action runs and an LEImage receives the bitmap; the overlay is
     * removed 1000 ms later.
     */
    @Override
    public void animateElementToPage(Rect fromRect, final String cacheKey, final Bitmap bitmap, final Runnable action) {
        final Rect toRect;
        final LayoutElement<?> layoutElement = findLayoutElementById(cacheKey, getCurrentLayoutContainer().getLayoutElements());
        int[] outLocation = new int[2];
        layoutElement.getLocationOnScreen(outLocation);
        toRect = new Rect(outLocation[0], outLocation[1], outLocation[0] + layoutElement.getWidth(), outLocation[1] + layoutElement.getHeight());
        animateBitmapZoom(bitmap, fromRect, toRect, 1000, 1000, new Runnable() {
            @Override
            public void run() {
                if (action != null) {
                    action.run();
                }

                if (layoutElement instanceof LEImage) {
                    ((LEImage)layoutElement).setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * This method zooms a view to full screen
     *
     * @param layoutElement
     *                the LayoutElement to display to fullscreen
     * @param intent
     *                an intent that will be started after the animation
     * @param requestCode
     *                the value given to the LayoutElement when capturing its bitmap
     * @param animLength
     *                the animation duration
     */
    public void animateElementToFullscreen(final LayoutElement<?> layoutElement, final Intent intent, final int requestCode, final int animLength) {
        // Does nothing unless the parent is a ViewGroup. The element is captured into a bitmap
        // from the bitmap bin, hidden, and zoomed to a centred fit-to-screen rect before the
        // intent starts. A one-shot state listener later restores state and zooms back to the
        // original spot before showing the element again.
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }

        int bitmapWidth = layoutElement.getWidth();
        int bitmapHeight = layoutElement.getHeight();
        // Step 1 - Find the bitmap of the layoutelement
        // Create a bitmap and fill it with the LE
        final Bitmap bitmap = layoutElement.captureBitmap(com.github.jiboo.dwiinaar.bitmapmanager.BitmapBin.getInstance().claim(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888), requestCode);

        float scale;
        // Scale is the smaller of the width and height ratios so the zoomed image fits the screen:
        // an element 400x300 on a 1200x1000 display gives 3 and 3.33, so 3 and a 1200x900 target.
        float scaleX = getContext().getResources().getDisplayMetrics().widthPixels / (float)layoutElement.getWidth();
        float scaleY = getContext().getResources().getDisplayMetrics().heightPixels / (float)layoutElement.getHeight();
        if (scaleX < scaleY) {
            scale = scaleX;
        }
        else {
            scale = scaleY;
        }

        int locationOnScreen[] = new int[2];
        // Step 2 - find the layoutElement current location in the view.
        layoutElement.getLocationOnScreen(locationOnScreen);
        layoutElement.setVisibility(View.GONE);
        final Rect fromRect = new Rect(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + layoutElement.getWidth(), locationOnScreen[1] + layoutElement.getHeight());

        Rect screenRect = new Rect(0, 0, ReaderView.this.getWidth(), ReaderView.this.getHeight());
        final Rect toRect = new Rect();
        // Centres the scaled size inside the reader view's bounds; the scale itself came from
        // display metrics.
        Gravity.apply(Gravity.CENTER, (int)Math.floor(layoutElement.getWidth() * scale), (int)Math.floor(scale * layoutElement.getHeight()), screenRect, toRect);

        animateBitmapZoom(bitmap, fromRect, toRect, animLength, 750, new Runnable() {
            @Override
            public void run() {
                getContext().startActivity(intent);
            }
        });
        // Registered after the zoom starts and removes itself on first call, so only one state
        // restore per fullscreen opening triggers the return zoom.
        DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.StateListener.class, new FullscreenLEActivity.StateListener() {
            @Override
            public void onStateRestored(LayoutElementState state) {
                if (state != null) {
                    layoutElement.setLayoutElementState(state);
                }

                // Now handle the back transition
                DispatchListenersManager.getInstance().removeListener(FullscreenLEActivity.StateListener.class, this);
                // Recaptures the element into the same bitmap, so the return zoom shows the
                // restored state.
                animateBitmapZoom(layoutElement.captureBitmap(bitmap, requestCode), toRect, fromRect, animLength, 0, new Runnable() {
                    @Override
                    public void run() {
                        layoutElement.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Does nothing unless the parent is a ViewGroup. An ImageView overlay is placed at fromRect
     * through margins and animated with a scale and translation. The default scale pivot is the
     * top-left corner, so scaling plus moving by the corner difference lands on toRect. Touch and
     * orientation stay locked until the overlay is removed fadeLength ms after the end.
     */
    public void animateBitmapZoom(Bitmap bitmap, Rect fromRect, Rect toRect, int animLength, final int fadeLength, final Runnable action) {
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }

        lockOrientationSensor();
        lockOrientationSensor();

        // From (100,200)-(500,500) to (0,150)-(1200,1050) gives a translation of (-100,-50) and a
        // scale of 3 in each direction.
        float translationX = toRect.left - fromRect.left;
        float translationY = toRect.top - fromRect.top;
        float scaleX = toRect.width() / (float)fromRect.width();
        float scaleY = toRect.height() / (float)fromRect.height();

        final ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setLayoutParams(new FrameLayout.LayoutParams(fromRect.width(), fromRect.height()));
        ((FrameLayout.LayoutParams)iv.getLayoutParams()).setMargins(fromRect.left, fromRect.top, 0, 0);
        iv.setImageBitmap(bitmap);

        iv.bringToFront();
        addView(iv);
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1, scaleX, 1, scaleY);
        scaleAnimation.setDuration(animLength);
        scaleAnimation.setInterpolator(new LinearInterpolator());

        final TranslateAnimation translateAnimation = new TranslateAnimation(0, translationX, 0, translationY);
        translateAnimation.setDuration(animLength);
        translateAnimation.setInterpolator(new LinearInterpolator());

        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        // Fill-after keeps the final frame on screen between the animation end and the delayed
        // removal.
        animationSet.setFillAfter(true);
        animationSet.setFillEnabled(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the end of the set itself triggers the action and the delayed cleanup.
                if (animation == animationSet) {
                    // Step 4 - Display fullscreen
                    action.run();

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Step 5 - Remove the image zoom at the end of the anim.
                            iv.clearAnimation();
                            removeView(iv);
                            EventWellLayout.getInstance(getContext()).enableTouch();
                            // Clears any fullscreen lock before reapplying the document
                            // orientation.
                            orientationLocked = false;
                            restoreOrientation();
                            orientationLocked = false;
                            restoreOrientation();
                        }
                    }, fadeLength);
                }

            }
        });
        // Step 3 - Start the animation from the previous view.
        iv.startAnimation(animationSet);
        EventWellLayout.getInstance(getContext()).disableTouch();
    }

    /**
     * Open a LayoutElement to fullscreen.
     *
     * @param layoutElement
     *                the LayoutElement to put in fullscreen
     */
    public void openFullscreenElement(LayoutElement<?> layoutElement) {
        // The element's description goes to the fullscreen activity, with its current state
        // injected into that description; the zoom uses capture request code 512 and lasts 250 ms.
        Intent intent = new Intent(getContext(), FullscreenLEActivity.class);
        // Description
        intent.putExtra("leDescription", layoutElement.getLayoutElementDescription());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        layoutElement.getLayoutElementDescription().injectState(layoutElement.getLayoutElementState());
        animateElementToFullscreen(layoutElement, intent, 512, 250);
    }

    /**
     * Notifies every registered FullscreenStartListener through the dispatch manager.
     */
    private void dispatchFullscreenStart() {
        final DispatchListenersManager dispatchManager = DispatchListenersManager.getInstance();
        dispatchManager.perform(new DispatchEvent(FullscreenStartListener.class) {

            @Override
            public void dispatch(Object o) {
                FullscreenStartListener listener = (FullscreenStartListener)o;
                listener.onLEStartFullscreen();
            }
        });
    }

    /*************************************** LISTENERS **************************************/
    // media listener
    /**
     * The MediaListener to hook on LayoutElementMedia. The goal is to add every global Media listener to the new opened media.
     */
    private final MediaListener mediaListener = new MediaListener() {

        // Each newly created media element receives the global playback listeners registered at
        // that moment; this hook does not add later global listeners to existing media.
        @Override
        public void onMediaCreated(LayoutElementMedia<?> media) {
            for (LayoutElementMedia.PlaybackListener l : globalListener.getMediaListeners()) {
                media.addListener(l);
            }
        }
    };

    /**
     * The SubLayoutListener to hook on LESublayout. The goal is to add every global SubLayout listener to the new opened sublayout.
     */
    private final SubLayoutListener subLayoutListener = new SubLayoutListener() {

        // Each new sublayout receives the global layout listeners registered at that moment; later
        // ones are not added by this hook.
        @Override
        public void onSubLayoutCreated(LESubLayout layout) {
            for (LESubLayout.LayoutListener l : globalListener.getSubLayoutListeners()) {
                layout.addListener(l);
            }
        }
    };

    /**
     * Fallback posted 3 s after a faded jump starts; it calls showFadeIn, which also removes any
     * pending copy of this runnable.
     */
    private final Runnable hideEventWellRunnable = new Runnable() {

        @Override
        public void run() {
            showFadeIn();
        }
    };

    /**
     * Used by applyPendingScene after it scrolls a spread to the other page. When that scroll
     * ends, the listener detaches itself and, 350 ms later, zooms to the scene parked under
     * pendingAnchorIndex and removes it.
     */
    AnimationMultiple.AnimationMultipleListener multipleAnimationListener = new AnimationMultiple.AnimationMultipleListener() {

        @Override
        public void onAnimationMultipleStarted(Object animation) {
        }

        @Override
        public void onAnimationMultipleChanged(Object animation, float[] values) {
        }

        @Override
        public void onAnimationMultipleEnded(Object animation) {
            ((NavigationAnimation)animation).setAnimationListener((AnimationMultiple.AnimationMultipleListener)null);

            Runnable waitForLayoutContainer = new Runnable() {

                @Override
                public void run() {
                    String scene = pendingScenes.get(pendingAnchorIndex);
                    getReadingMotionNavigator().navigateToRect(scene, (Constants.Rect)getAVEDocument().getSceneRect().get(scene));
                    pendingScenes.remove(pendingAnchorIndex);
                }

            };

            handler.postDelayed(waitForLayoutContainer, 350);
        }

        @Override
        public void onAnimationMultipleStopped(Object animation) {
        }
    };

    private ReadingMotionListener readingMotionListener;
    private ReadingMotionListener readingMotionReflowListener;
    private ReadingMotionDetectorListener readingMotionDetectorListener;

    private final ReaderGlobalListener globalListener;

    /**
     * False until the pager first settles in isAtIndex; while false, animated requests run
     * immediately and configuration changes skip container handling.
     */
    private boolean readerStarted;

    /**
     * Last in-place popup shown; dismissed on configuration changes if still showing.
     */
    private LEPopupView popupView;

    /**
     * Set by lockOrientation for fullscreen; while true, sensor locking and orientation restore do
     * nothing.
     */
    private boolean orientationLocked;

    /**
     * Set when an anchor targets an already loaded page; cleared when the current page reports its
     * elements loaded.
     */
    private boolean pendingSceneScroll;
    /**
     * Animated flag of the last goToScene, used by applyPendingScene to decide whether a landscape
     * zoom is allowed.
     */
    private boolean pendingSpreadFlag;

    /**
     * Forces applyPendingScene to be tried on the next loaded container, then cleared.
     */
    private boolean pendingArticleScroll;
    private int pendingAnchorIndex;

    /**
     * Set when a container scroll is queued; onLayoutElementsCreated clears it after running the
     * queue for a matching article.
     */
    boolean pendingMarkerScroll;

    /**
     * Keyed by Point(article, page), with page clamped to 0; one marker per point.
     */
    private final Map<Point, AveActionGoToMarker> markers;
    /**
     * Keyed by article index, holding the scene ID to zoom to once that article's container loads.
     */
    private final Map<Integer, String> pendingScenes;
    /**
     * Container scrolls queued per Point(article, page in spread); values may be null when no
     * animation listener is wanted.
     */
    final Map<Point, AnimationMultiple.AnimationMultipleListener> pendingListeners;
    /**
     * Keyed by (article, 0) for one-shot listeners or (-1, -1) for global ones.
     */
    private final Map<Point, List<PageLoadedListener>> pageLoadedListeners;
    private final ReaderBitmapCache bitmapCache;

    /**
     * Most recent transition frame; each frame is removed by its own listener when the animation
     * ends.
     */
    private PagerAnimationFrame pageAnimationFrame;
    /**
     * Listener of the transition in progress; cleared when it ends or when the page load is
     * reported after its end.
     */
    private PagerAnimationListener pageAnimationListener;
    /**
     * Built once in setupAnimations and reused for every fade.
     */
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;

}
