/*
 * Runs an AnimationMultiple from 0 to 1 over the given duration and passes its start, change, stop
 * and end events on to at most one listener. The constructor registers a single forwarding
 * listener on the base animation, and each callback reads animationListener only when it fires, so
 * setAnimationListener can swap the target or clear it while the animation is running.
 */
package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.utils.AnimationMultiple;

/**
 * A zoom or scroll of a {@link LayoutContainer} from 0 to 1, with one listener that can be replaced or dropped.
 */
public class NavigationAnimation extends AnimationMultiple {

    private AnimationMultiple.AnimationMultipleListener animationListener;

    public NavigationAnimation(long duration) {
        super(0, 1, duration);
        addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {
            @Override
            public void onAnimationMultipleStarted(Object animation) {
                // A null animationListener drops the event, but the forwarder itself stays
                // registered.
                if (animationListener != null)
                    animationListener.onAnimationMultipleStarted(animation);
            }

            @Override
            public void onAnimationMultipleChanged(Object animation, float[] values) {
                if (animationListener != null)
                    animationListener.onAnimationMultipleChanged(animation, values);
            }

            @Override
            public void onAnimationMultipleStopped(Object animation) {
                if (animationListener != null)
                    animationListener.onAnimationMultipleStopped(animation);
            }

            @Override
            public void onAnimationMultipleEnded(Object animation) {
                if (animationListener != null)
                    animationListener.onAnimationMultipleEnded(animation);
            }
        });
    }

    public void setAnimationListener(AnimationMultiple.AnimationMultipleListener listener) {
        this.animationListener = listener;
    }
}
