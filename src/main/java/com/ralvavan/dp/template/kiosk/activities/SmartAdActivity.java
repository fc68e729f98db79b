/*
 * Base activity that builds one Smart AdServer interstitial view when created, loads an ad into it
 * on request, and tears it down on destroy. Subclasses supply the response handler that
 * loadInterstitialAd passes to loadAd. They also supply three hooks that the callback installed in
 * initInterstitialView calls for the expanded, default and hidden states. loadInterstitialAd must
 * only run after onCreate, since it uses the view built there.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.utils.DeviceUtils;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import tr.bimeks.bihaber.R;

public abstract class SmartAdActivity extends Activity
{
	/**
	 * Created in onCreate and released in onDestroy; null before onCreate runs.
	 */
	private SASInterstitialView _interstitialView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		initInterstitialView();
	}

	private void initInterstitialView()
	{
		_interstitialView = new SASInterstitialView(this);
		
		SASRotatingImageLoader loader =  new SASRotatingImageLoader(this);
		loader.setBackgroundColor(Color.WHITE);
		_interstitialView.setLoaderView(loader);
		_interstitialView.setBackgroundColor(Color.WHITE);
		
		// The anonymous callback below turns the integer state into a call to one subclass hook;
		// any value other than 0, 1 or 2 matches no case and is ignored.
		_interstitialView.a(new SASAdView.b()
		{
			@Override
			public void a(SASAdView.c mraidState)
			{
				// MRAID state: 0 expanded, 1 default, 2 hidden
				switch (mraidState.a())
				{
				case 0:
					Log.i("Sample", "Interstitial MRAID state : EXPANDED");
					onSmartAdViewExapanded();
					break;
				case 1:
					Log.i("Sample", "Interstitial MRAID state : DEFAULT");
					onSmartAdViewDefault();
					break;
				case 2:
					Log.i("Sample", "Interstitial MRAID state : HIDDEN");
					onSmartAdViewHidden();
					break;
				}
				
			}
		});
	}

	protected void loadInterstitialAd()
	{
		try
		{
			/*
			 * Parameters definition.
			 */
			int siteId = Integer.parseInt(getString(R.string.afdptek_public_smartad_setting_phone_site_id));
			String pageId = getString(R.string.afdptek_public_smartad_setting_phone_page_id);
			int formatId = Integer.parseInt(getString(R.string.afdptek_public_smartad_setting_phone_format_id));
			String target = getString(R.string.afdptek_public_smartad_setting_phone_target);
			boolean isTransparent = true;

			// Phone ids are read first and replaced as a whole set for any non-phone device type,
			// so a tablet never mixes phone and tablet values.
			if (DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.PHONE)
			{
				siteId = Integer.parseInt(getString(R.string.afdptek_public_smartad_setting_tablet_site_id));
				pageId = getString(R.string.afdptek_public_smartad_setting_tablet_page_id);
				formatId = Integer.parseInt(getString(R.string.afdptek_public_smartad_setting_tablet_format_id));
				target = getString(R.string.afdptek_public_smartad_setting_tablet_target);
			}
			/*
			 * loading the interstitial ad.
			 */
			_interstitialView.loadAd(siteId, pageId, formatId, isTransparent, target, getAdResponseHandler());
		}
		catch (Exception e)
		{
			// A non-numeric site or format id makes Integer.parseInt throw above, so loadAd is not
			// reached and the response handler gets no callback.
			e.printStackTrace();
		}
	}

	/*
	 * ResponseHandler for the view.
	 */
	protected abstract SASAdView.AdResponseHandler getAdResponseHandler();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Relies on onCreate having set _interstitialView.
		_interstitialView.onDestroy();
	}
	
	protected abstract void onSmartAdViewDefault();
	
	protected abstract void onSmartAdViewExapanded();
	
	protected abstract void onSmartAdViewHidden();
}
