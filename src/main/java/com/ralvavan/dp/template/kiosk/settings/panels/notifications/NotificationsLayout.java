/*
 * Provides the view for the notifications settings panel: it inflates a layout holding three
 * ToggleButtons and two optional rows. Each toggle's checked changes go to one
 * NotificationsListener, but only while a listener is set. The public setters change checked state
 * and row visibility from code. Because setChecked also fires the checked-change listener, callers
 * set the listener to null around changes they don't want reported.
 */
package com.ralvavan.dp.template.kiosk.settings.panels.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import com.ralvavan.dp.template.kiosk.common.KioskDrawables;

import tr.bimeks.bihaber.R;

public class NotificationsLayout extends LinearLayout {
    
    private ToggleButton notificationsToggle;
    private ToggleButton downloadToggle;
    private ToggleButton localizationToggle;
    private TableRow downloadRow;
    private TableRow localizationRow;

    /**
     * Null until setNotificationsLayoutListener is called. Toggle changes made while it is null
     * are dropped, not queued.
     */
    private NotificationsListener listener;
    
    public interface NotificationsListener {
        public void onNotificationsToggled(boolean isToggled);
        public void onDownloadToggled(boolean isToggled);
        public void onLocalizationToggled(boolean isToggled);
    }
    
    /**
     * Views are inflated and looked up in the constructor, so every setter can be used right after
     * construction.
     */
    public NotificationsLayout(Context context) {
        super(context);
        initViews();
    }
    
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById on this view finds the toggles and rows.
        inflater.inflate(R.layout.settings_notifications_layout, this, true);
        
        notificationsToggle = (ToggleButton) findViewById(R.id.settings_notifications_settings_allow_notifications_togglebutton);
        notificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null)
					listener.onNotificationsToggled(isChecked);
			}
		});
        // Each toggle gets its own drawable from a separate createToggleDrawable call.
        notificationsToggle.setBackground(KioskDrawables.createToggleDrawable(getContext()));
        
        downloadToggle = (ToggleButton) findViewById(R.id.settings_notifications_settings_allow_download_togglebutton);
        downloadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null)
					listener.onDownloadToggled(isChecked);
			}
		});
        downloadToggle.setBackground(KioskDrawables.createToggleDrawable(getContext()));
        
        localizationToggle = (ToggleButton) findViewById(R.id.settings_notifications_settings_allow_localization_togglebutton);
        localizationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null)
					listener.onLocalizationToggled(isChecked);
			}
		});
        localizationToggle.setBackground(KioskDrawables.createToggleDrawable(getContext()));
        
        downloadRow = (TableRow) findViewById(R.id.afdptek_settings_notifications_layout_download_tablerow);
        localizationRow = (TableRow) findViewById(R.id.afdptek_settings_notifications_layout_localization_tablerow);
    }
    
    /**
     * Passing null suspends all three callbacks until a listener is set again.
     */
    public void setNotificationsLayoutListener(NotificationsListener listener) {
        this.listener = listener;
    }
    
    public void setDownloadVisibility(int visibility) {
        downloadRow.setVisibility(visibility);
    }
    
    public void setLocalizationVisibility(int visibility) {
        localizationRow.setVisibility(visibility);
    }
    
    /**
     * CompoundButton.setChecked notifies the checked-change listener only when the value actually
     * changes. Setting the current value produces no callback.
     */
    public void setNotificationsToggleButtonValue(boolean value) {
        notificationsToggle.setChecked(value);
    }
    
    public void setDownloadInBackgroundToggleButtonValue(boolean value) {
        downloadToggle.setChecked(value);
    }
    
    public void setLocalizationToggleButtonValue(boolean value) {
        localizationToggle.setChecked(value);
    }
}
