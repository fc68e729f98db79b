/*
 * Shows one image of the description's list in a full-size LEImage and moves through that list by
 * index. loadElementContent works out a starting index from the shared group store and passes it
 * to changeContentIndex. changeContentIndex wraps the index into range, remembers it and loads
 * that file into the image. The previous and next actions only shift the current index by one and
 * go through the same method, so every index change wraps the same way.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementGroups;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;

/**
 * Layout element showing one image of a collection at a time; the content index actions move
 * through it (wrapping at both ends). It starts at the index last stored for one of its groups
 * ("change_content_index"), else at the first image.
 */
public class LEImagesCollection extends LayoutElement<LEImageCollectionDescription>
{
    private final LEImage image;
    private int contentIndex;

    public LEImagesCollection(Context context)
    {
        super(context);
        image = new LEImage(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void loadElementContent()
    {
        int index = 0;
        // Each group's lookup receives the index found so far as its fallback, so the value
        // carries from one group to the next. With no groups the index stays 0.
        for (String groupId : layoutElementDescription.getGroupsIDs())
            index = LayoutElementGroups.getInstance(getContext()).getValue(groupId, "change_content_index", index);
        changeContentIndex(index);
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public int getContentIndex()
    {
        return contentIndex;
    }

    @Override
    public void changeContentIndex(int index)
    {
        int count = layoutElementDescription.getImages().size();
        // With an empty list the method returns at once, leaving contentIndex and the shown image
        // as they were, so a later call with images cannot divide by zero.
        if (count == 0)
            return;
        // Java's % keeps the sign of the dividend, so the count is added back before the second
        // modulo. With 3 images, -1 gives (-1 + 3) % 3 = 2 and 4 gives (1 + 3) % 3 = 1.
        contentIndex = (index % count + count) % count;
        image.setBitmapFromFileSource(layoutElementDescription.getImages().get(contentIndex));
    }

    @Override
    public void goToPreviousContent()
    {
        changeContentIndex(contentIndex - 1);
    }

    @Override
    public void goToNextContent()
    {
        changeContentIndex(contentIndex + 1);
    }

    @Override
    public EventWellListener<?> getEventWellListener()
    {
        return null;
    }

    @Override
    public void onShowContent()
    {
    }

    @Override
    public void playContent()
    {
    }

    @Override
    public void pauseElementContent()
    {
    }

    @Override
    public void releaseElementContent()
    {
    }

    @Override
    public void unloadElementContent()
    {
        // Only the image's content is dropped. contentIndex is kept, but the next load works it
        // out again from the groups.
        image.unloadElementContent();
    }
}
