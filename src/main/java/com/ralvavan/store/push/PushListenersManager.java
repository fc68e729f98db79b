/*
 * Registers listener creator classes by name in a private preference string set, so registrations
 * outlive the process. Add and remove each read a copy of the set, change it and commit it back,
 * returning whether the set changed. On a push, each stored class is instantiated by reflection
 * through its no-argument constructor and asked for a listener, which gets the push; a creator
 * that fails is logged and skipped without stopping the others.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the listener creators of push notifications by class name in the preferences, since a push may reach a new
 * process, and hands each received push to a listener of every creator.
 */
public class PushListenersManager
{
    private static final String LOG_TAG = PushListenersManager.class.getSimpleName();
    private static final String PREFERENCES = "PushListenersPreferences";
    private static final String KEY_CREATORS = "PushListenerCreators";

    public static boolean addPushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> creatorClass) {
        Set<String> creators = getCreators(context);
        // Adding a class already registered returns false, yet the set is still written back.
        boolean added = creators.add(creatorClass.getName());
        saveCreators(context, creators);
        return added;
    }

    public static boolean removePushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> creatorClass) {
        Set<String> creators = getCreators(context);
        boolean removed = creators.remove(creatorClass.getName());
        saveCreators(context, creators);
        return removed;
    }

    public static void performPushNotificationReceived(Context context, PushData pushData) {
        for (String creatorName : getCreators(context)) {
            try {
                // Creators run in hash set order, not registration order, and a fresh instance is
                // made for every push.
                IPushNotificationListenerCreator creator = (IPushNotificationListenerCreator) Class.forName(creatorName).newInstance();
                PushNotificationListener listener = creator.createPushNotificationListener(context);
                if (listener != null)
                    listener.onPushNotificationReceived(pushData);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Push listener creator " + creatorName + " failed : " + e);
            }
        }
    }

    private static Set<String> getCreators(Context context) {
        // Copied into a new HashSet because the set returned by the preferences must not be
        // modified in place; saving the changed copy is what updates the stored value.
        return new HashSet<String>(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getStringSet(KEY_CREATORS, new HashSet<String>()));
    }

    private static void saveCreators(Context context, Set<String> creators) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putStringSet(KEY_CREATORS, creators);
        editor.commit();
    }
}
