/*
 * Builds the settings screen in code: a vertical layout with a bar of tabs on top and a frame
 * under it that holds one panel fragment at a time. onCreate adds a tab for each panel that
 * AppConfig enables. On a fresh start it then clicks the first tab so its panel shows. Each tab's
 * click handler marks itself selected, clears the others, and replaces the frame's fragment with a
 * new instance of its panel class.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.template.kiosk.common.AppConfig;
import com.ralvavan.dp.template.kiosk.settings.panels.notifications.NotificationsFragment;
import com.ralvavan.dp.template.kiosk.settings.panels.restore.RestoreFragment;
import com.ralvavan.dp.template.kiosk.settings.panels.subscriptions.SubscriptionFragment;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;

import tr.bimeks.bihaber.R;

/**
 * The settings section (75) of the main tabs, started for REQUEST_SETTINGS: a bar with one entry
 * for each panel the configuration enables (notifications, restore, subscriptions) over the panel
 * shown.
 */
public class KioskSettingsActivity extends KioskBaseActivity {

    private LinearLayout _panelBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _currentTabID = SECTION_ID_SETTINGS;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        _panelBar = new LinearLayout(this);
        _panelBar.setBaselineAligned(false);
        // The bar's height comes from the static KioskActionTab.tabHeight, so that value must be
        // set before this runs.
        root.addView(_panelBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KioskActionTab.tabHeight));
        FrameLayout container = new FrameLayout(this);
        // The fixed id lets each replace target this frame, and lets the fragment manager put a
        // restored fragment back into it.
        container.setId(R.id.settings_panel_container);
        // Zero height with weight 1 makes the frame take all the height left under the bar.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        if (AppConfig.isNotificationsEnabled(this)) {
            addPanel(R.string.notifications, NotificationsFragment.class);
        }
        if (AppConfig.isRestoreEnabled(this)) {
            addPanel(R.string.settings_restore_title, RestoreFragment.class);
        }
        if (AppConfig.hasAvailableSubscriptions(this)) {
            addPanel(R.string.subscriptions, SubscriptionFragment.class);
        }
        setContentView(root);

        // With zero tabs nothing is clicked and the frame stays empty. After recreation the
        // fragment manager restores the shown panel, so no click is made.
        if (savedInstanceState == null && _panelBar.getChildCount() > 0) {
            _panelBar.getChildAt(0).performClick();
        }
    }

    private void addPanel(int titleRes, final Class<? extends Fragment> panel) {
        final KioskActionTab tab = new KioskActionTab(this, titleRes, null);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the clicked tab ends up selected, since each child is compared by identity
                // with the captured tab.
                for (int i = 0; i < _panelBar.getChildCount(); i++) {
                    _panelBar.getChildAt(i).setSelected(_panelBar.getChildAt(i) == tab);
                }
                // A new fragment is instantiated from the class name on every click, even when
                // that panel is already shown.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_panel_container, Fragment.instantiate(KioskSettingsActivity.this, panel.getName())).commit();
            }
        });
        _panelBar.addView(tab);
    }
}
