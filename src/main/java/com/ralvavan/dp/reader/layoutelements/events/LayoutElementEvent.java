package com.ralvavan.dp.reader.layoutelements.events;

/**
 * An event handed to a LayoutElement (LayoutElement.handleEvent).
 */
public class LayoutElementEvent
{
}
