/*
 * Action code 816 with one flag choosing between quitting the current reader and quitting all of
 * them.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Quits the current reader, or all of them. (type 816)
 */
public class AveActionQuit extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private boolean exitAll;

    public AveActionQuit() {
        super(816);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        // False when missing; only "true", in any case, gives true.
        exitAll = getBoolean(a, "exitAll", false);
    }

    public boolean shouldExitAll() {
        return exitAll;
    }
}
