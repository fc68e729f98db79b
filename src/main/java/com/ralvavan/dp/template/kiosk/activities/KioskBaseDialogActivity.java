/*
 * Base for screens shown as floating popups. Its layout has a title bar taken from the activity
 * title and a thin divider. Below them is a central frame where the subclass's buildContentView
 * output sits under a translucent white glass pane holding a spinner. onCreate runs buildUI, then
 * refreshUI, then hides the spinner, so both abstract methods run during creation. The
 * interfaceEnable flag, changed through setInterfaceEnable (which also calls refreshUI), decides
 * whether stray touches close the popup.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;

import tr.bimeks.bihaber.R;

public abstract class KioskBaseDialogActivity extends Activity implements View.OnTouchListener {

    /**
     * While true, unhandled touches on Honeycomb and later, and touches sent to onTouch, finish
     * the activity; clearing it keeps the popup open.
     */
    protected boolean interfaceEnable = true;
    private LinearLayout _glassPane;
    private TextView _titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Transparent window background, only the dialog content is painted
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        super.onCreate(savedInstanceState);

        // Every device type except tablets requests the indeterminate progress feature. It must be
        // requested before setContentView, which buildUI calls next.
        if (DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.TABLET) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }

        buildUI();
        refreshUI();
        setSpinnerVisibility(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed reach the activity here; returning true marks each of
        // them as handled.
        super.onTouchEvent(event);

        // Close the popup if user tap outside it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && interfaceEnable) {
            finish();
        }
        // Intercept all touch events
        return true;
    }

    protected void buildUI() {

        // Requested before the setContentView call at the end of this method, as window features
        // require. The window title is removed because the custom title TextView replaces it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundResource(R.drawable.afdptek_popup_background_repeat);

        int paddingEdge = Pixels.convertDipsToPixels(this, 13);
        int paddingSides = Pixels.convertDipsToPixels(this, 15);

        _glassPane = new LinearLayout(this);
        _glassPane.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A near-white veil at alpha 150 of 255 keeps the content faintly visible behind the
        // spinner.
        _glassPane.setBackgroundColor(Color.argb(150, 250, 250, 250));
        _glassPane.setGravity(Gravity.CENTER);
        _glassPane.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Intercept all touch event
                return true;
            }
        });
        // Starts hidden. The spinner added here is replaced by setSpinnerVisibility(true), which
        // rebuilds it.
        _glassPane.setVisibility(View.GONE);
        ProgressBar progressBar = new ProgressBar(KioskBaseDialogActivity.this);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _glassPane.addView(progressBar);

        _titleTextView = new TextView(this);
        _titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _titleTextView.setBackgroundColor(getResources().getColor(R.color.afdptek_public_popup_title_background_color));
        _titleTextView.setTextSize(22);
        _titleTextView.setTextColor(getResources().getColor(R.color.afdptek_public_popup_title_text_color));
        _titleTextView.setPadding(paddingSides, paddingEdge, paddingSides, paddingEdge);
        _titleTextView.setSingleLine();
        _titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee scroll forever. setSelected(true) is needed
        // because a marquee runs only on a selected or focused view.
        _titleTextView.setMarqueeRepeatLimit(-1);
        _titleTextView.setHorizontalFadingEdgeEnabled(true);
        _titleTextView.setHorizontallyScrolling(true);
        // The title is copied once, so later setTitle calls do not change this bar.
        _titleTextView.setText(getTitle());
        _titleTextView.setSelected(true);

        View titleSpacer = new View(this);
        titleSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(this, 2)));
        titleSpacer.setBackgroundColor(getResources().getColor(R.color.afdptek_public_popup_title_text_color));

        // The glass pane is added after the content in a FrameLayout, so it draws on top. When
        // visible, its touch listener swallows touches meant for the content.
        FrameLayout centralWindow = new FrameLayout(this);
        centralWindow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        centralWindow.addView(buildContentView());
        centralWindow.addView(_glassPane);

        rootLayout.addView(_titleTextView);
        rootLayout.addView(titleSpacer);
        rootLayout.addView(centralWindow);
        setContentView(rootLayout);
    }

    protected abstract View buildContentView();

    protected abstract void refreshUI();

    /**
     * Lets the subclass redraw its enabled or disabled state straight after the flag changes.
     */
    protected void setInterfaceEnable(boolean enable) {
        this.interfaceEnable = enable;
        refreshUI();
    }

    /**
     * Showing the pane clears it and adds a new spinner, so only one spinner is present. Hiding
     * only sets the pane to GONE.
     */
    public void setSpinnerVisibility(boolean activate) {
        if (activate) {
            _glassPane.removeAllViews();
            ProgressBar progressBar = new ProgressBar(KioskBaseDialogActivity.this);
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            _glassPane.addView(progressBar);
            _glassPane.setVisibility(View.VISIBLE);
        } else if (_glassPane != null) {
            _glassPane.setVisibility(View.GONE);
        }
    }

    /**
     * Serves views that a subclass registers with this activity as their touch listener. Returning
     * false lets the touched view still receive the event after finish is requested.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (interfaceEnable) {
            finish();
        }
        return false;
    }
}
