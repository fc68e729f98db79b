/*
 * Provides the view for the restore panel. It inflates settings_restore_layout, fills in the
 * explanatory texts, and forwards button clicks to the RestoreListener given to the constructor.
 * The listener is stored before init runs, so the click handler set up during init already sees
 * it.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.restore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;

import tr.bimeks.bihaber.R;

public class RestoreLayout extends LinearLayout {

    private Button restoreButton;
    private TextView restoreTextView;
    private TextView helpTextView;
    private RestoreListener listener;

    public interface RestoreListener
    {
        public void onRestoreClicked();
    }

    /**
     * The listener is assigned before init() so it is in place when the button's click handler is
     * attached.
     */
    public RestoreLayout(Context context, RestoreListener listener) {
        super(context);
        this.listener = listener;

        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_restore_layout, this, true);

        setupTexts();
        setupRestoreButton();
    }

    /**
     * This method also looks up restoreButton, so init must call it before setupRestoreButton,
     * which would otherwise find the field null.
     */
    private void setupTexts() {
        restoreTextView = (TextView) findViewById(R.id.afdptek_restore_layout_restore_textview);
        helpTextView = (TextView) findViewById(R.id.afdptek_restore_layout_restore_help_textview);
        restoreButton = (Button) findViewById(R.id.afdptek_restore_layout_restore_button);

        // The help text stays visible only when this string resource equals exactly "true". Any
        // other value hides it.
        if (!getContext().getString(R.string.afdptek_public_restore_help_info).contentEquals("true"))
            helpTextView.setVisibility(View.GONE);

        String appStoreDisplayName = KioskKitController.getInstance(getContext()).getInAppStoreDisplayName();
        // The app store display name from KioskKitController is passed as a format argument into
        // the restore text resource.
        String restoreText = getContext().getString(R.string.afdptek_restore_purchases_and_subscriptions_related_to_your_Google_play_account, appStoreDisplayName);
        restoreTextView.setText(restoreText);
    }

    private void setupRestoreButton()
    {
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the click a no-op.
                if( listener != null )
                    listener.onRestoreClicked();
            }
        });
    }
}
