/*
 * Turns the XML of a generic action into a list of attribute maps. doInBackground parses the text
 * as UTF-8 and collects the root's attributes and then those of each descendant element.
 * postExecute hands the list, with the action, to the listener set before the run. For example <a
 * x="1"><b/><c y="2" z="3"/></a> gives [{x=1}, {y=2, z=3}], since b has no attributes.
 */
package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.utils.os.Task;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the parameters of a body toggle action off the main thread: one map of attributes
 * (e.g. bodyName, enable) for each element of the action's XML that has attributes, in document
 * order. The listener gets them on the main thread.
 */
public class ToggleBodyEnableTask extends Task<AveGenAction, List<Map<String, String>>>
{
    /**
     * Optional; with none set the result is dropped.
     */
    private ActionDataListener<Map<String, String>> actionDataListener;

    public ToggleBodyEnableTask(AveGenAction action)
    {
        super(action);
    }

    public void setActionDataListener(ActionDataListener<Map<String, String>> actionDataListener)
    {
        this.actionDataListener = actionDataListener;
    }

    @Override
    public List<Map<String, String>> doInBackground()
    {
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        // No XML gives an empty list, not null.
        if (_data.getActionXml() == null)
            return params;
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(_data.getActionXml().getBytes("UTF-8"))).getDocumentElement();
            addAttributes(root, params);
            // Matches every descendant element in document order but not the root, which is why
            // the root was added on its own first.
            NodeList elements = root.getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++)
                addAttributes((Element)elements.item(i), params);
        }
        catch (Exception e)
        {
            // The error is printed and the list is returned as far as it got, empty when the parse
            // itself failed.
            e.printStackTrace();
        }
        return params;
    }

    private static void addAttributes(Element element, List<Map<String, String>> params)
    {
        NamedNodeMap attributes = element.getAttributes();
        if (attributes.getLength() == 0)
            return;
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++)
            map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        params.add(map);
    }

    @Override
    public void postExecute(List<Map<String, String>> result)
    {
        if (actionDataListener != null)
            actionDataListener.onActionDataReceived(_data, result);
    }
}
