package com.ralvavan.utils.share;

import android.net.Uri;

/** A way of sharing a message, and optionally a file, with other apps. */
public interface IShare
{
    /** Told how a share ended. */
    interface IShareCallback
    {
    }

    void post(CharSequence message, CharSequence subject, String contentSubject, Uri stream, IShareCallback callback);
}
