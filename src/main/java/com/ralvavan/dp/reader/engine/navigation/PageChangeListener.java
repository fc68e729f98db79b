package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.GestureReceiver;

/**
 * Told the index a pager arrived at.
 */
public interface PageChangeListener {
    /**
     * @param type the receiver whose swipe brought the pager there, null for a move from code
     */
    void isAtIndex(Pager pager, int index, GestureReceiver type);
}
