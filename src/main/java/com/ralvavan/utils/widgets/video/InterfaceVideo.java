/*
 * Lets callers drive video playback without knowing the widget behind it. getView gives the View
 * to add to a layout.
 */
package com.ralvavan.utils.widgets.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * A video player view, whatever widget plays it.
 */
public interface InterfaceVideo {

    public View getView();

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    public void setVideoPath(String path);

    public void setVideoURI(Uri uri);

    public void suspend();

    public void start();
}
