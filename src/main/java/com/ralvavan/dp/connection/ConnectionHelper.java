package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.IssuesForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.WebUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;
import com.ralvavan.utils.zave.ZavePart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConnectionHelper is the interface used to communicate with server and to get
 * useful information about connection to the store. </br><b>
 * ConnectionHelper</b> has to be initialized before using any methods. The
 * initialization is done using the methods
 * {@link com.ralvavan.dp.connection.ConnectionHelper#initHandler()},
 * {@link com.ralvavan.dp.connection.ConnectionHelper#getInstance(Context)} and
 * {@link com.ralvavan.dp.connection.ConnectionHelper#initialize(String, OnConnectionHelperInitializedListener)}
 */
public final class ConnectionHelper {

    /**
     * ACTION_DPCONNECTION_SERVER_CONNECTIVITY is the label of the receiver of the
     * broadcast to check the server availability. This broadcast is send when a
     * 503 response is received.
     */
    public static final String ACTION_DPCONNECTION_SERVER_CONNECTIVITY = "error503Intent";
    /**
     * Boolean to enable/disable log
     */
    public static boolean LOG_ENABLE = false;
    /**
     * ISSUE_KIND_DEFAULT it the default value that the issue kind can take for
     * the Issue source.
     */
    public static final String ISSUE_KIND_DEFAULT = "DEFAULT";
    /**
     * ISSUE_KIND_MULTIPART it the multipart value that the ssue kind can take,
     * it allows to receive the list of Zave Part on url response
     */
    public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";
    /**
     * Log tag
     */
    private static final String LOG_TAG = "DPConnection";
    /**
     * Main portal url
     */
    private static final String AVEPUBLISHING_CORE_DEFAULT_URL = "http://kiosk.portal.example/applicationController.php";
    /**
     * Images url
     */
    private static final String AVEPUBLISHING_MEDIA_DEFAULT_URL = "http://media.portal.example/";
    /**
     * Kyashu images url
     */
    private static final String AVEPUBLISHING_KYASHU_DEFAULT_URL = "http://kyashu.vendor.example/wsapi/KyashuDownload.php";
    /**
     * Preproduction url
     */
    private static final String AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL = "http://preprod.kiosk.portal.example/applicationController.php";
    /**
     * Preproduction images url
     */
    private static final String AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.portal.example/";
    /**
     * Images url of the second portal type
     */
    private static final String AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL = "http://quark.media.portal.example/";
    /**
     * Classpath location of the certificate file
     */
    private static final String CERTIFICATE_DEFAULT_LOCATION = "com/ralvavan/dp/connection/resources/certificat.aveapp";
    /**
     * Package name override (to test)
     */
    private static final String PACKAGE_DEBUG = "";
    /**
     * Url to test specific url (core and media)
     */
    private static final String AVEPUBLISHING_URL_DEBUG = "";
    private static final String AVEPUBLISHING_MEDIA_URL_DEBUG = "";

    private static final int CONNECTION_MAX_RETRY = 3;
    private static final boolean DEBUG_ENABLE = false;

    /**
     * isNewsstandCompatible shared preference name
     */
    private static final String NEWSSTAND_COMPATIBLE_PREF_KEY = "isNewsstandCompatible";
    /**
     * SHARED_PREFERENCES_NAME Shared preferences file name
     */
    private static final String SHARED_PREFERENCES_NAME = "DPConnectionSharedPreferences";

    // Handler of the ping thread and bounds of the ping delay
    private static Handler sThreadHandler;
    private static final int LOWER_PING_DURATION = 5000;
    private static final int HIGHER_PING_DURATION = 10000;

    // Extra key of the server availability broadcast
    public static final String SERVER_AVAILABLE = "serverAvailable";
    private static final String TAG_INFO_MAP_SESSION_ID = "SessionId";

    private boolean _isInitialized;
    private boolean _isTester;
    private DemoListener _demoListener;
    private long _demoCheckerLastDisplayTime;
    private int _connectionRetryCount;
    private Object _connectionInProgressLock;
    private boolean _isConnectionInProgress;
    private CopyOnWriteArrayList<AsyncDPRequestTask> _pendingRequest;

    private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;
    private OnConnectionEstablishedListener _connectionEstablishedListener;

    private String _avePublishingCoreUrl;
    private String _avePublishingMediaUrl;
    private String _avePublishingKyashuUrl;
    private ConnectionErrorFactory _errorFactory;
    private UserData _userData;

    private DataHelper _sharedDataHelper;
    private final Map<AFDPConnectionRequest, RequestType> mapRequest = new HashMap<AFDPConnectionRequest, RequestType>() {

        private static final long serialVersionUID = 2631930917429087926L;

        {
            // Create Account
            put(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, new RequestType("account", "create"));

            put(AFDPConnectionRequest.AFDPConnectionRequestChangeInfo, new RequestType("account", "set"));

            put(AFDPConnectionRequest.AFDPConnectionRequestGetInfo, new RequestType("account", "get"));

            put(AFDPConnectionRequest.AFDPConnectionRequestForgotPassword, new RequestType("account", "forgotPassword"));

            put(AFDPConnectionRequest.AFDPConnectionRequestLookUp, new RequestType("account", "lookup"));

            // Link the deviceId with the account
            put(AFDPConnectionRequest.AFDPConnectionRequestLink, new RequestType("account", "link"));

            // Unlink the deviceId with the account
            put(AFDPConnectionRequest.AFDPConnectionRequestUnlink, new RequestType("account", "unlink"));

            put(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, new RequestType("account", "clean"));

            put(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, new RequestType("account", "getMetadata"));

            put(AFDPConnectionRequest.AFDPConnectionRequestSetupData, new RequestType("getSetupData", ""));

            put(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, new RequestType("notification", "subscribe"));

            put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, new RequestType("notification", "update_channel"));

            put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, new RequestType("notification", "update_location"));

            put(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, new RequestType("notification", "unsubscribe"));

            put(AFDPConnectionRequest.AFDPConnectionRequestCategories, new RequestType("category", "getAll"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, new RequestType("category", "getContent"));

            put(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, new RequestType("issue", "add"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssues, new RequestType("issue", "getAll"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, new RequestType("issue", "getByIds"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, new RequestType("issue", "getSource"));

            put(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, new RequestType("issue", "getAllAcquired"));

            put(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, new RequestType("issue", "getUserLibrary"));

            put(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, new RequestType("issue", "addInUserLibrary"));

            put(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, new RequestType("issue", "removeFromUserLibrary"));

            put(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, new RequestType("issue", "selectIssue"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, new RequestType("issue", "getWithSimpleQuery"));

            put(AFDPConnectionRequest.AFDPConnectionRequestSearch, new RequestType("issue", "search"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, new RequestType("issue", "getIssueAndSource"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, new RequestType("issue", "getIssueAndSourceForTitle"));

            put(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, new RequestType("featuredItems", "get"));

            put(AFDPConnectionRequest.AFDPConnectionRequestTitles, new RequestType("title", "getAll"));

            put(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, new RequestType("title", "getAllCurrentSubscriptions"));

            put(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, new RequestType("title", "subscribe"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueThumb, new RequestType("issue", "getMedia"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb, new RequestType("issue", "getMedia"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssuePreview, new RequestType("issue", "getMedia"));

            put(AFDPConnectionRequest.AFDPConnectionRequestIssueSummary, new RequestType("issue", "getMedia"));

            put(AFDPConnectionRequest.AFDPConnectionRequestStats, new RequestType("addStats", "data"));

            put(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, new RequestType("purchase", "restore"));

            put(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, new RequestType("purchase", "getUserSubscriptions"));

            put(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, new RequestType("voucher", "redeem"));
        }
    };

    /**
     * Returns the image URL depending on the {@link ConnectionGlobals.IssueImageType}
     * for an issueId. This image will be the default size and without options.
     *
     * @param type    {@link ConnectionGlobals.IssueImageType} the type of images
     * @param issueId the issue ID to get the image
     * @return String the URL of the image
     * @deprecated You must use the kyashu enpoint : {@link ConnectionHelper#getImageUrl(java.lang.String) }
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType type, String issueId) {
        return getImageUrlForIssue(type, issueId, new Point());
    }

    /**
     * Returns the image URL depending on the
     * {@link ConnectionGlobals.IssueImageType} for an issueId. The image can
     * be resize if the Point is not [0,0].
     *
     * @param type    {@link ConnectionGlobals.IssueImageType} the type of images
     * @param issueId the issue ID to get the image
     * @param size    The size of the outgoing image
     * @return String the URL of the image
     * @deprecated You must use the kyashu enpoint : {@link ConnectionHelper#getImageUrl(java.lang.String, android.graphics.Point) }
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType type, String issueId, Point size) {
        String scale = "";
        String typeString;
        switch (type) {
            case AFDPConnectionIssueImageThumb:
                typeString = "thumbnail";
                break;

            case AFDPConnectionIssueImagePreview:
                typeString = "preview";
                break;

            case AFDPConnectionIssueImageSummary:
                typeString = "summary";
                break;
            case AFDPConnectionIssueImageMiniThumb:
                typeString = "thumbnail/low";
                break;

            default:
                typeString = "thumbnail";
                break;
        }

        if (size.x > 0 && size.y > 0) {
            scale = "&width=" + size.x + "&height=" + size.y + "&upscale=true";
        }

        if (_avePublishingMediaUrl != null && !_avePublishingMediaUrl.endsWith("/")) {
            _avePublishingMediaUrl += "/";
        }
        return _avePublishingMediaUrl + issueId + "/" + typeString + "?format=png" + scale;
    }

    /**
     * Returns the Kyashu image URL for an ID. This image will be the default
     * size and without options.
     *
     * @param id The ID to get the image
     * @return String the URL of the image
     */
    public String getImageUrl(String id) {
        return getImageUrl(id, new Point());
    }

    /**
     * Returns the Kyashu image URL for an ID. This image will be resized
     * according the Point
     *
     * @param id   The ID to get the image
     * @param size The size of the outgoing image
     * @return String the URL of the image
     */
    public String getImageUrl(String id, Point size) {
        String mainAccessMediaUrl = _avePublishingKyashuUrl;

        StringBuilder sb = new StringBuilder(mainAccessMediaUrl);
        sb.append("?service=KS-AvePublishing&error=404&keepaspect=1&format=jpg&uselength=1&upscale=0");
        sb.append("&id=");
        sb.append(id);
        sb.append("&ratio_filter=0");

        if (size.x > 0 && size.y > 0) {
            sb.append("&width=");
            sb.append(size.x);
            sb.append("&height=");
            sb.append(size.y);
        }

        return sb.toString();
    }

    /**
     * Use this method to get the iamge URL of a title
     *
     * @param titleId The title Id to get the URL
     * @return String for the URL of the image
     */
    public String getImageUrlForTitle(String titleId) {
        return getImageUrlForTitle(titleId, new Point());
    }

    /**
     * Use this method to get the iamge URL of a title but you can change the
     * output size
     *
     * @param titleId       The title Id to get the URL
     * @param sizeImageIcon The size of the outgoing image
     * @return String for the URL of the image
     */
    public String getImageUrlForTitle(String titleId, Point sizeImageIcon) {
        String scale = "";

        if (sizeImageIcon.x > 0 && sizeImageIcon.y > 0) {
            scale = "&width=" + sizeImageIcon.x + "&height=" + sizeImageIcon.y + "&upscale=true";
        }
        if (!_avePublishingMediaUrl.endsWith("/")) {
            _avePublishingMediaUrl += "/";
        }
        return _avePublishingMediaUrl + "title/" + titleId + "?format=png" + scale;
    }

    private String getDefaultMediaUrl() {
        ConnectionGlobals.AFDPPortalType portalType = _sharedDataHelper.getPortal();
        if (portalType == null) {
            portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
        }

        if (portalType == ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark) {
            return AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL;
        }
        if (_avePublishingCoreUrl.equals(AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL)) {
            return AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL;
        }
        return AVEPUBLISHING_MEDIA_DEFAULT_URL;
    }

    private String getDefaultKyashuUrl() {
        return AVEPUBLISHING_KYASHU_DEFAULT_URL;
    }

    private final static Handler sHandler = SafeHandler.getInstance().createHandler();

    static {
        System.loadLibrary("dpconnect");
    }

    /**
     * Singleton
     *
     */
    private static ConnectionHelper sInstance;
    private static Context _context;

    private static long sDemoCheckerDisplayTime = 1000 * 60 * 5 + 1;

    /**
     * Singleton init
     *
     * @param context The context
     * @return ConnectionHelper
     */
    public static ConnectionHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new ConnectionHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Starts the thread whose handler runs the server ping.
     */
    public static void initHandler() {
        // init the handler
        sHandler.getLooper();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                sThreadHandler = new Handler();
                Looper.loop();
            }
        }).start();

    }

    private static boolean sIsServerAvailable = true;

    private ConnectionHelper(Context context) {
        // Save the just created instance
        _context = context;
        _isInitialized = false;
        _isTester = false;

        _demoCheckerLastDisplayTime = 0;
        _connectionRetryCount = 0;

        _connectionInProgressLock = new Object();

        _isConnectionInProgress = false;
        _pendingRequest = new CopyOnWriteArrayList<AsyncDPRequestTask>();

        _onConnectionHelperInitializedListener = null;
        _connectionEstablishedListener = null;

        _avePublishingCoreUrl = null;
        _avePublishingMediaUrl = null;
        _avePublishingKyashuUrl = null;
        _errorFactory = ConnectionErrorFactory.getInstance(context);
        _userData = new UserData(context);

        _sharedDataHelper = new DataHelper();
        if (canFindCertificate(null))
            initialize(null);
    }

    /**
     * Init and test the availability of the ConnectionHelper. This method
     * initialize the DataHelper to encrypt, decrypt data. check for licence type
     * (i.e. demo), certificate (used for encrypted data and check the
     * application bundleId), and server and media URL.
     *
     * @param listener The listener for the result of the initialization
     * @see com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener
     */
    private void initialize(OnConnectionHelperInitializedListener listener) {
        initialize(null, listener);
    }

    public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {

        new BaseAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                if (certificatePath != null)
                    _sharedDataHelper.initWithPath(_context, certificatePath);
                else
                    _sharedDataHelper.init(_context);

                return _sharedDataHelper.isready();
            }

            @Override
            protected void onPostExecute(Boolean initialized) {
                super.onPostExecute(initialized);

                _isInitialized = initialized;

                if (_isInitialized) {
                    startDemoChecker();
                }

                if (onConnectionHelperInitializedListener != null) {
                    onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                } else {
                    if (_onConnectionHelperInitializedListener != null) {
                        _onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                    }
                }
            }
        }.submit();

    }

    private void startDemoChecker() {
        if (!ConnectionGlobals.APPLICATION_LICENCE_TYPE.isEmpty()) {
            List<String> applicationLicences = _sharedDataHelper.getApplicationLicences();
            boolean isLicenceValid = false;
            for (String licence : applicationLicences) {
                for (String licenceType : ConnectionGlobals.APPLICATION_LICENCE_TYPE) {
                    if (licence.equals(licenceType)) {
                        isLicenceValid = true;
                    }
                }
            }
            if (!isLicenceValid) {
                triggerDemoChecker(true);
            }
        }
    }

    /**
     * Schedules the next {@link com.ralvavan.dp.connection.listener.DemoListener}
     * notification. The delay goes down from 5 to 2 then 1 minute.
     *
     * @param fromInitialize true the demo checker is started for the first
     *                       initialization, false the listener has been sent.
     * @see com.ralvavan.dp.connection.listener.DemoListener
     * @see #startDemoChecker()
     */
    private void triggerDemoChecker(final boolean fromInitialize) {
        long triggerInMillisecond = 0;

        if (!fromInitialize) {
            triggerInMillisecond = sDemoCheckerDisplayTime;
        }
        _demoCheckerLastDisplayTime = System.currentTimeMillis();

        Handler handler = sHandler;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (sDemoCheckerDisplayTime > 1000 * 60 * 5) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 5;
                } else if (sDemoCheckerDisplayTime == 1000 * 60 * 5) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 2;
                } else if (sDemoCheckerDisplayTime == 1000 * 60 * 2) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 1;
                }

                if (_demoListener != null) {
                    _demoListener.onDemoEnabled();
                }

                triggerDemoChecker(false);
            }
        }, triggerInMillisecond);
    }

    /**
     * isInitialized check if ConnectionHelper is ready. Most other methods
     * throw a ConnectionHelperNotInitializedException when it is not.
     *
     * @return boolean true if ConnectionHelper is initialized false otherwise
     */
    public boolean isInitialized() {
        return _isInitialized;
    }

    /**
     * Set the DemoListener
     *
     * @param demoListener The listener to get the demo information
     * @see com.ralvavan.dp.connection.listener.DemoListener
     */
    public final void setDemoListener(DemoListener demoListener) {
        this._demoListener = demoListener;
    }

    /**
     * Set the OnConnectionHelperInitializedListener. Called after the
     * initialization when no listener was given to it.
     *
     * @param listener a {@link OnConnectionHelperInitializedListener listener}
     * @see OnConnectionHelperInitializedListener
     */
    public void setOnConnectionHelperInitializedListener(OnConnectionHelperInitializedListener listener) {
        this._onConnectionHelperInitializedListener = listener;
    }

    /**
     * Get the OnConnectionHelperInitializedListener
     *
     * @return OnConnectionHelperInitializedListener listener
     * @see OnConnectionHelperInitializedListener
     */
    public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
        return _onConnectionHelperInitializedListener;
    }

    /**
     * Set the OnConnectionEstablishedListener. Called after a connection when no
     * listener was given to it.
     *
     * @param listener a {@link OnConnectionEstablishedListener} listener
     * @see OnConnectionEstablishedListener
     */
    public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener listener) {
        this._connectionEstablishedListener = listener;
    }

    /**
     * Get the PortalType used by the connection
     *
     * @return AFDPPortalType The type of the portal used in the ConnectionHelper
     * @see com.ralvavan.dp.connection.ConnectionGlobals.AFDPPortalType
     */
    public final ConnectionGlobals.AFDPPortalType getPortalType() {
        checkIntegrety();
        return _sharedDataHelper.getPortal();
    }

    /**
     * Get the ConnectionErrorFactory instance
     *
     * @return ConnectionErrorFactory The error factory instance
     */
    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    // Device infos
    private HashMap<String, String> getDeviceInformations() {
        Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        String screenSize = width + "x" + height;
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("os", "Android");
        hashMap.put("version", Build.VERSION.RELEASE);
        hashMap.put("modele", Build.MODEL);
        hashMap.put("screenSize", screenSize);
        hashMap.put("newsstand_compatible", loadFromSharedPreferences(NEWSSTAND_COMPATIBLE_PREF_KEY, "false"));
        return hashMap;
    }

    /**
     * Get the user session ID
     *
     * @return The session token
     */
    public String getSessionId() {
        return _userData.getUserSessionToken();
    }

    /**
     * Get the userData, linked, session
     *
     * @return the UserData
     */
    public UserData getUserData() {
        return _userData;
    }

    /**
     * Save the account mail(userId) on the memory
     *
     * @param mail     the user mail
     * @param password the user password
     */
    public void saveUser(String mail, String password) {
        _userData.setUserMail(mail);
        _userData.setPassword(password);
        _userData.save(_context);
    }


    /**
     * Save the account mail(userId), password and connection type on the memory
     *
     * @param mail        the user mail
     * @param password    the user password
     * @param accountType the account connection type
     */
    public void saveUser(String mail, String password, AccountConnectionType accountType) {
        _userData.setUserMail(mail);
        _userData.setPassword(password);
        _userData.setAccountConnectionType(accountType);
        _userData.save(_context);
    }

    /**
     * Erase the account information from the memory
     */
    public void resetUserData() {
        _userData.reset(_context);
    }

    /**
     * Check if the current account is linked to the ConnectionHelper in memory
     *
     * @return True the account is linked ! False the user is not registered
     */
    public boolean isLinked() {
        return _userData.isLinked();
    }

    /**
     * Get the account mail if it has been linked to the ConnectionHelper
     *
     * @return Linked account's mail or Null if user is not linked
     */
    public String getLinkedLogin() {
        return _userData.getUserMail();
    }

    /**
     * Get the account password if it has been linked to the ConnectionHelper
     *
     * @return Linked account's password or Null if user is not linked
     */
    public String getLinkedPassword() {
        return _userData.getPassword();
    }

    /**
     * Get the account connection type
     *
     * @return Linked account connection type
     */
    public AccountConnectionType getLinkedAccountConnectionType() {
        return _userData.getAccountConnectionType();
    }

    /**
     * Check if the current account has a valid session
     *
     * @return True the account is ready else False
     */
    public boolean hasSessionOpen() {
        return !TextUtils.isEmpty(_userData.getUserSessionToken());
    }

    /**
     * Close the session by erasing the session Id
     */
    public void closeSession() {
        this._userData.setUserSessionToken(null);
    }

    /**
     * Tell if the user is a tester or not
     *
     * @return True the account has been tagged as tester otherwise false
     */
    public boolean isTester() {
        return _isTester;
    }

    private void checkIntegrety() {
        if (!_isInitialized) {
            throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized.");
        }
    }

    // Connection
    private void executeSessionTask(AsyncDPRequestTask task) {
        synchronized (_connectionInProgressLock) {
            if (_isConnectionInProgress) {
                _pendingRequest.add(task);
            } else if (!hasSessionOpen() && Internet.checkInternetConnection(_context)) {
                _pendingRequest.add(task);
                if (isLinked()) {
                    connect(_userData.getUserMail(), _userData.getPassword(), _userData.getAccountConnectionType(), null, true);
                } else {
                    connect(null, null, null, true);
                }
            } else {
                task.submit();
            }
        }
    }

    /**
     * Open a session. If the ConnectionHelper is linked, the session is opened
     * with the saved user, otherwise with the DeviceToken(openUDID). When a
     * session is already open, the setup data are requested.
     *
     * @param listener {@link OnConnectionEstablishedListener}
     */
    public void connect(OnConnectionEstablishedListener listener) {
        checkIntegrety();

        if (Internet.checkInternetConnection(_context)) {
            if (isLinked()) {
                connectSavedUser(listener);
            } else {
                connectWithDeviceID(listener);
            }
        } else {
            if (listener != null) {
                listener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
            } else {
                if (_connectionEstablishedListener != null) {
                    _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
                }
            }
        }
    }

    /**
     * Open a session for a user
     *
     * @param userMail UserId to connect the user
     * @param password Password to connect the user
     * @param listener {@link OnConnectionEstablishedListener}
     */
    public void connectWithUser(String userMail, String password, OnConnectionEstablishedListener listener) {
        connectWithUser(userMail, password, null, listener);
    }

    /**
     * Open a session for a user
     *
     * @param userMail    UserId to connect the user
     * @param password    Password to connect the user
     * @param accountType the account connection type
     * @param onConnectionEstablishedListener {@link OnConnectionEstablishedListener}
     */
    public void connectWithUser(String userMail, String password, AccountConnectionType accountType, OnConnectionEstablishedListener onConnectionEstablishedListener) {
        checkIntegrety();

        if (!TextUtils.isEmpty(userMail) && (!TextUtils.isEmpty(password) || (accountType != null && accountType.equals(AccountConnectionType.FacebookType)))) {
            connect(userMail, password, accountType, onConnectionEstablishedListener, true);
        } else {
            if (onConnectionEstablishedListener != null) {
                onConnectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError));
            } else {
                if (_connectionEstablishedListener != null) {
                    _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError));
                }
            }
        }
    }

    // Private method to reopen the session
    private void connectSavedUser(final OnConnectionEstablishedListener listener) {
        checkIntegrety();
        if (isLinked()) {
            if (!hasSessionOpen()) {
                connectWithUser(_userData.getUserMail(), _userData.getPassword(), _userData.getAccountConnectionType(), listener);
            } else {
                requestSetupMetadata(listener);
            }
        } else {
            if (hasSessionOpen()) {
                requestSetupMetadata(listener);
            } else {
                if (listener != null) {
                    listener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
                } else {
                    if (_connectionEstablishedListener != null) {
                        _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
                    }
                }
            }
        }
    }

    // Private method to reopen the session
    private void connectWithDeviceID(final OnConnectionEstablishedListener listener) {
        checkIntegrety();
        if (!hasSessionOpen()) {
            connect(null, null, listener, true);
        } else {
            requestSetupMetadata(listener);
        }
    }

    /**
     * Open a session for a user
     *
     * @param userMail UserId to connect the user
     * @param password Password to connect the user
     * @param listener {@link OnConnectionEstablishedListener}
     * @param retry    if the connection failed, it will try again
     */
    public void connect(final String userMail, final String password, final OnConnectionEstablishedListener listener, final boolean retry) {
        connect(userMail, password, null, listener, retry);
    }

    /**
     * Open a session for a user
     *
     * @param userMail    UserId to connect the user
     * @param password    Password to connect the user
     * @param accountType the account connection type
     * @param onConnectionEstablishedListener {@link OnConnectionEstablishedListener}
     * @param retry       if the connection failed, it will try again
     */
    public void connect(final String userMail, final String password, final AccountConnectionType accountType, final OnConnectionEstablishedListener onConnectionEstablishedListener, final boolean retry) {
        checkIntegrety();

        synchronized (_connectionInProgressLock) {
            _isConnectionInProgress = true;
        }

        _connectionRetryCount++;

        String openUDID = getOpenUDID(_context);

        HashMap<String, Object> connParams = new HashMap<String, Object>();
        connParams.put("pattern", "hello");
        connParams.put("openUDID", openUDID);
        connParams.put("uid", openUDID);

        // legacy fallback on media not migrated to openUDID
        connParams.put("legacyUDID", "legacy_" + openUDID);
        connParams.put("deviceInformation", getDeviceInformations());
        connParams.put("connectionType", accountType != null ? accountType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (userMail != null) {
            connParams.put("email", userMail);
        }
        if (password != null) {
            connParams.put("password", password);
        }


        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestConnect, connParams, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                ConnectionErrorType errorType = ConnectionErrorType.NoError;
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> datas = response.getDataMap();
                    String expectedApplicationBundleId = _context.getPackageName();
                    if (!TextUtils.isEmpty(PACKAGE_DEBUG)) {
                        expectedApplicationBundleId = PACKAGE_DEBUG;
                    }

                    if (datas.get("applicationBundleId").equals(expectedApplicationBundleId)) {
                        errorType = ConnectionErrorType.NoError;
                    } else {
                        errorType = ConnectionErrorType.BadApplicationError;
                    }

                    if (!datas.get("applicationBundleId").equals(expectedApplicationBundleId)) {
                    }

                    if (datas.containsKey("metadata")) {
                        String userMetadatas = datas.get("metadata").toString();
                        _userData.setMetadatas(userMetadatas);
                    }

                    _isTester = (Boolean) datas.get("tester");
                    _userData.setUserSessionToken((String) datas.get("token"));

                    saveUser(_userData.getUserMail(), _userData.getPassword());

                    if (LOG_ENABLE) {
                        Log.i("DPConnect", "Connected to the publishing portal : " + _sharedDataHelper._portalType + " (testDevice=" + _isTester + ")");
                    }

                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(errorType));
                }

                boolean callListenerAndCleanUp = true;

                if (response.getConnectionError().getType() == ConnectionErrorType.BadLoginError && _userData.isLinked()) {
                    _userData.reset(_context);
                    connect(null);
                    callListenerAndCleanUp = false;
                } else if (retry && response.getConnectionError().getType() != ConnectionErrorType.NoError) {
                    if (_connectionRetryCount < CONNECTION_MAX_RETRY) {
                        connect(userMail, password, accountType, onConnectionEstablishedListener, true);
                        callListenerAndCleanUp = false;
                    }
                }

                if (callListenerAndCleanUp) {
                    _connectionRetryCount = 0;

                    synchronized (_connectionInProgressLock) {
                        _isConnectionInProgress = false;
                        for (AsyncDPRequestTask task : _pendingRequest) {
                            task.submit();
                        }
                        _pendingRequest.clear();
                    }

                    if (onConnectionEstablishedListener != null) {
                        onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    } else {
                        if (_connectionEstablishedListener != null) {
                            _connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                        }
                    }
                }
            }
        });
        task.submit();
    }


    public String buildURLRequest(AFDPConnectionRequest connectionRequest, HashMap<String, Object> parameters) {
        checkIntegrety();

        AsyncDPRequestTask task = new AsyncDPRequestTask(connectionRequest, parameters, null, null);
        task.setOnlyBuildURL(true);
        task.submit();
        try {
            ConnectionResponse response = task.get();
            String url = response.getURLRequest();
            return url;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Create an account on the server. Set validator to true to check the
     * email format on the client side.
     *
     * @param email     The user email
     * @param password  The user password
     * @param validator Check WebUtils.validateEmail to validate client side
     * @param listener  a listener to get the response from server
     * @see com.ralvavan.utils.WebUtils
     */
    public void createAccountWithUser(final String email, final String password, boolean validator, final OnAccountCreationListener listener) {
        createAccountWithUser(email, password, null, validator, listener);
    }

    /**
     * Create an account on the server. Set validator to true to check the
     * email format on the client side.
     *
     * @param email       The user email
     * @param password    The user password
     * @param accountType the account connection type
     * @param validator   Check WebUtils.validateEmail to validate client side
     * @param listener    a listener to get the response from server
     * @see com.ralvavan.utils.WebUtils
     */
    public void createAccountWithUser(final String email, final String password, AccountConnectionType accountType, boolean validator, final OnAccountCreationListener listener) {
        createAccountWithUser(email, password, accountType, null, validator, listener);
    }


    /**
     * Create an account on the server. It is possible to send extra metadatas
     * to create the account (profile stuff). Set validator to true to check
     * the email format on the client side.
     *
     * @param email          The user email
     * @param password       The user password
     * @param accountType    the account connection type
     * @param extraMetadatas extra values sent with the account
     * @param validator      Check WebUtils.validateEmail to validate client side
     * @param listener       a listener to get the response from server
     * @see com.ralvavan.utils.WebUtils
     */
    public void createAccountWithUser(final String email, final String password, AccountConnectionType accountType, Map<String, Object> extraMetadatas, boolean validator, final OnAccountCreationListener listener) {
        checkIntegrety();

        boolean passwordValidated = !TextUtils.isEmpty(password) || (accountType != null && AccountConnectionType.FacebookType.equals(accountType));
        boolean emailValidated = false;

        if (validator) {
            emailValidated = WebUtils.validateEmail(email);
        } else {
            emailValidated = !TextUtils.isEmpty(email);
        }

        if (emailValidated && passwordValidated) {

            HashMap<String, Object> createAccountParams = new HashMap<String, Object>();

            createAccountParams.put("email", email);

            createAccountParams.put("connectionType", accountType != null ? accountType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

            if (extraMetadatas != null)
                createAccountParams.put("metadatas", extraMetadatas);
            if (!TextUtils.isEmpty(password))
                createAccountParams.put("password", password);


            AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, createAccountParams, null, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                    // notify the Object that the server responded
                    if (listener != null) {
                        listener.onAccountCreationFinished(response.getConnectionError());
                    }
                }
            });
            executeSessionTask(task);
        } else {

            sHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAccountCreationFinished(_errorFactory.getError(ConnectionErrorType.BadParameterError));
                    }
                }
            });
        }
    }

    /**
     * Check if the login is available or not
     *
     * @param emailField The user login to check
     * @param listener   a listener to get the response from server
     */
    public void lookupUser(final String emailField, LookUpAccountListener listener) {
        lookupUser(emailField, null, listener);
    }

    /**
     * Check if the login is available or not
     *
     * @param emailField            The user login to check
     * @param connectionType        the account connection type
     * @param lookUpAccountListener a listener to get the response from server
     */
    public void lookupUser(final String emailField, AccountConnectionType connectionType, final LookUpAccountListener lookUpAccountListener) {
        checkIntegrety();

        HashMap<String, Object> lookUpParams = new HashMap<String, Object>();
        lookUpParams.put("email", emailField);
        lookUpParams.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLookUp, lookUpParams, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                // notify the Object that the server responded
                if (lookUpAccountListener != null) {
                    lookUpAccountListener.onLookUpAccountFinished(response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Add a free issue to the user account on the server
     *
     * @param issueId  The issue to add to the user account
     * @param listener a listener to get the response from server
     */
    public void addFreeIssueToCurrentAccount(String issueId, OnIssueAddedListener listener) {
        addIssueToCurrentAccount(issueId, null, null, null, false, listener);
    }

    /**
     * Add an in app to the user account on the server
     *
     * @param issueId              The issue to add to the user account
     * @param receipt              Receipt return by the in app purchase operation
     * @param signature            Signature return by the in app purchase operation
     * @param onIssueAddedListener a listener to get the response from server
     */
    public void addIssueToCurrentAccount(String issueId, String receipt, String signature, final String localizedPrice, boolean fallbackOn, OnIssueAddedListener onIssueAddedListener) {
        checkIntegrety();

        if (LOG_ENABLE) {
            Log.e(LOG_TAG, "issueId:" + issueId);
            Log.e(LOG_TAG, "receipt:" + receipt);
            Log.e(LOG_TAG, "signature:" + signature);
            Log.e(LOG_TAG, "MARKET_TYPE_ID:" + ConnectionGlobals.MARKET_TYPE_ID);
        }

        String newReceiptJson = _sharedDataHelper.buildFinalReceipt(receipt, signature, localizedPrice, fallbackOn);

        HashMap<String, Object> issueParams = new HashMap<String, Object>();
        issueParams.put("issueId", issueId);
        issueParams.put("receipt", newReceiptJson);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("issueId", issueId);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, issueParams, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                if (onIssueAddedListener != null) {
                    String issueId = (String) infoMap.get("issueId");
                    onIssueAddedListener.onIssueAdded(issueId, response.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(task);
    }

    public void addSelectedIssueToCurrentAccount(String issueId, OnIssueAddedListener onIssueAddedListener) {
        checkIntegrety();

        if (LOG_ENABLE) {
            Log.e(LOG_TAG, "issueId:" + issueId);
            Log.e(LOG_TAG, "MARKET_TYPE_ID:" + ConnectionGlobals.MARKET_TYPE_ID);
        }
        HashMap<String, Object> issueParams = new HashMap<String, Object>();
        issueParams.put("issueId", issueId);
        issueParams.put("receipt", null);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("issueId", issueId);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, issueParams, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                if (onIssueAddedListener != null) {
                    String issueId = (String) infoMap.get("issueId");
                    onIssueAddedListener.onIssueAdded(issueId, response.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Retrieve the source of an issue and the hash key built from the
     * application id, the issue id and the hash sent by the server.
     *
     * @param issueId             The issue used to get the hash
     * @param issueKind           the issue kind, {@link #ISSUE_KIND_DEFAULT} when null
     * @param alternativeMediaMap optional alternative media parameters
     * @param sourceIssueListener a listener to get the response from server
     */
    public void getSourceForIssue(final String issueId, final String issueKind, HashMap<String, Object> alternativeMediaMap, final SourceIssueListener sourceIssueListener) {
        checkIntegrety();

        String sizeType = getDeviceSizeType(_context);
        String density = getDeviceDensity(_context);
        HashMap<String, Object> issueParams = new HashMap<String, Object>();
        issueParams.put("issueId", issueId);
        issueParams.put("screenSize", sizeType);
        issueParams.put("screenDensity", density);

        if (alternativeMediaMap != null) {
            issueParams.put("alternativeMedia", alternativeMediaMap);
        }

        issueParams.put("kind", issueKind == null ? ISSUE_KIND_DEFAULT : issueKind);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, issueParams, issueParams, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                String responseIssueId = "";
                String source = "";
                String hashKey = "";
                String issueKind = ISSUE_KIND_DEFAULT;
                List<ZavePart> zaveParts = null;

                HashMap<String, Object> datas = response.getDataMap();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError && datas != null) {

                    responseIssueId = (String) infoMap.get("issueId");

                    String hash = (String) datas.get("hash");
                    String applicationId = (String) datas.get("applicationId");
                    source = (String) datas.get("source");

                    List<HashMap<String, Object>> resources = (List<HashMap<String, Object>>) datas.get("resources");
                    zaveParts = createZaveParts(resources);
                    if (zaveParts != null) {
                        // add first source
                        ZavePart firstZavePart = createFirstZavePart(datas);
                        zaveParts.add(0, firstZavePart);
                    }

                    issueKind = (String) datas.get("kind");
                    if (issueKind == null) {
                        issueKind = ISSUE_KIND_DEFAULT;
                    }

                    if (LOG_ENABLE) {
                        Log.v(LOG_TAG, "getSourceForIssue() => applicationId : " + applicationId + ", issueId : " + responseIssueId + ", hash : " + hash);
                    }

                    hashKey = MD5.getHashString(applicationId + responseIssueId + hash);
                }

                if (sourceIssueListener != null) {
                    sourceIssueListener.onIssueSourceFinished(responseIssueId, source, hashKey, issueKind, response.getConnectionError(), zaveParts);
                }
            }

        });

        executeSessionTask(task);
    }

    /**
     * Build a zavePart from response data of getSourceForIssueRequest
     *
     * @param datas
     * @return a zavePart
     */
    public ZavePart createFirstZavePart(HashMap<String, Object> datas) {
        ZavePart zavePart = new ZavePart();
        zavePart.setId("zave.zaveParts");
        zavePart.setPartName("zave.zaveParts");

        if (datas.get("filesize") != null) {
            zavePart.setZavePartSize(((BigInteger) datas.get("filesize")).longValue());
        }
        zavePart.setZavePartSrc((String) datas.get("source"));

        return zavePart;
    }

    /**
     * Build a list of zaveParts from response data of getSourceForIssueRequest
     *
     * @param resources list of resource maps
     * @return a sorted list of zavePart, or null when there is no resource
     */
    public List<ZavePart> createZaveParts(List<HashMap<String, Object>> resources) {
        List<ZavePart> zaveParts = null;
        HashMap<String, Object> hashMap;
        if (resources != null && resources.size() > 0) {
            zaveParts = new ArrayList<ZavePart>();
            for (int i = 0; i < resources.size(); i++) {
                hashMap = resources.get(i);
                ZavePart zavePart = new ZavePart();
                zavePart.setId((String) hashMap.get("id"));
                zavePart.setPartName((String) hashMap.get("id"));
                zavePart.setZavePartSize(Long.parseLong((String) hashMap.get("filesize")));
                zavePart.setZavePartSrc((String) hashMap.get("src"));

                zaveParts.add(zavePart);
            }

            Collections.sort(zaveParts);
        }

        return zaveParts;
    }

    /**
     * Link the user account to the deviceId generated on the user device
     *
     * @param userMail The user mail to link
     * @param password The user password to link
     * @param listener a listener to get the response from server
     */
    public void linkDeviceWithUser(String userMail, String password, final OnAccountLinkedListener listener) {
        linkDeviceWithUser(userMail, password, null, listener);
    }

    /**
     * Link the user account to the deviceId generated on the user device
     *
     * @param userMail                The user mail to link
     * @param password                The user password to link
     * @param connectionType          the account connection type
     * @param onAccountLinkedListener a listener to get the response from server
     */
    public void linkDeviceWithUser(final String userMail, final String password, AccountConnectionType connectionType, final OnAccountLinkedListener onAccountLinkedListener) {
        checkIntegrety();

        HashMap<String, Object> linkParams = new HashMap<String, Object>();
        linkParams.put("email", userMail);
        linkParams.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (!TextUtils.isEmpty(password)) {
            linkParams.put("password", password);
        }


        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLink, linkParams, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                HashMap<String, Object> responseData = response.getDataMap();
                if (responseData != null && responseData.get("metadata") != null && responseData.get("metadata") instanceof String) {
                    getUserData().setMetadatas((String) responseData.get("metadata"));
                }

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    saveUser(userMail, password, connectionType);
                }
                // notify the Object that the server responded
                if (onAccountLinkedListener != null) {
                    onAccountLinkedListener.onAccountLinked(response.getConnectionError());
                }

            }
        });

        executeSessionTask(task);
    }

    /**
     * Unlink the user account to the deviceId generated on the user device
     *
     * @param login    The user mail to unlink
     * @param password The user password to unlink
     * @param listener a listener to get the response from server
     */
    public void unlinkDeviceWithUser(String login, String password, OnAccountUnlinkedListener listener) {
        unlinkDeviceWithUser(login, password, null, listener);
    }

    /**
     * Unlink the user account to the deviceId generated on the user device
     *
     * @param login                     The user mail to unlink
     * @param password                  The user password to unlink
     * @param accountConnectionType     the account connection type
     * @param onAccountUnlinkedListener a listener to get the response from server
     */
    public void unlinkDeviceWithUser(final String login, final String password, AccountConnectionType accountConnectionType, final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        checkIntegrety();

        HashMap<String, Object> unlinkParams = new HashMap<String, Object>();
        unlinkParams.put("email", login);
        unlinkParams.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
        if (!TextUtils.isEmpty(password)) {
            unlinkParams.put("password", password);
        }

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUnlink, unlinkParams, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                if (response.getConnectionError().getType().equals(ConnectionErrorType.NoError)) {
                    resetUserData();
                    HashMap<String, Object> responseData = response.getDataMap();
                    if (responseData != null && responseData.get("token") != null && responseData.get("token") instanceof String) {
                        _userData.setUserSessionToken((String) responseData.get("token"));
                    }

                    saveUser(_userData.getUserMail(), _userData.getPassword());
                }
                // notify the Object that the server responded
                if (onAccountUnlinkedListener != null) {
                    onAccountUnlinkedListener.onAccountUnlinked(response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Call this method to set the server with the notification ID to
     * subscribe(register) the device to receive Push notification
     *
     * @param notificationId the notification token
     * @param titles         subscribed titleId
     * @param onNotificationSubscribedListener a listener to get the response from server
     */
    public void subscribeToNotifications(String notificationId, List<String> titles, final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> notificationParams = new HashMap<String, Object>();
        String titlesJson;
        // Case 1: titles is null or empty.
        // Case 2: passing a list with one or more elements
        if (titles != null && !titles.isEmpty()) {
            titlesJson = "[";
            for (int i = 0; i < titles.size(); i++) {
                titlesJson += "\"" + titles.get(i) + "\"";
                if (i < titles.size() - 1)
                    titlesJson += ", ";
            }
            titlesJson += "]";
            saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "true");
        } else {
            titlesJson = "[\"_title_filter_!NONE!\"]";
            saveToSharedPreference(NEWSSTAND_COMPATIBLE_PREF_KEY, "false");
        }
        notificationParams.put("titles", titlesJson);
        notificationParams.put("notificationToken", notificationId);
        notificationParams.put("deviceInformation", getDeviceInformations());

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, notificationParams, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                // notify the Object that the server responded
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Call this method to update the user location to the server when it moved
     *
     * @param location                     the user location to set in the Server
     * @param onNotificationUpdateListener a listener to get the response from server
     */
    public void updateNotificationsLocation(Location location, final OnNotificationUpdateListener onNotificationUpdateListener) {
        checkIntegrety();

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (location != null) {
            params.put("long", location.getLongitude());
            params.put("lat", location.getLatitude());
        } else {
            params.put("long", "");
            params.put("lat", "");
        }
        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, params, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                // notify the Object that the server responded
                if (onNotificationUpdateListener != null) {
                    onNotificationUpdateListener.onNotificationUpdate(response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Call this method to update the notification channels on the server
     *
     * @param channels                         the notification channels
     * @param onNotificationSubscribedListener a listener to get the response from server
     */
    public void updateNotificationsChannels(List<String> channels, final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channels", channels);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, params, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                // notify the Object that the server responded
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }


    /**
     * Call this method to cancel subscribe(un-register) the device from
     * receiving Push notification
     *
     * @param onNotificationUnsubscribedListener a listener to get the response from server
     */
    public void unsubscribeToNotifications(final OnNotificationUnsubscribedListener onNotificationUnsubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> notificationParams = new HashMap<String, Object>();

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, notificationParams, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                // notify the Object that the server responded
                if (onNotificationUnsubscribedListener != null) {
                    onNotificationUnsubscribedListener.onNotificationUnsubscribed(response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Get all categories from the server as a list of {@link CategoryInfo}
     *
     * @param onGetAllCategoriesListener a listener to get the response from server
     */
    public void getAllCategories(final AllCategoriesListener onGetAllCategoriesListener) {
        checkIntegrety();

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategories, null, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<CategoryInfo> categoryList = new ArrayList<CategoryInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Generate the list of categories
                    HashMap<String, Object> datas = response.getDataMap();
                    ArrayList<HashMap<String, Object>> categoriesMapList = (ArrayList<HashMap<String, Object>>) datas.get("categories");
                    for (HashMap<String, Object> categoriesMap : categoriesMapList) {
                        CategoryInfo categoryInfo = new CategoryInfo((Map) categoriesMap.get("category"));
                        categoryList.add(categoryInfo);
                    }
                }

                // notify the Object that the server responded
                if (onGetAllCategoriesListener != null) {
                    onGetAllCategoriesListener.onAllCategoriesFinished(categoryList, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to get a category and all the list of {@link IssueInfo}
     * linked to the one categoryId<br>
     * <p/>
     * <p>
     * Parameters expected in the listener:<br>
     * <ul>
     * <li>"categoryId": current categoryId of all issues obtained.</li>
     * </ul>
     * </p>
     *
     * @param categoryId                    the category Id to get the all information
     * @param offset                        start position
     * @param limit                         maximum issues number to retrieve
     * @param requiresCategoryInfos         flag for knowing if the category infos are required with the issues
     * @param filter                        issue to get (e.g. purchased, inApp, free...)
     * @param onIssuesForCategoriesListener a listener to get the response from server
     */
    public void getIssuesForCategoryWithId(String categoryId, int offset, int limit, boolean requiresCategoryInfos, IssueAvailability filter, final IssuesForCategoryListener onIssuesForCategoriesListener) {
        checkIntegrety();


        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("categoryId", categoryId);
        parameters.put("offset", offset);
        parameters.put("getCategories", requiresCategoryInfos);
        parameters.put("filter", filter.getFilterCode());

        if (limit > 0)
            parameters.put("limit", limit);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesForCategory, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<IssueInfo> issues = new ArrayList<IssueInfo>();
                List<CategoryInfo> categoryList = new ArrayList<CategoryInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Generate the issues list
                    HashMap<String, Object> datas = response.getDataMap();
                    if (datas.containsKey("content")) {

                        HashMap<String, Object> contents = (HashMap<String, Object>) datas.get("content");
                        if (contents != null) {

                            ArrayList<HashMap<String, Object>> categoriesMapList = (ArrayList<HashMap<String, Object>>) contents.get("categories");

                            if (categoriesMapList != null) {
                                for (HashMap<String, Object> categoriesMap : categoriesMapList) {
                                    CategoryInfo categoryInfo = new CategoryInfo((Map) categoriesMap.get("category"));
                                    categoryList.add(categoryInfo);
                                }
                            }

                            ArrayList<HashMap<String, Object>> datalist = (ArrayList<HashMap<String, Object>>) contents.get("issues");

                            if (datalist != null) {
                                for (HashMap<String, Object> data : datalist) {
                                    IssueInfo issueInfo = new IssueInfo((Map) data.get("issue"));
                                    issues.add(issueInfo);
                                }
                            }
                        }
                    }
                }

                // notify the Object that the server responded
                if (onIssuesForCategoriesListener != null) {
                    onIssuesForCategoriesListener.onIssuesForCategoriesFinished(issues, categoryList, infoMap, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to get a list of {@link IssueInfo}
     * linked to the list of IDs passed as a parameter.<br>
     *
     * @param issueIds             the list of issue Ids to get the all information
     * @param onIssuesByIdListener a listener to get the response from server
     */
    public void getIssuesById(List<String> issueIds, final IssuesByIdListener onIssuesByIdListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        String listIds = "";

        for (String id : issueIds) {
            listIds += id + ";";
        }

        parameters.put("issueIds", listIds);


        if (TextUtils.isEmpty(listIds)) {
            if (onIssuesByIdListener != null) {
                onIssuesByIdListener.onIssuesByIdFinished(new ArrayList<IssueInfo>(), ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoError));
            }
        } else {
            AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, parameters, parameters, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                    List<IssueInfo> issues = new ArrayList<IssueInfo>();

                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        // Generate the issues list
                        HashMap<String, Object> datas = response.getDataMap();
                        if (datas.containsKey("issues")) {

                            ArrayList<HashMap<String, Object>> datalist = (ArrayList<HashMap<String, Object>>) datas.get("issues");

                            if (datalist != null) {
                                for (HashMap<String, Object> data : datalist) {
                                    IssueInfo issueInfo = new IssueInfo((Map) data.get("issue"));
                                    issues.add(issueInfo);
                                }
                            }
                        }
                    }

                    // notify the Object that the server responded
                    if (onIssuesByIdListener != null) {
                        onIssuesByIdListener.onIssuesByIdFinished(issues, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(task);
        }
    }

    /**
     * Get all titles from the server as a list of {@link TitleInfo}
     *
     * @param allTitlesListener a listener to get the response from server
     */
    public void getAllTitles(final AllTitlesListener allTitlesListener) {
        checkIntegrety();

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitles, null, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                ArrayList<TitleInfo> titleList = new ArrayList<TitleInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> datas = response.getDataMap();
                    ArrayList<HashMap<String, Object>> titlesMapList = (ArrayList<HashMap<String, Object>>) datas.get("titles");

                    for (HashMap<String, Object> titlesMap : titlesMapList) {
                        TitleInfo titleInfo = new TitleInfo((Map) titlesMap.get("title"));
                        titleList.add(titleInfo);
                    }
                }

                // notify the Object that the server responded
                if (allTitlesListener != null) {
                    allTitlesListener.onAllTitlesFinished(titleList, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to get all the issues linked to a titleId
     * according to a time <i>Date</i> and <i>filter</i> (<i>issue available</i>, etc...)
     * Use the Date parameters to get issue at time to time
     *
     * @param titleId                  The title Id to get all issues
     * @param date                     The date to get the list of issues, now when null
     * @param filter                   a certain type of issues to get(e.g. inApp, free ...)
     * @param onIssuesForTitleListener a listener to get the response from server
     */
    public void getIssuesForTitle(String titleId, Date date, IssueAvailability filter, final AllIssuesListener onIssuesForTitleListener) {
        checkIntegrety();

        if (date == null) {
            date = (new Date());
        }

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("titleId", titleId);
        parameters.put("timestamp", date.getTime() / 1000);
        parameters.put("filter", filter.getFilterCode());

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssues, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                // get the titleId if available
                String titleId = (String) infoMap.get("titleId");

                List<IssueInfo> issues = new ArrayList<IssueInfo>();

                // Generate the issues list
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> datas = response.getDataMap();
                    ArrayList<HashMap<String, Object>> datalist = (ArrayList<HashMap<String, Object>>) datas.get("issues");
                    for (HashMap<String, Object> data : datalist) {
                        IssueInfo issueInfo = new IssueInfo((HashMap) data.get("issue"));
                        issues.add(issueInfo);
                    }
                }

                // notify the Object that the server responded
                if (onIssuesForTitleListener != null) {
                    onIssuesForTitleListener.onAllIssuesFinished(titleId, issues, response.getConnectionError());
                }

            }
        });

        executeSessionTask(task);
    }

    public void getIssuesWithSimpleQuery(List<TitleQuery> queries, final AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        JSONArray queriesArray = new JSONArray();

        for (TitleQuery titleQuery : queries) {

            HashMap<String, Object> queryHashMap = titleQuery.toHashMap();

            if (queryHashMap != null) {
                queriesArray.put(new JSONObject(queryHashMap));
            }
        }

        String queryString = queriesArray.toString();
        // Check that query (String+Object) is well formed
        if (TextUtils.isEmpty(queryString) || queries.size() == 0 || queriesArray.length() == 0) {
            if (allIssuesWithSimpleQueryListener != null) {
                allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
            }
        } else {
            parameters.put("query", queryString);

            AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, parameters, null, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                    HashMap<String, Object> result = new HashMap<String, Object>();

                    // Generate the issues list
                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        HashMap<String, Object> dataMap = response.getDataMap();
                        ArrayList<HashMap<String, Object>> datalist = (ArrayList<HashMap<String, Object>>) dataMap.get("issues");
                        for (HashMap<String, Object> data : datalist) {
                            String titleIdentifier = (String) data.get("titleIdentifier");

                            List<IssueInfo> issues = new ArrayList<IssueInfo>();

                            ArrayList<HashMap<String, Object>> issuesList = (ArrayList<HashMap<String, Object>>) data.get("issues");

                            for (int i = 0; i < issuesList.size(); i++) {
                                HashMap<String, Object> issueObject = issuesList.get(i);
                                IssueInfo issue = new IssueInfo((HashMap) issueObject.get("issue"));
                                if (issue != null)
                                    issues.add(issue);
                            }

                            if (issues.size() > 0) {
                                HashMap<String, Object> issuesMap = new HashMap<String, Object>();
                                issuesMap.put("issues", issues);
                                result.put(titleIdentifier, issuesMap);
                            }
                        }
                    }

                    // notify the Object that the server responded
                    if (allIssuesWithSimpleQueryListener != null) {
                        allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(result, response.getConnectionError());
                    }

                }
            });

            executeSessionTask(task);
        }
    }


    /**
     * Use this method to get an issue and its source.
     *
     * @param issueId                The issue Id
     * @param email                  optional user email
     * @param password               optional user password
     * @param issueAndSourceListener a listener to get the response from server
     */
    public void getIssueAndSource(String issueId, String email, String password, final IssueAndSourceListener issueAndSourceListener) {
        getIssueAndSource(issueId, email, password, null, issueAndSourceListener);
    }

    /**
     * Use this method to get an issue and its source.
     *
     * @param issueId                  The issue Id
     * @param email                    optional user email
     * @param password                 optional user password
     * @param accountConnectionType    the account connection type
     * @param onIssueAndSourceListener a listener to get the response from server
     */
    public void getIssueAndSource(String issueId, String email, String password, AccountConnectionType accountConnectionType, final IssueAndSourceListener onIssueAndSourceListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("issueId", issueId);
        if (!TextUtils.isEmpty(email)) {
            parameters.put("email", email);
        }
        if (!TextUtils.isEmpty(password)) {
            parameters.put("password", password);
        }
        parameters.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (!TextUtils.isEmpty(issueId)) {
            AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, parameters, null, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                    IssueInfo issueInfo = null;
                    SourceInfo source = null;
                    // Generate the issue and its source
                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        HashMap<String, Object> dataMap = response.getDataMap();
                        Map<String, Object> issueObj = (Map<String, Object>) dataMap.get("issue");
                        issueInfo = new IssueInfo((Map) issueObj);
                        Map<String, Object> sourceObj = (Map<String, Object>) issueObj.get("source");
                        source = new SourceInfo((Map) sourceObj);
                    }

                    // notify the Object that the server responded
                    if (onIssueAndSourceListener != null) {
                        onIssueAndSourceListener.onIssueAndSourceFinished(issueInfo, source, response.getConnectionError());
                    }

                }
            });

            executeSessionTask(task);
        } else {
            if (onIssueAndSourceListener != null) {
                onIssueAndSourceListener.onIssueAndSourceFinished(null, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
            }
        }
    }

    public void getIssueAndSourceForTitle(String titleId, String email, String password, final IssueAndSourceListener listener) {
        getIssueAndSourceForTitle(titleId, email, null, password, listener);
    }

    /**
     * Use this method to get an issue of a title and its source.
     *
     * @param titleId                  The title Id
     * @param email                    optional user email
     * @param accountConnectionType    the account connection type
     * @param password                 optional user password
     * @param onIssueAndSourceListener a listener to get the response from server
     */
    public void getIssueAndSourceForTitle(String titleId, String email, AccountConnectionType accountConnectionType, String password, final IssueAndSourceListener onIssueAndSourceListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("titleId", titleId);
        if (!TextUtils.isEmpty(email)) {
            parameters.put("email", email);
        }
        if (!TextUtils.isEmpty(password)) {
            parameters.put("password", password);
        }
        parameters.put("connectionType", accountConnectionType != null ? accountConnectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (!TextUtils.isEmpty(titleId)) {
            AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, parameters, null, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                    IssueInfo issueInfo = null;
                    SourceInfo source = null;
                    // Generate the issue and its source

                    if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        HashMap<String, Object> dataMap = response.getDataMap();
                        Map<String, Object> issueObj = (Map<String, Object>) dataMap.get("issue");
                        issueInfo = new IssueInfo((Map) issueObj);
                        Map<String, Object> sourceObj = (Map<String, Object>) issueObj.get("source");
                        source = new SourceInfo((Map) sourceObj);
                    }

                    // notify the Object that the server responded
                    if (onIssueAndSourceListener != null) {
                        onIssueAndSourceListener.onIssueAndSourceFinished(issueInfo, source, response.getConnectionError());
                    }

                }
            });

            executeSessionTask(task);
        } else {
            if (onIssueAndSourceListener != null) {
                onIssueAndSourceListener.onIssueAndSourceFinished(null, null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MalformedDataError));
            }
        }
    }

    /**
     * Use this method to get all user's current subscriptions
     *
     * @param titleId                   The title Id to find all userSubscriptions
     * @param userSubscriptionsListener a listener to get the response from server
     */
    public void getUserSubscriptionsForTitle(String titleId, final UserSubscriptionsListener userSubscriptionsListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("titleId", titleId);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<ProductInfo> listProduct = new ArrayList<ProductInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Generate the products list
                    HashMap<String, Object> datas = response.getDataMap();
                    ArrayList<HashMap<String, Object>> datalist = (ArrayList<HashMap<String, Object>>) datas.get("products");
                    for (HashMap<String, Object> data : datalist) {
                        ProductInfo productInfo = new ProductInfo((HashMap) data.get("product"));
                        listProduct.add(productInfo);
                    }
                }

                // notify the Object that the server responded
                if (userSubscriptionsListener != null) {
                    userSubscriptionsListener.onUserSubscriptionsFinished(CollectionsUtils.optStringFromMap(infoMap, "titleId", ""), listProduct, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to get all user's current subscriptions
     *
     * @param onApplicationUserSubscriptionsFinishedListener a listener to get the response from server
     */
    public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener onApplicationUserSubscriptionsFinishedListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, parameters, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<ProductInfo> products = new ArrayList<ProductInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> datas = response.getDataMap();

                    List<HashMap<String, Object>> productsList = CollectionsUtils.optHashMapListFromMap(datas, "products", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> data : productsList) {
                        ProductInfo productInfo = new ProductInfo(
                                CollectionsUtils.optHashMapFromMap(data, "product", new HashMap<String, Object>()));

                        products.add(productInfo);
                    }
                }

                // notify the Object that the server responded
                if (onApplicationUserSubscriptionsFinishedListener != null) {
                    onApplicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(products, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to get all the issues purchased by a user
     *
     * @param purchasedIssuesListener a listener to get the response from server
     * @deprecated You must the instead : {@link ConnectionHelper#getPurchasedIssues(int, int, OnIssuesInfoRetrievedListener) }
     */
    @Deprecated
    public void getPurchasedIssues(final PurchasedIssuesListener purchasedIssuesListener) {
        getPurchasedIssues(-1, 0, new OnIssuesInfoRetrievedListener() {

            @Override
            public void onIssuesInfoRetrieved(List<IssueInfo> issuesList, HashMap<String, Object> extraData, ConnectionError error) {
                purchasedIssuesListener.onPurchasedIssuesFinished(issuesList, error);
            }
        });
    }

    /**
     * Use this method to get all the issues purchased by a user
     *
     * @param limit                   maximum issues number to retrieve
     * @param offset                  start position
     * @param purchasedIssuesListener a listener to get the response from server
     */
    public void getPurchasedIssues(int limit, int offset, final OnIssuesInfoRetrievedListener purchasedIssuesListener) {
        checkIntegrety();

        final HashMap<String, Object> parameters = new HashMap<String, Object>();

        if (limit > 0)
            parameters.put("limit", limit);
        if (offset > 0)
            parameters.put("offset", offset);
        if (limit > 0 && offset <= 0)
            parameters.put("offset", 0);


        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<IssueInfo> issues = new ArrayList<IssueInfo>();

                HashMap<String, Object> extraData = response.getDataMap();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Generate the issues list

                    List<HashMap<String, Object>> datas = CollectionsUtils.optHashMapListFromMap(extraData, "issues", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> data : datas) {
                        HashMap<String, Object> issueObj = CollectionsUtils.optHashMapFromMap(data, "issue", null);
                        if (issueObj != null) {
                            IssueInfo issueInfo = new IssueInfo(issueObj);
                            issues.add(issueInfo);
                        }
                    }

                    extraData.remove("issues");
                }

                // notify the Object that the server responded
                if (purchasedIssuesListener != null) {
                    purchasedIssuesListener.onIssuesInfoRetrieved(issues, extraData, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to get the issues of the user library
     *
     * @param limit                          maximum issues number to retrieve
     * @param offset                         start position
     * @param displayInLibraryIssuesListener a listener to get the response from server
     */
    public void getUserLibrary(int limit, int offset, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        if (offset >= 0)
            parameters.put("offset", offset);
        if (limit > 0)
            parameters.put("limit", limit);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<IssueInfo> issues = new ArrayList<IssueInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Generate the issues list
                    HashMap<String, Object> datas = response.getDataMap();
                    ArrayList<HashMap<String, Object>> datalist = (ArrayList<HashMap<String, Object>>) datas.get("issues");
                    for (HashMap<String, Object> data : datalist) {
                        IssueInfo issueInfo = new IssueInfo((HashMap) data.get("issue"));
                        issues.add(issueInfo);
                    }
                }

                // notify the Object that the server responded
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(issues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to get the account metadatas
     *
     * @param accountMetadatasListener a listener to get the response from server
     */
    public void getAccountMetadatas(final AccountMetadatasListener accountMetadatasListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                String metadatas = null;
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    if (response.getDataMap() != null && response.getDataMap().containsKey("data") && response.getDataMap().get("data") != null && response.getDataMap().get("data") instanceof String) {
                        metadatas = (String) response.getDataMap().get("data");
                        getUserData().setMetadatas(metadatas);
                    }

                }

                // notify the Object that the server responded
                if (accountMetadatasListener != null) {
                    accountMetadatasListener.onAccountMetadatasRetrieved(response.getConnectionError(), metadatas);
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Request the setup data (tester flag and user metadatas) of the open session
     *
     * @param onConnectionEstablishedListener a listener called when the setup data are received
     */
    private void requestSetupMetadata(final OnConnectionEstablishedListener onConnectionEstablishedListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSetupData, parameters, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    if (response.getDataMap() != null && response.getDataMap().containsKey("user") && response.getDataMap().get("user") != null) {
                        Map userData = (Map) response.getDataMap().get("user");
                        _isTester = (Boolean) userData.get("isTester");

                        if (userData != null && userData.containsKey("metadata") && userData.get("metadata") != null && userData.get("metadata") instanceof String) {
                            getUserData().setMetadatas((String) userData.get("metadata"));
                        }
                    }
                }
                if (onConnectionEstablishedListener != null) {
                    onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                } else {
                    if (_connectionEstablishedListener != null) {
                        _connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    }
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Remove the list of issues from the user library
     *
     * @param issueIds                       The issue to remove
     * @param displayInLibraryIssuesListener a listener to get the response from server
     */
    public void removeIssuesFromUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("issueIds", issueIds);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }

            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to add a list of issues to the user library
     *
     * @param issueIds                       The issue Ids
     * @param displayInLibraryIssuesListener a listener to get the response from server
     */
    public void addIssuesToUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("issueIds", issueIds);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, parameters, parameters, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to remove all purchases from account
     *
     * @param listener a listener to get the response from server
     */
    public void resetPurchases(final ResetPurchasesListener listener) {
        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                if (listener != null) {
                    listener.onResetPurchasesWithError(response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Search for the list of issues containing the words
     *
     * @param words,    the words to check if they appears in issue
     * @param listener, the listener to get the response
     */
    public void searchIssuesWithTerm(String words, final SearchIssuesListener listener) {
        checkIntegrety();

        StringTokenizer tokens = new StringTokenizer(words, " ");

        int presence = 0;
        String tmpKeywords = "";
        while (tokens.hasMoreElements()) {
            String elem = tokens.nextElement().toString();
            if (!TextUtils.isEmpty(elem)) {
                if (presence != 0) {
                    elem = tmpKeywords + ";" + elem;
                }
                tmpKeywords = elem;
                presence++;
            } else {
                elem = tmpKeywords;
            }
        }

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(tmpKeywords)) {
            parameters.put("tokens", tmpKeywords);
        }

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, parameters, parameters, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<IssueInfo> issues = new ArrayList<IssueInfo>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    // Generate the issues list
                    HashMap<String, Object> datas = response.getDataMap();

                    if (datas != null && datas.containsKey("issues")) {

                        ArrayList<HashMap<String, Object>> issueslist = (ArrayList<HashMap<String, Object>>) datas.get("issues");

                        if (issueslist != null) {
                            for (HashMap<String, Object> issue : issueslist) {
                                if (issue.containsKey("issue")) {
                                    HashMap<String, Object> mapIssue = (HashMap<String, Object>) issue.get("issue");

                                    IssueInfo issueInfo = new IssueInfo(mapIssue);
                                    if (issueInfo != null) {
                                        issues.add(issueInfo);
                                    }
                                }
                            }
                        }
                    }
                }

                // notify the Object that the server responded
                if (listener != null) {
                    listener.onSearchIssuesFinished(issues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    public void getFeaturedItemsWithKey(String key, String forcedLocale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {

        if (TextUtils.isEmpty(key)) {
            if (DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE) {
                key = "phone";
            } else {
                key = "tablet";
            }
        }

        if (TextUtils.isEmpty(forcedLocale)) {
            forcedLocale = Locale.getDefault().getLanguage();
        }

        checkIntegrety();

        HashMap<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("key", key);
        parameters.put("forcedLocale", forcedLocale);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, parameters, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                List<FeaturedItem> finalListFeaturedItems = new ArrayList<FeaturedItem>();

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    HashMap<String, Object> datas = response.getDataMap();

                    List<HashMap<String, Object>> listEntries = (List<HashMap<String, Object>>) datas.get("entries");

                    if (listEntries != null && listEntries.size() > 0) {
                        for (HashMap<String, Object> mapFeaturedItem : listEntries) {
                            FeaturedItem featuredItem = new FeaturedItem(_context, mapFeaturedItem);
                            if (featuredItem != null) {
                                finalListFeaturedItems.add(featuredItem);
                            }
                        }
                    }
                }

                if (onConnectionHelperFeaturedItemsListener != null) {
                    onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(finalListFeaturedItems, response.getConnectionError());
                }

            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to add a subscription to a user
     *
     * @param productId                   the product ID to add
     * @param titleId                     The ID of the title of that issue
     * @param receipt                     Receipt return by the in app purchase operation
     * @param signature                   Signature return by the in app purchase operation
     * @param onSubscriptionAddedListener a listener to get the response from server
     */
    public void addSubscriptionToCurrentAccount(String productId, String titleId, String receipt, String signature, final String localizedPrice, boolean fallbackOn, OnSubscriptionAddedListener onSubscriptionAddedListener) {
        checkIntegrety();

        // newReceiptJson builds the receipt Jsonified and encoded in
        // Base64. If no values are found for receipt and signature, empty
        // string is returned

        String newReceiptJson = _sharedDataHelper.buildFinalReceipt(receipt, signature, localizedPrice, fallbackOn);

        HashMap<String, Object> issueParams = new HashMap<String, Object>();
        issueParams.put("titleId", titleId);
        issueParams.put("receipt", newReceiptJson);
        issueParams.put("productId", productId);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("titleId", titleId);
        tagInfoMap.put("productId", productId);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, issueParams, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {
                String titleId = "";
                String productId = "";

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    titleId = (String) infoMap.get("titleId");
                    productId = (String) infoMap.get("productId");
                }
                if (onSubscriptionAddedListener != null) {
                    onSubscriptionAddedListener.onSubscriptionAdded(titleId, productId, response.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to use a voucherCode
     *
     * @param voucherCode           The voucher code to use
     * @param onUserVoucherListener a listener to get the response from server
     */
    public void useVouncherCode(final String voucherCode, final VoucherListener onUserVoucherListener) {
        checkIntegrety();

        HashMap<String, Object> userVoucher = new HashMap<String, Object>();
        userVoucher.put("code", voucherCode);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, userVoucher, userVoucher, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                if (onUserVoucherListener != null) {
                    onUserVoucherListener.onVoucherFinished(voucherCode, response.getConnectionError());
                }
            }
        });

        executeSessionTask(task);
    }

    /**
     * Use this method to restore a user transaction
     *
     * @param receipt                       Receipt return by the in app purchase operation
     * @param signature                     Signature return by the transaction operation
     * @param payload                       The restored payload
     * @param onTransactionRestoredListener a listener to get the response from server
     */
    public void restoreTransaction(String receipt, String signature, final String payload, final String localizedPrice, boolean fallbackOn, OnTransactionRestoredListener onTransactionRestoredListener) {
        checkIntegrety();

        // newReceiptJson builds the receipt Jsonified and encoded in
        // Base64. If no values are found for receipt and signature, empty
        // string is returned

        String newReceiptJson = _sharedDataHelper.buildFinalReceipt(receipt, signature, localizedPrice, fallbackOn);

        HashMap<String, Object> issueParams = new HashMap<String, Object>();
        issueParams.put("receipt", newReceiptJson);
        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("payload", payload);

        AsyncDPRequestTask task = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, issueParams, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response) {

                String payload = (String) infoMap.get("payload");
                if (onTransactionRestoredListener != null) {
                    onTransactionRestoredListener.onTransactionRestored(response.getConnectionError(), payload);
                }

            }
        });

        executeSessionTask(task);
    }

    private ConnectionResponse sendHTTPRequest(HashMap<String, String> params) {

        HTTPRequest request;
        if (params != null && !params.isEmpty()) {
            request = new HTTPRequest(_avePublishingCoreUrl, AsyncHTTPRequest.HTTPRequestMethodType.POST, params);
        } else {
            request = new HTTPRequest(_avePublishingCoreUrl);
        }

        request.connect();

        ConnectionResponse response = parseResponse(request);
        return response;
    }

    public ConnectionResponse parseResponse(HTTPRequest request) {
        int dpConnectionErrorType = -1;
        ConnectionResponse response = new ConnectionResponse();

        if (request.isSuccess()) {

            HashMap<String, Object> responseData = parseJsonServerResponse(request.getResponseResult());

            String message = (String) responseData.get("message");
            Object data = responseData.get("data");
            String status = (String) responseData.get("status");

            try {
                dpConnectionErrorType = Integer.parseInt(status);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ConnectionError connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.getConnectionErrorType(dpConnectionErrorType));
            connectionError.setAditionalMessage(message);

            try {
                HashMap<String, Object> cryptedDataMap = null;
                HashMap<String, Object> decryptedDataMap = null;
                if (dpConnectionErrorType == ConnectionErrorType.NoError.getConnectionError() && data != null) {
                    cryptedDataMap = _sharedDataHelper.dictionaryWithJSONString(data.toString());
                    String jsonData = _sharedDataHelper.stringWithDataDictionary(cryptedDataMap);
                    decryptedDataMap = _sharedDataHelper.dictionaryWithJSONString(jsonData);
                }

                response.setEncryptedDataMap(cryptedDataMap);
                response.setDecryptedDataMap(decryptedDataMap);
                response.setConnectionError(connectionError);

            } catch (Exception e) {
                e.printStackTrace();
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.DecodedResponseError));
            }

        } else {
            // HTTP error codes: -6 time out, -3/-2 bad request parameters, -1 connection failed
            if (request.getError() == -6) {
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.TimeOutError));
            } else if (request.getError() == -3 || request.getError() == -2) {
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
            } else if (request.getError() == -1) {
                if (request.getHttpResponseCode() == 503) {
                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError503));
                } else {
                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError));
                }
            } else {
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError));
            }
        }

        return response;
    }

    /**
     * Check if the Server is available or not
     *
     * @return true the server is available
     */
    public static boolean isServerAvailable() {
        return sIsServerAvailable;
    }

    Runnable _pingServerRunnable = new Runnable() {

        @Override
        public void run() {
            ConnectionResponse response = sendHTTPRequest(null);
            if (response.getConnectionError().getType() == ConnectionErrorType.ServerError503) {
                sHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        postPingServerRunnable();
                    }
                });

            } else {
                notifyServerAvailable(true);
            }

        }
    };

    /**
     * Schedules a ping of the server after a random delay between 5 and 10
     * seconds
     */
    public void postPingServerRunnable() {
        int delay = (int) (Math.random() * (LOWER_PING_DURATION)) + (LOWER_PING_DURATION);
        sThreadHandler.removeCallbacks(_pingServerRunnable);
        sThreadHandler.postDelayed(_pingServerRunnable, delay);
    }

    /**
     * Notify the class if the server is available or not
     *
     * @param available true the server is available
     */
    private static void notifyServerAvailable(boolean available) {

        if (sIsServerAvailable != available) {
            sIsServerAvailable = available;
            Bundle mBundle = new Bundle();
            mBundle.putBoolean(SERVER_AVAILABLE, sIsServerAvailable);

            sendConnectivityBroadcast(mBundle);
        }
    }

    /**
     * Send a local broadcast
     *
     * @param bundle the bundle to send
     */
    private static void sendConnectivityBroadcast(Bundle bundle) {
        // Create the intent with an action name.
        final Intent intent = new Intent(ACTION_DPCONNECTION_SERVER_CONNECTIVITY);
        // Add data
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    /**
     * Build the final URL to contact
     *
     * @param url
     * @param params
     *            the HashMap to get the parameters
     */
    private String getURLRequest(String url, HashMap<String, String> params) {
        String finalUrl = url;

        if (params != null && !params.isEmpty()) {
            finalUrl += "?";
            int i = 0;
            for (String key : params.keySet()) {
                if (i != 0) {
                    finalUrl += "&";
                }
                finalUrl += key + "=" + params.get(key);
                i++;
            }
        }

        return finalUrl;
    }

    // -------------- HELPER STUFF ---------------
    /**
     * Get a unique ID for the device (openUDID)
     *
     * @return an openUDID
     */
    private static String getOpenUDID(Context context) {
        return DeviceUtils.getOpenUDID(context);
    }

    //--------------- CERTIFICATE -----------------
    protected final static boolean canFindCertificate(String certificatePath) {
        if (certificatePath == null || certificatePath.equals("")) {
            URL file = ConnectionHelper.class.getClassLoader().getResource(CERTIFICATE_DEFAULT_LOCATION);
            return file != null;
        }

        File f = new File(certificatePath);
        return f.exists();
    }

    private final static InputStream getCertificateInputStream(Context context, String certificatePath) {
        InputStream inputStream = null;

        if (certificatePath == null) {
            inputStream = ResourceUtils.getInputStream(context, ConnectionHelper.class, CERTIFICATE_DEFAULT_LOCATION);
        } else {
            File certificateFile = new File(certificatePath);
            if (certificateFile.exists()) {
                try {
                    inputStream = new FileInputStream(certificateFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return inputStream;
    }

    //--------------- DATA ENCRYPTION -------------------------
    //encrypt or decrypt with AES256 the data
    //mode = Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
    private static byte[] chiffrement_sym(int mode, byte[] data, SecretKey key) {
        Cipher c;
        try {
            c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, key);
            byte[] encryptedData = c.doFinal(data);
            return encryptedData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected static HashMap<String, Object> parseJsonServerResponse(String serverResponse) {
        String message = null;
        HashMap<String, Object> responseData = new HashMap<String, Object>();

        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(serverResponse);
        } catch (JSONException e) {
            Log.e(LOG_TAG, " server response : " + e.toString());
            e.printStackTrace();
            jsonResponse = null;
        }

        JSONObject result;
        try {
            result = jsonResponse != null ? jsonResponse.getJSONObject("result") : null;
        } catch (JSONException e) {
            Log.e(LOG_TAG, " server response : can't parse result from json.  " + e.toString());
            e.printStackTrace();
            result = null;
        }

        // data is either a JSON object or a JSON array
        Object data;
        if (jsonResponse != null && jsonResponse.has("data")) {
            data = jsonResponse.optJSONObject("data");
            if (data == null) {
                data = jsonResponse.optJSONArray("data");
            }
        } else {
            data = null;
        }

        int status = -1;
        if (result != null) {
            try {
                status = result.getInt("status");
                message = result.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        responseData.put("status", String.valueOf(status));
        responseData.put("message", message);
        responseData.put("data", data);
        return responseData;
    }

    //--------------- DATA HELPER ------------------
    /**
     * Data helper. Used to encrypt,decrypt method, check certificate validity
     * (i.e. if bundleId is the same of the certificate) check license types
     * (i.e. if it is free or paid) encode the postData for backend server
     *
     * @see ConnectionHelper
     */
    private class DataHelper {

        private static final String QUARK_SERVER_KEY = "Quark App Studio";
        private static final String AVE_SERVER_KEY = "avepublishing.com";
        private static final String COMMON = "AES_KEY_PLACEHOLDER";
        private static final int KEY_SIZE_AES256 = 32;

        private CertificateParser.CertificateInfo _certificateInfo;
        private ConnectionGlobals.AFDPPortalType _portalType;

        // Json parser
        private com.google.gson.Gson _jsonParser;

        private DataHelper() {
            com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
            gsonBuilder.disableHtmlEscaping();
            _jsonParser = gsonBuilder.create();
            _certificateInfo = null;
        }

        private boolean isready() {
            return _certificateInfo != null;
        }

        /**
         * Encode the in app receipt to generate a valid JSON to send to the server
         * in order to add an issue/subscription to the user's account
         *
         * @param receipt
         * @param signature
         * @return String, the final receipt or empty String if no receipt/signature
         * has been set.
         */
        private String buildFinalReceipt(String receipt, String signature, final String localizedPrice, boolean fallbackOn) {
            String newReceiptJson = "";
            if (!TextUtils.isEmpty(receipt) || !TextUtils.isEmpty(signature)) {
                Map<String, String> newReceiptMap = new HashMap<String, String>();
                if (!TextUtils.isEmpty(receipt))
                    newReceiptMap.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
                if (!TextUtils.isEmpty(signature))
                    newReceiptMap.put("signature", Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP));
                if (!TextUtils.isEmpty(localizedPrice))
                    newReceiptMap.put("version", localizedPrice);
                if (fallbackOn)
                    newReceiptMap.put("sandbox", String.valueOf(fallbackOn));

                newReceiptJson = _jsonParser.toJson(newReceiptMap);
            }
            return newReceiptJson;
        }

        /* Init Datahandler parameter and init certificate */
        private void init(Context context) throws CertificateNotFoundException {
            initWithPath(context, null);

        }

        private void initWithPath(final Context context, final String certificatePath) throws CertificateNotFoundException {
            //Check certificate
            InputStream certificateInputStream = getCertificateInputStream(context, certificatePath);
            CertificateParser parser = new CertificateParser(null);
            parser.parseDocument(certificateInputStream);
            final CertificateParser.CertificateInfo certificateParsed = parser.getCertificateInfo();
            if (certificateParsed != null) {
                CertificateParser.CertificateInfo infoSource = parser.createEmptyCertificateInfo();

                if (!TextUtils.isEmpty(certificateParsed.getPortal())) {
                    String portal = stringWithData(Base64.decode(certificateParsed.getPortal(), Base64.NO_WRAP));
                    infoSource.setPortal(portal);
                    if (portal != null && portal.contentEquals(QUARK_SERVER_KEY)) {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark;
                    } else if (portal != null && portal.contentEquals(AVE_SERVER_KEY)) {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                    } else {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                    }

                } else {
                    // set to default
                    _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                }

                infoSource.setAccessCoreUrl(stringWithData(Base64.decode(certificateParsed.getAccessCoreUrl(), Base64.NO_WRAP)));
                infoSource.setAccessMediaUrl(stringWithData(Base64.decode(certificateParsed.getAccessMediaUrl(), Base64.NO_WRAP)));
                infoSource.setAccessMode(stringWithData(Base64.decode(certificateParsed.getAccessMode(), Base64.NO_WRAP)));
                infoSource.setAccessPortalUrl(stringWithData(Base64.decode(certificateParsed.getAccessPortalUrl(), Base64.NO_WRAP)));
                infoSource.setApplicationKey(stringWithData(Base64.decode(certificateParsed.getApplicationKey(), Base64.NO_WRAP)));
                infoSource.setServerKey(stringWithData(Base64.decode(certificateParsed.getServerKey(), Base64.NO_WRAP)));

                List<CertificateParser.ApplicationDetailsInfo> applicationDetailsInfos = certificateParsed.getApplicationDetailInfo();
                for (CertificateParser.ApplicationDetailsInfo applicationDetailInfo : applicationDetailsInfos) {
                    CertificateParser.ApplicationDetailsInfo detail = parser.createEmptyApplicationDetailsInfo();

                    detail.setBundleId(stringWithData(Base64.decode(applicationDetailInfo.getBundleId(), Base64.NO_WRAP)));
                    detail.setIconUrl(stringWithData(Base64.decode(applicationDetailInfo.getIconUrl(), Base64.NO_WRAP)));
                    detail.setName(stringWithData(Base64.decode(applicationDetailInfo.getName(), Base64.NO_WRAP)));

                    List<CertificateParser.ApplicationLicenceInfo> applicationLicencesInfos = applicationDetailInfo.getApplicationLicencesInfo();
                    for (CertificateParser.ApplicationLicenceInfo applicationLicenceInfo : applicationLicencesInfos) {
                        CertificateParser.ApplicationLicenceInfo licence = parser.createEmptyApplicationLicenceInfo();

                        licence.setSku(stringWithData(Base64.decode(applicationLicenceInfo.getSku(), Base64.NO_WRAP)));
                        licence.setStartDate(stringWithData(Base64.decode(applicationLicenceInfo.getStartDate(), Base64.NO_WRAP)));
                        detail.addApplicationLicencesInfo(licence);
                    }

                    infoSource.addApplicationDetailInfo(detail);
                }

                _certificateInfo = infoSource;

                if (TextUtils.isEmpty(AVEPUBLISHING_URL_DEBUG)) {
                    if (!TextUtils.isEmpty(_certificateInfo.getAccessCoreUrl())) {
                        _avePublishingCoreUrl = _certificateInfo.getAccessCoreUrl();
                        if (LOG_ENABLE) {
                            Log.i(LOG_TAG, "CoreURL set with certificat.aveapp URL : " + _avePublishingCoreUrl);
                        }
                    } else {
                        _avePublishingCoreUrl = AVEPUBLISHING_CORE_DEFAULT_URL;
                        if (LOG_ENABLE) {
                            Log.w(LOG_TAG, "CoreURL set with default URL : " + _avePublishingCoreUrl);
                        }
                    }
                } else {
                    _avePublishingCoreUrl = AVEPUBLISHING_URL_DEBUG;
                    if (LOG_ENABLE) {
                        Log.i(LOG_TAG, "CoreURL set with the override value : " + _avePublishingCoreUrl);
                    }
                }

                if (TextUtils.isEmpty(AVEPUBLISHING_MEDIA_URL_DEBUG)) {
                    if (!TextUtils.isEmpty(_certificateInfo.getAccessMediaUrl())) {
                        _avePublishingMediaUrl = _certificateInfo.getAccessMediaUrl();
                        if (LOG_ENABLE) {
                            Log.i(LOG_TAG, "MediaURL set with certificat.aveapp URL : " + _avePublishingMediaUrl);
                        }
                    } else {
                        _avePublishingMediaUrl = getDefaultMediaUrl();
                        if (LOG_ENABLE) {
                            Log.w(LOG_TAG, "MediaURL set with default URL : " + _avePublishingMediaUrl);
                        }
                    }
                } else {
                    _avePublishingMediaUrl = AVEPUBLISHING_MEDIA_URL_DEBUG;
                    if (LOG_ENABLE) {
                        Log.i(LOG_TAG, "MediaURL set with the override value : " + _avePublishingMediaUrl);
                    }
                }

                _avePublishingKyashuUrl = TextUtils.isEmpty(_certificateInfo.getAccessPortalUrl()) ? getDefaultKyashuUrl() : _certificateInfo.getAccessPortalUrl();

            } else {
                Log.e(LOG_TAG, "ERROR: App Certificate (certificat.aveapp) Missing. Download it from: www.portal.example");
                if (certificatePath != null) {
                    throw new CertificateNotFoundException("Can't find file : " + certificatePath + ", please download the certificate file from www.portal.example");
                } else {
                    throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \"" + CERTIFICATE_DEFAULT_LOCATION + "\", please download the certificate file from www.portal.example");
                }
            }
        }

        private String stringWithData(byte[] crypted) {
            byte[] uncrypted = null;

            byte[] kAES = new byte[KEY_SIZE_AES256];
            byte[] kAES_txt = COMMON.getBytes();

            StringUtils.strcpy(kAES, kAES_txt, KEY_SIZE_AES256);
            SecretKeySpec keySpec = new SecretKeySpec(kAES, 0, kAES.length, "AES");
            uncrypted = chiffrement_sym(Cipher.DECRYPT_MODE, crypted, keySpec);

            if (uncrypted == null) {
                return null;
            }

            return new String(uncrypted).trim();
        }

        private String stringWithDataDictionary(Map<String, Object> data) {
            if (data == null || _certificateInfo == null || TextUtils.isEmpty(_certificateInfo.getServerKey())) {
                return null;
            }

            byte[] cyphered = Base64.decode((String) data.get("crypt"), Base64.NO_WRAP);
            Map<String, String> seal = (Map<String, String>) data.get("seal");
            byte[] crypted = Base64.decode(seal.get("crypted"), Base64.NO_WRAP);
            byte[] commonKey = Base64.decode(seal.get("envKey"), Base64.NO_WRAP);

            return ConnectionHelper.stringWithDataDictionary(
                    _certificateInfo.getServerKey(),
                    _certificateInfo.getApplicationKey(),
                    cyphered,
                    crypted,
                    commonKey);
        }

        // Encrypts the data with the native library
        private Map<String, String> dataDictionaryWithString(String data) {
            Object[] objetsCrypt = ConnectionHelper.dataDictionaryWithString(_certificateInfo.getServerKey(),
                    _certificateInfo.getApplicationKey(), data);
            byte[] cyphered = (byte[]) objetsCrypt[0];
            byte[] crypted = (byte[]) objetsCrypt[1];
            byte[] commonKey = (byte[]) objetsCrypt[2];

            String sCommon = Base64.encodeToString(commonKey, Base64.NO_WRAP);
            String sCrypted = Base64.encodeToString(crypted, Base64.NO_WRAP);
            String sCrypt = Base64.encodeToString(cyphered, Base64.NO_WRAP);
            Map<String, String> map = new HashMap<String, String>();
            map.put("crypt", sCrypt);
            map.put("crypted", sCrypted);
            map.put("envKey", sCommon);

            return map;
        }

        private String getAppCertificate() {
            return _certificateInfo != null ? (_certificateInfo.getApplicationDetailInfo().isEmpty() ? "" : _certificateInfo.getApplicationDetailInfo().get(0).getBundleId()) : "";
        }

        private List<String> getApplicationLicences() {
            List<String> applicationLicences = new ArrayList<String>();

            List<CertificateParser.ApplicationLicenceInfo> applicationLicencesInfos = null;
            if (_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty()) {
                applicationLicencesInfos = _certificateInfo.getApplicationDetailInfo().get(0).getApplicationLicencesInfo();
                for (CertificateParser.ApplicationLicenceInfo applicationLicenceInfo : applicationLicencesInfos) {
                    applicationLicences.add(applicationLicenceInfo.getSku());
                }
            }

            return applicationLicences;
        }

        private ConnectionGlobals.AFDPPortalType getPortal() {
            return _portalType;
        }

        private HashMap<String, Object> dictionaryWithJSONString(String data) {
            com.google.gson.JsonParser parser = new com.google.gson.JsonParser();

            com.google.gson.JsonElement datas = parser.parse(data);

            if (datas.isJsonObject()) {
                com.google.gson.JsonObject obj = datas.getAsJsonObject();
                return createMapFromJsonObject(obj);
            } else if (datas.isJsonArray()) {
                com.google.gson.JsonArray obj = datas.getAsJsonArray();
                return createMapFromJsonArray(obj);
            } else {
                return createMapFromNotJsonObject(data);
            }
        }

        private String encodeStringWithInfo(Map<String, Object> info) {
            Map<String, String> objetsWithCrypt = dataDictionaryWithString(_jsonParser.toJson(info));

            return Base64.encodeToString(_jsonParser.toJson(objetsWithCrypt).getBytes(), Base64.NO_WRAP);
        }
    }

    /**
     * AsyncDPRequestTask is used to send request to backend server
     */
    private class AsyncDPRequestTask extends BaseAsyncTask<Void, Void, ConnectionResponse> {

        private AFDPConnectionRequest _requestID;
        private HashMap<String, Object> _postDataMap;
        private HashMap<String, Object> _tagInfoMap;
        private RequestCallback _callback;
        private boolean _onlyBuildURL;
        private int _numberAttemptsToSend;

        /**
         * Constructor
         *
         * @param requestID the requested service
         * @param postDataMap The HashMap with parameters to send
         * @param tagInfoMap The HashMap to keep before send request
         * @param callback The callback to run when receiving the result
         */
        public AsyncDPRequestTask(AFDPConnectionRequest requestID, HashMap<String, Object> postDataMap, HashMap<String, Object> tagInfoMap, RequestCallback callback) {
            this._requestID = requestID;
            this._postDataMap = postDataMap;
            this._tagInfoMap = tagInfoMap;
            this._callback = callback;
            this._onlyBuildURL = false;
            this._numberAttemptsToSend = 0;

            if (_postDataMap == null) {
                _postDataMap = new HashMap<String, Object>();
            }

            if (_tagInfoMap == null) {
                _tagInfoMap = new HashMap<String, Object>();
            }
        }

        /**
         * Set the boolean to get only the URL
         *
         * @param value, set to true the task will only return an URL request
         * in the {@link ConnectionResponse}
         */
        public void setOnlyBuildURL(boolean value) {
            this._onlyBuildURL = value;
        }

        public void setNumberAttemptsToSend(int value) {
            this._numberAttemptsToSend = value;
        }

        public int getNumberAttemptsToSend() {
            return this._numberAttemptsToSend;
        }

        @Override
        protected ConnectionResponse doInBackground(Void... params) {
            _tagInfoMap.put(TAG_INFO_MAP_SESSION_ID, getSessionId());

            boolean isRequestReadyToBeSent = false;
            ConnectionResponse response = new ConnectionResponse();
            response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ActionFailedError));

            if (_sharedDataHelper.isready()) {
                if (hasSessionOpen() && _requestID != AFDPConnectionRequest.AFDPConnectionRequestConnect) {
                    RequestType mRequest = mapRequest.get(_requestID);
                    if (mRequest != null) {

                        HashMap<String, Object> uidData = new HashMap<String, Object>();
                        uidData.put("uid", getOpenUDID(_context));

                        if (!TextUtils.isEmpty(mRequest.pattern)) {
                            uidData.put("pattern", mRequest.pattern);
                        }
                        if (!TextUtils.isEmpty(mRequest.service)) {
                            uidData.put("service", mRequest.service);
                        }

                        if (hasSessionOpen()) {
                            uidData.put("token", getSessionId());
                        }

                        if (_postDataMap != null) {
                            _postDataMap.putAll(uidData);
                        }

                        isRequestReadyToBeSent = true;

                    } else {
                        response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError));
                        isRequestReadyToBeSent = false;
                    }

                } else if (AFDPConnectionRequest.isSessionRequest(_requestID)) {
                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoSessionError));
                    if (LOG_ENABLE) {
                        Log.e(LOG_TAG, "Request not send, no session found.");
                    }
                } else {
                    isRequestReadyToBeSent = true;
                }

                if (isRequestReadyToBeSent) {
                    // encrypt the Data...
                    String postData = _sharedDataHelper.encodeStringWithInfo(_postDataMap);

                    String appCertificate = _sharedDataHelper.getAppCertificate();
                    String bundleId = _context.getPackageName();
                    if (!TextUtils.isEmpty(PACKAGE_DEBUG)) {
                        bundleId = PACKAGE_DEBUG;
                    }
                    if (appCertificate != null && bundleId.contentEquals(appCertificate)) {
                        HashMap<String, String> rootData = new HashMap<String, String>();
                        rootData.put("appCertificate", appCertificate);
                        rootData.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
                        rootData.put("locale", Locale.getDefault().getLanguage());
                        rootData.put("country", Locale.getDefault().getCountry());
                        rootData.put("data", postData);
                        rootData.put("version", ConnectionGlobals.DPCONNECTION_VERSION);

                        if (LOG_ENABLE) {
                            Log.v(LOG_TAG, "appCertificate : " + appCertificate);
                            Log.v(LOG_TAG, "deviceId : " + ConnectionGlobals.MARKET_TYPE_ID);
                            Log.v(LOG_TAG, "locale : " + Locale.getDefault().getLanguage());
                            Log.v(LOG_TAG, "country : " + Locale.getDefault().getCountry());
                            Log.v(LOG_TAG, "data : " + postData);
                            Log.v(LOG_TAG, "version : " + ConnectionGlobals.DPCONNECTION_VERSION);
                        }

                        if (!_onlyBuildURL) {

                            if (Internet.checkInternetConnection(_context) && sIsServerAvailable) {
                                response = sendHTTPRequest(rootData);
                            } else {
                                if (Internet.checkInternetConnection(_context)) {
                                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError503));
                                    if (LOG_ENABLE) {
                                        Log.e(LOG_TAG, "Request not send, server is unavailable.");
                                    }
                                } else {
                                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoConnectionError));
                                    if (LOG_ENABLE) {
                                        Log.e(LOG_TAG, "Request not send, internet is unavailable.");
                                    }
                                }
                            }
                        }

                        String urlRequest = getURLRequest(_avePublishingCoreUrl, rootData);
                        response.setURLRequest(urlRequest);

                        if (LOG_ENABLE) {
                            Log.e(LOG_TAG, urlRequest);
                        }
                    } else {
                        ConnectionError errorAppCertificateIsKo = ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadApplicationError);

                        errorAppCertificateIsKo.setAditionalMessage("\n" + bundleId + " \n" + appCertificate);

                        response.setConnectionError(errorAppCertificateIsKo);

                    }
                }
            } else {
                response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.MissingInitializationError));
                if (LOG_ENABLE) {
                    Log.e(LOG_TAG, " DataHelper is not ready.");
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(ConnectionResponse result) {

            RequestType mRequest = mapRequest.get(_requestID);
            if (mRequest == null) {
                mRequest = new RequestType("Unknow", "Unknow");
            }

            if (LOG_ENABLE) {
                if (result.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    Log.e(LOG_TAG, " Request type (" + mRequest.service + ", " + mRequest.pattern + ") sent successfully.");
                } else {
                    Log.e(LOG_TAG, " Request type (" + mRequest.service + ", " + mRequest.pattern + ") not sent successfully (" + result.getConnectionError().getMessage() + ")");
                }
            }

            if ((AFDPConnectionRequest.isSessionRequest(_requestID)) && (result.getConnectionError().getType() == ConnectionErrorType.NoServerConnectionError || result.getConnectionError().getType() == ConnectionErrorType.NoSessionError)
                    && _numberAttemptsToSend == 0) {
                closeSession();
                AsyncDPRequestTask task = new AsyncDPRequestTask(_requestID, _postDataMap, _tagInfoMap, _callback);
                task.setNumberAttemptsToSend(getNumberAttemptsToSend() + 1);
                executeSessionTask(task);
            } else {

                super.onPostExecute(result);

                String sessionId = String.valueOf(_tagInfoMap.get(TAG_INFO_MAP_SESSION_ID));

                if (!sessionId.contentEquals(String.valueOf(getSessionId()))) {
                    Log.w(LOG_TAG, " SessionID changed on request type (" + mRequest.service + ", " + mRequest.pattern + ") result !");
                } else {
                    if (_callback != null) {
                        _callback.processResponse(_tagInfoMap, result);
                    }
                }
            }

            if (result.getConnectionError().getType() == ConnectionErrorType.ServerError503) {
                notifyServerAvailable(false);
                postPingServerRunnable();
            } else {
                notifyServerAvailable(true);
            }
        }
    }

    /**
     * Callback to retrieve the reponse from server in {@link AsyncDPRequestTask}.
     * It used with a process response
     */
    abstract class RequestCallback {

        /**
         * Process the response from server
         *
         * @param infoMap  the HashMap to get some information (e.g. issueId)
         * @param response the {@link ConnectionResponse}
         */
        public abstract void processResponse(HashMap<String, Object> infoMap, ConnectionResponse response);
    }

    /**
     * Internal class for type of request
     *
     * @see AsyncDPRequestTask
     * @see AFDPConnectionRequest
     */
    private class RequestType {

        public final String pattern;
        public final String service;

        public RequestType(String pattern, String service) {
            this.pattern = pattern;
            this.service = service;
        }
    }

    private static native String stringWithDataDictionary(String serverKey, String applicationKey, byte[] cyphered, byte[] crypted, byte[] envKey);

    private static native Object[] dataDictionaryWithString(String serverKey, String applicationKey, String data);

    //---------- JSON PARSERS -------------------

    private static ArrayList<String> arrayFromJsonArray(com.google.gson.JsonArray jsonArray) {
        ArrayList<String> list = new ArrayList<String>();
        if (jsonArray != null) {
            int size = jsonArray.size();
            for (int index = 0; index < size; index++) {
                list.add(jsonArray.get(index).toString());
            }
        }
        return list;
    }

    protected static HashMap<String, Object> createMapFromJsonObject(com.google.gson.JsonObject data) {
        HashMap<String, Object> mapData = new HashMap<String, Object>();

        Iterator<Map.Entry<String, com.google.gson.JsonElement>> itKey = data.entrySet().iterator();

        while (itKey.hasNext()) {
            Map.Entry<String, com.google.gson.JsonElement> entryKey = (Map.Entry<String, com.google.gson.JsonElement>) itKey.next();

            String key = entryKey.getKey();
            com.google.gson.JsonElement element = entryKey.getValue();

            mapData.put(key, JSONUtils.getValueFromJsonElement(element));
        }

        return mapData;
    }

    protected static HashMap<String, Object> createMapFromJsonArray(com.google.gson.JsonArray data) {
        HashMap<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("issues", JSONUtils.getValueFromJsonElement(data));
        return mapData;
    }

    protected static HashMap<String, Object> createMapFromNotJsonObject(String data) {
        HashMap<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("data", data);
        return mapData;
    }

    protected static String getDeviceDensity(Context context) {

        String density = "hdpi";
        int constDensity = DeviceUtils.getDensity(context);
        if (constDensity < 141) { // 120
            density = "ldpi";
        } else if (constDensity >= 141 && constDensity < 181) { // 160
            density = "mdpi";
        } else if (constDensity >= 181 && constDensity < 271) { // 240
            density = "hdpi";
        } else if (constDensity >= 271) { // 320
            density = "xhdpi";
        }
        return density;
    }

    protected static String getDeviceSizeType(Context context) {
        // Screen diagonal in inches mapped to a size bucket

        String type = "normal";
        Point size = DeviceUtils.getDisplaySize(context);
        double constDensity = (double) DeviceUtils.getDensity(context);

        double inchDiagonal = Math.sqrt((size.x * size.x) + (size.y * size.y)) / constDensity;
        if (inchDiagonal < 3) {
            type = "small";
        } else if (inchDiagonal >= 3 && inchDiagonal < 5) {
            type = "normal";
        } else if (inchDiagonal >= 5 && inchDiagonal < 7) {
            type = "large";
        } else if (inchDiagonal >= 7 && inchDiagonal < 11) {
            type = "xlarge";
        } else if (inchDiagonal >= 11) {
            type = "2xlarge";
        }

        return type;
    }

    public void saveToSharedPreference(String name, String value) {
        SharedPreferences prefs = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public String loadFromSharedPreferences(String name, String defValue) {
        SharedPreferences prefs = _context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(name, defValue);
    }

    /**
     * Type of the account connection.
     */
    public enum AccountConnectionType {

        AvePublishingType("avepublishing"), FacebookType("facebook");

        private String _connectionTypeKey;

        AccountConnectionType(String connectionTypeKey) {
            this._connectionTypeKey = connectionTypeKey;
        }

        public String getConnectionTypeKey() {
            return _connectionTypeKey;
        }

        public static AccountConnectionType createAccountConnectionType(final String connectionType) {
            AccountConnectionType result = null;

            if (connectionType.equalsIgnoreCase(FacebookType.getConnectionTypeKey()))
                result = FacebookType;
            else if (connectionType.equalsIgnoreCase(AvePublishingType.getConnectionTypeKey()))
                result = AvePublishingType;

            return result;
        }
    }

    /**
     * Enumeration of all requests available in the ConnectionHelper.
     */
    public enum AFDPConnectionRequest {
        /**
         * Device connection and setup
         */
        AFDPConnectionRequestConnect(0),
        /**
         * Account creation
         */
        AFDPConnectionRequestCreateAccount(1),
        /**
         * Account linking
         */
        AFDPConnectionRequestLink(2),
        /**
         * Account unlicking
         */
        AFDPConnectionRequestUnlink(3),
        /**
         * Title List update request to the server
         */
        AFDPConnectionRequestTitles(4),
        /**
         * Issue List update request to the server
         */
        AFDPConnectionRequestIssues(5),
        /**
         * Add issue in the server
         */
        AFDPConnectionRequestAddIssue(6),
        /**
         * User's subscriptions list update request to the server
         */
        AFDPConnectionRequestSubscriptions(7),
        /**
         * Add user's subscription request to the server
         */
        AFDPConnectionRequestAddSubscription(8),
        /**
         * Issue image thumbnail request to the server
         */
        AFDPConnectionRequestIssueThumb(9),
        /**
         * Issue image mini-thumbnail request to the server
         */
        AFDPConnectionRequestIssueMiniThumb(10),
        /**
         * Issue image preview request to the server
         */
        AFDPConnectionRequestIssuePreview(11),
        /**
         * Issue image summary request to the server
         */
        AFDPConnectionRequestIssueSummary(12),
        /**
         * Issue source request to the server
         */
        AFDPConnectionRequestIssueSource(13),
        /**
         * Client side notification server subscription
         */
        AFDPConnectionRequestNotificationSubscribe(14),
        /**
         * Client side notification server disabling
         */
        AFDPConnectionRequestNotificationUnsubscribe(15),
        /**
         * Lookup login availability
         */
        AFDPConnectionRequestLookUp(16),
        /**
         * Forgot password credential handling
         */
        AFDPConnectionRequestForgotPassword(17),
        /**
         * Set information request to the server
         */
        AFDPConnectionRequestChangeInfo(18),
        /**
         * Get information request to the server
         */
        AFDPConnectionRequestGetInfo(19),
        AFDPConnectionRequestTestAdvantageNumber(20),
        /**
         * Category List update request to the server
         */
        AFDPConnectionRequestCategories(21),
        /**
         * Category List issue update request to the server
         */
        AFDPConnectionRequestIssuesForCategory(22),
        /**
         * Metadata value fetch
         */
        AFDPConnectionRequestMetadataValue(23),
        AFDPConnectionRequestIssueFromMetadata(24),
        /**
         * Statistics request
         */
        AFDPConnectionRequestStats(25),
        /**
         * Restore account request to the server
         */
        AFDPConnectionRequestRestoreAccount(26),
        /**
         * Get purchased Issues request to the server
         */
        AFDPConnectionRequestPurchasedIssues(27),
        /**
         * Get user library issues request to the server
         */
        AFDPConnectionRequestUserLibraryIssues(28),
        /**
         * Add to user library issues request to the server
         */
        AFDPConnectionRequestAddInUserLibraryIssues(29),
        /**
         * Remove from user library issues request to the server
         */
        AFDPConnectionRequestRemoveFromUserLibraryIssues(30),
        /**
         * Get transaction medium users subscription request to the server
         */
        AFDPConnectionRequestApplicationUserSubscriptions(31),
        /**
         * Select issue request to the server
         */
        AFDPConnectionRequestSelectIssueWithSubscription(32),
        /**
         * Request to recover purchased issue from simple query to the server
         */
        AFDPConnectionRequestIssueWithSimpleQuery(33),
        /**
         * Search issue request to the server
         */
        AFDPConnectionRequestSearch(34),
        /**
         * Retrieve a list of items
         */
        AFDPConnectionRequestFeaturedItems(35),
        /**
         * Reset purchases
         */
        AFDPConnectionRequestResetPurchases(36),
        /**
         * Update notification channels request to the server
         */
        AFDPConnectionRequestUpdateNotificationChannels(37),
        /**
         * Update notification location request to the server
         */
        AFDPConnectionRequestUpdateNotificationLocation(38),
        /**
         * Issue and source object request to the server
         */
        AFDPConnectionRequestIssueAndSource(39),
        /**
         * Issue and source object for title request to the server
         */
        AFDPConnectionRequestIssueAndSourceForTitle(40),
        /**
         * Account metadatasrequest to the server
         */
        AFDPConnectionRequestAccountMetadatas(41),
        /**
         * Issue info list by id
         */
        AFDPConnectionRequestIssuesById(42),
        /**
         * Use voucher
         */
        AFDPConnectionRequestUseVouncher(43),
        /**
         * Setup data bundle
         */
        AFDPConnectionRequestSetupData(44),
        /**
         * Default value
         */
        AFDPDefaultRequest(-1);
        private int _connectionRequest;

        AFDPConnectionRequest(int connectionRequest) {
            this._connectionRequest = connectionRequest;
        }

        public int getConnectionRequest() {
            return _connectionRequest;
        }

        // Check the request type
        public boolean isImageRequest() {
            return _connectionRequest == AFDPConnectionRequestIssueMiniThumb.getConnectionRequest()
                    || _connectionRequest == AFDPConnectionRequestIssuePreview.getConnectionRequest()
                    || _connectionRequest == AFDPConnectionRequestIssueThumb.getConnectionRequest()
                    || _connectionRequest == AFDPConnectionRequestIssueSummary.getConnectionRequest();
        }

        // Check the request type
        public static boolean isImageRequest(AFDPConnectionRequest request) {
            return request == AFDPConnectionRequestIssueMiniThumb || request == AFDPConnectionRequestIssuePreview
                    || request == AFDPConnectionRequestIssueThumb || request == AFDPConnectionRequestIssueSummary;
        }

        // Check the request type
        public static boolean isImageRequest(String requestType) {
            int connectionRequest = Integer.parseInt(requestType);
            return connectionRequest == AFDPConnectionRequestIssueMiniThumb.getConnectionRequest()
                    || connectionRequest == AFDPConnectionRequestIssuePreview.getConnectionRequest()
                    || connectionRequest == AFDPConnectionRequestIssueThumb.getConnectionRequest()
                    || connectionRequest == AFDPConnectionRequestIssueSummary.getConnectionRequest();
        }

        private static boolean isSessionRequest(AFDPConnectionRequest request) {
            return !(request == AFDPConnectionRequestConnect || request == AFDPConnectionRequestCreateAccount);
        }

        /**
         * Get the connection request type for an int
         *
         * @param type The type connection as int
         * @return AFDPConnectionRequest the request
         */
        public static AFDPConnectionRequest getConnectionRequest(int type) {
            AFDPConnectionRequest request = AFDPDefaultRequest;
            switch (type) {
                case 0:
                    request = AFDPConnectionRequestConnect;
                    break;

                case 1:
                    request = AFDPConnectionRequestCreateAccount;
                    break;

                case 2:
                    request = AFDPConnectionRequestLink;
                    break;

                case 3:
                    request = AFDPConnectionRequestUnlink;
                    break;

                case 4:
                    request = AFDPConnectionRequestTitles;
                    break;

                case 5:
                    request = AFDPConnectionRequestIssues;
                    break;

                case 6:
                    request = AFDPConnectionRequestAddIssue;
                    break;

                case 7:
                    request = AFDPConnectionRequestSubscriptions;
                    break;

                case 8:
                    request = AFDPConnectionRequestAddSubscription;
                    break;

                case 9:
                    request = AFDPConnectionRequestIssueThumb;
                    break;

                case 10:
                    request = AFDPConnectionRequestIssueMiniThumb;
                    break;

                case 11:
                    request = AFDPConnectionRequestIssuePreview;
                    break;

                case 12:
                    request = AFDPConnectionRequestIssueSummary;
                    break;

                case 13:
                    request = AFDPConnectionRequestIssueSource;
                    break;

                case 14:
                    request = AFDPConnectionRequestNotificationSubscribe;
                    break;

                case 15:
                    request = AFDPConnectionRequestNotificationUnsubscribe;
                    break;

                case 16:
                    request = AFDPConnectionRequestLookUp;
                    break;

                case 17:
                    request = AFDPConnectionRequestForgotPassword;
                    break;

                case 18:
                    request = AFDPConnectionRequestChangeInfo;
                    break;

                case 19:
                    request = AFDPConnectionRequestGetInfo;
                    break;

                case 20:
                    request = AFDPConnectionRequestTestAdvantageNumber;
                    break;

                case 21:
                    request = AFDPConnectionRequestCategories;
                    break;

                case 22:
                    request = AFDPConnectionRequestIssuesForCategory;
                    break;

                case 23:
                    request = AFDPConnectionRequestMetadataValue;
                    break;

                case 24:
                    request = AFDPConnectionRequestIssueFromMetadata;
                    break;

                case 25:
                    request = AFDPConnectionRequestStats;
                    break;

                case 26:
                    request = AFDPConnectionRequestRestoreAccount;
                    break;

                case 27:
                    request = AFDPConnectionRequestPurchasedIssues;
                    break;

                case 28:
                    request = AFDPConnectionRequestUserLibraryIssues;
                    break;

                case 29:
                    request = AFDPConnectionRequestAddInUserLibraryIssues;
                    break;

                case 30:
                    request = AFDPConnectionRequestRemoveFromUserLibraryIssues;
                    break;

                case 31:
                    request = AFDPConnectionRequestApplicationUserSubscriptions;
                    break;

                case 32:
                    request = AFDPConnectionRequestSelectIssueWithSubscription;
                    break;

                case 33:
                    request = AFDPConnectionRequestIssueWithSimpleQuery;
                    break;

                case 34:
                    request = AFDPConnectionRequestSearch;
                    break;

                case 35:
                    request = AFDPConnectionRequestFeaturedItems;
                    break;

                case 36:
                    request = AFDPConnectionRequestResetPurchases;
                    break;

                case 37:
                    request = AFDPConnectionRequestUpdateNotificationChannels;
                    break;

                case 38:
                    request = AFDPConnectionRequestUpdateNotificationLocation;
                    break;
                case 39:
                    request = AFDPConnectionRequestIssueAndSource;
                    break;
                case 40:
                    request = AFDPConnectionRequestIssueAndSourceForTitle;
                    break;
                case 41:
                    request = AFDPConnectionRequestAccountMetadatas;
                    break;

                case 42:
                    request = AFDPConnectionRequestIssuesById;
                    break;

                case 43:
                    request = AFDPConnectionRequestUseVouncher;
                    break;

                case 44:
                    request = AFDPConnectionRequestSetupData;
                    break;
            }

            return request;
        }
    }
}
