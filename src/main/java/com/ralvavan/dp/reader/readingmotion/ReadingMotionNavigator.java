/*
 * Singleton that zooms every registered ReaderView onto a scene's rectangle, either at once or
 * through a timed sequence of reading motions. navigateWithMotions first cancels any sequence
 * already running. step then shows each motion's scene and schedules the next step on the
 * main-thread handler, after that motion's duration. After the last motion it lands on the final
 * scene id. stop clears the running flag and every queued step, so a step already posted returns
 * without moving.
 */
package com.ralvavan.dp.reader.readingmotion;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Guided reading: zooms the readers onto scenes, one after the other for a list of reading motions.
 */
public class ReadingMotionNavigator {

    private static ReadingMotionNavigator instance;

    /**
     * Backed by a WeakHashMap, so a reader leaves the set once it is garbage collected, without a
     * matching removal call.
     */
    private final Set<ReaderView> readers = Collections.newSetFromMap(new WeakHashMap<ReaderView, Boolean>());
    private final List<ReadingMotionListener> listeners = new ArrayList<ReadingMotionListener>();
    private final List<ReadingMotionListener> reflowListeners = new ArrayList<ReadingMotionListener>();
    /**
     * Bound to the main looper, so every delayed step after the first runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public static synchronized ReadingMotionNavigator getInstance() {
        if (instance == null)
            instance = new ReadingMotionNavigator();
        return instance;
    }

    public void addEventListener(ReaderView reader) {
        readers.add(reader);
    }

    public void addListener(ReadingMotionListener listener) {
        listeners.add(listener);
    }

    public void addReflowListener(ReadingMotionListener listener) {
        reflowListeners.add(listener);
    }

    /** Zooms the readers so that rect (relative to the page, 0..1) fills the screen. */
    public void navigateToRect(String sceneId, Constants.Rect rect) {
        if (rect == null || rect.isEmpty())
            return;
        // Iterates a copy, so the loop is unaffected if the weak set changes meanwhile. The scale
        // is the inverse of the larger side: a rect 0.5 wide and 0.25 high gives 1 / 0.5 = 2.
        for (ReaderView reader : new ArrayList<ReaderView>(readers))
            reader.zoomToRect(rect, 1 / Math.max(rect.size.width, rect.size.height));
    }

    /** Shows the motions' scenes in turn, each for its duration, and ends on sceneId. */
    public void navigateWithMotions(String sceneId, List<ReadingMotion> motions) {
        // Stopping first drops the previous sequence's queued step, so two sequences never
        // interleave.
        stop();
        running = true;
        step(0, sceneId, motions);
    }

    private void step(final int index, final String sceneId, final List<ReadingMotion> motions) {
        if (!running)
            return;
        // Past the last motion, the flag is cleared before the final zoom, so isRunning is false
        // once the sequence ends; an empty list reaches this on the first call.
        if (index >= motions.size()) {
            running = false;
            navigateToScene(sceneId);
            return;
        }
        navigateToScene(motions.get(index).getSceneId());
        // The motion's duration is the delay in milliseconds before the next step; each step
        // schedules only the one after it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step(index + 1, sceneId, motions);
            }
        }, motions.get(index).getDuration());
    }

    private void navigateToScene(String sceneId) {
        for (ReaderView reader : new ArrayList<ReaderView>(readers)) {
            // Each reader looks the scene up in its own document; a scene missing or empty there
            // is skipped for that reader only.
            Constants.Rect rect = (Constants.Rect) reader.getAVEDocument().getSceneRect().get(sceneId);
            if (rect != null && !rect.isEmpty())
                reader.zoomToRect(rect, 1 / Math.max(rect.size.width, rect.size.height));
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
        // Passing null removes every pending callback and message of this navigator's own handler.
        handler.removeCallbacksAndMessages(null);
    }
}
