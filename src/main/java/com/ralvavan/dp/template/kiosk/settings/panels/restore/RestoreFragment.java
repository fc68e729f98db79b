/*
 * Shows the restore-purchases panel and handles its button. A click locks touch input through
 * TouchLocker2, then starts a restore through RestoreTransactionsDialog. When the restore callback
 * arrives, touch is unlocked and KioskIssueManager requests the titles again.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.restore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.common.TouchLocker2;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.RestoreTransactionsDialog;

public class RestoreFragment extends Fragment implements RestoreLayout.RestoreListener {

    private KioskKitController kioskController;

    private RestoreLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kioskController = KioskKitController.getInstance(getActivity());
        layout = new RestoreLayout(getActivity(), this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    @Override
    public void onRestoreClicked() {
        // Touch is unlocked only inside onRestoreFinished. If that callback never arrives, touch
        // input stays locked.
        TouchLocker2.getInstance().lock();

        RestoreTransactionsDialog.getInstance(getActivity()).restore(getActivity(), new RestoreTransactionsDialog.RestoreCallback() {

            @Override
            public void onRestoreFinished() {
                TouchLocker2.getInstance().unlock();

                // Titles are requested again only after the restore has finished and touch is
                // unlocked.
                KioskIssueManager.getInstance(getActivity()).requestTitles();
            }
        });
    }
}
