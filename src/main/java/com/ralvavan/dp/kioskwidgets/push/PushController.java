/*
 * A single instance on the application context, created lazily. initialize must store the sender
 * id before subscribeToNotifications, which passes it to the kit. The three query methods read
 * each switch's current state from the kit or from PushReceiver. The change methods start the
 * kit's requests with this object as their listener, and its six callbacks only log the outcome,
 * so a caller gets no result back from this class.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;

import java.util.List;

/**
 * The notification, background-download and localization switches of the settings panel, kept and
 * handed to the kiosk kit's push calls. The notifications switch is the kit's push registration,
 * the background download one PushReceiver's preference, the localization one the kit's device
 * location permission.
 */
public class PushController implements KioskKitPushNotificationsSubscriptionListener, KioskKitPushNotificationsUnsubscriptionListener,
        KioskKitPushNotificationsUpdateListener {

    private static final String LOG_TAG = "PushController";

    private static PushController _instance;

    private Context _context;

    /**
     * Null until initialize is called.
     */
    private String _senderId;

    public static PushController getInstance(Context context) {
        if (_instance == null)
            _instance = new PushController(context.getApplicationContext());
        return _instance;
    }

    private PushController(Context context) {
        _context = context;
    }

    /**
     * @param senderId the push sender id the device registers with
     */
    public void initialize(String senderId) {
        _senderId = senderId;
    }

    /**
     * The queries use the context passed in, not the stored one, so they can be called with any
     * context of the app.
     */
    public boolean isSubscribedToNotifications(Context context) {
        return KioskKitController.getInstance(context).isSubscribedToNotifications();
    }

    public boolean isSubscribedToDownloadInBackground(Context context) {
        return PushReceiver.isDownloadInBackgroundAllowed(context);
    }

    public boolean isSubscribedToLocalizedNotifications(Context context) {
        return KioskKitController.getInstance(context).isDeviceLocationAllowed();
    }

    public void allowDownloadInBackground(boolean allow) {
        PushReceiver.allowDownloadInBackground(_context, allow);
    }

    /**
     * Registers the device for the notifications of the given titles (its channels); the pushes
     * received then go to a PushReceiver.
     */
    public void subscribeToNotifications(List<String> titleIds) {
        // The creator class is registered with the kit before the subscribe request, so pushes
        // received afterwards are handled by a PushReceiver built through PushReceiverCreator.
        KioskKitController.getInstance(_context).addPushNotificationListenerCreator(PushReceiverCreator.class);
        KioskKitController.getInstance(_context).requestPushSubscribe(_senderId, titleIds, this);
    }

    public void unsubscribeToNotification() {
        KioskKitController.getInstance(_context).requestPushUnsubscribe(this);
    }

    public void updateNotificationsLocation() {
        KioskKitController kit = KioskKitController.getInstance(_context);
        // The flag is set locally before the kit is asked to send the location. The localization
        // switch reads this flag, and this class does not reset it when the update fails.
        kit.setDeviceLocationAllowed(true);
        kit.requestPushLocationUpdate(this);
    }

    public void cancelNotificationsLocation() {
        KioskKitController kit = KioskKitController.getInstance(_context);
        // Same order for turning it off: the flag is cleared first, then the kit is asked to
        // cancel the location.
        kit.setDeviceLocationAllowed(false);
        kit.requestPushLocationCancel(this);
    }

    /**
     * Each result is only logged under LOG_TAG; nothing is retried or passed to the settings
     * panel.
     */
    @Override
    public void onPushNotificationsSubscriptionCompleted() {
        Log.i(LOG_TAG, "Subscribed to notifications");
    }

    @Override
    public void onPushNotificationsSubscriptionFailed(ConnectionError error) {
        Log.e(LOG_TAG, "Notifications subscription failed : " + error.getMessage());
    }

    @Override
    public void onPushNotificationsUnsubscriptionCompleted() {
        Log.i(LOG_TAG, "Unsubscribed from notifications");
    }

    @Override
    public void onPushNotificationsUnsubscriptionFailed(ConnectionError error) {
        Log.e(LOG_TAG, "Notifications unsubscription failed : " + error.getMessage());
    }

    @Override
    public void onPushNotificationsUpdateCompleted() {
        Log.i(LOG_TAG, "Notifications location updated");
    }

    @Override
    public void onPushNotificationsUpdateFailed(ConnectionError error) {
        Log.e(LOG_TAG, "Notifications location update failed : " + error.getMessage());
    }
}
