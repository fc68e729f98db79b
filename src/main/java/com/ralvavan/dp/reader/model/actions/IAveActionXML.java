package com.ralvavan.dp.reader.model.actions;

/**
 * An action that carries an XML payload for the target element.
 */
public interface IAveActionXML {
    String getXML();
}
