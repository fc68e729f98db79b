/*
 * Holds three reader flags fixed at construction and a preview resolution that can change later,
 * announcing each resolution change through a PropertyChangeSupport. Listeners hear only changes
 * made after they are added. Both transient fields are skipped by serialization, so a deserialized
 * copy has a null resolution and no listeners until they are registered again.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Point;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Reader options of a document. Changes are announced to the registered listeners.
 */
public class ReaderSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean guidedNavigationActivated;
    private boolean subLayoutScrollBarsAlwaysVisible;
    private boolean fitInBestLayout;
    private transient Point previewsResolution;
    private transient PropertyChangeSupport changeSupport;

    public ReaderSettings(boolean guidedNavigationActivated, boolean subLayoutScrollBarsAlwaysVisible, boolean fitInBestLayout) {
        this.guidedNavigationActivated = guidedNavigationActivated;
        this.subLayoutScrollBarsAlwaysVisible = subLayoutScrollBarsAlwaysVisible;
        this.fitInBestLayout = fitInBestLayout;
    }

    /**
     * Built on first use because the transient field is null after deserialization; rebuilding it
     * here keeps add and fire calls working.
     */
    private PropertyChangeSupport support() {
        if (changeSupport == null)
            changeSupport = new PropertyChangeSupport(this);
        return changeSupport;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support().addPropertyChangeListener(listener);
    }

    public boolean isGuidedNavigationActivated() {
        return guidedNavigationActivated;
    }

    public boolean isSubLayoutScrollBarsAlwaysVisible() {
        return subLayoutScrollBarsAlwaysVisible;
    }

    public boolean isFitInBestLayout() {
        return fitInBestLayout;
    }

    public void setPreviewsResolution(Point previewsResolution) {
        Point old = this.previewsResolution;
        this.previewsResolution = previewsResolution;
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // setting the same Point twice notifies once.
        support().firePropertyChange("previewsResolution", old, previewsResolution);
    }
}
