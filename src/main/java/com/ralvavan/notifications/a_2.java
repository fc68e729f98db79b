package com.ralvavan.notifications;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts notifications through the system NotificationManager.
 */
public class a_2
{
    private final NotificationManager _manager;

    private a_2(Context context)
    {
        _manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The poster for this context. */
    public static a_2 a(Context context)
    {
        return new a_2(context.getApplicationContext());
    }

    /** Posts (or replaces) notification n under id. */
    public void a(int id, android.app.Notification n)
    {
        _manager.notify(id, n);
    }
}
