package com.ralvavan.dp.reader.layoutelements.webview;

import android.util.Log;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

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
 * Reads the action XML a page sends through the JS bridge (one action tag, or tags wrapped in a root, as in the
 * document) and dispatches the actions for the web view element that received it.
 */
public class JsActionTask
{
    private final String jsActionText;
    private LEWebView layoutElement;

    public JsActionTask(String jsActionText)
    {
        this.jsActionText = jsActionText;
    }

    public void setLayoutElement(LEWebView layoutElement)
    {
        this.layoutElement = layoutElement;
    }

    public void execute()
    {
        List<AveActionDescription> actions = new ArrayList<AveActionDescription>();
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(jsActionText.getBytes("UTF-8"))).getDocumentElement();
            NodeList tags = root.getElementsByTagName("action");
            for (int i = -1; i < tags.getLength(); i++)
            {
                Element tag = i < 0 ? root : (Element)tags.item(i);
                if (tag.getTagName().equals("action"))
                    actions.add(AveActionDescription.fromAttributes(attributes(tag), documentFolder()));
            }
        }
        catch (Exception e)
        {
            Log.w("JsActionTask", "Unreadable action from the page: " + jsActionText, e);
            return;
        }
        this.layoutElement.dispatchActions(actions);
    }

    private static Map<String, String> attributes(Element tag)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        NamedNodeMap map = tag.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        return attributes;
    }

    /** The document folder: the page's file path without the path written in the document. */
    private String documentFolder()
    {
        FileSource source = this.layoutElement.getLayoutElementDescription().getFileSource();
        String path = source.getAbsoluteFilePath();
        return path.endsWith(source.getRelativePath()) ? path.substring(0, path.length() - source.getRelativePath().length()) : path;
    }
}
