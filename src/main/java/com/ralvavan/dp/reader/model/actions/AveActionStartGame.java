package com.ralvavan.dp.reader.model.actions;

import java.util.Map;

/**
 * Starts the target media game, or sends its XML to a web view's JavaScript. (type 812)
 */
public class AveActionStartGame extends AveActionDescription implements IAveActionXML {
    private static final long serialVersionUID = 1L;

    private String xml;

    public AveActionStartGame() {
        super(812);
    }

    @Override
    protected void readAttributes(Map<String, String> a, String documentPath) {
        xml = get(a, "xml", null);
    }

    public String getXML() {
        return xml;
    }
}
