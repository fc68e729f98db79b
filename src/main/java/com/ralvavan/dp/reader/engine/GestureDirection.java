package com.ralvavan.dp.reader.engine;

/**
 * Direction of a pager gesture (same constants as {@link GestureReceiver.GestureDirection}).
 */
public enum GestureDirection {
    None, Left, Right, Up, Down
}
