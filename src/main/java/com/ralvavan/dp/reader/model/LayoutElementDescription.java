package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every element placed on a page: its id, frame (fractions of the page), groups, channel, animation and
 * the actions it triggers, listed by key (e.g. "tap", or a key sent by a web view).
 */
public class LayoutElementDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private Constants.Rect relativeFrame = new Constants.Rect(0, 0, 1, 1);
    private List<String> groupsIDs = new ArrayList<String>();
    private int channel = -1;
    private boolean hidden;
    private boolean persistent;
    private AnimationDescription animationDescription;
    private Map<String, List<AveActionDescription>> actions = new HashMap<String, List<AveActionDescription>>();
    private Page parentPage;
    private Constants.Size originalPageSize = new Constants.Size();
    private Status status = new Status();
    private LayoutElementState injectedState;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public Constants.Rect getRelativeFrame() {
        return relativeFrame;
    }

    public void setRelativeFrame(Constants.Rect relativeFrame) {
        this.relativeFrame = relativeFrame;
    }

    public List<String> getGroupsIDs() {
        return groupsIDs;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public AnimationDescription getAnimationDescription() {
        return animationDescription;
    }

    public void setAnimationDescription(AnimationDescription animationDescription) {
        this.animationDescription = animationDescription;
    }

    /** The actions filed under key, or null when there are none. */
    public List<AveActionDescription> getAveActionsList(String key) {
        return actions.get(key);
    }

    public void addAveAction(String key, AveActionDescription action) {
        List<AveActionDescription> list = actions.get(key);
        if (list == null)
            actions.put(key, list = new ArrayList<AveActionDescription>());
        list.add(action);
    }

    public Page getParentPage() {
        return parentPage;
    }

    public Constants.Size getOriginalPageSize() {
        return originalPageSize;
    }

    /** Set by the parser: the page holding the element, whose size is the element's reference size. */
    public void setParentPage(Page parentPage) {
        this.parentPage = parentPage;
        this.originalPageSize = parentPage.getSize();
    }

    public Status getStatus() {
        return status;
    }

    public LayoutElementState getInjectedState() {
        return injectedState;
    }

    public void injectState(LayoutElementState state) {
        this.injectedState = state;
    }
}
