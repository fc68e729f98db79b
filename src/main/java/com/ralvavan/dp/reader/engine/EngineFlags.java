package com.ralvavan.dp.reader.engine;

/**
 * Switches of the reader engine.
 */
public class EngineFlags
{
    /** Layout elements record their memory size in their status when loaded. */
    public static boolean memoryTracking = false;

    /** Lets the reader take a previews resolution (ReaderView.setPreviewsResolution). */
    public static boolean previewResolutionEnabled = false;

    /** Set at start when the device is an Archos arc 7HD. */
    public static boolean isArc7HD = false;
}
