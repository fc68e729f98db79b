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
        // Without an XML of its own, the action's XML is its tag (what a web view forwards to its page).
        if (actionXml == null) {
            StringBuilder xml = new StringBuilder("<action");
            for (Map.Entry<String, String> e : a.entrySet())
                xml.append(' ').append(e.getKey()).append("='")
                        .append(e.getValue().replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;")).append('\'');
            actionXml = xml.append("/>").toString();
        }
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
