package com.ralvavan.utils.widgets.video;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

/**
 * Makes the video player of the device: the platform VideoView.
 */
public class VideoFactory {

    public static InterfaceVideo getInterfaceVideo(Context context) {
        return new DefaultVideoView(context);
    }

    /** The platform VideoView, which has every call of InterfaceVideo but getView. */
    public static class DefaultVideoView extends VideoView implements InterfaceVideo {

        public DefaultVideoView(Context context) {
            super(context);
        }

        @Override
        public View getView() {
            return this;
        }
    }
}
