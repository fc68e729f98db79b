package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;

/**
 * Entry of the app (MAIN/LAUNCHER) and of the download and push notifications. It goes straight to
 * the main tabs when the kiosk already holds its issues, and through the splash otherwise. The
 * extras (e.g. "extra_tab") are handed on.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KioskIssueManager issueManager = KioskIssueManager.getInstance(this);
        Intent next;
        if (issueManager.isKitInitialized() && issueManager.hasIssues()) {
            next = new Intent(this, KioskMainTabActivity.class);
            // An open main screen is replaced, so the requested tab is shown.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            next = new Intent(this, SplashscreenActivity.class);
        }
        if (getIntent().getExtras() != null) {
            next.putExtras(getIntent().getExtras());
        }
        startActivity(next);
        finish();
    }
}
