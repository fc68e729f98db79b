package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.GestureReceiver;

/**
 * Gesture receiver of a container in the event well.
 */
public interface EventWellListener extends GestureReceiver {
}
