package com.ralvavan.exceptions;

import android.content.Context;

import com.ralvavan.utils.R;

/**
 * Thrown by a download task; the message is the localised text of R.string.exception_no_network.
 */
public class NoNetworkException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NoNetworkException(Context context)
    {
        super(context.getString(R.string.exception_no_network));
    }
}
