package com.ralvavan.dp.reader.engine;

/**
 * Kind of a pager gesture (same constants as {@link GestureReceiver.GestureType}).
 */
public enum GestureType {
    Tap, Swipe
}
