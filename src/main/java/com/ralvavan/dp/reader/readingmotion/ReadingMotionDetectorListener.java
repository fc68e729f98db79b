package com.ralvavan.dp.reader.readingmotion;

/**
 * Listener of a page's {@link ReadingMotionDetector}.
 */
public interface ReadingMotionDetectorListener {
}
