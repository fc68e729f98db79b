package com.ralvavan.store.push.notification;

import android.content.Context;

/**
 * Creates the listener of each received push. Registered by class name, so an implementation needs a public
 * no-argument constructor.
 */
public interface IPushNotificationListenerCreator
{
    PushNotificationListener createPushNotificationListener(Context context);
}
