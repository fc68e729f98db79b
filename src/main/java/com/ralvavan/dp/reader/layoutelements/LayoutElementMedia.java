/*
 * Plays a video file inside a layout element. Loading adds a full-size VideoView on first use and
 * points it at the description's file. The play, pause, stop, startGame and goTo calls drive that
 * view, and each of them, like the end of the video, tells the registered PlaybackListeners
 * whether it now plays. Unloading removes the view, so the next load builds a new one; before a
 * load the control calls do nothing.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.ralvavan.dp.reader.layoutelements.events.MediaListener;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout element playing a video file over its frame, driven by the media actions (play, pause,
 * stop, go to a position). Its PlaybackListeners are told each change of playback.
 */
public class LayoutElementMedia<T extends LEVideoDescription> extends LayoutElement<T> implements MediaPlayer.OnCompletionListener
{
    /** Told when a media starts or stops playing. */
    public interface PlaybackListener
    {
        void onPlaybackChanged(LayoutElementMedia<?> media, boolean playing);
    }

    /**
     * Listeners are told in the order they were added, and one added twice is told twice; nothing
     * here removes them.
     */
    private final List<PlaybackListener> listeners = new ArrayList<PlaybackListener>();
    private VideoView videoView;

    public LayoutElementMedia(Context context)
    {
        super(context);
    }

    @Override
    public void addMediaListener(MediaListener listener)
    {
        // The media listener is not kept: it is only told at once that this media exists.
        listener.onMediaCreated(this);
    }

    public void addListener(PlaybackListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void loadElementContent()
    {
        // The view is built once and kept across loads until unloadElementContent drops it; a
        // reload only sets the path again.
        if (videoView == null)
        {
            videoView = new VideoView(getContext());
            videoView.setOnCompletionListener(this);
            addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        videoView.setVideoPath(layoutElementDescription.getFileSource().getAbsoluteFilePath());
        // Marked loaded as soon as the path is set, without waiting for the video to be prepared.
        setLoadContentState(Status.LoadState.Loaded);
    }

    public void play()
    {
        if (videoView != null)
        {
            videoView.start();
            notifyPlayback(true);
        }
    }

    public void pause()
    {
        if (videoView != null)
        {
            videoView.pause();
            notifyPlayback(false);
        }
    }

    /** Stops and goes back to the start. */
    public void stop()
    {
        if (videoView != null)
        {
            videoView.pause();
            // Pause and then seekTo(0), so the next play starts from the beginning; listeners hear
            // false.
            videoView.seekTo(0);
            notifyPlayback(false);
        }
    }

    /** Plays from the start. */
    public void startGame()
    {
        if (videoView != null)
        {
            videoView.seekTo(0);
            play();
        }
    }

    /** Moves to the action's position (ms), then plays or pauses as it says. */
    public void goTo(AveActionMediaGoTo action)
    {
        if (videoView != null)
        {
            // Seeks first, then plays or pauses, so listeners hear true or false once. The
            // position is in ms, e.g. 5000 resumes 5 seconds in.
            videoView.seekTo(action.getTargetPosition());
            if (action.isPlaying())
                play();
            else
                pause();
        }
    }

    private void notifyPlayback(boolean playing)
    {
        for (PlaybackListener listener : listeners)
            listener.onPlaybackChanged(this, playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        notifyPlayback(false);
    }

    @Override
    public EventWellListener<?> getEventWellListener()
    {
        // Null: this element offers no gesture sink.
        return null;
    }

    @Override
    public void onShowContent()
    {
    }

    @Override
    public void playContent()
    {
    }

    @Override
    public void pauseElementContent()
    {
        pause();
    }

    @Override
    public void releaseElementContent()
    {
        // Stops playback but keeps the view attached; unloadElementContent is what removes it.
        if (videoView != null)
            videoView.stopPlayback();
    }

    @Override
    public void unloadElementContent()
    {
        if (videoView != null)
        {
            removeView(videoView);
            videoView = null;
        }
    }
}
