package com.ralvavan.dp.reader.engine;

/**
 * Told when a layout element is about to open in fullscreen.
 */
public interface FullscreenStartListener {

    void onLEStartFullscreen();
}
