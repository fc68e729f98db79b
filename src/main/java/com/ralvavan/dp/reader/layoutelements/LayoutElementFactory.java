/*
 * Maps a layout element description to a new element. A chain of instanceof tests picks the
 * element class, the element is built on the given context and gets the description, and an
 * unknown or null description is logged and yields null. FullscreenLEActivity builds its element
 * here.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.reader.layoutelements.frame.LEFrame;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.physicslight.LEPhysicsLight;
import com.ralvavan.dp.reader.layoutelements.specific.LEDefinition;
import com.ralvavan.dp.reader.layoutelements.webview.LETextResizable;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEFrameDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;

/**
 * Builds the LayoutElement of a description: one element class for each kind of description.
 */
public class LayoutElementFactory
{
    /**
     * @return the element, its description set, or null for a kind without an element.
     */
    public static LayoutElement<?> createElement(LayoutElementDescription description, Context context)
    {
        // The first instanceof test that matches wins, so a description that is an instance of
        // several of these types gets the class of the earliest one in the chain.
        LayoutElement<?> element;
        // For a web view description, channel 0 or more gives LETextResizable and a negative
        // channel, e.g. -1, gives LEWebView. A video description gets the generic
        // LayoutElementMedia typed on LEVideoDescription.
        if (description instanceof LEFrameDescription)
            element = new LEFrame(context);
        else if (description instanceof LEImageDescription)
            element = new LEImage(context);
        else if (description instanceof LEBackgroundPDFDescription)
            element = new LEBackgroundPDF(context);
        else if (description instanceof LEWebViewDescription)
            // A web view on a channel is a text block whose scale is kept per channel.
            element = description.getChannel() >= 0 ? new LETextResizable(context) : new LEWebView(context);
        else if (description instanceof LEVideoDescription)
            element = new LayoutElementMedia<LEVideoDescription>(context);
        else if (description instanceof LEImageCollectionDescription)
            element = new LEImagesCollection(context);
        else if (description instanceof LEMapDescription)
            element = new LEMap(context);
        else if (description instanceof LEDefinitionDescription)
            element = new LEDefinition(context);
        else if (description instanceof LEPhysicsLightDescription)
            element = new LEPhysicsLight(context);
        else
        {
            // The log names the description's simple class name, or "null" when no description was
            // given; the caller gets null and has to check for it, as FullscreenLEActivity does.
            Log.w("LayoutElementFactory", "No layout element for " + (description == null ? null : description.getClass().getSimpleName()));
            return null;
        }
        // Only reached for a built element, so each returned element already has its description
        // when the caller loads it.
        element.setLayoutElementDescription(description);
        return element;
    }

    /** The factory keeps no state between creations: nothing to release. */
    public static void clear()
    {
    }
}
