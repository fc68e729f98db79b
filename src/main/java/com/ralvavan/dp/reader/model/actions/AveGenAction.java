package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * A generic action handed to the target element (web view, physics, text...) by name and key. (type -1)
 */
public class AveGenAction extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    private String actionName;
    private String actionKey;
    private String actionXml;
    private String typeId;

    public AveGenAction() {
        super(-1);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        actionName = get(a, "actionName", null);
        actionKey = get(a, "actionKey", null);
        actionXml = get(a, "actionXml", null);
        typeId = get(a, "typeId", null);
    }

    public String getActionName() {
        return actionName;
    }

    public String getActionKey() {
        return actionKey;
    }

    public String getActionXml() {
        return actionXml;
    }

    public String getTypeId() {
        return typeId;
    }
}
