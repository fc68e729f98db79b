/*
 * Keeps the set of active error types and shows or hides itself as that set changes. addError and
 * removeError update the set and then call update, which picks the message and hands the showing
 * or hiding to the inner controller. The controller works on the enclosing view's visibility and
 * alpha. It uses the animationEnable flag to choose between a fade through animate() and an
 * instant change.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;

import java.util.EnumSet;

import tr.bimeks.bihaber.R;

/**
 * Banner over the issue lists. It shows the message of the first active error (in the order of
 * ErrorViewType) and hides when none is left, fading when animation is enabled.
 */
public class ErrorView extends TextView {

    private static final long ANIMATION_DURATION = 300;

    public enum ErrorViewType {
        INTERNET_UNVAILABLE(R.string.template_error_no_internet),
        SDCARD_UNVAILABLE(R.string.template_error_no_storage),
        ERROR_503_OCCURED(R.string.template_error_server);

        private final int messageRes;

        ErrorViewType(int messageRes) {
            this.messageRes = messageRes;
        }
    }

    /** Shows and hides the banner, with or without a fade. */
    public class AnimatedLayoutController {

        public void show() {
            // Stops a fade that is running, so a fade-out in progress turns into a fade-in from
            // the current alpha.
            animate().cancel();
            if (getVisibility() != VISIBLE) {
                // A hidden banner starts transparent only when it will fade in; otherwise it
                // appears fully opaque at once.
                setAlpha(animationEnable ? 0f : 1f);
                setVisibility(VISIBLE);
            }
            if (animationEnable) {
                animate().alpha(1f).setDuration(ANIMATION_DURATION);
            } else {
                setAlpha(1f);
            }
        }

        public void hide() {
            // A banner that is already hidden is left as it is.
            if (getVisibility() != VISIBLE) {
                return;
            }
            if (animationEnable) {
                animate().cancel();
                animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // GONE is set only after the fade ends, so the banner keeps its space
                        // while it fades.
                        hideWithoutAnimation();
                    }
                });
            } else {
                hideWithoutAnimation();
            }
        }

        public void hideWithoutAnimation() {
            animate().cancel();
            setVisibility(GONE);
            // Alpha is reset so the view is opaque if it is made visible again.
            setAlpha(1f);
        }
    }

    /**
     * EnumSet iterates in declaration order. Adding a type already present, or removing one that
     * is absent, changes nothing but still runs update.
     */
    private final EnumSet<ErrorViewType> errors = EnumSet.noneOf(ErrorViewType.class);
    private final AnimatedLayoutController controller = new AnimatedLayoutController();
    private boolean animationEnable;

    public ErrorView(Context context) {
        super(context);
        int padding = Pixels.convertDipsToPixels(context, 16);
        setPadding(padding, 0, padding, 0);
        setGravity(Gravity.CENTER);
        setBackgroundColor(getResources().getColor(R.color.template_error_background));
        setTextColor(getResources().getColor(R.color.template_tab_text));
    }

    public AnimatedLayoutController getAnimatedLayoutController() {
        return controller;
    }

    public void setAnimationEnable(boolean enable) {
        animationEnable = enable;
    }

    public void addError(ErrorViewType type) {
        errors.add(type);
        update();
    }

    public void removeError(ErrorViewType type) {
        errors.remove(type);
        update();
    }

    private void update() {
        if (errors.isEmpty()) {
            controller.hide();
        } else {
            // With INTERNET_UNVAILABLE and ERROR_503_OCCURED both active, the no-internet text
            // shows; removing that error then shows the server text.
            setText(errors.iterator().next().messageRes);
            controller.show();
        }
    }
}
