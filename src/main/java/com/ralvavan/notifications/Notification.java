package com.ralvavan.notifications;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids (also used as PendingIntent request codes). They start at 1000, above
 * the fixed push notification ids.
 */
public class Notification
{
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    /** The next unused id. */
    public static int nextId()
    {
        return NEXT_ID.getAndIncrement();
    }
}
