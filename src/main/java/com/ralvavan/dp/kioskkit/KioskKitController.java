package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnIssuesRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller of the data of the KioskApp.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    private static final String TAG = KioskKitController.class.getSimpleName();

    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";

    /**
     * If true, log traces will be shown.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * If true, only titles will be updated (without issues).
     */
    public static boolean UPDATED_ONLY_TITLES = false;

    /**
     * If true, don't request user subscriptions.
     */
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;

    /**
     * If true, the user subscriptions are requested once for the whole application instead of for each title.
     */
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;

    /**
     * If true, the ACCESS part of the source will be "MULTI_PART".
     */
    public static boolean MULTI_PART_ACCESS = false;

    /**
     * Prefix of the preference keys under which the featured items are cached.
     */
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";

    Context context;

    private boolean initialized;

    private AtomicBoolean initializing;

    private List<KioskKitControllerListener> controllerListeners;

    private List<KioskKitSubscriptionsListener> subscriptionsListeners;

    private List<KioskKitConnectionListener> connectionListeners;

    private List<KioskKitTitlesListener> titlesListeners;

    private List<KioskKitFeaturedItemsListener> featuredItemsListeners;

    private List<KioskKitIssuesWithSimpleQueryListener> issuesWithSimpleQueryListeners;

    List<KioskKitSearchIssuesListener> searchIssuesListeners;

    /**
     * Requests queued before initialization. Copy-on-write so that draining and adding may overlap
     * without ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Runnable> pendingRunnables;

    private KioskKitDataController dataController;

    ConnectionHelper connectionHelper;

    private ConnectionErrorFactory errorFactory;

    private IssueAvailability issueAvailability = IssueAvailability.All;

    /**
     * Monitor guarding restoredCount, restoreTotal and restoreError while a batch restore waits
     * for server callbacks.
     */
    private Object restoreLock = new Object();

    private AtomicBoolean transactionsRestoring = new AtomicBoolean(false);

    private int restoredCount = 0;

    private int restoreTotal = 0;

    private ConnectionError restoreError = null;

    private OnKioskKitInitializedListener initializedListener = null;

    private InAppManager inAppManager = null;

    private PushManager pushManager = null;

    /**
     * True from the start of a push subscribe or unsubscribe until finishPushRequest.
     */
    private AtomicBoolean pushRequestPending = new AtomicBoolean(false);
    private KioskKitPushNotificationsRequestProgressingListener pushProgressListener;

    private static KioskKitController instance;

    /**
     * Enumeration of the type of the last request on issues
     */
    protected enum ControllerIssueRequestType {
        /**
         * The numeric codes are 1 for All, 2 for Last, 3 for Month and 4 for Year.
         * getControllerIssueRequestType maps any other value to All.
         */
        ControllerIssueRequestAll(1), ControllerIssueRequestLast(2), ControllerIssueRequestMonth(3), ControllerIssueRequestYear(4);

        private int code;

        ControllerIssueRequestType(int code) {
            this.code = code;
        }

        /**
         * Returns the numeric code of the constant.
         */
        public int getConnectionError() {
            return code;
        }

        /**
         * Transforms an int into a {@link com.ralvavan.dp.kioskkit.KioskKitController.ControllerIssueRequestType}.
         * @param value
         * @return The matching request type, {@code ControllerIssueRequestAll} by default.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int value) {

            ControllerIssueRequestType issueRequestType = ControllerIssueRequestAll;
            switch (value) {

                case 1:
                    issueRequestType = ControllerIssueRequestAll;
                    break;

                case 2:
                    issueRequestType = ControllerIssueRequestLast;
                    break;

                case 3:
                    issueRequestType = ControllerIssueRequestMonth;
                    break;

                case 4:
                    issueRequestType = ControllerIssueRequestYear;
                    break;
                default:
                    break;
            }
            return issueRequestType;
        }
    }

    ControllerIssueRequestType issueRequestType;

    private Date selectedDate;

    private String pendingLogin;

    private String pendingPassword;

    private ConnectionHelper.AccountConnectionType pendingConnectionType;

    /**
     * Shared by all instances. Listener notifications and restore calls are posted to it.
     */
    private static final Handler handler = SafeHandler.getInstance().createHandler();

    /**
     * Synchronized so that concurrent first calls create a single controller. With no instance yet
     * and a null context, it returns null. Once created, the context argument of later calls is
     * ignored.
     */
    public static synchronized KioskKitController getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new KioskKitController(context);
        }
        return instance;
    }

    /**
     * initializing starts true, so every request made before the connection helper's callback is
     * queued by runWhenInitialized. The controller registers itself as the helper's
     * initialization, connection and demo listener.
     */
    private KioskKitController(Context context) {
        this.context = context;
        initialized = false;
        initializing = new AtomicBoolean(true);

        controllerListeners = new ArrayList<KioskKitControllerListener>();
        subscriptionsListeners = new ArrayList<KioskKitSubscriptionsListener>();
        connectionListeners = new ArrayList<KioskKitConnectionListener>();
        titlesListeners = new ArrayList<KioskKitTitlesListener>();
        featuredItemsListeners = new ArrayList<KioskKitFeaturedItemsListener>();
        issuesWithSimpleQueryListeners = new ArrayList<KioskKitIssuesWithSimpleQueryListener>();
        searchIssuesListeners = new ArrayList<KioskKitSearchIssuesListener>();
        pendingRunnables = new CopyOnWriteArrayList<Runnable>();

        issueAvailability = IssueAvailability.All;
        initializedListener = null;
        inAppManager = null;
        pushManager = null;
        pushRequestPending = new AtomicBoolean(false);

        dataController = new KioskKitDataController(context);
        // The connection helper is given the application context. The controller itself keeps the
        // context it was created with, for preferences, resources and dialogs.
        connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        connectionHelper.setOnConnectionHelperInitializedListener(this);
        connectionHelper.setOnConnectionEstablishedListener(this);
        connectionHelper.setDemoListener(this);

        errorFactory = connectionHelper.getErrorFactory();
    }

    @Override
    public void onConnectionHelperInitialized(boolean hasSessionOpen_) {
        // Both managers are created asynchronously. inAppManager and pushManager stay null until
        // their factory callbacks fire, which is why every use of them below checks for null and
        // falls back to an error or an UNDEFINED display name.
        initInAppManager();
        initPushManager();

        // Initialization counts as successful only when the helper reports an open session. A
        // completed initialization without a session still ends the queueing and runs the pending
        // requests.
        initialized = hasSessionOpen_;

        // Cleared before the queue is drained. A queued runnable that starts more work then runs
        // it directly through runWhenInitialized instead of appending it to a list that is about
        // to be cleared.
        initializing.set(false);
        if (initializedListener != null) {
            initializedListener.onKioskKitInitialized(initialized);
        }

        // pendingRunnables is a CopyOnWriteArrayList, so this loop iterates a snapshot and a
        // concurrent add cannot throw ConcurrentModificationException. The runnables run on the
        // thread that delivered the initialization callback, in the order they were queued.
        for (Runnable runnable : pendingRunnables) {
            runnable.run();
        }

        pendingRunnables.clear();
    }

    /**
     * Calling any static member initializes this class and so creates the static handler.
     * getLooper() has no other effect here. It also initializes the connection helper's own
     * handler.
     */
    public static void initHandler() {
        handler.getLooper();

        ConnectionHelper.initHandler();
    }

    /**
     * To check that the controller is initialized. Set a listener to be notified of its result.
     * @param listener The listener that will be notified
     */
    public void isInitialized(OnKioskKitInitializedListener listener) {

        // Only one initialization listener is kept, and a new call replaces the previous one. If
        // initialization has already finished, the listener is called immediately. Otherwise it is
        // called from onConnectionHelperInitialized.
        initializedListener = listener;
        if (!initializing.get()) {
            if (initializedListener != null) {
                initializedListener.onKioskKitInitialized(initialized);
            }
        }
    }

    /**
     * Indicate if the connexion is established.
     * @return True if the connexion is established
     */
    public boolean isConnected() {
        return connectionHelper.hasSessionOpen();
    }

    /**
     * Indicate if the application is subscribed to push notifications service.
     * @return True if the application is subscribed to push notifications service.
     */
    public boolean isSubscribedToNotifications() {
        String registrationId = getPushRegistrationId();
        return !TextUtils.isEmpty(registrationId);
    }

    @Override
    public void onDemoEnabled() {
        // Demo mode is reported to the controller listeners as a DemoEnable error.
        notifyError(ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    /**
     * Display name of the IAP store choosen in {@link InAppManagerFactory}.
     */
    public String getInAppStoreDisplayName() {
        String name = InAppManagerFactory.InAppStoreProfile.UNDEFINED.getDisplayName();
        if (inAppManager != null) {
            name = inAppManager.getInAppStoreProfile().getDisplayName();
        }

        return name;
    }

    /**
     * Display name of the Push store choosen in {@link PushManagerFactory}.
     */
    public String getPushStoreDisplayName() {
        String name = PushManagerFactory.PushStoreProfile.UNDEFINED.getDisplayName();
        if (pushManager != null) {
            name = pushManager.getPushStoreProfile().getDisplayName();
        }

        return name;
    }

    /**
     * Returns the internal Push manager
     * @return the manager
     */
    public PushManager getPushManager() {
        return pushManager;
    }

    private void initInAppManager() {
        InAppManagerFactory factory = new InAppManagerFactory();

        // MARKET_TYPE_ID "2" allows the GOOGLE store profile and "4" allows AMAZON. Any other
        // value adds no allowed profile.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            factory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        } else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            factory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.AMAZON);
        }

        factory.createInAppManager(context, new InAppManagerFactory.OnInAppManagerInitializedListener() {

            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager_, boolean inAppSandboxMode_) {
                inAppManager = inAppManager_;
                // The sandbox flag reported by the store is kept globally, next to the manager.
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = inAppSandboxMode_;
            }
        });
    }

    private void initPushManager() {
        PushManagerFactory factory = new PushManagerFactory();

        // Only MARKET_TYPE_ID "2" allows a push store profile, the GOOGLE one.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            factory.addAllowedStoreProfile(PushManagerFactory.PushStoreProfile.GOOGLE);
        }

        factory.createPushManager(context, new PushManagerFactory.OnPushManagerInitializedListener() {
            @Override
            public void onPushManagerInitialized(PushManager pushManager_) {
                pushManager = pushManager_;
            }
        });
    }

    /**
     * Adds a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener
     * @param listener The listener to be added.
     */
    public void addKioskKitControllerListener(KioskKitControllerListener listener) {
        // The contains check keeps each listener registered at most once, so it is notified once
        // per event.
        if (!controllerListeners.contains(listener)) {
            controllerListeners.add(listener);
        }
    }

    /**
     * Adds a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener
     * @param listener The listener to be added.
     */
    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener listener) {
        if (!subscriptionsListeners.contains(listener)) {
            subscriptionsListeners.add(listener);
        }
    }

    /**
     * Adds a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener
     * @param listener The listener that will be added
     */
    public void addKioskKitConnectionListener(KioskKitConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * Adds a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener
     * @param listener The listener that will be added
     */
    public void addKioskKitTitlesListener(KioskKitTitlesListener listener) {
        if (!titlesListeners.contains(listener)) {
            titlesListeners.add(listener);
        }
    }

    /**
     * Adds a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener
     * @param listener The listener to be added.
     */
    public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener listener) {
        if (!featuredItemsListeners.contains(listener)) {
            featuredItemsListeners.add(listener);
        }
    }

    /**
     * Adds a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener
     * @param listener The listener to be added.
     */
    public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
        if (!issuesWithSimpleQueryListeners.contains(listener)) {
            issuesWithSimpleQueryListeners.add(listener);
        }
    }

    /**
     * Adds a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener
     * @param listener The listener to be added.
     */
    public void addKioskKitSearchIssuesListener(KioskKitSearchIssuesListener listener) {
        if (!searchIssuesListeners.contains(listener)) {
            searchIssuesListeners.add(listener);
        }
    }

    /**
     * Removes a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener
     * @param listener The listener to be removed.
     */
    public void removeKioskKitControllerListener(KioskKitControllerListener listener) {
        if (controllerListeners.contains(listener)) {
            controllerListeners.remove(listener);
        }
    }

    /**
     * Removes a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener
     * @param listener The listener to be removed.
     */
    public void removekioskKitSubscriptionsListener(KioskKitSubscriptionsListener listener) {
        if (subscriptionsListeners.contains(listener)) {
            subscriptionsListeners.remove(listener);
        }
    }

    /**
     * Removes a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener
     * @param listener The listener to be removed.
     */
    public void removeKioskKitConnectionListener(KioskKitConnectionListener listener) {
        if (connectionListeners.contains(listener)) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Removes a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener
     * @param listener The listener to be removed.
     */
    public void removeKioskKitTitlesListener(KioskKitTitlesListener listener) {
        if (titlesListeners.contains(listener)) {
            titlesListeners.remove(listener);
        }
    }

    /**
     * Removes a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener
     * @param listener The listener to be removed.
     */
    public void removeKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener listener) {
        if (featuredItemsListeners.contains(listener)) {
            featuredItemsListeners.remove(listener);
        }
    }

    /**
     * Removes a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener
     * @param listener The listener to be removed.
     */
    public void removeKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
        if (issuesWithSimpleQueryListeners.contains(listener)) {
            issuesWithSimpleQueryListeners.remove(listener);
        }
    }

    /**
     * Removes a listener to the controller.
     * @see com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener
     * @param listener The listener to be removed.
     */
    public void removeKioskKitSearchIssuesListener(KioskKitSearchIssuesListener listener) {
        if (searchIssuesListeners.contains(listener)) {
            searchIssuesListeners.remove(listener);
        }
    }

    /**
     * Save the identity of the user account.
     * @param login The User login
     * @param password The User password
     */
    public void saveUser(String login, String password) {
        connectionHelper.saveUser(login, password);
    }

    /**
     * Save the identity of the user account.
     * @param login The User login
     * @param password The User password
     */
    public void saveUser(String login, String password, ConnectionHelper.AccountConnectionType connectionType_) {
        connectionHelper.saveUser(login, password, connectionType_);
    }

    /**
     * Reset the current user linked to the device
     */
    public void resetUserData() {
        connectionHelper.resetUserData();
    }

    /**
     * Set whether the user data are persistent or not.
     * @param isUserDataPersistent_ True if the user data are not deleted when app restarts, otherwise they must be requested again if needed. False by default.
     */
    public void setIsUserDataPersistent(boolean isUserDataPersistent_) {
        connectionHelper.getUserData().setIsUserDataPersistent(isUserDataPersistent_);
        connectionHelper.getUserData().save(context);
    }

    /**
     * Indicates if the user data are persistent or not.
     * @return An indicator to know if the data are persistent.
     */
    public boolean isUserDataPersistent() {
        return connectionHelper.getUserData().isUserDataPersistent();
    }

    /**
     * To check if an account user is linked to the application.
     * @return True if an account user is linked to the application.
     */
    public boolean isLinked() {
        return connectionHelper.isLinked();
    }

    /**
     * To check if the user linked to the application is a test user.
     * @return True if the user linked to the application is a test user.
     */
    public boolean isTester() {
        return connectionHelper.isTester();
    }

    /**
     * Getter for the login of the user linked to the application. String.empty if no user is linked.
     * @return the login of the linked user
     */
    public String getLinkedLogin() {
        return connectionHelper.getLinkedLogin();
    }

    /**
     * Getter for the metadatas value of the user account linked.
     * @return the metadatas value of the User or null if no metadatas value
     * @see #requestAccountMetadatas(KioskKitMetadatasListener)
     */
    public String getAccountMetadatas() {
        return connectionHelper.getUserData().getMetadatas();
    }

    /**
     * Getter for the account connection type if an user is linked. Null if no user is linked.
     * @return the account connection type or null if no user is linked
     */
    public ConnectionHelper.AccountConnectionType getAccountConnectionType() {
        return connectionHelper.getUserData().getAccountConnectionType();
    }

    /**
     * Getter for the password of the user linked to the application. String.empty if no user is linked.
     * @return the password of the linked user
     */
    public String getLinkedPassword() {
        return connectionHelper.getLinkedPassword();
    }

    /**
     * Set whether the app is allowed to request the location or not.
     * @param valid_ True if the app can request the location, otherwise a request to get location will be ignored.
     */
    public void setDeviceLocationAllowed(boolean valid_) {
        // Stored as "PushAllowLocationKey" in KioskKitPreferences. commit() writes synchronously,
        // and isDeviceLocationAllowed() reads false until it is set.
        SharedPreferences preferences = context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PushAllowLocationKey", valid_);
        editor.commit();
    }

    /**
     * Indicate if the app is allowed to request or not the location.
     * @return True if the app is allowed to request the location.
     */
    public boolean isDeviceLocationAllowed() {
        SharedPreferences preferences = context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        boolean allow = preferences.getBoolean("PushAllowLocationKey", false);
        return allow;
    }

    /**
     * Requests made before the connection helper has reported initialization are queued and
     * replayed by onConnectionHelperInitialized. Once initialization is over, the runnable runs
     * synchronously on the calling thread, and only if connectionHelper.isInitialized() is true.
     * Otherwise it is dropped without any callback, so the listeners of that request are never
     * called.
     */
    private void runWhenInitialized(Runnable runnable) {
        if (!initializing.get()) {
            if (connectionHelper.isInitialized()) {
                runnable.run();
            }
        } else {
            pendingRunnables.add(runnable);
        }
    }

    /**
     * Try to connect the application to the server with the saved user.
     */
    public void connect() {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.connect(null);
            }
        });
    }

    /**
     * Links the device with a user. A listener (typically the controller) made a callback to the {@link KioskKitControllerListener#onLoginCompleted(KioskKitController)} method on
     * success and to the {@link KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError)} method on failure.
     * @param login The login of the user
     * @param password The password of the user
     */
    public void linkDeviceWithUser(String login, String password) {
        linkDeviceWithUser(login, password, null);
    }

    /**
     * Links the device with a user. A listener (typically the controller) made a callback to the {@link KioskKitControllerListener#onLoginCompleted(KioskKitController)} method on
     * success and to the {@link KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError)} method on failure.
     * @param login The login of the user
     * @param password The password of the user
     * @param connectionType_ The type of the login
     */
    public void linkDeviceWithUser(final String login, final String password, final ConnectionHelper.AccountConnectionType connectionType_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // Rejected only when both login and password are empty. A login with an empty
                // password, or the reverse, is sent to the server.
                if (TextUtils.isEmpty(login) && TextUtils.isEmpty(password)) {
                    notifyAccountLinked(login, ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                } else {
                    // Kept until onAccountLinked, which reads the login for the notification and
                    // then clears all three fields.
                    pendingLogin = login;
                    pendingPassword = password;
                    pendingConnectionType = connectionType_;
                    connectionHelper.linkDeviceWithUser(login, password, connectionType_, KioskKitController.this);
                }
            }
        });
    }

    /**
     * Unlinks the device with its user identity. A listener (typically the controller) will be notified of the result by a call to the
     * {@link KioskKitConnectionListener#onAccountUnlinked(KioskKitController, ConnectionError)} method.
     */
    public void unlinkDeviceWithUser() {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.AccountConnectionType linkedAccountConnectionType = connectionHelper.getLinkedAccountConnectionType();
                connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), linkedAccountConnectionType, KioskKitController.this);
            }
        });
    }

    /**
     * Looks up the object with with its identity. A listener (typically the controller) made a callback to the {@link KioskKitConnectionListener#onAccountFounded(KioskKitController, boolean)}
     * method.
     * @param login The login of the user
     */
    public void lookUpUserAccount(String login) {
        lookUpUserAccount(login, null);
    }

    /**
     * Looks up the object with with its identity. A listener (typically the controller) made a callback to the {@link KioskKitConnectionListener#onAccountFounded(KioskKitController, boolean)}
     * method.
     * @param login The login of the user
     * @param connectionType_ The type of the login
     */
    public void lookUpUserAccount(final String login, final ConnectionHelper.AccountConnectionType connectionType_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // The login must be non-empty. The empty case reports BadParameterError through
                // the same listener callback as a server answer.
                if (login.length() > 0) {
                    connectionHelper.lookupUser(login, connectionType_, KioskKitController.this);
                } else {
                    notifyAccountFounded(ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        });
    }

    /**
     * Creates a user account with its identity. A listener (typically the controller) made a callback to the {@link KioskKitConnectionListener#onAccountCreated(KioskKitController, ConnectionError)}
     * method.
     * @param login The login of the user
     * @param password The password of the user
     * @param isLink True to directly make a link
     */
    public void createUserAccount(String login, String password, boolean isLink) {
        createUserAccount(login, password, null, isLink);
    }

    /**
     * Creates a user account with its identity. A listener (typically the controller) made a callback to the {@link KioskKitConnectionListener#onAccountCreated(KioskKitController, ConnectionError)}
     * method.
     * @param login The login of the user
     * @param password The password of the user
     * @param connectionType_ The type of the login
     * @param isLink True to directly make a link
     */
    public void createUserAccount(String login, String password, ConnectionHelper.AccountConnectionType connectionType_, boolean isLink) {
        createUserAccount(login, connectionType_, password, null, isLink);
    }

    /**
     * Creates a user account with its identity. A listener (typically the controller) made a callback to the {@link KioskKitConnectionListener#onAccountCreated(KioskKitController, ConnectionError)}
     * method.
     * @param login The login of the user
     * @param password The password of the user
     * @param connectionType_ The type of the login
     * @param metadatasJSONFormat_ The metadatas of the user in a json format
     * @param isLink True to directly make a link
     */
    public void createUserAccount(final String login, final ConnectionHelper.AccountConnectionType connectionType_, final String password, final Map<String, Object> metadatasJSONFormat_,
                    final boolean isLink) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                if (login.length() > 0) {
                    connectionHelper.createAccountWithUser(login, password, connectionType_, metadatasJSONFormat_, isLink, KioskKitController.this);
                } else {
                    notifyAccountCreated(ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        });
    }

    /**
     * Asks the server for the all titles accessible to the linked user. By default, the controller will be notified of the result of the request. A last /issues request is made (and then a
     * notification to all constructed listeners).
     * @see #requestIssuesWithSimpleQuery(List)
     */
    public void requestAllTitles() {
        requestAllTitles(this);
    }

    /**
     * Asks the server for the all titles accessible to the linked user.
     * @param allTitlesListener_ The listener called on success and on error of the request.
     */
    public void requestAllTitles(final AllTitlesListener allTitlesListener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // Marks the last issue request as a Last request, so the later issue responses
                // notify listeners instead of refreshing a month or year.
                issueRequestType = ControllerIssueRequestType.ControllerIssueRequestLast;
                selectedDate = null;
                connectionHelper.getAllTitles(allTitlesListener_);
            }
        });
    }

    /**
     * Asks the server for the issues with a simple query containing the product id and begin/end range date.
     * If any begin and end date range, send a new TitleQuery(titleId, null, null, null)
     * @param simpleQuerys_
     */
    public void requestIssuesWithSimpleQuery(final List<TitleQuery> simpleQuerys_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // The result map holds, for each title id, a map whose "issues" entry is a list of
                // IssueInfo. Titles whose issues all fail to parse are left out of the map passed
                // to the listeners.
                connectionHelper.getIssuesWithSimpleQuery(simpleQuerys_, new AllIssuesWithSimpleQueryListener() {
                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final HashMap<String, Object> issuesResultByTitleId_, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            new BaseAsyncTask<Void, Void, Void>() {

                                private HashMap<String, List<Issue>> issuesByKey = null;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    issuesByKey = new HashMap<String, List<Issue>>();

                                    List<String> issuesKeys = new ArrayList<String>();
                                    Set<String> keySet = issuesResultByTitleId_.keySet();
                                    Gson gson = new Gson();

                                    Set<String> skusToUpdate = new HashSet<String>();

                                    for (String categoryKey : keySet) {
                                        issuesKeys.add(categoryKey);
                                    }

                                    List<Issue> allIssues = new ArrayList<Issue>();
                                    Map<String, Title> titlesById = KioskKitController.indexTitlesById(getTitles());
                                    for (String titleId : issuesKeys) {

                                        List<Issue> issues = new ArrayList<Issue>();
                                        ArrayList<IssueInfo> issueInfos = (ArrayList<IssueInfo>) ((HashMap<String, Object>) issuesResultByTitleId_.get(titleId)).get("issues");

                                        for (IssueInfo issueInfo : issueInfos) {
                                            Issue issue = Issue.getIssueFromIssueInfo(issueInfo, titlesById.get(titleId), gson);
                                            if(null != issue) {
                                                allIssues.add(issue);
                                                issues.add(issue);
                                            }

                                            if (issue != null && !TextUtils.isEmpty(issue.getSku())) {
                                                skusToUpdate.add(issue.getSku());
                                            }
                                        }
                                        if (issues.size() > 0) {
                                            issuesByKey.put(titleId, issues);
                                        }
                                    }

                                    if (allIssues.size() > 0) {
                                        saveIssues(allIssues);
                                    }
                                    KioskKitProductController.getInstance().updatePricesForIssues(context, skusToUpdate);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    Iterator<KioskKitIssuesWithSimpleQueryListener> iterator = issuesWithSimpleQueryListeners.iterator();
                                    while (iterator.hasNext()) {
                                        KioskKitIssuesWithSimpleQueryListener listener = iterator.next();
                                        listener.onIssuesWithSimpleQueryRetrieved(issuesByKey, error);
                                    }
                                }
                            }.submit();
                        } else {
                            // On a request error, listeners receive a null map with the server
                            // error.
                            Iterator<KioskKitIssuesWithSimpleQueryListener> iterator = issuesWithSimpleQueryListeners.iterator();
                            while (iterator.hasNext()) {
                                KioskKitIssuesWithSimpleQueryListener listener = iterator.next();
                                listener.onIssuesWithSimpleQueryRetrieved(null, error);
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Asks the server for the issues owned by the linked id.
     * @deprecated Use {@link #requestPurchasedIssues(OnIssuesRetrievedListener)} instead.
     */
    @Deprecated
    public void requestPurchasedIssues() {
        requestPurchasedIssues(new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title_, List<Issue> issues_, ConnectionError error_) {
                // Do nothing by default
            }
        });
    }

    /**
     * Asks the server for the issues owned by the linked id.
     * @param listener_ The listener called on success or on error of the request.
     * @deprecated Use {@link #requestPurchasedIssues(OnIssuesRetrievedListener)} instead.
     */
    @Deprecated
    public void requestPurchasedIssues(final KioskKitIssuesListener listener_) {
        requestPurchasedIssues(-1, 0, new OnIssuesRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> issues_, HashMap<String, Object> parameters_, ConnectionError connectionError_) {
                if (listener_ != null) {
                    listener_.onIssuesUpdated(null, issues_, connectionError_);
                }
            }
        });
    }

    /**
     * Asks the server for the issues owned by the linked id.
     * @param listener_ The listener called on success or on error of the request.
     * @see #REQUEST_INFOS_MORE_TO_LOAD
     */
    public void requestPurchasedIssues(final OnIssuesRetrievedListener listener_) {
        requestPurchasedIssues(-1, 0, listener_);
    }

    /**
     * Asks the server for the issues owned by the linked id with a limit of issues to request.
     * @param offSet_ The offset of the number of issues to be got.
     * @param limit_ The limit of the number of issues to be got.
     * @param listener_ The listener called on success or on error of the request.
     * @see #REQUEST_INFOS_MORE_TO_LOAD
     */
    public void requestPurchasedIssues(final int offSet_, final int limit_, final OnIssuesRetrievedListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                issueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                selectedDate = null;
                connectionHelper.getPurchasedIssues(limit_, offSet_, new OnIssuesInfoRetrievedListener() {

                    @Override
                    public void onIssuesInfoRetrieved(final List<IssueInfo> issuesInfoList_, final HashMap<String, Object> parameters_, final ConnectionError connectionError_) {
                        if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            new BaseAsyncTask<Void, Void, Void>() {

                                // Filled in the background, then delivered unchanged to the
                                // listener or used for the notification in onPostExecute.
                                private ArrayList<Issue> issues = new ArrayList<Issue>();

                                @Override
                                protected Void doInBackground(Void... params) {

                                    // Starts from every cached acquired issue and removes each one
                                    // the server returns. What remains are purchases the server no
                                    // longer lists.
                                    Map<String, Issue> acquiredIssuesById = indexIssuesById(getPurchasedIssues());
                                    final Map<String, Title> titlesById = indexTitlesById(getTitles());

                                    Gson gson = new Gson();

                                    for (IssueInfo issueInfo : issuesInfoList_) {
                                        // Issues whose title is not cached are skipped. On a full
                                        // request their cached copies are not removed from
                                        // acquiredIssuesById, so they are marked not acquired
                                        // below.
                                        Title relatedTitle = titlesById.get(issueInfo.getTitleBundleId());
                                        if (relatedTitle != null) {
                                            Issue issue = Issue.getIssueFromIssueInfo(issueInfo, relatedTitle, gson);
                                            issues.add(issue);

                                            acquiredIssuesById.remove(issue.getId());
                                        }
                                    }

                                    saveIssues(issues);

                                    // On a full request, the cached purchased issues not returned anymore are no longer acquired
                                    if (offSet_ <= 0 && limit_ == 0 && acquiredIssuesById.size() > 0) {
                                        final List<Issue> listToKeep = new ArrayList<Issue>();

                                        for (String issueId : acquiredIssuesById.keySet()) {
                                            Issue issue = acquiredIssuesById.get(issueId);
                                            issue.setAcquired(false);
                                            listToKeep.add(issue);
                                        }

                                        saveIssues(listToKeep);

                                        notifyCanRemoveIssues(listToKeep);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    // The post-request behaviour depends on the last request type.
                                    // Year and month requests refresh the selected period. All
                                    // others report to the request's listener, or to the
                                    // controller listeners when no listener was given.
                                    switch (issueRequestType) {
                                        case ControllerIssueRequestYear:
                                            refreshIssuesForPeriod(selectedDate, Calendar.YEAR);
                                            break;
                                        case ControllerIssueRequestMonth:
                                            refreshIssuesForPeriod(selectedDate, Calendar.MONTH);
                                            break;
                                        case ControllerIssueRequestAll:
                                        default:
                                            if (listener_ != null) {
                                                listener_.onIssuesRetrieved(issues, extractMoreToLoad(parameters_), connectionError_);
                                            } else {
                                                // Notify listeners like the controller if there is no listener set on the requests
                                                notifyIssueListUpdated();
                                            }
                                            break;
                                    }

                                }
                            }.submit();
                        } else {
                            if (listener_ != null) {
                                // Any request error is reported to the caller as NoIssuesError,
                                // and the server's own error is not passed on.
                                listener_.onIssuesRetrieved(null, extractMoreToLoad(parameters_), errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                            } else {
                                // Notify listeners like the controller if there is no listener set on the requests
                                notifyError(errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server for an issue and its source.
     * @param issueId_ The id of the issue.
     * @param titleId_ The id of the title the issue is stored under.
     * @param listener_ The listener called on success or on error of the request.
     */
    public void requestIssueAndSource(final String issueId_, final String titleId_, final KioskKitIssueAndSourceListener listener_) {
        // KioskKitIssueAndSourceRunnable takes (title id, listener, issue id); the issue is stored
        // under the title of titleId_.
        runWhenInitialized(new KioskKitIssueAndSourceRunnable(titleId_, listener_, issueId_));
    }

    /**
     * Asks the server for an issue of a {@link com.ralvavan.dp.kioskkit.model.Title} and its source.
     * @param titleId_ The title id.
     * @param listener_ The listener called on success or on error of the request.
     */
    public void requestIssueAndSourceForTitle(final String titleId_, final KioskKitIssueAndSourceListener listener_) {
        // Without an issue id the runnable asks the server for an issue of the title.
        runWhenInitialized(new KioskKitIssueAndSourceRunnable(titleId_, listener_, null));
    }

    /**
     * Asks the server for the metadatas of the current user account. The metadatas value will be saved and getted by the method {@link #getAccountMetadatas()}.
     * @param listener_ The listener of the callback.
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {
                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError connectionError_, String metadatasContent_) {
                        // Keep the metadatas in the user data
                        connectionHelper.getUserData().setMetadatas(metadatasContent_);

                        if (listener_ != null) {
                            listener_.onMetadatasRetrieved(metadatasContent_, connectionError_);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server for the issues contained in the library of the current user.
     */
    public void requestUserLibrary() {
        requestUserLibrary(-1, -1);
    }

    /**
     * -1 for both arguments is what the no-argument overload sends.
     */
    public void requestUserLibrary(final int offSet_, final int limit_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                issueRequestType = ControllerIssueRequestType.ControllerIssueRequestAll;
                selectedDate = null;
                connectionHelper.getUserLibrary(limit_, offSet_, KioskKitController.this);
            }
        });
    }

    /**
     * Removes issues from the library of the current user. The issues are automatically updated and saved in the cache.
     * @param issues_ The issues to be removed from the library.
     */
    public void removeIssuesFromUserLibrary(List<? extends Issue> issues_) {
        removeIssuesFromUserLibrary(issues_, this);
    }

    /**
     * Removes issues from the library of the current user. The issues are automatically updated and saved in the cache. You can provide a specific listener to be notify of the result of the request. This listener will not be automatically set as a listener of the controller.
     * @see #removeIssuesFromUserLibrary(List)
     * @param issues_ The issues to be removed from the library.
     * @param listener_ The specific listener of the request.
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues_, final DisplayInLibraryIssuesListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // The cache is updated before the server call, so the UI changes at once. Issues
                // without an id are still saved locally but are not sent to the server.
                List<String> localIssues = new ArrayList<String>();
                List<Issue> issuesToSave = new ArrayList<Issue>();
                for (Issue issue : issues_) {
                    issue.setInLibrary(false);
                    issuesToSave.add(issue);

                    if (issue.getId() != null) {
                        localIssues.add(issue.getId());
                    }
                }

                saveIssues(issuesToSave);

                // With the default listener, the controller itself, the server answer triggers
                // requestUserLibrary to resynchronize the cache.
                connectionHelper.removeIssuesFromUserLibrary(localIssues, listener_);
            }
        });
    }

    /**
     * Adds issues to the library of the current user. The issues are automatically updated and saved in the cache.
     * @param issues_ The issues to be added to the library.
     */
    public void addIssuesToUserLibrary(final List<? extends Issue> issues_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                List<String> localIssues = new ArrayList<String>();
                List<Issue> issuesToSave = new ArrayList<Issue>();
                for (Issue issue : issues_) {
                    issue.setInLibrary(true);
                    issuesToSave.add(issue);

                    if (issue.getId() != null) {
                        localIssues.add(issue.getId());
                    }
                }

                saveIssues(issuesToSave);

                connectionHelper.addIssuesToUserLibrary(localIssues, KioskKitController.this);
            }
        });
    }

    /**
     * Resets the purchases for the current user. If the reset is a success, the method {@link #requestAllTitles()} is call.
     * @param listener_ The specific listener of the request.
     */
    public void resetPurchases(final OnKioskKitPurchasesResetListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.resetPurchases(new ResetPurchasesListener() {
                    @Override
                    public void onResetPurchasesWithError(ConnectionError error) {
                        // The listener is told first. On success all titles are then requested
                        // again to rebuild the purchase state.
                        if (listener_ != null) {
                            listener_.onPurchasesReset(error);
                        }

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            requestAllTitles();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the source for an issue of its id. An event is made to the listener of the request.
     * @param issue_ The issue for which the source is needed.
     * @param connectionDataList_ The parameters of the source.
     * @param listener_ The listener of the issue source request.
     */
    public void requestSourceForIssue(final String issue_, final HashMap<String, Object> connectionDataList_, final SourceIssueListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // The access part is "MULTI_PART" when MULTI_PART_ACCESS is set, and "DEFAULT"
                // otherwise.
                if (MULTI_PART_ACCESS) {
                    connectionHelper.getSourceForIssue(issue_, "MULTI_PART", connectionDataList_, listener_);
                } else {
                    connectionHelper.getSourceForIssue(issue_, "DEFAULT", connectionDataList_, listener_);
                }
            }
        });
    }

    @Deprecated
    public String getThumbUrlForIssue(String issueId_) {
        return connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId_);
    }

    @Deprecated
    public String getThumbUrlForIssue(String issueId_, Point limitedResolution) {
        return connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId_, limitedResolution);
    }

    /**
     * Return the coverUrl of the issue
     * @param issue_
     * @return the coverUrl
     */
    public String getCoverUrl(Issue issue_) {
        return connectionHelper.getImageUrl(issue_.getCoverId());
    }

    /**
     * Return the coverUrl of the issue with a limited resolution.
     * @param issue_
     * @param limitedResolution_ The limitedResolution_ of the returned cover.
     * @return the coverUrl
     */
    public String getCoverUrl(Issue issue_, Point limitedResolution_) {
        return connectionHelper.getImageUrl(issue_.getCoverId(), limitedResolution_);
    }

    /**
     * Return the imageUrl with the argument imageId id
     * @param imageId_ the imageId
     * @return the imageUrl
     */
    public String getImageUrl(String imageId_) {
        return connectionHelper.getImageUrl(imageId_);
    }

    /**
     * Return the imageUrl with a limited resolution.
     * @param imageId_ The imageId
     * @param limitedResolution_ The limitedResolution_
     * @return the imageUrl
     */
    public String getImageUrl(String imageId_, Point limitedResolution_) {
        return connectionHelper.getImageUrl(imageId_, limitedResolution_);
    }

    /**
     * Asks the url of the image for a title of his id.
     * @param titleId_ The id of the title
     * @return The url
     */
    public String getUrlForImageTitleWithId(String titleId_, Point limitedResolution_) {
        return connectionHelper.getImageUrlForTitle(titleId_, limitedResolution_);
    }

    /**
     * Asks the url of the image for a title of his id.
     * @param titleId_ The id of the title
     * @return The url
     */
    public String getUrlForImageTitleWithId(String titleId_) {
        return connectionHelper.getImageUrlForTitle(titleId_);
    }

    public void requestUserSubscriptionsForTitleId(final String titleId_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId_)) {
                    connectionHelper.getUserSubscriptionsForTitle(titleId_, KioskKitController.this);
                }
            }
        });
    }

    public void requestApplicationUserSubscriptions() {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {
                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> subscriptionProducts_, final ConnectionError error_) {
                        new BaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The whole subscribed set is replaced, unlike the per-title
                                // update, because this response covers every title of the
                                // application.
                                connectionHelper.getUserData().getSubscribedProducts().clear();
                                for (ProductInfo productInfo : subscriptionProducts_) {
                                    connectionHelper.getUserData().getSubscribedProducts().add(productInfo.getProductId());
                                }

                                connectionHelper.getUserData().save(context);
                                saveSubscribedProducts(subscriptionProducts_, null);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                notifySubscriptionsUpdated();
                            }
                        }.execute();
                    }
                });
            }
        });
    }

    /**
     * Asks the server for the issues of a title of its id.
     * @param titleId_ The id of the title.
     * @param listener_ The specific listener of the request.
     */
    public void requestIssuesForTitleWithId(final String titleId_, final KioskKitIssuesListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // An empty title id is ignored without any callback to listener_.
                if (!TextUtils.isEmpty(titleId_)) {
                    connectionHelper.getIssuesForTitle(titleId_, new Date(0), issueAvailability, new AllIssuesListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleBundleId_, final List<IssueInfo> issuesInfoList_, final ConnectionError error_) {
                            new BaseAsyncTask<Void, Void, Void>() {

                                private List<Issue> issues;

                                private Title parentTitle;

                                private ConnectionError error;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    List<Issue> issuesToInsert = new ArrayList<Issue>();
                                    error = error_;
                                    issues = new ArrayList<Issue>();
                                    parentTitle = getTitleWithId(titleBundleId_);
                                    Gson gson = new Gson();

                                    Set<String> skusToUpdate = new HashSet<String>();

                                    if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        // An empty but successful response becomes NoIssuesError,
                                        // and the cache for the title is left untouched.
                                        if (issuesInfoList_.size() != 0) {

                                            deleteStaleIssues(issuesInfoList_, parentTitle);

                                            for (IssueInfo issueInfo : issuesInfoList_) {
                                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, parentTitle, gson);
                                                issuesToInsert.add(issue);
                                                issues.add(issue);

                                                if (issue != null && !TextUtils.isEmpty(issue.getSku())) {
                                                    skusToUpdate.add(issue.getSku());
                                                }
                                            }

                                            if (!issuesToInsert.isEmpty()) {
                                                saveIssues(issuesToInsert);
                                            }

                                            KioskKitProductController.getInstance().updatePricesForIssues(context, skusToUpdate);

                                        } else {
                                            error = errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    if (listener_ != null) {

                                        listener_.onIssuesUpdated(parentTitle, issues, error);
                                    }
                                }
                            }.submit();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server for the issues by its IDs.
     * @param issuesIds_ The Ids of the issues.
     * @param listener_ The specific listener of the request.
     */
    public void requestIssuesById(final List<String> issuesIds_, final Title title_, final KioskKitIssuesListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // An empty id list sends nothing and never calls listener_.
                if (!issuesIds_.isEmpty()) {
                    connectionHelper.getIssuesById(issuesIds_, new IssuesByIdListener() {

                        @Override
                        public void onIssuesByIdFinished(final List<IssueInfo> issuesInfoList_, final ConnectionError error_) {
                            new BaseAsyncTask<Void, Void, Void>() {

                                private ConnectionError error;

                                private List<Issue> issues;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    issues = new ArrayList<Issue>();
                                    error = error_;
                                    Gson gson = new Gson();
                                    Set<String> skusToUpdate = new HashSet<String>();

                                    if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (issuesInfoList_.size() != 0) {

                                            for (IssueInfo issueInfo : issuesInfoList_) {
                                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title_, gson);
                                                issues.add(issue);

                                                if (issue != null && !TextUtils.isEmpty(issue.getSku())) {
                                                    skusToUpdate.add(issue.getSku());
                                                }
                                            }

                                            if (!issues.isEmpty()) {
                                                saveIssues(issues);
                                                KioskKitProductController.getInstance().updatePricesForIssues(context, skusToUpdate);
                                            }

                                        } else {
                                            error = errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    if (listener_ != null) {
                                        listener_.onIssuesUpdated(title_, issues, error);
                                    }
                                }
                            }.submit();

                        }
                    });
                }
            }
        });
    }

    /**
     * Subscribes to push notifications.
     * @param deviceId_ The id of the device registered.
     * @param listener_ Listener to be notify.
     */
    public void requestPushSubscribe(String deviceId_, KioskKitPushNotificationsSubscriptionListener listener_) {
        requestPushSubscribe(deviceId_, null, listener_);
    }

    /**
     * Subscribes to push notifications with channels.
     * @param deviceId_ The id of the device registered.
     * @param channels_ The channels which indicates the interests of the user.
     * @param listener_ Listener to be notify.
     */
    public void requestPushSubscribe(final String deviceId_, final List<String> channels_, final KioskKitPushNotificationsSubscriptionListener listener_) {
        // Marked pending before the manager check. Every path below, on success or failure, ends
        // in finishPushRequest so the flag and the waiting progress listener are released.
        pushRequestPending.set(true);
        if (pushManager != null) {
            pushManager.requestRegister(deviceId_, new PushManager.PushRegisterListener() {
                @Override
                public void onPushRegisterFailed(int reason_) {
                    if (LOG_ENABLE) {
                        Log.e(TAG, "Push register failed : " + reason_);
                    }
                    if (isTester()) {
                        File file = new File(context.getExternalCacheDir() + File.separator + "push_token.txt");
                        file.delete();
                    }
                    if (listener_ != null) {
                        ConnectionError error = pushErrorFromCode(reason_);
                        listener_.onPushNotificationsSubscriptionFailed(error);
                    }

                    finishPushRequest();
                }

                @Override
                public void onPushRegisterCompleted(final String registrationId_) {
                    if (LOG_ENABLE) {
                        Log.d(TAG, "Push register completed with register id : " + registrationId_);
                    }
                    // For tester accounts the registration id is written to push_token.txt in the
                    // external cache directory, and the file is deleted when registration fails.
                    if (isTester()) {
                        FileUtils.createSimpleLogFile(context, context.getExternalCacheDir() + File.separator + "push_token.txt", registrationId_);
                    }
                    // The registration id reaches the server only after initialization. It is
                    // stored locally only when the server accepts it, so a failed server
                    // subscription leaves isSubscribedToNotifications() unchanged.
                    Runnable runnable = new Runnable() {
                        public void run() {
                            connectionHelper.subscribeToNotifications(registrationId_, channels_, new OnNotificationSubscribedListener() {
                                @Override
                                public void onNotificationSubscribed(ConnectionError connectionError_) {
                                    if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        savePushRegistrationId(registrationId_);
                                        if (listener_ != null) {
                                            listener_.onPushNotificationsSubscriptionCompleted();
                                        }
                                    } else {
                                        if (listener_ != null) {
                                            listener_.onPushNotificationsSubscriptionFailed(connectionError_);
                                        }
                                    }
                                    finishPushRequest();
                                }
                            });
                        }
                    };
                    runWhenInitialized(runnable);
                }
            });
        } else {
            if (listener_ != null) {
                listener_.onPushNotificationsSubscriptionFailed(ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError));
            }
            finishPushRequest();
        }
    }

    /**
     * Update the channels for the already subscribed device.
     * @param channels_ The channels which indicates the interests of the user.
     * @param listener_ The listener to be notify.
     */
    public void requestPushChannelUpdate(final List<String> channels_, final KioskKitPushNotificationsSubscriptionListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.updateNotificationsChannels(channels_, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError connectionError_) {
                        if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (listener_ != null) {
                                listener_.onPushNotificationsSubscriptionCompleted();
                            }
                        } else {
                            if (listener_ != null) {
                                listener_.onPushNotificationsSubscriptionFailed(connectionError_);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Unsubscribes to push notifications.
     * @param listener_ The listener to be notify.
     */
    public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener listener_) {
        pushRequestPending.set(true);
        if (pushManager != null) {
            // With no valid stored registration, unsubscribing completes at once without
            // contacting the push service or the server.
            if (!TextUtils.isEmpty(getPushRegistrationId())) {
                pushManager.requestUnregister(new PushManager.PushUnregisterListener() {
                    @Override
                    public void onPushUnregisterFailed(int reason_) {
                        if (LOG_ENABLE) {
                            Log.d(TAG, "Push unregister failed with code error : " + reason_);
                        }
                        if (listener_ != null) {
                            ConnectionError error = pushErrorFromCode(reason_);
                            listener_.onPushNotificationsUnsubscriptionFailed(error);
                        }

                        finishPushRequest();
                    }

                    @Override
                    public void onPushUnregisterCompleted() {
                        if (LOG_ENABLE) {
                            Log.d(TAG, "Push unregister completed");
                        }
                        Runnable runnable = new Runnable() {
                            public void run() {
                                connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
                                    @Override
                                    public void onNotificationUnsubscribed(ConnectionError connectionError_) {
                                        if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            // Clearing the stored id is what makes
                                            // isSubscribedToNotifications() return false.
                                            savePushRegistrationId("");
                                            if (listener_ != null) {
                                                listener_.onPushNotificationsUnsubscriptionCompleted();
                                            }
                                        } else {
                                            if (listener_ != null) {
                                                listener_.onPushNotificationsUnsubscriptionFailed(connectionError_);
                                            }
                                        }
                                        finishPushRequest();
                                    }
                                });
                            }
                        };
                        runWhenInitialized(runnable);
                    }
                });
            } else {
                if (listener_ != null) {
                    listener_.onPushNotificationsUnsubscriptionCompleted();
                }

                finishPushRequest();
            }
        } else {
            if (listener_ != null) {
                listener_.onPushNotificationsUnsubscriptionFailed(ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError));
            }
            finishPushRequest();
        }
    }

    /**
     * Update the location of the subscribed device.
     * @param listener_ Th listener to be notify.
     */
    public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener listener_) {
        // The location is requested right away, and only the server update waits for
        // initialization. This method does not check isDeviceLocationAllowed();
        // requestLocationUpdateIfNeeded does.
        LocationUtils.getCurrentLocationWithNetwork(context, new LocationUtils.GetCurrentLocationListener() {
            @Override
            public void onGetCurrentLocationFailed() {
                ConnectionError error = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
                if (listener_ != null) {
                    listener_.onPushNotificationsUpdateFailed(error);
                }
            }

            @Override
            public void onGetCurrentLocation(final Location currentLocation_) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        connectionHelper.updateNotificationsLocation(currentLocation_, new OnNotificationUpdateListener() {
                            public void onNotificationUpdate(ConnectionError connectionError_) {
                                if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    if (listener_ != null) {
                                        listener_.onPushNotificationsUpdateCompleted();
                                    }
                                } else {
                                    if (listener_ != null) {
                                        listener_.onPushNotificationsUpdateFailed(connectionError_);
                                    }
                                }
                            }
                        });
                    }
                };
                runWhenInitialized(runnable);
            }
        });
    }

    /**
     * Cancel the location of the subscribed device.
     * @param listener_ The listener to be notify.
     */
    public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {
                    public void onNotificationUpdate(ConnectionError connectionError_) {
                        if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (listener_ != null) {
                                listener_.onPushNotificationsUpdateCompleted();
                            }
                        } else {
                            if (listener_ != null) {
                                listener_.onPushNotificationsUpdateFailed(connectionError_);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Indicate if a push notification is pending between the device and the push web service.
     * @param listener_ The listener to be notify.
     */
    public void isPushNotificationRequestProgressing(KioskKitPushNotificationsRequestProgressingListener listener_) {
        // One-shot listener, replacing any earlier one. It is called immediately when no push
        // request is pending, otherwise by the finishPushRequest of the request in progress, and
        // then forgotten.
        pushProgressListener = listener_;
        if (!pushRequestPending.get()) {
            finishPushRequest();
        }
    }

    /**
     * Notifies and drops the progress listener, then clears the pending flag. Each waiting
     * listener is called at most once.
     */
    private void finishPushRequest() {
        if (pushProgressListener != null) {
            pushProgressListener.onPushNotificationsRequestProgressingCompleted();
            pushProgressListener = null;
        }
        pushRequestPending.set(false);
    }

    /**
     * Add a push listener creator to receive callback when device interact with push notifications services (push receiver listener, push interaction listener).
     * @param pushListenerCreator_ The push listener creator.
     * @return True is the push manager is supported on the device otherwise false.
     */
    public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushListenerCreator_) {
        boolean isPushManagerSupported = false;
        if (pushManager != null) {
            PushListenersManager.addPushNotificationListenerCreator(context, pushListenerCreator_);
            isPushManagerSupported = true;
        }
        return isPushManagerSupported;
    }

    /**
     * Remove a push listener creator to receive callback when device interact with push notifications services (registration, unregistration, notification)
     * @param pushListenerCreator_ The push listener creator.
     * @return True if the push listener creator has been removed otherwise false.
     */
    public boolean removePushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushListenerCreator_) {
        boolean hasRemovePushListeners = false;
        if (pushManager != null) {
            hasRemovePushListeners = PushListenersManager.removePushNotificationListenerCreator(context, pushListenerCreator_);
        }
        return hasRemovePushListeners;
    }

    /**
     * Asks the server for featured items for the key
     * @param key_ The key
     * @param resourceId_ The resourceId
     */
    public void requestFeaturedItemsForKey(final String key_, final String resourceId_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                // An empty key or resource id is ignored without any callback.
                if (!TextUtils.isEmpty(key_) && !TextUtils.isEmpty(resourceId_)) {
                    connectionHelper.getFeaturedItemsWithKey(key_, resourceId_, new OnConnectionHelperFeaturedItemsListener() {
                        @Override
                        public void onGetFeaturedItems(List<FeaturedItem> featuredItems_, ConnectionError connectionError_) {
                            // Only a successful, non-empty result replaces the cache, so an empty
                            // or failed response keeps the previous items. Listeners are called in
                            // every case once the server answers.
                            if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                if (featuredItems_.size() > 0) {
                                    saveFeaturedItems(key_, resourceId_, featuredItems_);
                                }
                            }

                            Iterator iterator = featuredItemsListeners.iterator();
                            while (iterator.hasNext()) {
                                KioskKitFeaturedItemsListener listener = (KioskKitFeaturedItemsListener)iterator.next();
                                listener.onFeaturedItemsRetrieved(featuredItems_, key_, resourceId_, connectionError_);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server for featured items for the key
     */
    public void requestFeaturedItems(final String key_, final String resourceId_, final OnConnectionHelperFeaturedItemsListener listener_) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(key_) && !TextUtils.isEmpty(resourceId_)) {
                    connectionHelper.getFeaturedItemsWithKey(key_, resourceId_, listener_);
                }
            }
        });
    }

    /**
     * Save the featured items for the key
     * @param key_ The key of the featured items
     * @param resourceId_ The id of the resource
     * @param featuredItems_ featuredItems to save for the key and the resource
     */
    public void saveFeaturedItems(String key_, String resourceId_, List<FeaturedItem> featuredItems_) {
        // Items are stored as JSON in KioskKitPreferences under FEATURED_ITEM_CACHE_FOLDER_NAME,
        // "-", the key, "_" and the resource id. For example, key "home" and resource "42" give
        // "featured-V2-home_42". Changing the prefix leaves the old entries unread.
        String featuredItemJson = new Gson().toJson(featuredItems_);
        String cacheKey = key_ + "_" + resourceId_;
        SharedPreferences.Editor editor = context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + cacheKey, featuredItemJson);
        editor.commit();
    }

    /**
     * Get the featured items for the key
     * @param key_ The key of the featured items
     * @param resourceId_ The id of the resource
     */
    public List<FeaturedItem> getFeaturedItemsForKey(String key_, String resourceId_) {
        List<FeaturedItem> featuredItems = new ArrayList<FeaturedItem>();
        String cacheKey = key_ + "_" + resourceId_;
        SharedPreferences preferences = context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        String json = preferences.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + cacheKey, null);
        // Returns an empty list when nothing is cached for this key and resource.
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<FeaturedItem>>() {}.getType();
            featuredItems = gson.fromJson(json, type);
        }
        return featuredItems;
    }

    /**
     * Asks the server for issues with the term
     * @param term_ The term
     */
    public void requestIssuesWithSearchTerm(final String term_) {
        // An empty term is ignored without any callback.
        if (!TextUtils.isEmpty(term_)) {
            if (Internet.checkInternetConnection(context)) {
                runWhenInitialized(new Runnable() {
                    @Override
                    public void run() {
                        connectionHelper.searchIssuesWithTerm(term_, new SearchIssuesListener() {
                            @Override
                            public void onSearchIssuesFinished(final List<IssueInfo> issueInfos_, final ConnectionError error_) {
                                if (error_.getType() != ConnectionError.ConnectionErrorType.NoError) {
                                    // On error every search listener gets null issues with the term
                                    // and the error, whatever the issueRequestType.
                                    Iterator<KioskKitSearchIssuesListener> iterator = searchIssuesListeners.iterator();
                                    while (iterator.hasNext()) {
                                        KioskKitSearchIssuesListener listener = iterator.next();
                                        listener.onIssuesWithSearchTermRetrieved(null, term_, error_);
                                    }
                                    return;
                                }
                                new BaseAsyncTask<Void, Void, Void>() {
                                    List<Issue> issues = new ArrayList<Issue>();

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        Map<String, Title> titlesById = indexTitlesById(getTitles());
                                        Gson gson = new Gson();
                                        Set<String> skus = new HashSet<String>();
                                        for (IssueInfo issueInfo : issueInfos_) {
                                            // Results whose title bundle id matches no stored title
                                            // are dropped, neither saved nor passed to listeners.
                                            Title title = titlesById.get(issueInfo.getTitleBundleId());
                                            if (title != null) {
                                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title, gson);
                                                issues.add(issue);
                                                if (!TextUtils.isEmpty(issue.getSku())) {
                                                    skus.add(issue.getSku());
                                                }
                                            }
                                        }
                                        if (!issues.isEmpty()) {
                                            saveIssues(issues);
                                        }
                                        KioskKitProductController.getInstance().updatePricesForIssues(context, skus);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // Year and month requests get no search callback here.
                                        if (issueRequestType == ControllerIssueRequestType.ControllerIssueRequestYear
                                                || issueRequestType == ControllerIssueRequestType.ControllerIssueRequestMonth) {
                                            return;
                                        }
                                        Iterator<KioskKitSearchIssuesListener> iterator = searchIssuesListeners.iterator();
                                        while (iterator.hasNext()) {
                                            KioskKitSearchIssuesListener listener = iterator.next();
                                            listener.onIssuesWithSearchTermRetrieved(issues, term_, error_);
                                        }
                                    }
                                }.submit();
                            }
                        });
                    }
                });
            } else {
                // No internet connection: fall back to a local search on the cached issues
                new BaseAsyncTask<Void, Void, Void>() {

                    List<Issue> results;

                    @Override
                    protected Void doInBackground(Void... params) {
                        results = new ArrayList<Issue>();
                        results.addAll(performLocalSearchWithTerm(term_));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Iterator<KioskKitSearchIssuesListener> iterator = searchIssuesListeners.iterator();
                        while (iterator.hasNext()) {
                            KioskKitSearchIssuesListener listener = iterator.next();
                            listener.onIssuesWithSearchTermRetrieved(results, term_, errorFactory.getError(ConnectionError.ConnectionErrorType.NoError));
                        }
                    }
                }.submit();
            }
        }
    }

    /**
     * Perform a local search of the issues saved in the cache matching a term_. This local search is made by checking the name, the description and the metadatas of the issues. If multiple terms
     * are searched, the results will match with all terms. The results are unordered.
     * @param term_ The term to be searched.
     */
    public List<Issue> performLocalSearchWithTerm(String term_) {
        List<Issue> results = new ArrayList<Issue>();
        List<String> searchTerms = new ArrayList<String>();
        // The term is split on spaces only. An issue is kept when every token matches its name,
        // description or metadata, so "sport 2014" needs both words. With no tokens, every cached
        // issue is returned.
        StringTokenizer tokenizer = new StringTokenizer(term_, " ");
        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextElement().toString();
            if (!TextUtils.isEmpty(token)) {
                searchTerms.add(token);
            }
        }

        List<Issue> issues = getAllIssues();
        for (Issue issue : issues) {
            boolean addIssue = true;
            for (String searchTerm : searchTerms) {
                if (!matchesSearchTerm(issue, searchTerm) && !results.contains(issue)) {
                    addIssue = false;
                }
            }
            if (addIssue) {
                results.add(issue);
            }
        }
        return results;
    }

    private boolean matchesSearchTerm(Issue issue_, String searchTerm_) {
        boolean matches = false;
        // Matching is a case-insensitive substring test using the default locale.
        String lowercaseTerm = searchTerm_.toLowerCase(Locale.getDefault());

        String title = issue_.getName().toLowerCase(Locale.getDefault());
        if (!TextUtils.isEmpty(title) && title.contains(lowercaseTerm)) {
            return true;
        }

        String description = issue_.getDescription().toLowerCase(Locale.getDefault());
        if (!TextUtils.isEmpty(description) && description.contains(lowercaseTerm)) {
            return true;
        }

        // In the metadata, only list values are searched, and within them only String elements.
        // Scalar metadata values are ignored, and the break ends only the scan of the current
        // list.
        HashMap<String, Object> metaDatas = issue_.getMetaDatas();
        if (metaDatas != null && metaDatas.size() > 0) {
            for (String metaKey : metaDatas.keySet()) {
                if (metaDatas.get(metaKey) instanceof ArrayList) {
                    ArrayList<Object> list = (ArrayList<Object>)metaDatas.get(metaKey);
                    if (list != null && list.size() > 0) {
                        for (Object object : list) {
                            if (object instanceof String) {
                                String obj = (String)object;
                                if (!TextUtils.isEmpty(obj) && obj.toLowerCase(Locale.getDefault()).contains(lowercaseTerm)) {
                                    matches = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return matches;
    }

    /**
     * Unlike most requests, the voucher call is not deferred until initialization. A null listener
     * means the result is dropped.
     */
    public void requestUseVoucher(final String voucherCode_, final KioskKitVoucherListener voucherListener_) {
        connectionHelper.useVouncherCode(voucherCode_, new VoucherListener() {
            @Override
            public void onVoucherFinished(String voucherCode, ConnectionError connectionError) {
                if (voucherListener_ != null) {
                    if (connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                        voucherListener_.onUseVoucherCompleted(voucherCode_);
                    } else {
                        voucherListener_.onUseVoucherFailed(voucherCode_, connectionError);
                    }
                }
            }
        });

    }

    /**
     * Gets the publication date of the first issue ready for sale.
     * @return The date of the issue.
     */
    public Date getFirstDate() {
        // Ascending by publication date, so the first element is the earliest issue ready for
        // sale. Returns null when there is none.
        List<Issue> issues = getIssues(-1, null, IssueAvailability.ReadyForSale, "publicationDate", true);
        Date date = null;
        if ((issues != null && issues.size() >= 1)) {
            date = issues.get(0).getPublicationDate();
        }
        return date;
    }

    public Issue getLastIssue() {
        Issue lastIssue = null;
        // Descending by publication date, so the first element is the latest issue ready for sale.
        List<Issue> issues = getIssues(-1, null, IssueAvailability.ReadyForSale, "publicationDate", false);
        if ((issues != null && issues.size() >= 1)) {
            lastIssue = issues.get(0);
        }
        return lastIssue;
    }

    /**
     * Gets all the issues accessible to the user.
     * @return The list containing the issues.
     */
    public List<Issue> getAllIssues() {
        return getIssues(-1);
    }

    /**
     * Gets the limited number of issues accessible to the user.
     * @param limit_ Limit of the number of issues.
     * @return The list containing the issues.
     */
    public List<Issue> getIssues(int limit_) {
        return getIssues(limit_, null);
    }

    /**
     * Gets the limited number of issues accessible to the user with a filter.
     * @param limit_ Limit of the number of issues.
     * @param params_ Params of the search
     * @return The list containing the issues.
     */
    public List<Issue> getIssues(int limit_, HashMap<String, Object> params_) {
        return getIssues(limit_, params_, IssueAvailability.All);
    }

    /**
     * Gets the limited number of issues accessible to the user with a filter and ordering.
     * @param limit_ Limit of the number of issues.
     * @param params_ Params of the search
     * @param issueAvailability_ The IssueAvailability of the issuers to fetch
     * @return The list containing the issues.
     */
    public List<Issue> getIssues(int limit_, HashMap<String, Object> params_, IssueAvailability issueAvailability_) {
        return getIssues(limit_, params_, issueAvailability_, "publicationDate", false);
    }

    /**
     * Gets the limited number of issues accessible to the user with a filter and ordering.
     * @param limit_ Limit of the number of issues.
     * @param params_ Params of the search
     * @param issueAvailability_ The IssueAvailability of the issuers to fetch
     * @param orderKey_ The key to use to order issues
     * @param isAscending_ The ascending flag for the ordering
     * @return The list containing the issues.
     */
    public List<Issue> getIssues(long limit_, HashMap<String, Object> params_, IssueAvailability issueAvailability_, String orderKey_, boolean isAscending_) {
        if (params_ == null) {
            params_ = new HashMap<String, Object>();
        }

        // All, or null, applies no availability filter. Any other availability filters on its
        // code, the value the "available" column holds.
        if (issueAvailability_ != null && issueAvailability_ != IssueAvailability.All) {
            if (issueAvailability_ == IssueAvailability.ReadyForSale) {
                params_.put("available", IssueAvailability.ReadyForSale.getIssueAvailability());
            } else {
                params_.put("available", issueAvailability_.getIssueAvailability());
            }
        }
        return dataController.getIssueDao().query(params_, orderKey_, isAscending_, limit_);
    }

    /**
     * Gets all the issues purchased by the user.
     * @return The list containing the issues.
     */
    public List<Issue> getPurchasedIssues() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("acquired", true);
        return getIssues(-1, parameters, IssueAvailability.All, "publicationDate", false);
    }

    /**
     * Gets all the issues that are in the library accessible to the user.
     * @return The list containing the issues.
     */
    public List<Issue> getInLibraryIssues() {
        // Library issues must also be acquired. An issue flagged inLibrary but not acquired is not
        // returned.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("inLibrary", true);
        parameters.put("acquired", true);
        return getIssues(-1, parameters, IssueAvailability.All, "publicationDate", false);
    }

    /**
     * Returns the number of issues that are in the library accessible to the user.
     * @return The number of issues.
     */
    public long numberOfinLibraryIssues() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("acquired", true);
        parameters.put("inLibrary", true);
        return dataController.getIssueDao().countQuery(parameters, null);
    }

    /**
     * Gets the issue sorted by publication date between several dates.
     * @param startDate_ The starting date.
     * @param endDate_ The ending date.
     * @return The list containing the issues.
     */
    public List<Issue> getIssuesBetweenDates(Date startDate_, Date endDate_) {
        return dataController.getIssueDao().queryBetween("publicationDate", startDate_, endDate_, "publicationDate", true, -1L);
    }

    /**
     * Asks the server for the issues for a month within a year given a date.
     * @param date_ The starting date.
     */
    public void updateIssuesForMonthInDate(Date date_) {
        // The period is refreshed right away from the cache and again once the titles request
        // answers. That answer goes to its own listener, so processAllTitles does not run for it.
        issueRequestType = ControllerIssueRequestType.ControllerIssueRequestMonth;
        selectedDate = date_;

        refreshIssuesForPeriod(selectedDate, Calendar.MONTH);

        // The titles request is deferred until initialization, like the other server requests.
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                connectionHelper.getAllTitles(new AllTitlesListener() {
                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> titlesInfoList_, ConnectionError connectionError) {
                        refreshIssuesForPeriod(selectedDate, Calendar.MONTH);
                    }
                });
            }
        });
    }

    /**
     * Asks the server for the issues for a year given a date.
     * @param date_ The starting date.
     */
    public void updateIssuesForYearInDate(Date date_) {
        // Unlike the month variant, only the cached issues are refreshed and no server request is
        // made.
        issueRequestType = ControllerIssueRequestType.ControllerIssueRequestYear;
        selectedDate = date_;
        refreshIssuesForPeriod(date_, Calendar.YEAR);
    }

    private void refreshIssuesForPeriod(Date date_, int calendarType_) {

    }

    /**
     * Gets the titles accessible to the user.
     * @return The list containing the titles.
     */
    public List<Title> getTitles() {
        return dataController.getTitleDao().fetchAll();
    }

    /**
     * Gets the titles accessible to the user sorted by their name. The titles are returned in ascending order.
     * @return The list containing the titles.
     */
    public List<Title> getTitlesSortedByName(boolean isAscending_) {
        return getTitlesWithConditions(null, isAscending_);
    }

    /**
     * Gets the titles accessible to the user matching the conditions, sorted by their name in ascending order.
     * @param assetId_ The conditions that the titles must match.
     * @return The list containing the titles.
     */
    public List<Title> getTitlesWithConditions(HashMap<String, Object> assetId_, boolean isAscending_) {
        if (assetId_ == null) {
            assetId_ = new HashMap<String, Object>();
        }
        return dataController.getTitleDao().query(assetId_, "name", isAscending_, -1L);
    }

    /**
     * Gets an issue of its id.
     * @param id_ The id of the issue.
     * @return The issue.
     */
    public Issue getIssue(String id_) {
        Issue issue = null;
        // A null or empty id returns null without querying. The getters below that look up by id
        // or SKU do the same.
        if (id_ != null && id_.length() > 0) {
            List<Issue> issues = dataController.getIssueDao().queryEqual("id", id_);
            if (issues.size() > 0) {
                issue = issues.get(0);
            }
        }
        return issue;
    }

    /**
     * Gets the issues of a title of its id.
     * @param titleId_ The id of the title.
     * @return The issues.
     */
    public List<Issue> getIssueForTitleWithId(String titleId_) {
        List<Issue> issuesList = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleId_)) {
            List<Title> titles_ = dataController.getTitleDao().queryEqual("id", titleId_);
            if (titles_.size() > 0) {
                // Only the issues attached to the first cached title with that id are returned, as
                // a new list. An unknown id gives an empty list.
                if (titles_.get(0).getIssues().size() > 0) {
                    issuesList.addAll(titles_.get(0).getIssues());
                }
            }
        }
        return issuesList;
    }

    /**
     * Gets a title of its id.
     * @param id_ The id of the title.
     * @return The title.
     */
    public Title getTitleWithId(String id_) {
        Title title = null;
        if (id_ != null && id_.length() > 0) {
            List<Title> titles = dataController.getTitleDao().queryEqual("id", id_);
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }
        return title;
    }

    /**
     * Gets all products stored in cache.
     * @return The list of all products.
     */
    public List<Product> getAllProducts() {
        return dataController.getProductDao().fetchAll();
    }

    /**
     * Gets a product of its id.
     * @param id_ The id of the product.
     * @return The product.
     */
    public Product getProductWithId(String id_) {
        Product product = null;
        if (id_ != null && id_.length() > 0) {
            List<Product> products = dataController.getProductDao().queryEqual("id", id_);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }

    /**
     * Gets a product of its SKU.
     * @param sku_ The sku of the product.
     * @return The product.
     */
    public Product getProductWithSku(String sku_) {
        Product product = null;
        if (sku_ != null && sku_.length() > 0) {
            List<Product> products = dataController.getProductDao().queryEqual("sku", sku_);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }

    /**
     * Gets a issue of its SKU.
     * @param sku_ The sku of the issue.
     * @return The issue.
     */
    public Issue getIssueWithSku(String sku_) {
        Issue issue = null;
        if (sku_ != null && sku_.length() > 0) {
            List<Issue> issues = dataController.getIssueDao().queryEqual("sku", sku_);
            if (issues.size() > 0) {
                issue = issues.get(0);
            }
        }
        return issue;
    }

    /**
     * Gets the list of issues of its SKU.
     * @param skuList_ The skus of the issues.
     * @return The list of issues.
     */
    public List<Issue> getIssuesWithSkus(Set<String> skuList_) {
        // Null and empty SKUs are left out of the query values. getIssuesWithIds does the same
        // with ids.
        List<Object> skus = new ArrayList<Object>();
        for (String sku : skuList_) {
            if (sku != null && sku.length() > 0) {
                skus.add(sku);
            }
        }
        return dataController.getIssueDao().query("sku", skus, "sku", false, null);
    }

    /**
     * Gets the list of issues of its ids.
     * @param idlist_ The ids of the issues.
     * @return The list of issues.
     */
    public List<Issue> getIssuesWithIds(Set<String> idlist_) {
        List<Object> skus = new ArrayList<Object>();
        for (String id : idlist_) {
            if (id != null && id.length() > 0) {
                skus.add(id);
            }
        }
        return dataController.getIssueDao().query("id", skus, "publicationDate", false, null);
    }

    /**
     * Gets the list of issues of its ids.
     * @param idlist_ The ids of the issues.
     * @return The list of issues.
     */
    public List<Issue> getIssuesWithIds(Set<String> idlist_, HashMap<String, Boolean> order_) {
        List<Object> skus = new ArrayList<Object>();
        for (String id : idlist_) {
            if (id != null && id.length() > 0) {
                skus.add(id);
            }
        }
        return dataController.getIssueDao().query("id", skus, order_, null);
    }

    /**
     * Gets the first product of its type of issue.
     * @param typeOfIssue_ The type of issue of the product.
     * @return The product.
     */
    public Product getProductWithTypeOfIssue(String typeOfIssue_) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("typeOfIssue", typeOfIssue_);
        // Ordered by id ascending with a limit of 1, so the same product is returned while the
        // cache is unchanged.
        List<Product> products = dataController.getProductDao().query(parameters, "id", true, 1L);
        return (products != null && !products.isEmpty()) ? products.get(0) : null;
    }

    /**
     * Verifies that subscriptions exist.
     * @return True if subscriptions exist in the cache.
     */
    public boolean hasSubscriptions() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());

        HashMap<String, Object> parameters2 = new HashMap<String, Object>();
        parameters2.put("subscriptionInterval", null);
        parameters2.put("subscriptionInterval", "unlimited");

        return dataController.getProductDao().countQuery(parameters, parameters2) > 0;
    }

    /**
     * Gets all the subscriptions accessible to the user.
     * @return The list containing the subscriptions.
     */
    public List<Product> getSubscriptions() {
        HashMap<String, Object> parametersFilter = new HashMap<String, Object>();
        parametersFilter.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());

        HashMap<String, Object> parametersExcept = new HashMap<String, Object>();
        parametersExcept.put("subscriptionInterval", null);
        parametersExcept.put("subscriptionInterval", "unlimited");

        return dataController.getProductDao().query(parametersFilter, parametersExcept, "id", true, -1L);
    }

    /**
     * Gets the subscriptions accessible to the user. Unless the user is a tester, subscriptions without a price are left out.
     * @return The list containing the products.
     */
    public List<Product> getAvailableSubscriptions() {
        List<Product> products = getSubscriptions();
        if (products == null) {
            products = new ArrayList<Product>();
        }

        // Testers also see subscriptions without a price. For everyone else, products with an
        // empty price are removed.
        if (!isTester()) {
            // Remove products with empty prices
            Iterator<Product> iterator = products.iterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice())) {
                    iterator.remove();
                }
            }
        }

        return products;
    }

    /**
     * Returns a boolean if the linked user is the subscription of one store product or not.
     * @return True if the user is subscribed
     */
    public boolean isSubscribed() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("isSubscribed", true);

        return (dataController.getProductDao().countQuery(parameters, null) > 0);
    }

    /**
     * Returns the number of issues purchased by the user.
     * @return The number of issues.
     */
    public long numberOfPurchasedIssues() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("acquired", true);
        return dataController.getIssueDao().countQuery(parameters, null);
    }

    /**
     * Returns a boolean if the issue exists in the database or not.
     * @return True if the issue exists in the database
     */
    public boolean isIssueInDatabase(String issueId) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id", issueId);
        return (dataController.getIssueDao().countQuery(parameters, null) > 0);
    }

    private void saveTitle(Title title) {
        synchronized (dataController) {
            dataController.getTitleDao().createOrUpdate(title);
        }
    }

    private void saveTitleList(List<Title> titles) {
        synchronized (dataController) {
            dataController.getTitleDao().createOrUpdate(titles);
        }
    }

    /**
     * Saves an issue in the cache, keeping the read state of the cached issue.
     * @param issue_ The issue to be saved.
     */
    public void saveIssue(Issue issue_) {
        saveIssue(issue_, true);
    }

    /**
     * Saves an issue in the cache. An issue that is not acquired and no longer for sale is deleted instead.
     * @param issue_ The issue to be saved.
     * @param keepReadState_ Indicates if the current read state has to be kept.
     */
    public void saveIssue(Issue issue_, boolean keepReadState_) {
        // An issue the user does not own that is off sale or sold out is deleted instead of saved.
        // Saving it would leave an unbuyable entry in the cache.
        if (!issue_.isAcquired() && ((issue_.getAvailability() == IssueAvailability.RemoveFromSale) || (issue_.getAvailability() == IssueAvailability.SoldOut))) {
            deleteIssue(issue_);
        } else {
            // Keeps the read flag and read date of the cached copy, so a server refresh, which
            // carries no local reading state, does not reset them. A null cached read date is not
            // copied over the incoming one.
            if (keepReadState_) {
                Issue currentIssue = getIssue(issue_.getId());
                if (currentIssue != null) {
                    if (currentIssue.getReadDate() != null) {
                        issue_.setReadDate(currentIssue.getReadDate());
                    }

                    issue_.setRead(currentIssue.isRead());
                }
            }

            synchronized (dataController) {
                dataController.getIssueDao().createOrUpdate(issue_);
            }
        }
    }

    /**
     * Saves some issues in the cache, keeping the read state of the cached issues.
     * @param issues_ The issues to be saved.
     */
    public void saveIssues(List<Issue> issues_) {
        saveIssues(issues_, true);
    }

    /**
     * Saves some issues in the cache. Issues that are not acquired and no longer for sale are deleted instead.
     * @param issues_ The issues to be saved.
     * @param keepReadState_ Indicates if the current read state has to be kept.
     */
    public void saveIssues(List<Issue> issues_, boolean keepReadState_) {
        // Issues that are not acquired and are RemoveFromSale or SoldOut are deleted from the
        // cache and removed from the list that was passed in. The caller's list must therefore be
        // modifiable, and after the call it holds only the saved issues. Listeners that receive
        // the same list afterwards never see the deleted ones.
        for (Iterator<Issue> iterator = issues_.iterator(); iterator.hasNext();) {
            Issue issue = iterator.next();
            if (!issue.isAcquired() && (issue.getAvailability() == IssueAvailability.RemoveFromSale || issue.getAvailability() == IssueAvailability.SoldOut)) {
                iterator.remove();
                deleteIssue(issue);
            }
        }
        KeepOldReadValuesTrigger keepOldReadValues = null;

        if (keepReadState_)
            keepOldReadValues = new KeepOldReadValuesTrigger();

        synchronized (dataController) {
            dataController.getIssueDao().createOrUpdate(issues_, keepOldReadValues);
        }
    }

    protected final void saveProduct(Product product_) {
        saveProduct(product_, false);
    }

    protected final void saveProduct(Product product_, boolean keepSubcriptionState_) {
        // Products whose subscription interval is exactly "Unlimited" are never written; the
        // comparison is case-sensitive. With keepSubcriptionState_, a cached subscribed flag is
        // carried over only when the incoming product is not already subscribed.
        if (product_.getSubscriptionInterval() == null || !product_.getSubscriptionInterval().contentEquals("Unlimited")) {
            if (keepSubcriptionState_ && !product_.isSubscribed()) {
                Product alreadyExists = getProductWithId(product_.getId());
                if (alreadyExists != null) {
                    product_.setSubscribed(alreadyExists.isSubscribed());
                }
            }

            synchronized (dataController) {
                dataController.getProductDao().createOrUpdate(product_);
            }
        }
    }

    protected final void saveProducts(List<Product> products_) {
        saveProducts(products_, false);
    }

    protected final void saveProducts(List<Product> products_, boolean keepSubcriptionState_) {
        List<Product> productToSave = new ArrayList<Product>();
        for (Product product : products_) {
            if (product.getSubscriptionInterval() == null || !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                productToSave.add(product);
            }
        }

        if (!productToSave.isEmpty()) {
            synchronized (dataController) {
                if (keepSubcriptionState_) {
                    dataController.getProductDao().createOrUpdate(productToSave, new KeepProductSubscribedValueTrigger());
                } else {
                    dataController.getProductDao().createOrUpdate(productToSave);
                }
            }
        }
    }

    /**
     * Only titles that are already cached are updated here. New titles from the server are saved
     * later by processAllTitles. A cached title missing from titles_ is deleted together with its
     * issues and products, so an empty titles_ list removes every cached title.
     */
    private void updateTitles(List<TitleInfo> titles_) {
        HashMap<String, TitleInfo> titleInfosForKey = new HashMap<String, TitleInfo>();
        List<Title> allCachedTitles = getTitles();
        List<Title> titlesToDelete = new ArrayList<Title>();
        List<Title> titlesToSave = new ArrayList<Title>();

        // Indexing / Mapping
        for (TitleInfo titleInfo : titles_) {
            titleInfosForKey.put(titleInfo.getId(), titleInfo);
        }

        for (Title title : allCachedTitles) {
            if (titleInfosForKey.containsKey(title.getId())) {
                titlesToSave.add(Title.getTitleFromTitleInfo(titleInfosForKey.get(title.getId())));
            } else {
                titlesToDelete.add(title);
            }
        }

        if (!titlesToSave.isEmpty()) {
            saveTitleList(titlesToSave);
        }

        // This title has not been sent with the latest known titles, it's not accessible anymore
        for (Title title : titlesToDelete) {
            deleteTitle(title);
        }
        Log.d(TAG, "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
    }

    /**
     * Deletes the title's cached issues whose id is not in the server list. Ids are compared
     * exactly with contentEquals. It must run before the fresh issues are saved, or issues
     * withdrawn from the title would stay in the cache.
     */
    private void deleteStaleIssues(List<IssueInfo> issuesInfo_, Title title_) {
        for (Issue cachedIssue : title_.getIssues()) {
            String issueId = cachedIssue.getId();
            boolean foundexisting = false;
            for (IssueInfo copy : issuesInfo_) {
                if (copy.getId().contentEquals(issueId)) {
                    foundexisting = true;
                }
            }
            if (!foundexisting) {
                deleteIssue(cachedIssue);
            }
        }
    }

    private boolean deleteTitle(Title title_) {
        boolean isDeleted = true;

        // Delete the related issues
        for (Issue issue : title_.getIssues()) {
            // Uses the non-short-circuit & so that every issue and product delete runs even after
            // one fails. The result is false if any single delete, or the title delete itself,
            // removed nothing.
            isDeleted = isDeleted & deleteIssue(issue);
        }

        // Delete the related products
        for (Product product : title_.getProducts()) {
            isDeleted = isDeleted & deleteProduct(product);
        }

        int deletedTitles = dataController.getTitleDao().delete("id", title_.getId());
        if (deletedTitles <= 0) {
            isDeleted = false;
        }

        return isDeleted;
    }

    private boolean deleteIssue(Issue issue_) {
        boolean isDeleted = false;
        // Counts as deleted only when exactly one row with this id was removed. Zero rows, meaning
        // not cached, returns false.
        int deletedIssues = dataController.getIssueDao().delete("id", issue_.getId());
        if (1 == deletedIssues) {
            isDeleted = true;
        }

        return isDeleted;
    }

    /**
     * Delete multiple issues
     * @param issues_
     */
    public void deleteIssues(List<Issue> issues_) {
        for (Issue issue : issues_) {
            dataController.getIssueDao().delete("id", issue.getId());
        }
    }

    /**
     * Deletes the child subscription products first, recursively, then the product itself. A
     * product without an id is not deleted from the cache and counts as deleted only if all its
     * children were.
     */
    private boolean deleteProduct(Product product_) {
        boolean isDeleted = true;
        // Delete all children's products
        for (Product subscription : product_.getSubscriptions()) {
            isDeleted = isDeleted & deleteProduct(subscription);
        }

        if (product_.getId() != null) {
            // Delete the product
            int deletedProduct = dataController.getProductDao().delete("id", product_.getId());
            isDeleted = isDeleted & (1 == deletedProduct);
        }

        return isDeleted;
    }

    public List<Product> getAllSubscribedProducts() {
        return dataController.getProductDao().queryEqual("isSubscribed", true);
    }

    private int deleteAutoProducts() {
        return dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    // ------------------------------------------------------------------------
    // Sub classes

    private class KioskKitIssueAndSourceRunnable implements Runnable, IssueAndSourceListener {

        private KioskKitIssueAndSourceListener listener;

        private String issueId;

        private String titleId;

        /**
         * Argument order is title id, listener, issue id. A null issue id asks for an issue of the title.
         */
        public KioskKitIssueAndSourceRunnable(String titleId_, KioskKitIssueAndSourceListener listener_, String issueId_) {
            this.listener = listener_;
            this.issueId = issueId_;
            this.titleId = titleId_;
        }

        @Override
        public void run() {
            // User data is read when run executes, not when this Runnable was created.
            String password = connectionHelper.getUserData().getPassword();
            String userMail = connectionHelper.getUserData().getUserMail();
            ConnectionHelper.AccountConnectionType accountConnectionType = connectionHelper.getUserData().getAccountConnectionType();
            if (issueId != null) {
                connectionHelper.getIssueAndSource(issueId, userMail, password, accountConnectionType, this);
            } else {
                connectionHelper.getIssueAndSourceForTitle(titleId, userMail, accountConnectionType, password, this);
            }
        }

        @Override
        public void onIssueAndSourceFinished(final IssueInfo issueInfo_, final SourceInfo source_, final ConnectionError error_) {
            if (error_.getType() != ConnectionError.ConnectionErrorType.NoError) {
                // On error the listener gets a null issue and a null source along with the error.
                if (listener != null) {
                    listener.onIssueAndSourceRetrieved(null, null, error_);
                }
                return;
            }
            new BaseAsyncTask<Void, Void, Void>() {

                Issue issue;

                @Override
                protected Void doInBackground(Void... params) {
                    // title not stored locally yet: build it from the title info and store it
                    TitleInfo titleInfo = issueInfo_ != null ? issueInfo_.getTitleInfo() : null;
                    if (titleInfo != null && getTitleWithId(titleInfo.getId()) == null) {
                        saveTitle(Title.getTitleFromTitleInfo(titleInfo));
                    }
                    // The issue is attached to the title for the requested titleId, and this
                    // lookup may return null.
                    Title title = getTitleWithId(titleId);
                    if (issueInfo_ != null) {
                        issue = Issue.getIssueFromIssueInfo(issueInfo_, title, new Gson());
                        saveIssue(issue);
                        // Prices are refreshed only for an issue with a SKU, as a one-element set.
                        if (issue.getSku() != null) {
                            Set<String> skus = new HashSet<String>();
                            skus.add(issue.getSku());
                            KioskKitProductController.getInstance().updatePricesForIssues(context, skus);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The listener gets a null issue when the server sent none.
                    if (listener != null) {
                        listener.onIssueAndSourceRetrieved(issue, source_, error_);
                    }
                }
            }.submit();

        }

    }

    /**
     * Indicates if in app billing are supported or not
     * @return An indicator to know if the current device store profile supports in app billing
     */
    public boolean canRetrievePrices() {
        boolean canRetrievePrices = false;
        if (inAppManager != null) {
            canRetrievePrices = inAppManager.isItemDataSupported();
        }
        return canRetrievePrices;
    }

    /**
     * Indicates if push manager is supported or not
     * @return An indicator to know if the current device store profile supports push notifications
     */
    public boolean isPushSupported() {
        boolean isPushSupported = false;
        if (pushManager != null) {
            isPushSupported = pushManager.isPushSupported();
        }
        return isPushSupported;
    }

    /**
     * Indicates if the in app billing can request to restore transactions
     * @return An indicator to knw if the IAB can request to restore transactions
     */
    public boolean canRestoreInAppTransactions() {
        boolean canRestoreTransactions = false;
        if (inAppManager != null) {
            canRestoreTransactions = inAppManager.isRestoreTransactionsEnabled();
        }
        return canRestoreTransactions;
    }

    // Manage the call/listeners created each time a purchase is done

    /**
     * Buy an issue through {@link KioskKitPurchaseListener}
     * @param context_
     * @param issue_ The issue to buy
     * @param listener_ The listener of the purchase
     * @return the Error to handle the redirection of the object in question (Order page in native, Browser or Reader)
     */
    public ConnectionError buyIssue(final Context context_, final Issue issue_, final KioskKitPurchaseListener listener_) {

        // NoError is returned for every path that completes asynchronously. The real outcome
        // arrives through listener_. A non-NoError value is returned only when the purchase fails
        // before reaching the store or the server.
        ConnectionError issueAvailable = errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);

        // Free issues are bought without the store SKU
        String productSKUAvailable = null;
        // Free issues are added without a store SKU even when they have one, so they never go
        // through in-app billing.
        if (!issue_.isFree()) {
            productSKUAvailable = issue_.getSku();
        }

        if (TextUtils.isEmpty(productSKUAvailable)) {
            // No SKU: add the issue directly to the account
            issue_.setBuying(true);
            saveIssue(issue_);

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    connectionHelper.addIssueToCurrentAccount(issue_.getId(), "", "", "", false, createIssueAddedListener(null, listener_, true));
                }
            };

            // The server add is deferred until initialization, and the buying flag is already
            // saved.
            runWhenInitialized(runnable);
        } else if (issue_.isAcquirableViaSubscription()) {

            // The issue is acquirable through a subscription
            issue_.setBuying(true);
            saveIssue(issue_);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    connectionHelper.addSelectedIssueToCurrentAccount(issue_.getId(), createIssueAddedListener(null, listener_, true));
                }
            };
            runWhenInitialized(runnable);
        } else {
            // Tester accounts choose in a dialog between a free server-side add and a real store
            // purchase. Both run from the dialog callback, not through runWhenInitialized.
            if (connectionHelper.isTester()) {
                // Tester account: ask whether to buy through the store or to bypass it
                DialogUtils.showSimpleQuestionDial(context_, 0,
                           context.getResources()
                                  .getString(R.string.afdpkk_buy_test_issue)
                          ,
                           context.getResources()
                                  .getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__)
                          ,
                           context.getResources()
                                  .getString(R.string.yes)
                          ,
                           context.getResources()
                                  .getString(R.string.no)
                          , new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse (boolean bYES, Object object)
                    {

                        if (bYES) {
                            // buy the issue freely (test account)
                            connectionHelper.addIssueToCurrentAccount(issue_.getId(), null, null, null, false, createIssueAddedListener(null, listener_, true));
                        } else {
                            purchaseIssueInApp(issue_, listener_);
                        }
                    }

                    @Override
                    public void dialogCancelled (Object object){
                        ConnectionError error = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
                        // listener_ is called without a null check here and in the offline branch
                        // below, so a null listener fails on these paths.
                        listener_.onPurchaseFailed(null, error, false);
                    }
                });
            } else {
                if (Internet.checkInternetConnection(context_)) {
                    issueAvailable = purchaseIssueInApp(issue_, listener_);
                } else {
                    // Without connection the purchase can't be made, so it fails
                    issueAvailable = errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
                    listener_.onPurchaseFailed(null, issueAvailable, true);
                }

            }

        }

        return issueAvailable;

    }

    private ConnectionError purchaseIssueInApp(final Issue issue_, final KioskKitPurchaseListener listener_) {

        ConnectionError connectionError = errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);

        final String productSKUId = issue_.getSku();
        final String productId = issue_.getId();
        HashMap<String, String> extraDataTransmited = new HashMap<String, String>();

        extraDataTransmited.put("issueId", productId);
        extraDataTransmited.put("titleId", issue_.getTitle().getId());

        InnAppIssueValidator inAppIssueValidator = new InnAppIssueValidator(productId, listener_);

        String requestId = null;
        if (inAppManager != null) {
            // waiting the inappManager response
            issue_.setBuying(true);
            saveIssue(issue_);

            inAppManager.requestPurchase(productSKUId, InAppManager.InAppItemType.inapp, extraDataTransmited, inAppIssueValidator);
        } else {
            connectionError = errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            connectionError.setAditionalMessage(context.getString(R.string.afdpkk_inapp_store_configuration_problem));

            // No error requestId is needed
            listener_.onPurchaseFailed(requestId, connectionError, true);
        }

        return connectionError;
    }

    /**
     * Retrives the connection result when the User subscribe for a product or not
     * @param product_ The Product
     * @param listener_ The listener
     * @return Error to handle the redirection of the subscription (Order page in native, Browser or Reader)
     */
    public ConnectionError subscribeForProduct(final Product product_, final KioskKitPurchaseListener listener_) {
        return this.subscribeForProduct(product_, null, listener_);
    }

    /**
     * Retrives the connection result when the User subscribe for a product or not
     * @param product_ The Product
     * @param titleId_ The Id of the title
     * @param listener_ The listener
     * @return Error to handle the redirection of the subscription (Order page in native, Browser or Reader)
     */
    public ConnectionError subscribeForProduct(final Product product_, String titleId_, final KioskKitPurchaseListener listener_) {

        ConnectionError connectionError = errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);

        // first get the sku product
        final String productSKUId = product_.getSku();
        final String productId = product_.getId();
        // Without titleId_, the first cached title is used, which requires at least one cached
        // title. The extra data sent to the store always carries the product's own title id,
        // whatever titleId_ is.
        final String titleId = titleId_ == null ? getTitles().get(0).getId() : titleId_;

        // A product without a SKU is added to the account directly, with empty receipt fields and
        // no connectivity check.
        if (TextUtils.isEmpty(productSKUId)) {
            // No SKU: add the subscription directly to the account
            addSubscription(productId, titleId, "", "", "", false, listener_);
        } else {
            if (Internet.checkInternetConnection(context)) {
                HashMap<String, String> extraDataTransmited = new HashMap<String, String>();

                extraDataTransmited.put("subscriptionId", product_.getId());
                extraDataTransmited.put("titleId", product_.getTitle().getId());

                InnAppSubscriptionValidator inAppSubscriptionValidator = new InnAppSubscriptionValidator(productId, titleId, listener_);

                if (inAppManager != null) {
                    inAppManager.requestPurchase(productSKUId, InAppManager.InAppItemType.subs, extraDataTransmited, inAppSubscriptionValidator);
                } else {
                    connectionError = errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                    connectionError.setAditionalMessage(context.getString(R.string.afdpkk_inapp_store_configuration_problem));

                    // No error requestId is needed
                    listener_.onPurchaseFailed(null, connectionError, true);
                }
            } else {
                // Without connection the purchase can't be made, so it fails
                connectionError = errorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
                listener_.onPurchaseFailed(null, connectionError, true);
            }
        }

        return connectionError;
    }

    /**
     * Indicate whether the transactions are being restored
     * @return an indicator to know if transactions are being restored
     */
    public boolean isTransactionsRestoring() {
        return transactionsRestoring.get();
    }

    /**
     * Restore the already bought Inn App items (subscription and issues).
     * @param listener_ The listener of the restore transactions
     */
    public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener listener_) {
        // Set before any check. Every branch below, including both failure branches, has to set it
        // back to false, or isTransactionsRestoring() keeps returning true.
        transactionsRestoring.set(true);

        if (inAppManager != null) {
            if (inAppManager.isRestoreTransactionsEnabled()) {
                inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {
                    @Override
                    public void onTransactionsRestored(final List<TransactionData> transactions_) {
                        new BaseAsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                restoreError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.NoError);
                                // Listeners learn that the list was retrieved, with NoError,
                                // before any transaction is sent. An empty list still produces
                                // this call and then ends with NoTransactionsToRestore.
                                notifyTransactionsRetrieved(listener_, transactions_, restoreError);

                                // With nothing to restore, the loop is skipped. onPostExecute
                                // still refreshes the titles, clears the restoring flag and
                                // reports NoTransactionsToRestore as the overall result.
                                if (transactions_.size() == 0) {
                                    restoreError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
                                } else {
                                    OnTransactionRestoredListener transactionRestoredListener = new OnTransactionRestoredListener() {
                                        @Override
                                        public void onTransactionRestored(ConnectionError connectionError_, String responseMessage_) {
                                            incrTransactionRestoredSync(connectionError_);
                                        }
                                    };
                                    // Sets the counter to zero, the total to the number of
                                    // transactions and the error to NoError under restoreLock
                                    // before the loop reads them. The loop below reads
                                    // restoredCount and restoreError without the lock while the
                                    // server callbacks write them.
                                    resetRestoreCounter(transactions_.size());

                                    // Restore the transactions one after the other, stopping at the first error
                                    while ((restoredCount < restoreTotal) && (restoreError.getType() == ConnectionError.ConnectionErrorType.NoError)) {
                                        // Captures the position before waiting, because the
                                        // callback increments restoredCount during the wait.
                                        // Reading it afterwards would report the next index.
                                        int position = restoredCount;
                                        TransactionData transaction = transactions_.get(restoredCount);
                                        restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(), transaction.isSandboxMode(),
                                                                 transactionRestoredListener);
                                        // The callback may fire before this call.
                                        // waitRestoreTransactionSync checks the counter under the
                                        // same lock and waits only when it has not yet advanced,
                                        // so an early notify is not lost.
                                        waitRestoreTransactionSync();
                                        if (restoreError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            notifyTransactionRestoring(listener_, transaction, position, restoreTotal);
                                        }
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Titles are re-requested after every restore batch, including a
                                // failed or empty one, so acquired state reflects whatever the
                                // server accepted. transactionsRestoring is cleared before the
                                // final notification, so a listener that asks
                                // isTransactionsRestoring() sees false.
                                requestAllTitles();
                                transactionsRestoring.set(false);
                                notifyTransactionsRestored(listener_, restoreError);
                            }
                        }.submit();
                    }

                    @Override
                    public void onTransactionsFailed(int code_, String message_) {
                        ConnectionError connectionError_ = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                        transactionsRestoring.set(false);
                        notifyTransactionsRestored(listener_, connectionError_);
                    }
                });
            } else {
                ConnectionError error = errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                error.setAditionalMessage("Can't restore transactions from this market place.");
                transactionsRestoring.set(false);
                notifyTransactionsRestored(listener_, error);
            }
        } else {
            ConnectionError error = errorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            error.setAditionalMessage(context.getString(R.string.afdpkk_inapp_store_configuration_problem));
            transactionsRestoring.set(false);
            notifyTransactionsRestored(listener_, error);
        }
    }

    /**
     * Retrieve the prices for the sku products.
     * @param setProductsSKU_ The sku of the products.
     * @param listener_ The listener for the retrieve request.
     */
    public void retrievePrice(Set<String> setProductsSKU_, final KioskKitRetrievePriceListener listener_) {
        // A null or empty SKU set reports NoError with an empty list. A missing manager, or one
        // without item data support, reports ActionFailedError with an empty list.
        if ((setProductsSKU_ != null) && (!setProductsSKU_.isEmpty())) {
            if (inAppManager != null) {
                if (inAppManager.isItemDataSupported()) {
                    inAppManager.requestItemData(setProductsSKU_, new InAppManager.InAppBillingItemDatasListener() {
                        @Override
                        public void onItemDataReceived(List<ItemData> items_) {
                            if (listener_ != null) {
                                listener_.onPricesRetrieved(items_, ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.NoError));
                            }
                        }
                    });
                } else {
                    if (listener_ != null) {
                        listener_.onPricesRetrieved(new ArrayList<ItemData>(),
                                   ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.ActionFailedError));
                    }
                }
            } else {
                if (listener_ != null) {
                    listener_.onPricesRetrieved(new ArrayList<ItemData>(),
                               ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.ActionFailedError));
                }
            }
        } else {
            if (listener_ != null) {
                listener_.onPricesRetrieved(new ArrayList<ItemData>(), ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.NoError));
            }
        }
    }

    /**
     * Called from the server callback of each restored transaction. The count, the last error and
     * notify() must all happen inside restoreLock: notify() outside the monitor throws
     * IllegalMonitorStateException, and the waiting loop reads both fields as a pair.
     */
    public void incrTransactionRestoredSync(ConnectionError connectionError_) {
        synchronized (restoreLock) {
            restoredCount++;
            restoreError = connectionError_;
            restoreLock.notify();
        }
    }

    /**
     * Blocks the calling thread until the current transaction's callback arrives. It returns at
     * once when restoredCount already reached restoreTotal, and returns false only when the thread
     * is interrupted. The counter is not changed in that case.
     */
    public boolean waitRestoreTransactionSync() {
        boolean waited = true;
        try {
            synchronized (restoreLock) {
                if (restoredCount < restoreTotal) {
                    restoreLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "waitRestoreTransactionSync interrupted : " + e.toString());
            waited = false;
        }
        return waited;
    }

    /**
     * Resets the counter, total and error under restoreLock, so a callback from a previous batch
     * cannot interleave with the new values.
     */
    private void resetRestoreCounter(int transactions) {
        synchronized (restoreLock) {
            restoredCount = 0;
            restoreTotal = transactions;
            restoreError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.NoError);
        }
    }

    private void notifyTransactionsRetrieved(final KioskKitRestoreTransactionsListener listener_, final List<TransactionData> transactions_, final ConnectionError connectionError_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener_ != null) {
                    listener_.onAllTransactionsRetrieved(transactions_, connectionError_);
                }
            }
        });
    }

    private void notifyTransactionsRestored(final KioskKitRestoreTransactionsListener listener_, final ConnectionError connectionError_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener_ != null) {
                    listener_.onAllTransactionsRestored(connectionError_);
                }
            }
        });
    }

    private void notifyTransactionRestoring(final KioskKitRestoreTransactionsListener listener_, final TransactionData transaction_, final int position_, final int total_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener_ != null) {
                    listener_.onTransactionRestoring(transaction_, position_, total_);
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------------
    // Manage the listener when connexion is completed
    private void requestLocationUpdateIfNeeded() {
        // Titles are requested every time, whether or not a location update follows. A location
        // update also requires a valid push registration, user permission and network location
        // access.
        requestAllTitles();

        // Send push location update server
        if (isSubscribedToNotifications() && isDeviceLocationAllowed() && LocationUtils.isNetworkLocationAccessible(context)) {
            requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {

                @Override
                public void onPushNotificationsUpdateFailed(ConnectionError error) {
                    Log.e(TAG, "Update push location failed (" + error.getMessage() + ")");
                }

                @Override
                public void onPushNotificationsUpdateCompleted() {
                    Log.i(TAG, "Update push location sent succesfully");
                }
            });
        }
    }

    @Override
    public void onConnectionEtablished(ConnectionError error_) {
        // SessionExistError counts as a successful login, since a session is already open. Every
        // other error is reported as a login failure.
        if ((error_.getType() != ConnectionError.ConnectionErrorType.NoError) && (error_.getType() != ConnectionError.ConnectionErrorType.SessionExistError)) {
            notifyLoginFailed(error_);
        } else {
            notifyLoginCompleted();
            requestLocationUpdateIfNeeded();
        }

        // A bad login on a linked account clears the stored user and reconnects without
        // credentials. Listeners have already received onLoginFailed for the first attempt.
        if (error_.getType() == ConnectionError.ConnectionErrorType.BadLoginError) {
            boolean isAccountLinked = isLinked();
            if (isAccountLinked) {
                resetUserData();
                connect();
            }
        }
    }

    @Override
    public void onAccountCreationFinished(ConnectionError error_) {
        notifyAccountCreated(error_);
    }

    @Override
    public void onLookUpAccountFinished(ConnectionError error_) {
        notifyAccountFounded(error_);
    }

    @Override
    public void onAccountLinked(ConnectionError error_) {
        // The login is read before the pending fields are cleared, because the notification is
        // posted to the handler and runs later.
        String login = pendingLogin;
        if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
            notifyLoginCompleted();
            requestAllTitles();
        }

        this.pendingLogin = null;
        this.pendingPassword = null;
        this.pendingConnectionType = null;

        notifyAccountLinked(login, error_);
    }

    @Override
    public void onAccountUnlinked(ConnectionError error_) {
        // Only a successful unlink clears the local purchase state: the matching acquired issues
        // are reset and the subscribed products are deleted, before the listeners are told.
        if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
            resetAcquiredIssues();
            deleteSubscribedProducts();
            requestLocationUpdateIfNeeded();
        }
        notifyAccountUnlinked(error_);
    }

    private void resetAcquiredIssues() {
        HashMap<String, Object> toSaveParameters = new HashMap<String, Object>();
        toSaveParameters.put("acquirableViaSubscription", false);
        toSaveParameters.put("acquired", false);
        toSaveParameters.put("inLibrary", false);

        HashMap<String, Object> whereParameters = new HashMap<String, Object>();
        whereParameters.put("acquired", true);
        whereParameters.put("acquirableViaSubscription", true);
        whereParameters.put("inLibrary", true);

        // Sets acquirableViaSubscription, acquired and inLibrary to false on the issues selected
        // by whereParameters. Listeners are told only when at least one issue changed.
        int updatedIssues = dataController.getIssueDao().updateAll(toSaveParameters, whereParameters);

        if (LOG_ENABLE) {
            Log.i(TAG, updatedIssues + " updated issues");
        }
        if (0 < updatedIssues) {
            notifyIssueListUpdated();
        }
    }

    private void deleteSubscribedProducts() {
        // Removes every cached product flagged subscribed. Subscription listeners are told only
        // when at least one row was deleted.
        int deletedProducts = dataController.getProductDao().delete("isSubscribed", true);
        if (LOG_ENABLE) {
            Log.i(TAG, deletedProducts + " deleted products");
        }
        if (0 < deletedProducts) {
            notifySubscriptionsUpdated();
        }
    }

    @Override
    public void onAllCategoriesFinished(List<CategoryInfo> allCategories, ConnectionError connectionError) {
        //not used in this process
    }

    @Override
    public void onIssuesForCategoriesFinished(List<IssueInfo> allIssues, List<CategoryInfo> allCategories, HashMap<String, Object> metaData, ConnectionError connectionError) {
        //not used in this process
    }

    // ------------------------------------------------------------------------
    // Manage the listener when the issues/titles are updated

    @Override
    public void onAllTitlesFinished(final List<TitleInfo> titles_, ConnectionError error_) {
        if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // Store the titles and their products, then request their issues and subscriptions
            processAllTitles(titles_);
        }
    }

    private void processAllTitles(final List<TitleInfo> titleInfos_) {
        new BaseAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                Set<String> skusToUpdate = new HashSet<String>();

                // An empty list is only logged here. It is reported as NoTitlesError after the
                // loop.
                if (titleInfos_.size() == 0) {
                    if (KioskKitController.LOG_ENABLE) {
                        Log.e(TAG, "allTitles.size() == 0");
                    }
                }

                // Cached titles are updated or deleted first, so the per-title loop below sees the
                // current set. Titles new to the cache are created and saved inside the loop.
                updateTitles(titleInfos_);

                // With DONT_REQUEST_USER_SUBSCRIPTIONS false, exactly one subscription path runs.
                // MULTIPLE_TITLES_SUBSCRIPTIONS true makes one application-wide request here, and
                // false makes one request per title further down.
                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestApplicationUserSubscriptions();
                }

                // update each title with its products
                for (TitleInfo titleInfo_ : titleInfos_) {
                    String currentTitleId = titleInfo_.getId();
                    Title storedTitle = getTitleWithId(currentTitleId);

                    // if null then create it from the title info
                    if (null == storedTitle) {
                        storedTitle = Title.getTitleFromTitleInfo(titleInfo_);
                    }

                    // save the title
                    saveTitle(storedTitle);

                    List<Product> titleProductsToInsert = new ArrayList<Product>();

                    // update the products of this title
                    for (ProductInfo titleProductInfo : titleInfo_.getProducts()) {

                        // Reuses the cached product when it exists, so fields kept only locally
                        // survive the refresh. Only products unknown to the cache are built from
                        // the server info.
                        Product productToSave = getProductWithId(titleProductInfo.getProductId());
                        if (null == productToSave) {
                            productToSave = Product.getProductFromProductInfo(titleProductInfo, storedTitle);
                        }

                        if (!TextUtils.isEmpty(productToSave.getSku())) {
                            skusToUpdate.add(productToSave.getSku());
                        }

                        titleProductsToInsert.add(productToSave);

                        if (null != titleProductInfo.getSubscriptionProducts()) {
                            for (ProductInfo productInfo : titleProductInfo.getSubscriptionProducts()) {

                                Product subProductToSave = getProductWithId(productInfo.getProductId());
                                if (null == subProductToSave) {
                                    subProductToSave = Product.getProductFromProductInfo(productInfo, storedTitle);
                                }

                                if (!TextUtils.isEmpty(subProductToSave.getSku())) {
                                    skusToUpdate.add(subProductToSave.getSku());
                                }

                                // Each subscription product is linked to the product that lists
                                // it, which becomes its subscription family.
                                subProductToSave.setSubscriptionFamily(productToSave);

                                titleProductsToInsert.add(subProductToSave);
                            }
                        }
                    }

                    // true keeps the cached subscribed state of each product, so a title refresh
                    // does not clear subscriptions learned from the subscriptions requests.
                    saveProducts(titleProductsToInsert, true);

                    // only titles with an id get their issues and subscriptions requested
                    if (null != storedTitle.getId()) {
                        // request all issues for this title
                        if (!UPDATED_ONLY_TITLES) {
                            requestIssuesForTitleWithId(storedTitle.getId(), new KioskKitIssuesListener() {
                                @Override
                                public void onIssuesUpdated(Title title_, List<Issue> issues_, ConnectionError error_) {
                                    if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (issues_.size() != 0) {
                                            notifyIssueListUpdated();
                                        } else {
                                            notifyError(errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                        }
                                    } else {
                                        notifyError(error_);
                                    }
                                }
                            });
                        }
                        // request all subscriptions for this title
                        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                            requestUserSubscriptionsForTitleId(storedTitle.getId());
                        }
                    }
                }

                // delete the auto-generated subscription family products
                int deletedAutoProducts = deleteAutoProducts();
                if (LOG_ENABLE) {
                    Log.e(TAG, " autoProduct deletion : " + deletedAutoProducts);
                }

                // An empty title list is reported as NoTitlesError. Before that, updateTitles has
                // already deleted every cached title.
                if (titleInfos_.size() == 0) {
                    notifyError(errorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
                } else {
                    notifyTitlesUpdated();
                }

                KioskKitProductController.getInstance().updatePricesForProducts(context, skusToUpdate);

                try {
                    // Pending subscription purchases are resent on every titles refresh, each
                    // through runWhenInitialized. An entry is removed only when the server
                    // confirms it, in createSubscriptionAddedListener.
                    List<PurchaseData> subscriptionsPurchase = loadSubscriptionsPurchasing();

                    // resend the pending subscriptions
                    for (int i = 0; i < subscriptionsPurchase.size(); i++) {
                        final PurchaseData pendingSubscription = subscriptionsPurchase.get(i);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // No purchase listener: a resent subscription only updates the
                                // cache and notifies the subscription listeners.
                                OnSubscriptionAddedListener subscriptionAddedListener = createSubscriptionAddedListener((KioskKitPurchaseListener)null);
                                connectionHelper.addSubscriptionToCurrentAccount(pendingSubscription.getSubscriptionId(), pendingSubscription.getTitleId(), pendingSubscription.getReceipJson(),
                                                           pendingSubscription.getSignature(), pendingSubscription.getApiVersion(), pendingSubscription.isSandboxMode(), subscriptionAddedListener);
                            }
                        };

                        runWhenInitialized(runnable);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    clearSuscriptionsPurchasing();
                }

                return null;
            }
        }.submit();
    }

    @Override
    public void onAllIssuesFinished(final String titleId, final List<IssueInfo> issues, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if (issues.size() != 0) {
                new BaseAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Search parentTitle
                        Title parentTitle = getTitleWithId(titleId);
                        Gson gson = new Gson();
                        Set<String> skusToUpdate = new HashSet<String>();

                        List<Issue> issuesToInsert = new ArrayList<Issue>();

                        // A null-free list is built here, and nulls from parsing are skipped.
                        deleteStaleIssues(issues, parentTitle);

                        for (IssueInfo issueInfo_ : issues) {

                            Issue parsedIssue = Issue.getIssueFromIssueInfo(issueInfo_, parentTitle, gson);
                            if (null != parsedIssue)
                                issuesToInsert.add(parsedIssue);

                            if (parsedIssue != null && !TextUtils.isEmpty(parsedIssue.getSku())) {
                                skusToUpdate.add(parsedIssue.getSku());
                            }
                        }
                        if (!issuesToInsert.isEmpty()) {
                            saveIssues(issuesToInsert);
                        }

                        KioskKitProductController.getInstance().updatePricesForIssues(context, skusToUpdate);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        switch (issueRequestType) {
                            case ControllerIssueRequestYear:
                                refreshIssuesForPeriod(selectedDate, Calendar.YEAR);
                                break;
                            case ControllerIssueRequestMonth:
                                refreshIssuesForPeriod(selectedDate, Calendar.MONTH);
                                break;
                            case ControllerIssueRequestAll:
                            default:
                                notifyIssueListUpdated();
                                break;
                        }

                    }
                }.submit();
            } else {
                notifyError(errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
            }
        } else {
            notifyError(error);
        }

    }

    @Override
    public void onIssueThumbFinished(HashMap<String, Object> errorInfo_) {

    }

    @Override
    public void onIssueMiniThumbFinished(HashMap<String, Object> errorInfo_) {

    }

    @Override
    public void onIssuePreviewFinished(HashMap<String, Object> errorInfo_) {

    }

    @Override
    public void onIssueSummaryFinished(HashMap<String, Object> errorInfo_) {

    }

    @Override
    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> issuesInfo_, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    List<Issue> purchasedIssues = getInLibraryIssues();
                    List<Issue> issuesToSave = new ArrayList<Issue>();
                    Map<String, Title> titlesById = indexTitlesById(getTitles());
                    Gson gson = new Gson();

                    // Only entries that the server marks both acquired and in the library, and
                    // whose title is cached, are kept. Ids are compared case-insensitively against
                    // the cached library issues.
                    for (IssueInfo issueInfo : issuesInfo_) {
                        if (issueInfo.isAcquired() && issueInfo.isInLibrary()) {
                            Title relatedTitle = titlesById.get(issueInfo.getTitleBundleId());
                            if (relatedTitle != null) {
                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, relatedTitle, gson);
                                if (issue != null) {
                                    issuesToSave.add(issue);
                                    for (Issue purchasedIssue : purchasedIssues) {
                                        if (issue.getId().equalsIgnoreCase(purchasedIssue.getId())) {
                                            // Removing inside the for-each is followed by break,
                                            // so the iterator is never advanced after the change
                                            // and no ConcurrentModificationException is thrown.
                                            purchasedIssues.remove(purchasedIssue);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    saveIssues(issuesToSave);

                    // The cached library issues not returned anymore leave the library
                    if (purchasedIssues.size() > 0) {
                        List<Issue> listToKeep = new ArrayList<Issue>();

                        for (Issue issue : purchasedIssues) {
                            Issue issueToLock = getIssue(issue.getId());
                            issueToLock.setInLibrary(false);
                            listToKeep.add(issueToLock);
                        }

                        saveIssues(listToKeep);

                        notifyCanRemoveIssues(listToKeep);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    switch (issueRequestType) {
                        case ControllerIssueRequestYear:
                            refreshIssuesForPeriod(selectedDate, Calendar.YEAR);
                            break;
                        case ControllerIssueRequestMonth:
                            refreshIssuesForPeriod(selectedDate, Calendar.MONTH);
                            break;
                        case ControllerIssueRequestAll:
                        default:
                            notifyIssueListUpdated();
                            break;
                    }

                }
            }.submit();
        } else {
            notifyError(errorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        }
    }

    @Override
    public void onIssueSourceFinished(String issueId, String source, String hashKey, String kind, ConnectionError connectionError, List<ZavePart> issueParts) {

    }

    @Override
    public void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError connectionError) {
        // The whole library is re-requested after any add, whatever the error, so the cache
        // follows the server.
        requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError connectionError) {
        // Same resynchronization after a removal, whatever the error.
        requestUserLibrary();
    }


    public void onMetadataValueFinished(HashMap<String, Object> errorInfo_, ConnectionError connectionError_) {

    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> errorInfo_, ConnectionError connectionError_) {

    }

    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> subscriptions_, final ConnectionError connectionError_) {
        if (connectionError_.getType() == ConnectionError.ConnectionErrorType.NoError) {
            new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // this is the complete title from cache
                    Title completeTitle = getTitleWithId(titleId);

                    // first delete the previous subscriptions of this title
                    for (Product prod : completeTitle.getProducts()) {
                        connectionHelper.getUserData().getSubscribedProducts().remove(prod.getId());
                    }

                    // re add subscriptions if found
                    for (ProductInfo subcription : subscriptions_) {
                        connectionHelper.getUserData().getSubscribedProducts().add(subcription.getProductId());
                    }

                    connectionHelper.getUserData().save(context);

                    saveSubscribedProducts(subscriptions_, completeTitle);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    notifySubscriptionsUpdated();
                }
            }.submit();
        } else {
            notifyError(connectionError_);
            if (LOG_ENABLE) {
                Log.e(TAG, "AllsubscriptionsDidFinish Error:" + connectionError_.getMessage());
            }
        }

    }

    @Override
    public void onNotificationSubscribed(ConnectionError connectionError_) {

    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError connectionError_) {

    }

    @Override
    public void onTransactionRestored(ConnectionError connectionError_, String responseMessage_) {

    }

    // Listener notifications, posted on the handler
    private void notifyAccountCreated(final ConnectionError error_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitConnectionListener> iterator = connectionListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitConnectionListener listener = iterator.next();
                    listener.onAccountCreated(KioskKitController.this, error_);
                }
            }
        });
    }

    private void notifyAccountFounded(final ConnectionError error_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitConnectionListener> iterator = connectionListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitConnectionListener listener = iterator.next();
                    // Listeners get only a found or not-found flag; the error itself is not passed
                    // on.
                    listener.onAccountFounded(KioskKitController.this, error_.getType() == ConnectionError.ConnectionErrorType.NoError);
                }
            }
        });
    }

    private void notifyAccountLinked(final String pendingLogin_, final ConnectionError error_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitConnectionListener> iterator = connectionListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitConnectionListener listener = iterator.next();
                    listener.onAccountLinked(KioskKitController.this, pendingLogin_, error_);
                }
            }
        });
    }

    private void notifyAccountUnlinked(final ConnectionError error_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitConnectionListener> iterator = connectionListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitConnectionListener listener = iterator.next();
                    listener.onAccountUnlinked(KioskKitController.this, error_);
                }
            }
        });
    }

    private void notifyLoginCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitControllerListener> iterator = controllerListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitControllerListener listener = iterator.next();
                    listener.onLoginCompleted(KioskKitController.this);
                }
            }
        });
    }

    private void notifyLoginFailed(final ConnectionError error_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitControllerListener> iterator = controllerListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitControllerListener listener = iterator.next();
                    listener.onLoginFailed(KioskKitController.this, error_);
                }
            }
        });
    }

    private void notifyIssueListUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitControllerListener> iterator = controllerListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitControllerListener listener = iterator.next();
                    listener.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Package-private, final and posted like the other notifications. Listeners receive the issues
     * that have just lost their acquired or library state.
     */
    final void notifyCanRemoveIssues(final List<Issue> issues_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitControllerListener> iterator = controllerListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitControllerListener listener = iterator.next();
                    listener.canRemoveDataForIssue(issues_);
                }
            }
        });
    }

    private void notifyTitlesUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitTitlesListener> iterator = titlesListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitTitlesListener listener = iterator.next();
                    listener.onTitlesUpdated(KioskKitController.this);
                }
            }
        });
    }

    private void notifyError(final ConnectionError error_) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitControllerListener> iterator = controllerListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitControllerListener listener = iterator.next();
                    listener.onError(KioskKitController.this, error_);
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // Manage the listener for the subscriptions

    private void notifySubscriptionsUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<KioskKitSubscriptionsListener> iterator = subscriptionsListeners.iterator();
                while (iterator.hasNext()) {
                    KioskKitSubscriptionsListener subscriptionListener = iterator.next();
                    subscriptionListener.onSubscriptionsUpdated();
                }
            }
        });
    }


    private OnIssueAddedListener createIssueAddedListener(final String requestId_, final KioskKitPurchaseListener kioskKitPurchaseListener, final boolean enableInAppAlert) {
        return new OnIssueAddedListener() {

            @Override
            public void onIssueAdded(final String issueId_, final ConnectionError error_, final String requestId_) {
                // The requestId_ of onIssueAdded shadows the factory parameter of the same name,
                // so the value delivered by the callback is the one reported to the purchase
                // listener.
                new BaseAsyncTask<Void, Void, Issue>() {

                    @Override
                    protected Issue doInBackground(Void... params) {
                        // The buying flag is cleared whatever the result, and acquired is set only
                        // on success. If the issue is not cached, nothing is saved, but the
                        // purchase listener is still called.
                        final Issue issue = getIssue(issueId_);
                        if (issue != null) {
                            issue.setBuying(false);

                            if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                issue.setAcquired(true);
                            }

                            saveIssue(issue);
                        }
                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue issue) {
                        super.onPostExecute(issue);
                        if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (kioskKitPurchaseListener != null)
                                kioskKitPurchaseListener.onPurchaseCompleted(requestId_, issueId_);

                            notifyIssueListUpdated();
                        } else {
                            if (kioskKitPurchaseListener != null)
                                kioskKitPurchaseListener.onPurchaseFailed(requestId_, error_, enableInAppAlert);
                        }
                    }
                }.submit();
            }
        };
    }

    /**
     * On success, the subscription is marked valid, the title's issues are re-requested, the
     * pending entry is removed and listeners are told. On error nothing happens here: the listener
     * is not called, and the pending entry stays stored for the next resend.
     */
    private OnSubscriptionAddedListener createSubscriptionAddedListener(final KioskKitPurchaseListener kioskKitPurchaseListener) {
        return new OnSubscriptionAddedListener() {

            @Override
            public void onSubscriptionAdded(final String titleId_, final String subscriptionId_, final ConnectionError error_, final String requestId_) {
                if (error_.getType() == ConnectionError.ConnectionErrorType.NoError) {

                    // the subscription was added: mark it as valid for the user
                    connectionHelper.getUserData().setSubscriptionValid(subscriptionId_, true);

                    // update all the issues for this title
                    requestIssuesForTitleWithId(titleId_, new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title_, List<Issue> issues_, ConnectionError error_) {
                            notifyIssueListUpdated();
                        }
                    });

                    // clear pending subscriptions
                    clearSubscriptionPurchasing(subscriptionId_);

                    // update current user subscrption
                    notifySubscriptionsUpdated();

                    if (kioskKitPurchaseListener != null) {
                        kioskKitPurchaseListener.onPurchaseCompleted(requestId_, subscriptionId_);
                    }
                } else if (kioskKitPurchaseListener != null) {
                    // the pending subscription is kept and resent with the next titles update
                    kioskKitPurchaseListener.onPurchaseFailed(requestId_, error_, true);
                }
            }
        };
    }

    protected boolean addProductToCurrentAccount(PurchaseData purchaseData, KioskKitPurchaseListener listener) {
        boolean created = false;

        String requestId = purchaseData.getRequestId();

        // A purchase with neither receipt nor signature is a test purchase. The issue is added
        // without a receipt and the method returns false. The branches are checked in order,
        // subscription before issue, and anything else is sent as a transaction restore.
        if (null == purchaseData.getReceipJson() && null == purchaseData.getSignature()) {
            // test purchases
            Log.i(TAG, "inapp google test");
            if (null != purchaseData.getIssueId()) {
                addIssueToAccount(purchaseData.getIssueId(), null, null, purchaseData.getApiVersion(), purchaseData.isSandboxMode(),
                                           createIssueAddedListener(requestId, listener, true));
                created = false;
            }
        } else if (null != purchaseData.getSubscriptionId() && null != purchaseData.getTitleId()) {
            Log.i(TAG, "inapp addsubscripion");
            addSubscription(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(),
                                      purchaseData.isSandboxMode(), listener);
            created = true;
        } else if (null != purchaseData.getIssueId() && null != purchaseData.getTitleId()) {
            Log.i(TAG, "inapp addissue");
            addIssueToAccount(purchaseData.getIssueId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(),
                                   createIssueAddedListener(requestId, listener, true));
            created = true;
        } else {
            Log.i(TAG, "inapp restore receipt");
            restoreTransaction(purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode());
            created = true;
        }

        return created;
    }

    private void addIssueToAccount(final String issueID_, final String receipJson_, final String signature_, final String apiVersion_, final boolean isTest_, final OnIssueAddedListener listener) {
        if (LOG_ENABLE) {
            Log.d(TAG, "addIssue =>");
            Log.d(TAG, "issueID = " + issueID_);
            Log.d(TAG, "receipJson = " + receipJson_);
            Log.d(TAG, "signature = " + signature_);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(context).addIssueToCurrentAccount(issueID_, receipJson_, signature_, apiVersion_, isTest_, listener);
            }
        };

        // Deferred until initialization, like every server request of a purchase.
        runWhenInitialized(runnable);
    }

    public void addSubscription(final String productId_, final String titleId_, final String receiptJson_, final String signatureBase64_, final String apiVersion_, final boolean isTest_,
                                   final KioskKitPurchaseListener kioskkitPurchaseListener_) {
        if (LOG_ENABLE) {
            Log.d(TAG, "addSubscription =>");
            Log.d(TAG, "productID = " + productId_);
            Log.d(TAG, "titleId = " + titleId_);
            Log.d(TAG, "receipJson = " + receiptJson_);
            Log.d(TAG, "signature = " + signatureBase64_);
        }

        // The subscription stays pending until the server confirms it
        saveSubscriptionPurchasing(productId_, titleId_, receiptJson_, signatureBase64_, apiVersion_, isTest_);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                connectionHelper.addSubscriptionToCurrentAccount(productId_, titleId_, receiptJson_, signatureBase64_, apiVersion_, isTest_,
                                           createSubscriptionAddedListener(kioskkitPurchaseListener_));
            }
        };

        runWhenInitialized(runnable);
    }

    /**
     * Store a pending subscription purchase to resend the subscription if the server request fails
     * @param subscriptionID_
     * @param titleID_
     * @param receiptJson_
     * @param signatureBase64_
     */
    public void saveSubscriptionPurchasing(String subscriptionID_, String titleID_, String receiptJson_, String signatureBase64_, String apiVersion_, boolean isTest_) {
        try {
            PurchaseData transactionData = new PurchaseData();
            transactionData.setSubscriptionId(subscriptionID_);
            transactionData.setTitleId(titleID_);
            transactionData.setReceipJson(receiptJson_);
            transactionData.setSignature(signatureBase64_);
            transactionData.setApiVersion(apiVersion_);
            transactionData.setIsSandboxMode(isTest_);

            List<PurchaseData> transactionDatas = new ArrayList<PurchaseData>();

            transactionDatas.addAll(loadSubscriptionsPurchasing());

            // remove previous transaction with the same subscription id to replace it
            Iterator<PurchaseData> iterator = transactionDatas.iterator();
            // At most one pending entry per subscription id is kept. A new purchase of the same
            // subscription replaces the older receipt.
            while (iterator.hasNext()) {
                PurchaseData trans = iterator.next();
                if (trans.getSubscriptionId().equals(transactionData.getSubscriptionId())) {
                    iterator.remove();
                }
            }

            transactionDatas.add(transactionData);

            // update the shared preferences
            SharedPreferences preferences = context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            HashMap<String, Object> mapsPurchase = new HashMap<String, Object>();
            mapsPurchase.put("SubscriptionsPendingMapKey", transactionDatas);
            Gson gson = new Gson();
            // Gson writes PurchaseData with its own field names. transformToTransactionData reads
            // the entries back by those names, so renaming a PurchaseData field breaks the reading
            // of entries already stored.
            String jsonString = gson.toJson(mapsPurchase);
            editor.putString("SubscriptionsPendingKey", jsonString);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load all pending subscriptions that are waiting for a response from server
     * @return the pending subscriptions
     */
    public List<PurchaseData> loadSubscriptionsPurchasing() {
        List<PurchaseData> purchaseDatas = new ArrayList<PurchaseData>();
        try {
            SharedPreferences preferences = context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            // The default "{}" yields an empty list when nothing was ever stored. Any parse or
            // cast failure is logged and also yields an empty list, not an exception.
            String json = preferences.getString("SubscriptionsPendingKey", "{}");
            HashMap<String, Object> maps = JSONUtils.dictionaryWithJSONString(json);
            List<HashMap<String, Object>> resultsList = null;
            if (maps.containsKey("SubscriptionsPendingMapKey")) {
                resultsList = (List<HashMap<String, Object>>)maps.get("SubscriptionsPendingMapKey");
            }
            if (null != resultsList) {
                for (HashMap<String, Object> subscription : resultsList) {
                    PurchaseData subscriptionPurchase = transformToTransactionData(subscription);
                    if (null != subscriptionPurchase) {
                        purchaseDatas.add(subscriptionPurchase);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return purchaseDatas;
    }

    public PurchaseData transformToTransactionData(HashMap<String, Object> subscription_) {
        PurchaseData purchaseData = null;
        if (null != subscription_ && !subscription_.isEmpty()) {
            purchaseData = new PurchaseData();
            purchaseData.setApiVersion((String)subscription_.get("_apiVersion"));
            purchaseData.setIssueId((String)subscription_.get("_issueId"));
            purchaseData.setPayload((String)subscription_.get("_payload"));
            purchaseData.setReceipJson((String)subscription_.get("_receipJson"));
            purchaseData.setRequestId((String)subscription_.get("_requestId"));
            purchaseData.setSignature((String)subscription_.get("_signature"));
            purchaseData.setSubscriptionId((String)subscription_.get("_subscriptionId"));
            purchaseData.setTitleId((String)(subscription_.get("_titleId")));
            purchaseData.setIsSandboxMode(CollectionsUtils.optBooleanFromMap(subscription_, "_sandboxMode", false));
        }
        return purchaseData;
    }

    /**
     * Clear all pending subscription requests
     */
    public void clearSuscriptionsPurchasing() {
        try {
            SharedPreferences preferences = context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Stores an empty string rather than removing the key. loadSubscriptionsPurchasing
            // returns an empty list for it through its catch-all.
            editor.putString("SubscriptionsPendingKey", "");
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a subscription from the pending subscriptions.
     * @param subscriptionId_
     */
    public void clearSubscriptionPurchasing(String subscriptionId_) {
        // Rewrites the stored list without the given subscription. Each kept entry goes through
        // saveSubscriptionPurchasing, which reloads and rewrites the whole list, so the cost grows
        // with the square of the number of pending entries. Entries with an empty id, or a call
        // with an empty id, keep everything.
        List<PurchaseData> allPendingSubscriptions = loadSubscriptionsPurchasing();
        clearSuscriptionsPurchasing();

        for (PurchaseData purchase : allPendingSubscriptions) {
            if (!TextUtils.isEmpty(purchase.getSubscriptionId()) && !TextUtils.isEmpty(subscriptionId_) && purchase.getSubscriptionId().equals(subscriptionId_)) {
                continue;
            } else {
                saveSubscriptionPurchasing(purchase.getSubscriptionId(), purchase.getTitleId(), purchase.getReceipJson(), purchase.getSignature(), purchase.getApiVersion(),
                                                  purchase.isSandboxMode());
            }
        }
    }

    /**
     * Logging only; a null error is logged as a failure.
     */
    public void onProductAdded(String productId_, String titleId_, ConnectionError connectionError_) {
        if ((null == connectionError_) || (connectionError_.getType() != ConnectionError.ConnectionErrorType.NoError)) {
            if (connectionError_ == null) {
                Log.w(TAG, "addProductToCurrentAccount RESULT_NOT_OK");
            } else if ((connectionError_.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError)
                           || (connectionError_.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
                Log.w(TAG, "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
            } else {
                Log.w(TAG, "addProductToCurrentAccount RESULT_NOT_OK " + connectionError_.getMessage());
            }
        } else {
            Log.w(TAG, "addProductToCurrentAccount RESULT_OK");
        }
    }


    /**
     * Restore issue/subscription.
     * @param receipJson_ The receipt of the restore product.
     * @param signature_ The signature associated to the restore product.
     */
    public void restoreTransaction(final String receipJson_, final String signature_, final String apiVersion_, final boolean isTest_) {
        restoreTransaction(receipJson_, signature_, apiVersion_, isTest_, null);
    }

    /**
     * Restore issue/subscription.
     * @param receipJson_ The receipt of the restore product.
     * @param signature_ The signature associated to the restore product.
     * @param restorelistener_ The listener to be call for the callback.
     */
    public void restoreTransaction(final String receipJson_, final String signature_, final String apiVersion_, final boolean isTest_, final OnTransactionRestoredListener restorelistener_) {
        // The purchase token is read from the receipt's "purchaseToken" field. If the receipt is
        // not valid JSON or lacks that field, the exception is logged and an empty token is sent
        // with the receipt.
        String token = "";
        try {
            JSONObject jsonReceipt = new JSONObject(receipJson_);
            token = jsonReceipt.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalToken = token;
        // The server call is posted to the shared handler rather than made on the caller's thread.
        // During a batch restore the caller is blocked in waitRestoreTransactionSync until this
        // call's listener fires.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(context).restoreTransaction(receipJson_, signature_, finalToken, apiVersion_, isTest_, new OnTransactionRestoredListener() {

                    @Override
                    public void onTransactionRestored(ConnectionError error_, String failedItem_) {
                        logProductRestored(receipJson_, signature_, error_);
                        if (restorelistener_ != null) {
                            restorelistener_.onTransactionRestored(error_, failedItem_);
                        }
                    }
                });
            }
        });
    }

    public void logProductRestored(String receipJson_, String signature_, ConnectionError connectionError_) {
        if ((null == connectionError_) || (connectionError_.getType() != ConnectionError.ConnectionErrorType.NoError)) {
            if (connectionError_ == null) {
                Log.w(TAG, "restore ProductToCurrentAccount RESULT_NOT_OK");
            } else if ((connectionError_.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError)
                           || (connectionError_.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
                Log.w(TAG, "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
            } else {
                Log.w(TAG, "restore ProductToCurrentAccount RESULT_NOT_OK : " + connectionError_.getMessage());
            }
        } else {
            Log.w(TAG, "restore ProductToCurrentAccount RESULT_OK");
        }
    }

    // ------------------------------------------------------------------------
    // In App purchase validators
    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

        private String requestId;
        private String titleId;

        private KioskKitPurchaseListener listener;

        public InnAppSubscriptionValidator(final String subscriptionID_, final String titleId_, KioskKitPurchaseListener listener_) {
            super();

            this.titleId = titleId_;

            this.listener = listener_;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData_) {
            // the store transaction is done, now it has to be validated through the connection helper
            addProductToCurrentAccount(purchaseData_, listener);
            // Returning false after handing the purchase to the server leaves the outcome to the
            // server callback rather than to the in-app manager.
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(String subscriptionId_, String purchaseToken_) {
            OnSubscriptionAddedListener subscriptionActivatedListener = createSubscriptionAddedListener(listener);
            subscriptionActivatedListener.onSubscriptionAdded(titleId, subscriptionId_, errorFactory.getError(ConnectionError.ConnectionErrorType.NoError), requestId);
        }

        @Override
        public void onInAppPurchaseError(int responseCodeError_, String responseCodeMessage_, boolean hasInternetConnection_) {
            ConnectionError connectionError = null;
            // Store response codes map to errors as follows: 2 is SubscriptionAlreadyBoughtError,
            // 4 is InAppProductSkuError, 3 is UserCancelNoError, and anything else is
            // ActionFailedError. The store message is attached as the additional message.
            if (responseCodeError_ == 2) {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
            } else if (responseCodeError_ == 4) {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (responseCodeError_ == 3) {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }
            connectionError.setAditionalMessage(responseCodeMessage_);

            listener.onPurchaseFailed(requestId, connectionError, hasInternetConnection_);
        }
    }


    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

        private String requestId;
        private String issueId;

        private KioskKitPurchaseListener listener;

        public InnAppIssueValidator(final String issueId_, KioskKitPurchaseListener listener_) {
            super();

            this.issueId = issueId_;

            this.listener = listener_;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData_) {
            // the store transaction is done, now it has to be validated through the connection helper
            addProductToCurrentAccount(purchaseData_, listener);
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(String issueId_, String purchaseToken_) {
            ConnectionError connectionError = errorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
            OnIssueAddedListener issueAddedListener = createIssueAddedListener(requestId, listener, true);
            issueAddedListener.onIssueAdded(issueId, connectionError, requestId);
        }

        @Override
        public void onInAppPurchaseError(int responseCodeError_, String responseCodeMessage_, boolean hasInternetConnection_) {
            ConnectionError connectionError = null;
            // Same mapping as the subscription validator, except that 2 means
            // IssueAlreadyBoughtError here and 5 maps to ConsumableAlreadyBoughtError.
            if (responseCodeError_ == 2) {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
            } else if (responseCodeError_ == 4) {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (responseCodeError_ == 3) {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else if (responseCodeError_ == 5) {
                // ITEM ALREADY BOUGHT
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            } else {
                connectionError = ConnectionErrorFactory.getInstance(context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }
            connectionError.setAditionalMessage(responseCodeMessage_);

            // listener must not be null: it is called without a check.
            listener.onPurchaseFailed(requestId, connectionError, hasInternetConnection_);
        }
    }


    /**
     * Push failure codes map as follows: 2 is PushServiceMissing, 3 is PushServiceUpdateRequired,
     * 4 is PushServiceDisabled and 5 is PushServiceInvalid. Code 1 and any unknown code give
     * PushServiceError.
     */
    private ConnectionError pushErrorFromCode(int reason_) {
        ConnectionError.ConnectionErrorType type = ConnectionError.ConnectionErrorType.PushServiceError;
        if (reason_ == 1) {
            type = ConnectionError.ConnectionErrorType.PushServiceError;
        }
        if (reason_ == 2) {
            type = ConnectionError.ConnectionErrorType.PushServiceMissing;
        }
        if (reason_ == 3) {
            type = ConnectionError.ConnectionErrorType.PushServiceUpdateRequired;
        }
        if (reason_ == 4) {
            type = ConnectionError.ConnectionErrorType.PushServiceDisabled;
        }
        if (reason_ == 5) {
            type = ConnectionError.ConnectionErrorType.PushServiceInvalid;
        }
        return ConnectionErrorFactory.getInstance(context).getError(type);
    }

    /**
     * The registration id and the current version code are written together. getPushRegistrationId
     * discards the id when the code differs.
     */
    private void savePushRegistrationId(String registrationId_) {
        SharedPreferences preferences = context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        int appVersion = getAppVersionCode(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PushRegistrationIdKey", registrationId_);
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    /**
     * A stored registration id counts only for the app version code it was saved with. For
     * example, an id saved at version 12 and read at version 13 yields "", so
     * isSubscribedToNotifications() becomes false until the device registers again.
     */
    private String getPushRegistrationId() {
        SharedPreferences preferences = context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        String registrationId = preferences.getString("PushRegistrationIdKey", "");
        if (registrationId.length() == 0) {
            registrationId = "";
        } else {
            // A registration made by another app version is no longer valid
            int registeredVersion = preferences.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
            int currentVersion = getAppVersionCode(context);
            if (registeredVersion != currentVersion) {
                registrationId = "";
            }
        }
        return registrationId;

    }

    /**
     * Copies the server's "moreToLoad" flag under REQUEST_INFOS_MORE_TO_LOAD ("MoreToLoad"),
     * defaulting to false when the value is not a boolean. When the flag is absent, the map is
     * empty rather than holding false.
     */
    private static HashMap<String, Object> extractMoreToLoad(HashMap<String, Object> objectCollecDatas_) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        if ((objectCollecDatas_ != null) && objectCollecDatas_.containsKey("moreToLoad")) {
            boolean moreToLoad = CollectionsUtils.optBooleanFromMap(objectCollecDatas_, "moreToLoad", false);
            parameters.put(REQUEST_INFOS_MORE_TO_LOAD, moreToLoad);
        }

        return parameters;
    }

    /**
     * With duplicate ids, the last title wins.
     */
    static HashMap<String, Title> indexTitlesById(List<Title> titles_) {
        HashMap<String, Title> indexedtitles = new HashMap<String, Title>();
        for (Title title : titles_) {
            indexedtitles.put(title.getId(), title);
        }

        return indexedtitles;
    }

    private static HashMap<String, Issue> indexIssuesById(List<Issue> issues_) {
        HashMap<String, Issue> indexedIssues = new HashMap<String, Issue>();
        for (Issue issue : issues_) {
            indexedIssues.put(issue.getId(), issue);
        }

        return indexedIssues;
    }

    /**
     * Returns 0 when the package information cannot be read.
     */
    private static int getAppVersionCode(Context context_) {
        int versionCode = 0;
        try {
            versionCode = context_.getPackageManager().getPackageInfo(context_.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void saveSubscribedProducts(List<ProductInfo> subcribedProducts_, Title linkedTitle_) {
        List<Product> subscribedProducts = new ArrayList<Product>();

        Map<String, Product> allProducts = new HashMap<String, Product>();

        for (Product currentProd : getAllProducts()) {
            allProducts.put(currentProd.getId(), currentProd);
        }

        // Each subscribed product needs a family. The family comes from the cached product with
        // the same id, otherwise from the first cached product with the same non-empty label,
        // otherwise from a new auto family. HashMap order decides which label match is found
        // first.
        for (ProductInfo product : subcribedProducts_) {
            Product subscription = Product.getProductFromProductInfo(product, linkedTitle_);
            subscription.setSubscribed(true);

            // the subscription is already cached: reuse its subscription family
            if (allProducts.containsKey(subscription.getId())) {
                subscription.setSubscriptionFamily(allProducts.get(subscription.getId()).getSubscriptionFamily());
                subscribedProducts.add(subscription);
                continue;
            }

            boolean hasFoundSameLabel = false;

            // otherwise reuse the family of a cached product with the same label
            for (String subIdKeys : allProducts.keySet()) {
                Product cachedProduct = (allProducts.get(subIdKeys));
                if (!TextUtils.isEmpty(cachedProduct.getLabel()) && !TextUtils.isEmpty(subscription.getLabel()) && cachedProduct.getLabel().contentEquals(subscription.getLabel())) {
                    hasFoundSameLabel = true;
                    subscription.setSubscriptionFamily(cachedProduct.getSubscriptionFamily());
                    break;
                }
            }

            // neither id nor label match: create an auto family, deleted once the titles have been processed
            if (!hasFoundSameLabel) {
                Product autoSubscriptionFamily = new Product();
                autoSubscriptionFamily.setId(Product.getAutoId());
                autoSubscriptionFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                autoSubscriptionFamily.setSubscribed(true);
                autoSubscriptionFamily.setLabel(subscription.getLabel());

                subscription.setSubscriptionFamily(autoSubscriptionFamily);
            }

            subscribedProducts.add(subscription);

            // keep the subscription in the user data
            if (!connectionHelper.getUserData().getSubscribedProducts().contains(subscription.getId())) {
                connectionHelper.getUserData().getSubscribedProducts().add(subscription.getId());
            }
        }

        // false: the flag set to true above must be written as it is, not replaced by the cached
        // value.
        saveProducts(subscribedProducts, false);
    }
}
