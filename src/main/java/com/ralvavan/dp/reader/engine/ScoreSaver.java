package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves a game score for a content id and calls the listener back once it is saved.
 */
public class ScoreSaver {

    public interface Listener {
        void onScoreSaved();
    }

    private final Context context;
    private final String contentId;
    private final Listener listener;
    private final long score;

    public ScoreSaver(Context context, String contentId, Listener listener, long score) {
        this.context = context;
        this.contentId = contentId;
        this.listener = listener;
        this.score = score;
    }

    public void save() {
        SharedPreferences preferences = context.getSharedPreferences("ReaderScores", Context.MODE_PRIVATE);
        preferences.edit().putLong(contentId, score).apply();
        if (listener != null) {
            listener.onScoreSaved();
        }
    }
}
