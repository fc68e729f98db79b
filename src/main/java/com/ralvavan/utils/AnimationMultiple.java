package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralvavan.easing.Easing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value running from "from" to "to" over a duration, on the main thread, about 60 times a
 * second. Listeners get the animation itself and the current value (as values[0]). Reversed runs go
 * forth then back; looped runs start over until stopped.
 */
public class AnimationMultiple
{
    public interface AnimationMultipleListener
    {
        void onAnimationMultipleStarted(Object animation);

        void onAnimationMultipleChanged(Object animation, float[] values);

        void onAnimationMultipleStopped(Object animation);

        void onAnimationMultipleEnded(Object animation);
    }

    private static final long FRAME_MS = 16;

    private final float _from;
    private final float _to;
    private final long _duration;
    private final List<AnimationMultipleListener> _listeners = new CopyOnWriteArrayList<AnimationMultipleListener>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private Easing _easing = Easing.LINEAR;
    private boolean _loop;
    private boolean _reversed;
    private boolean _running;
    /** Time played in the current run (forth and, if reversed, back). */
    private long _position;
    private long _resumedAt;

    private final Runnable _frame = new Runnable()
    {
        @Override
        public void run()
        {
            if (!_running)
            {
                return;
            }
            long now = SystemClock.uptimeMillis();
            _position += now - _resumedAt;
            _resumedAt = now;
            long runLength = _reversed ? 2 * _duration : _duration;
            if (_position >= runLength && !_loop)
            {
                _position = runLength;
                _running = false;
                change();
                for (AnimationMultipleListener l : _listeners)
                {
                    l.onAnimationMultipleEnded(AnimationMultiple.this);
                }
                _position = 0;
                return;
            }
            if (runLength > 0)
            {
                _position %= runLength;
            }
            change();
            _handler.postDelayed(this, FRAME_MS);
        }
    };

    public AnimationMultiple(float from, float to, long duration)
    {
        _from = from;
        _to = to;
        _duration = duration;
    }

    public void setLoop(boolean loop)
    {
        _loop = loop;
    }

    public void setReversed(boolean reversed)
    {
        _reversed = reversed;
    }

    public void setAnimationEasing(Easing easing)
    {
        _easing = easing;
    }

    public void addAnimationMultipleListener(AnimationMultipleListener listener)
    {
        _listeners.add(listener);
    }

    /** Starts from the current position (the start, unless paused or sought). */
    public void startAnimation()
    {
        if (_running)
        {
            return;
        }
        _running = true;
        _resumedAt = SystemClock.uptimeMillis();
        for (AnimationMultipleListener l : _listeners)
        {
            l.onAnimationMultipleStarted(this);
        }
        _handler.post(_frame);
    }

    /** Stops where it is. */
    public void stopAnimation()
    {
        _handler.removeCallbacks(_frame);
        if (_running)
        {
            _running = false;
            for (AnimationMultipleListener l : _listeners)
            {
                l.onAnimationMultipleStopped(this);
            }
        }
    }

    /** Stops where it is; the next start goes on from there. */
    public void pauseAnimation()
    {
        _handler.removeCallbacks(_frame);
        _running = false;
    }

    public boolean isAnimationRunning()
    {
        return _running;
    }

    public void seekToStart()
    {
        seekTo(0);
    }

    /** Moves to time ms of the run and reports the value there. */
    public void seekTo(long ms)
    {
        _position = ms;
        _resumedAt = SystemClock.uptimeMillis();
        change();
    }

    private void change()
    {
        long t = _position;
        if (_reversed && t > _duration)
        {
            t = 2 * _duration - t;
        }
        float fraction = _duration <= 0 ? 1 : Math.min(1f, t / (float) _duration);
        float[] values = { _from + (_to - _from) * _easing.ease(fraction) };
        for (AnimationMultipleListener l : _listeners)
        {
            l.onAnimationMultipleChanged(this, values);
        }
    }
}
