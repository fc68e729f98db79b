package com.ralvavan.dp.reader.widget.pager.scroll;

/**
 * How a pager behaves when dragged past its first or last item.
 */
public final class ScrollMode {

    public enum Behavior {
        ELLASTIC
    }

    private ScrollMode() {
    }
}
