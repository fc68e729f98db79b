package com.ralvavan.dp.reader.readingmotion;

/**
 * The guided-reading detector of a page container; it holds the listener the reader gives it.
 */
public class ReadingMotionDetector {

    private ReadingMotionDetectorListener listener;

    public void setListener(ReadingMotionDetectorListener listener) {
        this.listener = listener;
    }
}
