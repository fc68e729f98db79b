package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;
import android.view.View;

/**
 * Makes the view shown over a page while its content loads.
 */
public interface ProgressBarFactory {
    View createProgressBar(Context context);
}
