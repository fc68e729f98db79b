/*
 * Builds a settings panel with three toggles (notifications, background download and localization)
 * and drives the push service through PushController. onCreateView initializes the controller with
 * the sender id, gathers the ids of every title, hides rows the configuration or device can't
 * support, and shows the current subscription state. It attaches itself as listener only after
 * those initial values are set. Each toggle callback updates PushController and may force other
 * toggles. Forced changes happen with the layout listener detached, so they don't call back into
 * this fragment.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.notifications;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.template.kiosk.common.AppConfig;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.LocationUtils;

import java.util.ArrayList;
import java.util.List;

import tr.bimeks.bihaber.R;

public class NotificationsFragment extends Fragment implements NotificationsLayout.NotificationsListener {
    
    private NotificationsLayout layout;
    private PushController pushController;
    /**
     * Ids of every title known to KioskKitController when the view was created, used as the
     * subscription set for notifications. If there are no titles, the download toggle never
     * enables background download.
     */
    private List<String> titleIds;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller is initialized with the sender id before any subscription state below is
        // read from it.
        pushController = PushController.getInstance(getActivity());
        String gcmSenderId = getString(R.string.afdptek_public_notifications_sender_id);
        pushController.initialize(gcmSenderId);
        
        titleIds = new ArrayList<String>();
        List<Title> titles = KioskKitController.getInstance(getActivity()).getTitles();
        for (Title title : titles) {
            titleIds.add(title.getId());
        }
        layout = new NotificationsLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        
        // The download row is hidden when the app configuration disables background download.
        if (!AppConfig.isBackgroundDownloadEnabled(getActivity()))
            layout.setDownloadVisibility(View.GONE);
        
        // The localization row is hidden when the configuration disables it, or when neither GPS
        // nor network location is accessible.
        if (!AppConfig.isNotificationsLocalizationEnabled(getActivity()) ||
                (!LocationUtils.isGpsLocationAccessible(getActivity()) && !LocationUtils.isNetworkLocationAccessible(getActivity())))
            layout.setLocalizationVisibility(View.GONE);
        
        
        // Background download is switched off whenever notifications are off, so it can't appear
        // enabled without a subscription.
        if (!pushController.isSubscribedToNotifications(getActivity())) {
            pushController.allowDownloadInBackground(false);
        }
        
        // These setChecked calls run before the listener is attached at the end of this method, so
        // they reach no callback here.
        layout.setNotificationsToggleButtonValue(pushController.isSubscribedToNotifications(getActivity()));
        layout.setDownloadInBackgroundToggleButtonValue(pushController.isSubscribedToDownloadInBackground(getActivity()));
        layout.setLocalizationToggleButtonValue(pushController.isSubscribedToLocalizedNotifications(getActivity()));
        
        layout.setNotificationsLayoutListener(this);
        return layout;
    }
    
    @Override
    public void onNotificationsToggled(boolean isToggled) {
        // Turning notifications on subscribes every title id. Turning them off unsubscribes,
        // disallows background download and unchecks the download and localization toggles. The
        // listener is detached around those two setChecked calls, so onDownloadToggled and
        // onLocalizationToggled are not fired.
        if (isToggled) {
            pushController.subscribeToNotifications(titleIds);
        } else {
            pushController.unsubscribeToNotification();
            pushController.allowDownloadInBackground(false);
            layout.setNotificationsLayoutListener(null);
            layout.setDownloadInBackgroundToggleButtonValue(false);
            layout.setLocalizationToggleButtonValue(false);
            layout.setNotificationsLayoutListener(this);
        }
    }

    @Override
    public void onDownloadToggled(boolean isToggled) {
        // Download is only allowed when at least one title exists. Checking the notifications
        // toggle with the listener detached doesn't call onNotificationsToggled, so
        // subscribeToNotifications is called directly here when not yet subscribed.
        if (isToggled && !titleIds.isEmpty()) {
            if (!pushController.isSubscribedToNotifications(getActivity())) {
                pushController.subscribeToNotifications(titleIds);
            }
            pushController.allowDownloadInBackground(true);
            layout.setNotificationsLayoutListener(null);
            layout.setNotificationsToggleButtonValue(true);
            layout.setNotificationsLayoutListener(this);
        } else {
            // Reached when the toggle is turned off, and also when it is turned on while titleIds
            // is empty. Either way background download ends up disallowed.
            pushController.allowDownloadInBackground(false);
        }
    }
    
    @Override
    public void onLocalizationToggled(boolean isToggled) {
        if (isToggled) {
            // Without network location the user is asked to open device settings. Device location
            // is marked allowed before the answer comes. Declining or cancelling cancels
            // notification location, which withdraws device location, and unchecks the toggle.
            if (!LocationUtils.isNetworkLocationAccessible(getActivity())) {
                KioskKitController.getInstance(getActivity()).setDeviceLocationAllowed(true);
                DialogUtils.showSimpleQuestionDial(getActivity(), 0, getString(R.string.notifications),
                        getString(R.string.you_need_to_allow_location_in_your_device_preferences), getString(R.string.ok),
                        getString(R.string.cancel), new DialogUtils.SimpleQuestionListener() {

                            @Override
                            public void dialogResponse(boolean response, Object context) {
                                if (response) {
                                    startActivity(LocationUtils.getAndroidLocationSettingsIntent());
                                } else {
                                    declineLocalization();
                                }
                            }

                            @Override
                            public void dialogCancelled(Object context) {
                                declineLocalization();
                            }
                        });
            } else {
                // With network location available, the notification location is updated at once
                // and no dialog is shown.
                pushController.updateNotificationsLocation();
            }
        } else {
            // Turning the toggle off cancels the notification location.
            pushController.cancelNotificationsLocation();
        }
    }

    /**
     * Unchecks the toggle with the listener detached, so the uncheck doesn't re-enter
     * onLocalizationToggled(false) and cancel the location a second time.
     */
    private void declineLocalization() {
        pushController.cancelNotificationsLocation();
        layout.setNotificationsLayoutListener(null);
        layout.setLocalizationToggleButtonValue(false);
        layout.setNotificationsLayoutListener(this);
    }
}
