package com.ralvavan.dp.reader.readingmotion;

/**
 * Listener the host gives the {@link ReadingMotionNavigator} for guided reading.
 */
public interface ReadingMotionListener {
}
