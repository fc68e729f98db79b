package com.ralvavan.dp.reader.model.gui;

import android.content.Context;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;

/**
 * One item of the menu bar: its type (0 spacer, 8 label, 9 page label, others buttons), title, images and the
 * action it runs.
 */
public class MenuBarItemDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private String title;
    private int textColor;
    private String imageFilePath;
    private String backgroundFilePath;
    private AveActionDescription aveAction;

    public MenuBarItemDescription(int type, String title, int textColor, String imageFilePath, String backgroundFilePath,
            AveActionDescription aveAction) {
        this.type = type;
        this.title = title;
        this.textColor = textColor;
        this.imageFilePath = imageFilePath;
        this.backgroundFilePath = backgroundFilePath;
        this.aveAction = aveAction;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The title shown when the document gives none: the items of this format carry no built-in title. */
    public String getDefaultTitle(Context context) {
        return "";
    }

    public int getTextColor() {
        return textColor;
    }

    /** No built-in image: -1. */
    public int getDefautImageResourceId() {
        return -1;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public String getBackgroundFilePath() {
        return backgroundFilePath;
    }

    public AveActionDescription getAveAction() {
        return aveAction;
    }
}
