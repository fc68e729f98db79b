/*
 * Action code 821 whose notification name and parameter come from the tag's attributes; each stays
 * null when its attribute is absent.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Broadcasts a notification intent to the app. (type 821)
 */
public class AveActionBroadcastNotification extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String notificationName;
    private String parameter;

    public AveActionBroadcastNotification() {
        super(821);
    }

    /**
     * Called by fromAttributes after it has set the target fields, so only the two extra members
     * are read here.
     */
    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        notificationName = get(a, "notificationName", null);
        parameter = get(a, "parameter", null);
    }

    public String getNotificationName() {
        return notificationName;
    }

    public String getParameter() {
        return parameter;
    }
}
