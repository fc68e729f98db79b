package com.ralvavan.dp.kioskwidgets.clippings;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Changes to the clipping tree, sent through DispatchListenersManager (e.g. a rename typed in a
 * ClippingFileItem) to the controller that keeps the tree.
 */
public interface OnClippingActionListener
{
    void addFile(ClippingFile addedFile, ClippingDirectory targetDirectory, boolean isPersistanceEnabled);

    void removeFile(ClippingFile clipToDelete, ClippingDirectory parentDirectory, boolean isPersistanceEnabled);

    void moveFileTo(ClippingFile clipToSwap, ClippingDirectory oldParentDirectory, ClippingDirectory newParentDirectory);

    void createClip(Bitmap bitmap);

    void createClip(File destinationFile, Bitmap bitmap);

    void createClip(File file, Bitmap bitmap, String titleId, String issueId, int articleIndex, int spreadIndex, int pageIndex);

    ClippingDirectory createDirectory(ClippingDirectory parentDirectory, String directoryName);

    /**
     * @return false when the entry could not be renamed
     */
    boolean renameFileTo(ClippingFile file, String newName);
}
