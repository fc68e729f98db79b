/*
 * Holds a web page's source and four display flags, as the parser reads them from a webView tag.
 * There, interaction and scrolling default to true, and scaling and background transparency
 * default to false. The alternate image, when present, is resolved with the same document folder
 * as the main file.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A web page (file, folder holding index.html, or URL), with an optional image shown instead of it. Actions sent
 * by the page's script are listed by key (see getAveActionsList).
 */
public class LEWebViewDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1L;

    private FileSource fileSource;
    private boolean userInteractionEnable = true;
    private boolean canScroll = true;
    private boolean canScale;
    private boolean backgroundTransparent;
    /**
     * Null when the tag has no alternateImage attribute; isAlternativeImageEnabled reports exactly
     * that null check.
     */
    private LEImageDescription alternateImageDescription;

    public LEWebViewDescription(FileSource fileSource, boolean userInteractionEnable, boolean canScroll, boolean canScale,
            boolean backgroundTransparent, LEImageDescription alternateImageDescription) {
        this.fileSource = fileSource;
        this.userInteractionEnable = userInteractionEnable;
        this.canScroll = canScroll;
        this.canScale = canScale;
        this.backgroundTransparent = backgroundTransparent;
        this.alternateImageDescription = alternateImageDescription;
    }

    public FileSource getFileSource() {
        return fileSource;
    }

    /**
     * The parser passes the tag's value, or true when it is absent, so a plain webView tag is
     * interactive.
     */
    public boolean isUserInteractionEnable() {
        return userInteractionEnable;
    }

    public boolean canScroll() {
        return canScroll;
    }

    public boolean canScale() {
        return canScale;
    }

    public boolean isBackgroundTransparent() {
        return backgroundTransparent;
    }

    public boolean isAlternativeImageEnabled() {
        return alternateImageDescription != null;
    }

    public LEImageDescription getAlternateImageDescription() {
        return alternateImageDescription;
    }
}
