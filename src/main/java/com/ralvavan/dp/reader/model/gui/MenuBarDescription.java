/*
 * Describes the menu bar as fixed style values passed to the constructor plus an item list that
 * callers fill through getItems. The list is created empty and never replaced, so the returned
 * reference stays valid for the object's lifetime.
 */
package com.ralvavan.dp.reader.model.gui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu bar: type (0 plain, 1 themed, 2 none), position (0 top, 1 bottom), height in dp, colour and
 * items from left to right.
 */
public class MenuBarDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private int barType;
    private int position;
    private int height;
    private int color;
    private boolean translucent;
    private String backgroundImageFilePath;
    /**
     * Mutable and shared with callers: getItems returns this list itself, not a copy.
     */
    private List<MenuBarItemDescription> items = new ArrayList<MenuBarItemDescription>();

    public MenuBarDescription(int barType, int position, int height, int color, boolean translucent,
            String backgroundImageFilePath) {
        this.barType = barType;
        this.position = position;
        this.height = height;
        this.color = color;
        this.translucent = translucent;
        this.backgroundImageFilePath = backgroundImageFilePath;
    }

    public int getBarType() {
        return barType;
    }

    public int getPosition() {
        return position;
    }

    public int getHeight() {
        return height;
    }

    public int getColor() {
        return color;
    }

    public boolean isTranslucent() {
        return translucent;
    }

    public String getBackgroundImageFilePath() {
        return backgroundImageFilePath;
    }

    public List<MenuBarItemDescription> getItems() {
        return items;
    }

    /**
     * Linear scan returning true at the first item whose type matches; an empty bar returns false,
     * and duplicates of a type make no difference to the answer.
     */
    public boolean containsItem(int type) {
        for (MenuBarItemDescription item : items)
            if (item.getType() == type)
                return true;
        return false;
    }
}
