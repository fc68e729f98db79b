package com.ralvavan.dp.reader.engine.navigation;

/**
 * Side a pager moves to: LEFT shows the previous item, RIGHT the next one.
 */
public enum SwipeDirection {
    LEFT, RIGHT
}
