/*
 * Turns action descriptions from a reader document into effects on the reader view, its layout
 * elements, other activities and system intents. performAction switches on the numeric action
 * type: some types are served by private methods here, and the rest are looked up in a SparseArray
 * of ActionHandler objects and applied to target elements found by resolveTargets. Navigation
 * actions set actionsLocked and register this controller as a page listener. Until onPageSelected
 * clears the lock, every incoming action is parked in pendingActions, keyed by article and page,
 * and runPendingActions replays the actions for the page the reader lands on. Modal documents are
 * started through a reader factory loaded by reflection, which reports back through the
 * IReaderFactory.EventsListener callbacks.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryManager;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.ActionDataListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGroups;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.cameracapture.PhotoCaptureElement;
import com.ralvavan.dp.reader.layoutelements.draw.SimpleDrawActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.actions.AveActionQuit;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.IAveActionXML;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.support.IntentSupport;

import org.apache.commons.lang3.StringEscapeUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller for performing actions on layout elements
 */
public class AveActionController implements IReaderFactory.EventsListener, ActionExecutor, LayoutElementActionListener
{
    /**
     * Cast to Activity in several places (startSimpleDraw, startActivityOnUi, the determination
     * callbacks), so those paths need the reader view to live in an Activity.
     */
    private Context context;
    private ReaderView readerView;
    /**
     * Anchor map read once from the document in the constructor; subLayoutHandler resolves marker
     * ids against this snapshot rather than asking the document again.
     */
    private Map<String, Anchor> _anchors;

    /**
     * When an action is performed which has a goTo inside, we cannot perform the action until the goTo is finished. This is used to keep track of that.
     */
    private AtomicBoolean actionsLocked;

    /**
     * Represents all pending actions, goup by page. When a goTo is pending, the actions are added to this list. When the goTo is finished, pending actions of
     * current page will be executed.
     */
    private HashMap<Point, PendingActions> pendingActions;

    /** The page being loaded in "Pending" state. Related to pendingActions. */
    private Point pendingPoint;
    /**
     * Article and page index of the navigation still in progress, or -1 when none is pending;
     * performAction defers into this slot while actionsLocked is set.
     */
    private int pendingArticleIndex;
    private int pendingPageIndex;

    /**
     * One bucket of deferred actions for a single article/page: the view given as the trigger for
     * all of them and the actions in the order they arrived.
     */
    class PendingActions
    {
        /**
         * Taken from the first action deferred to this page; later actions deferred to the same
         * page are replayed with this view as well, not with their own.
         */
        View view;
        List<AveActionDescription> actions;

        public PendingActions(View view, List<AveActionDescription> actions)
        {
            this.view = view;
            this.actions = actions;
        }
    }

    /**
     * Keyed by the int returned from AveActionDescription.getType(); performAction falls back to
     * this table only for types it does not branch on itself.
     */
    private SparseArray<ActionHandler> handlers;

    /**
     * Creates a new controller working on the given reader view.
     * 
     * @param readerView the reader view whose document and layout elements are used
     */
    public AveActionController(ReaderView readerView)
    {
        // Field initialisers, including every handler below, run before this constructor body, so
        // the handler fields are already set when registerActions stores them.
        this.readerView = readerView;
        _anchors = this.readerView.getAVEDocument().getAnchors();
        this.context = readerView.getContext();

        // Starts unlocked with no pending page; -1 in the index fields and the (-1, -1) point mean
        // nothing is awaited.
        actionsLocked = new AtomicBoolean(false);
        pendingActions = new HashMap<Point, PendingActions>();
        // Reused as a mutable lookup key by deferAction and runPendingActions so each lookup needs
        // no new Point.
        pendingPoint = new Point(-1, -1);
        pendingArticleIndex = -1;
        pendingPageIndex = -1;

        registerActions();
    }

    /**
     * Register all default AveAction Handlers into handlers Map
     */
    private void registerActions()
    {
        handlers = new SparseArray<ActionHandler>();

        // Each type code is mapped to one handler instance; the same instance, with any field it
        // holds, serves every later action of that type.
        handlers.put(802, contentIndexHandler);
        handlers.put(-21, subLayoutHandler);
        handlers.put(804, hideHandler);
        handlers.put(803, resetHandler);
        handlers.put(812, webStartHandler);
        handlers.put(813, mediaPauseHandler);
        handlers.put(814, mediaStopHandler);
        handlers.put(815, mediaPlayHandler);
        handlers.put(818, pauseHandler);
        handlers.put(819, stopHandler);
        handlers.put(-20, mediaGoToHandler);
        handlers.put(822, soundStartHandler);
        handlers.put(823, soundStopHandler);
        handlers.put(824, soundPauseHandler);
        handlers.put(832, photoCaptureHandler);
        handlers.put(-22, mapHandler);
        handlers.put(-27, imageSourceHandler);
        // The -1 entry routes generic actions to elements that implement ActionDataListener.
        handlers.put(-1, genActionHandler);
    }


