package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

/**
 * Makes the {@link PushReceiver} that handles each received push; registered with the kiosk kit
 * by {@link PushController} when the device subscribes to notifications.
 */
public class PushReceiverCreator implements IPushNotificationListenerCreator {

    @Override
    public PushNotificationListener createPushNotificationListener(Context context) {
        return new PushReceiver(context);
    }
}
