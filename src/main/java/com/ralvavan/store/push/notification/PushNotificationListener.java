package com.ralvavan.store.push.notification;

import com.ralvavan.store.push.model.PushData;

/**
 * Handles a received push notification.
 */
public interface PushNotificationListener
{
    void onPushNotificationReceived(PushData pushData);
}