    /**
     * Execute a LayoutElementDescription of type ACTION.
     * 
     * @param layoutElement Events to execute
     * @param aveAction Action to perform
     */
    @Override
    public void performAction(View layoutElement, AveActionDescription aveAction)
    {

    	// A null action is dropped before the lock check, so it is neither run nor deferred.
    	if(aveAction == null)
    		return;
    	
        // While a navigation is pending, every action, whatever its type, is queued for the
        // pending page instead of being run. For example, performActions with [goToArticle to
        // article 3, play sound] locks on the first action, and the sound action is stored under
        // article 3 and runs only after onPageSelected.
        if (!actionsLocked.get())
        {
            // The explicit branches below are tested before the handler table; a type not matched
            // here and absent from the table only produces the unknown-action toast.
            int actionType = aveAction.getType();
            if (actionType == 801)
            {
                goToArticle(aveAction);
            }
            else if (actionType == -23)
            {
                // Type -23 is accepted and does nothing, apart from the listener dispatch that
                // follows the chain.
                ignoreAction(aveAction);
            }
            else if (actionType == 800)
            {
                openWebPage(layoutElement, aveAction);
            }
            else if (actionType == 817)
            {
                sendMail(aveAction);
            }
            else if (actionType == 821)
            {
                sendBroadcast(aveAction);
            }
            else if (actionType == 805)
            {
                showPopup(layoutElement, aveAction);
            }
            else if (actionType == 825)
            {
                startGallery(layoutElement, aveAction);
            }
            else if (actionType == 806)
            {
                Toast.makeText(context, "ACTION_TYPE_SHOWOVERLAYFULLSCREEN not implemented yet", Toast.LENGTH_LONG).show();
            }
            else if (actionType == 809)
            {
                startSimpleDraw(aveAction);
            }
            else if (actionType == 810)
            {
                openModalAve(aveAction);
            }
            else if (actionType == 807)
            {
                Toast.makeText(context, "ACTION_TYPE_GOTOREFLOW not implemented yet", Toast.LENGTH_LONG).show();
            }
            else if (actionType == 816)
            {
                quitCurrentReader(aveAction);
            }
            else if (actionType == 820)
            {
                goToAnchor(layoutElement, aveAction);
            }
            else if (actionType == 831)
            {
                closeReader(aveAction);
            }
            else if (actionType == -24)
            {
                quitNestedReaders();
            }
            else if (actionType == -25)
            {
                quitAllReaders();
            }
            else if (hasHandler(aveAction))
            {
                // Table-driven path: targets are resolved from the action's content, group or
                // channel fields, and the handler runs on each target.
                runHandler(layoutElement, aveAction);
            }
            else
            {
                // Reached only for a type that has neither a branch nor a registered handler.
                Toast.makeText(context, "Unknown action : " + aveAction.getType(), Toast.LENGTH_LONG).show();
            }

            // Every action that passes the lock, including ignored and unknown types, is then
            // broadcast to all registered LayoutElementActionListener instances with the same view
            // and action.
            DispatchListenersManager.getInstance().perform(new DispatchEvent(LayoutElementActionListener.class) {

                @Override
                public void dispatch(Object listener) {
                	performOn((LayoutElementActionListener)listener);
                }
                
                public void performOn(LayoutElementActionListener l) {
                    l.performAction(layoutElement, aveAction);
                }
            });
        }
        else
        {
            // Uses the pending indices set by the navigation that holds the lock, so the action
            // runs once that page is selected.
            deferAction(layoutElement, pendingArticleIndex, pendingPageIndex, aveAction);
        }
    }

    /**
     * Close reader activity
     * 
     * @param aveAction
     */
    private void closeReader(AveActionDescription aveAction)
    {
        // Closing is left entirely to the reader view; the action's own fields are not read.
        this.readerView.closeActivity();
    }

    @Override
    public void performActions(View layoutElement, List<AveActionDescription> aveActions)
    {
        // Actions run in list order, and each one checks the lock itself; once an action in the
        // list starts a navigation, the actions after it are deferred to the target page.
        for (AveActionDescription aveAction : aveActions)
        {
            performAction(layoutElement, aveAction);
        }
    }

    /**
     * Start an gallery activity with duplicate gallery
     * 
     * @param layoutElement
     * @param aveActionDescription
     */
    private void startGallery(View layoutElement, AveActionDescription aveActionDescription)
    {
        // Stays null when no gallery description is loaded, and then no activity is started.
        Intent starter = null;
        // From performAction the action is never null, since null actions return early, so this
        // branch is taken whenever GalleryManager holds a description.
        if (aveActionDescription != null && GalleryManager.getInstance().getDescription() != null)
        {
            // Pending work, selection and saved state are reset before every launch, so each
            // gallery opens from a fresh state.
            GalleryManager.getInstance().clearPending();
            GalleryManager.getInstance().clearSelectedImages();
            GalleryManager.getInstance().clearGalleryState();
            AveActionStartGallery action = (AveActionStartGallery) aveActionDescription;
            // Mode 1 opens the full-screen image list and mode 2 the detail view, both with the
            // diaporama index; any other mode opens GalleryActivity, whose extras use different
            // keys.
            if (action.getMode() == 1)
            {
                starter = new Intent(context, LEImageListFullScreenActivity.class);
                starter.putExtra("ExtraDiaporamaIndex", action.getImageStarter());
                starter.putExtra("ExtraGalleryDescription", GalleryManager.getInstance().getDescription());
            }
            else if (action.getMode() == 2)
            {
                starter = new Intent(context, GalleryDetailActivity.class);
                starter.putExtra("ExtraDiaporamaIndex", action.getImageStarter());
                starter.putExtra("ExtraGalleryDescription", GalleryManager.getInstance().getDescription());
            }
            else
            {
                // The full description is passed under "ExtraGallery" here, unlike the
                // "ExtraGalleryDescription" key used by the other two modes.
                starter = new Intent(context, GalleryActivity.class);
                starter.putExtra("ExtraCurrentImage", action.getImageStarter());
                starter.putExtra("ExtraGallery", GalleryManager.getInstance().getDescription());
            }
        }
        else
        {
            // Fallback launch with fixed extras, used only when no action is given but a gallery
            // description exists.
            if (GalleryManager.getInstance().getDescription() != null)
            {
                starter = new Intent(context, GalleryActivity.class);
                starter.putExtra("name", "first Image"); 
                starter.putExtra("mode", 0); 
            }
        }

        if (starter != null)
            context.startActivity(starter);

    }

    /**
     * True when the action type has an entry in the handler table; performAction consults it only
     * after all explicit types have been checked.
     */
    private boolean hasHandler(AveActionDescription aveAction)
    {
        return handlers.get(aveAction.getType()) != null;
    }

