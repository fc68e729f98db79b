package com.ralvavan.utils.zave;

import android.content.Context;

/**
 * Gives the folder an issue's zave is unpacked into (the zip itself is saved beside it, with ".zave" added).
 */
public interface ZaveDestinationPathBuilder
{
    String buildPathFromId(Context context, String issueID);
}