    /**
     * Execute an action by looking for its handler in handlers Map
     * 
     * @param layoutElement
     * @param aveAction
     */
    public void runHandler(View layoutElement, AveActionDescription aveAction)
    {
        // A null result means the action targets the triggering element itself ("self"), so the
        // given view is wrapped as the only target and must then be a LayoutElement.
        List<LayoutElement<?>> elements = resolveTargets(aveAction);
        if (elements == null)
        {
            elements = new ArrayList<LayoutElement<?>>();
            elements.add((LayoutElement<?>) layoutElement);
        }

        // The handler's lifecycle is prepare once, apply once per non-null target, then finish
        // once, so per-action state set in prepare (as in hideHandler) is seen by every apply and
        // by finish.
        ActionHandler handler = handlers.get(aveAction.getType());
        handler.prepare(context, aveAction);

        for (LayoutElement<?> element : elements)
        {
            if (element != null)
            {
                if (handler != null)
                {
                    // An exception from one element is logged with that element's id, and the
                    // remaining targets still get the action.
                    try
                    {
                        // Both the triggering view and the resolved target are passed, so a
                        // handler can tell which element fired the action and which one it acts
                        // on.
                        handler.apply(context, layoutElement, element, aveAction);
                    }
                    catch (Exception e)
                    {
                        Log.w("AveActionController", "AveAction throw exception with LayoutElement with id : " + element.getLayoutElementDescription().getID());
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.w("AveActionController", "Cannot define AveActionProcess for AveAction type : " + aveAction.getType());
                }
            }
        }
        // finish runs even when the target list was empty, for example when an action names no
        // content, group or channel.
        handler.finish(context, aveAction);
    }

    /**
     * Builds an ACTION_SEND intent from the mail action; any other action type is ignored.
     */
    private void sendMail(AveActionDescription aveAction)
    {
        if (aveAction != null && aveAction instanceof AveActionSendMail)
        {
            AveActionSendMail sendMail = (AveActionSendMail) aveAction;

            // unescapeJava turns Java-style escape sequences stored in the document, such as a
            // backslash followed by n, into the real characters before they reach the mail app.
            String subject = StringEscapeUtils.unescapeJava(sendMail.getSubject());
            String body = StringEscapeUtils.unescapeJava(sendMail.getBody());
            // Recipient lists are turned into String arrays because the EXTRA_EMAIL, EXTRA_CC and
            // EXTRA_BCC extras expect arrays.
            String[] to = sendMail.getTo().toArray(new String[0]);
            String[] cc = sendMail.getCC().toArray(new String[0]);
            String[] bcc = sendMail.getBCC().toArray(new String[0]);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
            sendIntent.putExtra(Intent.EXTRA_CC, cc);
            sendIntent.putExtra(Intent.EXTRA_BCC, bcc);
            // The message/rfc822 MIME type limits the candidate apps to those that accept e-mail.
            sendIntent.setType("message/rfc822");

            // The chooser is shown only if some activity can handle the intent; otherwise the user
            // sees an error dialog with a single close button instead of a failed launch.
            if (IntentSupport.isIntentAvailable(context, sendIntent))
            {
                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.afdpreaderengine_send_email)));
            }
            else
            {
                String title = context.getString(R.string.afdpreaderengine_dialog_title_error);
                String mess = context.getString(R.string.afdpreaderengine_error_mailapp_notfound);
                String labelPosButton = context.getString(R.string.afdpreaderengine_dialog_btn_close);

                DialogUtils.showSimpleQuestionDial(context, android.R.drawable.ic_dialog_alert, title, mess, labelPosButton, null, null);
            }
        }
    }
    
    /**
     * Sends an app-wide broadcast whose action is the package name plus
     * ".intent.action.notification", carrying the notification name and parameter from the action,
     * for any receiver the host app registers.
     */
    private void sendBroadcast(AveActionDescription aveAction)
    {
        if (aveAction != null && aveAction instanceof AveActionBroadcastNotification)
        {
            AveActionBroadcastNotification sendNotification = (AveActionBroadcastNotification) aveAction;
            Intent sendIntent = new Intent(context.getPackageName() + ".intent.action.notification");
            sendIntent.putExtra("notificationType", "readerActionNotification");
            sendIntent.putExtra("notificationName", sendNotification.getNotificationName());
            sendIntent.putExtra("notificationParameter", sendNotification.getParameter());
            context.sendBroadcast(sendIntent);
        }
    }

    /**
     * Finds the target article and page by one of three lookups, then starts navigation, locking
     * other actions if the reader will actually move.
     */
    private void goToArticle(AveActionDescription aveAction)
    {
        AVEDocument aveDocument = this.readerView.getAVEDocument();

        int articleIndex = -1;
        int pageIndexInArticle = -1;
        // A single page id takes precedence: it is looked up first as a named anchor, then as a
        // page id; if both fail, articleIndex stays -1 and nothing happens.
        String singlePageId = ((AveActionGoToArticle) aveAction).getSinglePageId();
        if (singlePageId != null)
        {
            Anchor namedAnchor = aveDocument.getAnchor(singlePageId);
            if (namedAnchor != null)
            {
                articleIndex = namedAnchor.getArticleIndex();
                pageIndexInArticle = namedAnchor.getPageIndexInArticle();
            }
            else
            {
                Page page = aveDocument.getPageWithPageId(this.context, singlePageId);
                if (page != null)
                {
                    articleIndex = page.getArticleIndex();
                    pageIndexInArticle = page.getIndexInArticle();
                }
            }
        }
        else
        {
            // Without a single page id, an article id gives the article and the action's page
            // index is used inside it.
            String articleID = ((AveActionGoToArticle) aveAction).getArticleID();
            if (articleID != null)
            {
                articleIndex = aveDocument.getIndexForArticle(articleID);
                pageIndexInArticle = ((AveActionGoToArticle) aveAction).getPageIndex();
            }
            else
            {
                // With neither id, the action's page index is read as a page number of the whole
                // document; the page inside the article stays -1, which the navigation gets
                // unchanged.
                articleIndex = aveDocument.getIndexArticleFromPageIndexAVEPDF(((AveActionGoToArticle) aveAction).getPageIndex());
            }
        }
        // -1 means no lookup matched; only a log line is written.
        if (articleIndex != -1)
        {
            // The lock is taken only when the reader will move: a different article, or a known
            // page (not -1) different from the current one. For example, article 2 page -1 while
            // already in article 2 navigates without locking, so later actions run at once.
            if (articleIndex != readerView.getCurrentArticleIndex() || pageIndexInArticle != -1 && pageIndexInArticle != readerView.getCurrentPageIndex())
            {
                // Lock and pending indices are set before goToPageInArticle, so a page-selected
                // callback fired during that call already finds them in place.
                actionsLocked.set(true);
                pendingArticleIndex = articleIndex;
                pendingPageIndex = pageIndexInArticle;
                readerView.addPageListener(this);
            }

            // Called even when the reader is already on the target page.
            readerView.goToPageInArticle(articleIndex, pageIndexInArticle, true);
        }
        else
        {
            // Logs the article id even when the lookup used a single page id or a page index.
            Log.d("AveActionController",
                    "performGoToArticle failed because article \"" + ((AveActionGoToArticle) aveAction).getArticleID() + "\" wasn't found.");
        }
    }

    private void ignoreAction(AveActionDescription aveAction)
    {

    }

    /**
     * Goes to a named anchor; unknown anchor names are ignored. Anchors into image collections
     * also queue a content-index change for the target element.
     */
    private void goToAnchor(View layoutElement, AveActionDescription aveAction)
    {
        String anchorName = ((AveActionGoToAnchor) aveAction).getAnchorName();
        Anchor anchor = this.readerView.getAVEDocument().getAnchor(anchorName);
        if (anchor != null)
        {
            int articleIndex = anchor.getArticleIndex();
            int pageIndexInArticle = anchor.getPageIndexInArticle();

            // Create link to current select index/anchor
            AveActionDescription aveActionLinked = null;
            // A sublayout marker is handed to the reader view directly; the page check further
            // down still runs for this anchor.
            if (anchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker)
            {
                readerView.goToAnchor(((AveActionGoToAnchor) aveAction).getAnchorName(), true);
            }
            else if (anchor.getAnchorType() == Anchor.AnchorType.ImgCollectionContentIndex)
            {
                // Builds a change-content-index action for the anchor's element and index,
                // deferred to the anchor's page, so the element shows the anchored image once the
                // page is on screen.
                aveActionLinked = new AveActionChangeContentIndex();
                aveActionLinked.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                aveActionLinked.setContentId(anchor.getLayoutElementID());
                ((AveActionChangeContentIndex) aveActionLinked).setIndex(anchor.getIndexInLayoutElement());
            }

            // Stored under the anchor's article and page, so the following branch, or
            // onPageSelected later, replays it.
            if (aveActionLinked != null)
                deferAction(layoutElement, articleIndex, pageIndexInArticle, aveActionLinked);

            // Already on the anchor page: pending actions for this page, including the one just
            // queued, run now without locking.
            if (articleIndex == readerView.getCurrentArticleIndex() && pageIndexInArticle == readerView.getCurrentPageIndex())
            {
                runPendingActions();
            }
            else
            {
                // Otherwise other actions are locked and the reader navigates; onPageSelected
                // releases the lock and replays the queued actions.
                pendingArticleIndex = articleIndex;
                pendingPageIndex = pageIndexInArticle;
                actionsLocked.set(true);
                readerView.addPageListener(this);
                readerView.goToPageInArticle(articleIndex, pageIndexInArticle, true);
            }
        }
    }

    /**
     * Web links are opened by the reader view, which gets the triggering view as well as the
     * action.
     */
    private void openWebPage(View layoutElement, AveActionDescription aveAction)
    {
        readerView.openWebLink(layoutElement, (AveActionGoToWeb) aveAction);
    }


    /**
     * Asks every ReaderQuitListener to close nested readers, then moves this reader to page 0 of
     * the document's summary article.
     */
    private void quitNestedReaders()
    {
        // Listeners are notified through the global dispatch manager before the navigation call
        // below.
        DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderQuitListener.class) {
            @Override
            public void dispatch(Object listener) {
            	notifyListener((ReaderQuitListener) listener);
            }
            
            public void notifyListener(ReaderQuitListener listener) {
            	listener.onQuitNestedReadersRequest();
            }
        });
        
        readerView.goToPage(readerView.getAVEDocument().getIndexForSummaryArticle(), 0);
    }


    /**
     * Only notifies ReaderQuitListeners; this reader itself does not navigate.
     */
    private void quitAllReaders()
    {
    	DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderQuitListener.class) {
            @Override
            public void dispatch(Object listener) {
            	notifyListener((ReaderQuitListener) listener);
            }
            
            public void notifyListener(ReaderQuitListener listener) {
            	listener.onQuitAllReadersRequest();
            }
        });
    }


    /**
     * Asks the reader view to show the popup described by the action.
     * 
     * @param layoutElement the LayoutElement
     * @param aveAction the action to perform.
     */
    private void showPopup(View layoutElement, AveActionDescription aveAction)
    {
        readerView.showPopup(layoutElement, (AveActionShowPopup) aveAction);
    }

    /**
     * Notifies ReaderQuitListeners that the current reader should quit, or that all readers should
     * when the action is an AveActionQuit that asks to exit all.
     */
    private void quitCurrentReader(final AveActionDescription description)
    {
    	
    	DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderQuitListener.class) {
            @Override
            public void dispatch(Object listener) {
            	notifyListener((ReaderQuitListener) listener);
            }
            
            public void notifyListener(ReaderQuitListener listener) {
                // Any action that is not an AveActionQuit is treated as a plain quit of the
                // current reader.
                if (description instanceof AveActionQuit)
                {
                    if (((AveActionQuit) description).shouldExitAll())
                    	listener.onQuitAllReadersRequest();
                    else
                    	listener.onQuitCurrentReaderRequest();
                }
                else
                	listener.onQuitCurrentReaderRequest();
            }
        });
    }

    /**
     * Starts the drawing activity with the draw action as its extra and uses a fade-in for the new
     * activity.
     */
    private void startSimpleDraw(AveActionDescription aveAction)
    {
        Intent intent = new Intent(context, SimpleDrawActivity.class);
        intent.putExtra("leDescription", (AveActionSimpleDraw) aveAction);
        // overridePendingTransition must follow startActivity to apply to that launch.
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, 0);
    }

    /**
     * Opens another document as a modal reader. The factory class is loaded by name and is given a
     * history entry that records this document and the states of its current elements.
     */
    private void openModalAve(AveActionDescription aveAction)
    {
        FileSource fileSource = null;
        try
        {
            // The file source is resolved to a path by the current document before the factory is
            // built.
            fileSource = ((AveActionReadModalAVE) aveAction).getFileSource();

            // Start the new reader.
            Class<?> aveFactoryClass = Class.forName("com.ralvavan.dp.reader.ReaderFactory");
            // The factory must expose a public constructor taking a Context and a document path;
            // lookup and creation failures land in the catch below.
            Constructor<?> constructor = aveFactoryClass.getConstructor(Context.class, String.class);
            IReaderFactory factory = (IReaderFactory) constructor.newInstance(context, this.readerView.getAVEDocument().getPathForFileSource(fileSource));

            // Extra history entry
            DocumentHistoryEntry extraHistoryEntry = new DocumentHistoryEntry();

            // Add current document path
            extraHistoryEntry.setDocumentPath(this.readerView.getAVEDocument().getDocumentPath());
            // Get the states
            List<LayoutElement<?>> layoutElements = this.readerView.getCurrentLayoutContainer().getLayoutElements();
            // Only elements that report a non-null state are saved, keyed by their description id.
            for (LayoutElement<?> layoutElement : layoutElements)
            {
                LayoutElementState layoutElementState = layoutElement.getLayoutElementState();
                if (layoutElementState != null)
                    extraHistoryEntry.addLEState(layoutElement.getLayoutElementDescription().getID(), layoutElementState);
            }

            // Add states
            factory.putExtraHistoryEntry(extraHistoryEntry);

            // This controller is passed as the EventsListener, so the factory reports the outcome
            // through onDocTypeDetermined or onDocTypeDeterminationException.
            factory.start(this);

        }
        catch (Exception e)
        {
            // Any failure, including a missing factory class, is printed and shown to the user in
            // a dialog.
            e.printStackTrace();
            // The resource string is used as a format pattern, with the exception message as its
            // argument.
            String message = String.format(context.getString(R.string.afdpreaderengine_fatal_error_cant_find_reader), e.getMessage());
            DialogUtils.showSimpleDialog(context, -1, "", message, null);
        }
    }

    /**
     * Factory callback with the intent for the detected document type; it is cast to Intent and
     * launched on the UI thread.
     */
    @Override
    public void onDocTypeDetermined(final Object intent)
    {
        startActivityOnUi((Intent) intent);
    }

    /**
     * Launches the intent on the UI thread. A target of ReaderActivity is redirected to
     * ReaderPrivateActivity, and the current activity is then finished first.
     */
    public void startActivityOnUi(Intent intent)

    {
        // Set only by the ReaderActivity redirection below.
        boolean finishCurrent = false;
        String activityName = intent.getComponent().getShortClassName();

        // Compares the component's short class name with the full ReaderActivity name; any other
        // target is started unchanged and the current activity stays open.
        if (activityName.equals("com.ralvavan.dp.reader.ReaderActivity"))
        {
            // Change activity class name to com.ralvavan.dp.reader.ReaderPrivateActivity.
            intent.setClassName(context, "com.ralvavan.dp.reader.ReaderPrivateActivity");

            // Finish the current activity.
            finishCurrent = true;
        }

        // Copied into a final local so the Runnable below can read it.
        final boolean finishCurrentFinal = finishCurrent;
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // Finish the current activity if needed.
                if (finishCurrentFinal)
                    ((Activity) context).finish();

                // Start the new activity.
                context.startActivity(intent);
            }
        });
    }

    /**
     * Factory callback for a failed type detection: the error is logged and shown in a dialog,
     * both done on the UI thread.
     */
    @Override
    public void onDocTypeDeterminationException(final Exception exception)
    {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Logs under the tag "readModalAve" with the exception message.
                Log.e("readModalAve", exception.getMessage());
                exception.printStackTrace();
                String exceptionMessage = context.getString(R.string.afdpreaderengine_fatal_error_cant_find_reader);
                String message = String.format(exceptionMessage, exception.getMessage());
                DialogUtils.showSimpleDialog(context, -1, "", message, null);
            }
        });
    }

    /**
     * Picks targets from the action in the order content id, group id, channel. It returns null
     * for the content id "self", meaning the triggering element, and an empty list when none of
     * the three is set.
     */
    public List<LayoutElement<?>> resolveTargets(AveActionDescription aveAction)
    {
        List<LayoutElement<?>> targets = null;
        // A single named target is looked up even if it cannot be found, so the list may hold one
        // null, which runHandler skips.
        if (aveAction.getContentID() != null)
        {
            targets = new ArrayList<LayoutElement<?>>();
            targets.add(findElementById(aveAction.getContentID()));

            // "self" is still passed to findElementById first; the list is then discarded so
            // runHandler falls back to the triggering view.
            if (aveAction.getContentID().equals("self"))
                targets = null;
        }
        else if (aveAction.getGroupID() != null)
        {
            // Group and channel lookups search only the elements of the current layout container.
            List<LayoutElement<?>> layoutElements = getElementsByGroup(aveAction.getGroupID());
            targets = layoutElements;
        }
        else if (aveAction.getChannel() != -1)
        {
            // -1 is the value that means no channel is set.
            List<LayoutElement<?>> layoutElements = getElementsByChannel(aveAction.getChannel());
            targets = layoutElements;
        }
        else
            targets = new ArrayList<LayoutElement<?>>();

        // An empty list makes runHandler call only prepare and finish, with no apply.
        return targets;
    }

    public List<LayoutElement<?>> getElementsByGroup(String group)
    {
        return readerView.findLayoutElementsByGroup(group, readerView.getCurrentLayoutContainer().getLayoutElements());
    }

    public List<LayoutElement<?>> getElementsByChannel(int channel)
    {
        return readerView.findLayoutElementsByChannel(channel, readerView.getCurrentLayoutContainer().getLayoutElements());
    }

    /**
     * Finds an element by id on the current page, or else builds one from its description anywhere
     * in the document, so actions can reach elements that are not on screen.
     */
    private LayoutElement<?> findElementById(String contentID)
    {
        AVEDocument aveDocument = readerView.getAVEDocument();

        // We first look in the current layout container.
        LayoutElement<?> layoutElement = readerView.findLayoutElementById(contentID, readerView.getCurrentLayoutContainer().getLayoutElements());

        // If we didn't find a layoutElement, we look for its LayoutElementDescription in the AVEDoc.
        if (layoutElement == null)
        {
            // Searched in the whole document, not just the current page.
            LayoutElementDescription lED = aveDocument.findLayoutElementDescriptionByID(contentID);

            // If we have a LED, then we create a LE to work on.
            if (lED != null)
            {
                // The factory creates a new element object each time this runs; a second lookup of
                // the same id returns a different object.
                layoutElement = LayoutElementFactory.createElement(lED, context);
            }
        }

        return layoutElement;
    }

    /*************************************************************************
     * Pending Actions
     *************************************************************************/

    /**
     * Our listener on goto article. Unlocks the pending actions if the current page matches.
     */
    @Override
    public void onPageSelected(ReaderViewAbs reader, int currentArticleIndex, int currentPageInArticle, boolean animated, ReaderViewAbs.NavigationType navigationType)
    {
        // Every page selection releases the lock and clears the pending indices, whichever page
        // was reached.
        actionsLocked.set(false);
        pendingArticleIndex = -1;
        pendingPageIndex = -1;
        // The listener is removed so only the navigation that registered it triggers this code.
        readerView.removePageListener(this);
        // Only actions stored for the page actually reached run; actions stored for other pages
        // stay in the map.
        runPendingActions();
    }

    /**
     * Queues an action for an article/page pair. A negative page index is stored as 0, so (3, -1)
     * and (3, 0) share one bucket.
     */
    public void deferAction(View layoutElement, int articleIndex, int pageIndex, AveActionDescription aveAction)
    {
        // If the pageIndex is < 0, we set it to 0, for an accurate match with the expected value in HashMap set in runPendingActions().
        if (pageIndex < 0)
            pageIndex = 0;

        // The shared pendingPoint serves only as a lookup key here.
        pendingPoint.set(articleIndex, pageIndex);

        PendingActions pending = pendingActions.get(pendingPoint);
        if (pending == null)
        {
            pending = new PendingActions(layoutElement, new ArrayList<AveActionDescription>());
            // A new Point is stored as the key, because pendingPoint is changed by later lookups,
            // and a key changed while inside a HashMap could no longer be found.
            pendingActions.put(new Point(articleIndex, pageIndex), pending);
        }

        // Appended at the end, so actions for one page replay in the order they were deferred.
        pending.actions.add(aveAction);
    }

    /**
     * Runs and removes the bucket for the page the reader shows now, normalising a negative page
     * index to 0 just as deferAction does.
     */
    private void runPendingActions()
    {
        int currentArticleIndex = readerView.getCurrentArticleIndex();
        int currentPageIndex = readerView.getCurrentPageIndex();

        // If the currentPageIndex is < 0, we set it to 0, for an accurate match with the stored value in HashMap set in deferAction() .
        if (currentPageIndex < 0)
            currentPageIndex = 0;

        pendingPoint.set(currentArticleIndex, currentPageIndex);
        PendingActions pending = pendingActions.get(pendingPoint);

        // A bucket with a null view or null action list is left in the map and not run.
        if (pending != null && pending.view != null && pending.actions != null)
        {
            // Removed before replay, so if a replayed action navigates and locks again, actions
            // deferred back to this page go into a new bucket and are not run twice from this
            // list.
            pendingActions.remove(pendingPoint);
            // Each action goes through performAction again, so a navigation within the list defers
            // the actions after it.
            for (AveActionDescription currentAction : pending.actions)
            {
                performAction(pending.view, currentAction);
            }
        }
    }

    /**
     * Aspect ratio (width over height) of the element on the page of the given orientation, in
     * page units; 0 when that page or the element on it cannot be found.
     */
    private float getElementRatio(LayoutElement<?> linkedElement, int orientation)
    {
        // Stays 0 when no page or no matching element exists; callers treat 0 as no ratio.
        Float ratio = 0f;
        Page page = findPageForOrientation(linkedElement.getLayoutElementDescription().getParentPage(), orientation);
        if (page != null)
        {
            for (LayoutElementDescription currentElement : page.getLayoutElements())
            {
                if (currentElement.getID().equals(linkedElement.getLayoutElementDescription().getID()))
                {
                    Constants.Rect relativeFrame = currentElement.getRelativeFrame();
                    Constants.Size originalPageSize = currentElement.getOriginalPageSize();
                    // Relative sizes are scaled by the original page size. For example, a relative
                    // frame of 0.5 × 0.25 on a 1024 × 768 page gives 512 / 192 ≈ 2.67.
                    double width = relativeFrame.size.width * originalPageSize.width;
                    double height = relativeFrame.size.height;
                    // The relative height is multiplied by the page height here, so width and
                    // height are in the same units.
                    ratio = (float) (width / (height * originalPageSize.height));
                    break;
                }
            }
        }
        // Only the first description with a matching id is used, because of the break.
        return ratio;
    }

    /**
     * Finds the page with the same page index in the layout of the given orientation of the same
     * article; null when the page has no layout for that orientation or no page matches.
     */
    private Page findPageForOrientation(Page page, int orientation)
    {
        Page correctPage = null;
        // The page names the layout it uses for each orientation; null means it has none for this
        // orientation.
        LayoutDescription layout = page.findRefLayoutByOrientation(orientation);

        if (layout != null)
        {
            List<Page> pages = readerView.getAVEDocument().getArticle(page.getArticleIndex()).getLayout(layout).getPages();
            if (pages != null)
            {
                // The loop stops at the first page whose index equals the source page's index.
                for (int i = 0; i < pages.size() && correctPage == null; i++)
                {
                    correctPage = pages.get(i).getPageIndex().equals(page.getPageIndex()) ? pages.get(i) : correctPage;
                }
            }
        }
        return correctPage;
    }

    // Handlers
    private ActionHandler contentIndexHandler = new ActionHandler()
    {
        // Sets the content index directly or steps it by one, then records the resulting index
        // under "change_content_index" for the action's group.
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // Get the new index, and direction;
            int newContentIndex = ((AveActionChangeContentIndex) aveAction).getIndex();
            AveActionChangeContentIndex.Direction direction = ((AveActionChangeContentIndex) aveAction).getDirection();

            // We perform a direct modification on the index
            if (direction == AveActionChangeContentIndex.Direction.NONE)
            {
                element.changeContentIndex(newContentIndex);
            }
            // or we want to go to previous index
            else if (direction == AveActionChangeContentIndex.Direction.PREVIOUS)
            {
                // The recorded index is taken before stepping, as current index ± 1. For example,
                // at index 2 the NEXT direction records 3.
                newContentIndex = element.getContentIndex() - 1;
                element.goToPreviousContent();
            }
            // or we want to go to next index
            else if (direction == AveActionChangeContentIndex.Direction.NEXT)
            {
                newContentIndex = element.getContentIndex() + 1;
                element.goToNextContent();
            }

            // We check if the change of content index is related to somes groups
            if (aveAction.getGroupID() != null)
            {
                // Groups are written only when the action carries a group id; the element change
                // above happens either way.
                LayoutElementGroups.getInstance(context).setValue(aveAction.getGroupID(), "change_content_index", newContentIndex);
            }
        }
    };

    /**
     * Shows or hides targets, with an optional fade. For persistent toggles on a group, the shared
     * state is read in prepare, applied to every element, and inverted in finish.
     */
    private ActionHandler hideHandler = new ActionHandler()
    {

        // Kept on the handler instance, so the value from the last prepare with a group id remains
        // for later actions without one.
        boolean hiddenState = true;

        // Runs once per action, before any element is handled, so every element in the group gets
        // the same value.
        @Override
        public void prepare(Context context, AveActionDescription aveAction)
        {
            // We check if the visibility change is linked to somes groups
            if (aveAction.getGroupID() != null)
            {
                // Values 0 and 1 fix the state; any other value reads the group's stored "hidden"
                // value, which defaults to true when none is stored.
                hiddenState = true;
                switch (((AveActionHideElement) aveAction).getHidden())
                {
                // The elements have to be displayed
                case 0:
                    hiddenState = true;
                    break;
                // The elements have to be hidden
                case 1:
                    hiddenState = false;
                    break;

                // Get display value from memory
                default:
                    hiddenState = LayoutElementGroups.getInstance(context).getBoolean(Arrays.asList(aveAction.getGroupID()), "hidden", true);
                    break;
                }
            }
        }

        // Values 0 and 1 force visible or invisible. Any other value toggles from the element's
        // own current state, unless the action is persistent and has a group id, in which case the
        // shared state from prepare is used.
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // By default, element is displayed
            boolean displayElement = true;
            switch (((AveActionHideElement) aveAction).getHidden())
            {
            // The element have to be displayed
            case 0:
                displayElement = true;
                break;
            // The element have to be hidden
            case 1:
                displayElement = false;
                break;

            // We toggle the current display state
            default:
                // isShown also needs the element's ancestors to be visible, so an element inside a
                // hidden parent counts as not shown and is toggled to visible.
                if (element.isShown())
                {
                    displayElement = false;
                }

                // We check if the display state is linked to somes groups
                if (aveAction.getGroupID() != null && ((AveActionHideElement) aveAction).isPersistent())
                {
                    // Example of a persistent group toggle: with nothing stored, prepare reads
                    // true, elements are shown and finish stores false; the next toggle reads
                    // false, hides them and stores true.
                    displayElement = hiddenState;
                }
                break;
            }
            // Display the element with statndard or custom fading value
            if (((AveActionHideElement) aveAction).getFadeDuration() > 0)
            {
                // A positive fade duration sets the animation length; 0 or less uses the element's
                // default animation.
                element.setVisibilityWithAnimation(!displayElement ? View.INVISIBLE : View.VISIBLE, (long) (((AveActionHideElement) aveAction).getFadeDuration()));
            }
            else
            {
                element.setVisibilityWithAnimation(!displayElement ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // The base finish runs first; the group value is stored only for persistent actions with a
        // group id.
        @Override
        public void finish(Context context, AveActionDescription aveAction)
        {
            super.finish(context, aveAction);
            if (aveAction.getGroupID() != null && ((AveActionHideElement) aveAction).isPersistent())
            {
                // Stores the inverse of the state just applied, so the next persistent toggle of
                // the group flips it.
                LayoutElementGroups.getInstance(context).setValue(aveAction.getGroupID(), "hidden", !hiddenState);
            }
        }
    };

    /**
     * Calls scheduleAnimation on each target.
     */
    private ActionHandler pauseHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            element.scheduleAnimation();
        }
    };
    
    /**
     * The action's latitude, longitude, zoom and map type go straight to the map; targets must be
     * LEMap elements.
     */
    private ActionHandler mapHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
        	// Cast without a type check; an action of another type fails here, and runHandler logs
        	// it for that element.
        	AveActionMapGoToLocation action = (AveActionMapGoToLocation)aveAction;
        	
        	((LEMap)element).goToLocation(action.getLatitude(), action.getLongitude(), action.getZoom(), action.getMapType());
        }
    };

    /**
     * Calls resetAnimation on each target.
     */
    private ActionHandler stopHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            element.resetAnimation();
        }
    };

    /**
     * The targets that are media elements seek as described by the action; other elements are
     * skipped.
     */
    private ActionHandler mediaGoToHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // Non-media targets are skipped without a message.
            if (element instanceof LayoutElementMedia)
            {
                ((LayoutElementMedia) element).goTo((AveActionMediaGoTo) aveAction);
            }
        }
    };

    private ActionHandler mediaPlayHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            if (element instanceof LayoutElementMedia)
            {
                ((LayoutElementMedia) element).play();
            }
        }
    };

    private ActionHandler mediaPauseHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            if (element instanceof LayoutElementMedia)
            {
                ((LayoutElementMedia) element).pause();
            }
        }
    };

    /**
     * Sends a sublayout target to the anchor named by the action's marker id, looked up in the
     * anchor map read at construction.
     */
    private ActionHandler subLayoutHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            if (element instanceof LESubLayout)
            {
                String markerId = ((AveActionGoToMarker) aveAction).getMarkerId();
                // get returns null for an unknown marker id, and that null is passed on to
                // goToMarker.
                Anchor anchor = _anchors.get(markerId);
                ((LESubLayout) element).goToMarker(anchor);
            }
        }
    };

    /**
     * Media targets are started; otherwise an action that carries XML is sent as JavaScript to a
     * web view target.
     */
    private ActionHandler webStartHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // The media test comes first, so a media target never receives the XML.
            if (element instanceof LayoutElementMedia)
            {
                ((LayoutElementMedia) element).startGame();
            }
            else if (aveAction instanceof IAveActionXML)
            {
                // The action is checked against IAveActionXML but read as AveActionStartGame; an
                // action implementing only the interface fails the cast and is logged by
                // runHandler.
                if (element instanceof LEWebView)
                {
                    ((LEWebView) element).callJavascript(((AveActionStartGame) aveAction).getXML());
                }
            }
        }
    };

    /**
     * Media targets are stopped; others are skipped.
     */
    private ActionHandler mediaStopHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            if (element instanceof LayoutElementMedia)
            {
                ((LayoutElementMedia) element).stop();
            }
        }
    };

    /**
     * Calls launchFullscreen on every target, without a type check.
     */
    private ActionHandler resetHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            element.launchFullscreen();
        }
    };

    /**
     * Sound elements play; other targets are skipped.
     */
    private ActionHandler soundStartHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            if (element instanceof LESound)
            {
                ((LESound) element).playSound();
            }
        }
    };

    private ActionHandler soundStopHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            if (element instanceof LESound)
            {
                ((LESound) element).stopSound();
            }
        }
    };

    private ActionHandler soundPauseHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            if (element instanceof LESound)
            {
                ((LESound) element).pauseSound();
            }
        }
    };

    /**
     * Starts a photo capture on a capture element, first adding the element's frame ratio for
     * portrait and landscape to the action.
     */
    private ActionHandler photoCaptureHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // The view-less form forwards to the full form with a null view.
            apply(context, null, element, aveAction);
        }

        @Override
        public void apply(Context context, View view, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // Needs a capture element, a photo-capture action and API level 14 or higher; anything
            // else shows a compatibility toast.
            if (element instanceof PhotoCaptureElement && aveAction instanceof AveActionPhotoCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // Ratios come from the element's frame in the vertical and horizontal layouts of
                // its page.
                float ratioPortrait = getElementRatio(element, LayoutDescription.LAYOUT_ORIENTATION_VERTICAL);
                float ratioLandscape = getElementRatio(element, LayoutDescription.LAYOUT_ORIENTATION_HORIZONTAL);

                // A missing ratio in one orientation (0) is copied from the other, so both are set
                // whenever at least one layout contains the element.
                ratioPortrait = ratioPortrait == 0f ? ratioLandscape : ratioPortrait;
                ratioLandscape = ratioLandscape == 0f ? ratioPortrait : ratioLandscape;

                ((AveActionPhotoCapture) aveAction).addOrientationRatio(Configuration.ORIENTATION_PORTRAIT, ratioPortrait);
                ((AveActionPhotoCapture) aveAction).addOrientationRatio(Configuration.ORIENTATION_LANDSCAPE, ratioLandscape);

                ((PhotoCaptureElement) element).capturePhoto((AveActionPhotoCapture) aveAction);
            }
            else
            {
                // The toast uses the controller's context, not the one passed to the handler.
                Toast.makeText(AveActionController.this.context, R.string.afau_device_compatibility_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Forwards generic actions, with the triggering view, to targets that implement
     * ActionDataListener; the element decides what the action's data means.
     */
    private ActionHandler genActionHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            apply(context, null, element, aveAction);
        }

        @Override
        public void apply(Context context, View view, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // Targets that do not listen for action data, and actions that are not generic, are
            // skipped.
            if (element instanceof ActionDataListener && aveAction instanceof AveGenAction)
            {
                // Get string data from action
                ((ActionDataListener) element).handleAction(view, (AveGenAction) aveAction);
            }
        }
    };
    
    /**
     * Swaps the image of LEImage targets for the one at the action's file source; any other
     * element or action type is skipped.
     */
    private ActionHandler imageSourceHandler = new ActionHandler()
    {
        @Override
        public void apply(Context context, LayoutElement<?> element, AveActionDescription aveAction)
        {
            // The element receives the file source itself, not a path resolved by the document.
            if (element instanceof LEImage && aveAction instanceof AveActionSetImageFileSource)
            {
            	AveActionSetImageFileSource imageAction = (AveActionSetImageFileSource) aveAction;
                ((LEImage)element).setBitmapFromFileSource(imageAction.getFileSource());
            }
        }
    };

   
}
