/*
 * Splash screen that waits until the kiosk has issues and, when ads are enabled, until a Smart
 * AdServer interstitial has loaded and been shown or has failed. It then opens either the main tab
 * activity or the forced login activity. Start attempts go through checkCanStart, which is reached
 * by the delayed _checkRunnable, kiosk content events, the ad callbacks and the hidden-ad hook.
 * forceStart clears the event listener and any pending check so the next activity is launched
 * once, and kiosk error dialogs call forceStart from their button.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.common.AppConfig;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.StoreActionHandler;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.Map;

import tr.bimeks.bihaber.R;

public class SplashscreenActivity extends SmartAdActivity implements KioskIssueManager.KioskEventListener
{
	/**
	 * Not final: each DemoEnable error multiplies it by four, and being static the larger value
	 * stays for later splash instances in the same process.
	 */
	private static long START_DELAY = 1500;
	private static final long START_DELAY_SMART_AD = 1000;
	/**
	 * Time a loaded ad stays on screen before the start check runs, unless the ad is hidden
	 * sooner.
	 */
	private static final long SMART_AD_DURATION = 8000;

	private Runnable _checkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			checkCanStart();
		}
	};

	private long _startTime;
	private Handler _handler;
	private KioskIssueManager _kioskController;
	/**
	 * True only when the kiosk had no issues at creation; the event listener is registered only in
	 * that case, and error messages then get the extra not-run line.
	 */
	private boolean _isFirstDBInitialized;
	/**
	 * LOADING blocks checkCanStart; the other three states let it go on to the issue and timing
	 * tests.
	 */
	private SmartAdLoadState _smartAdLoadState;
	
	private enum SmartAdLoadState{
		LOADING,
		LOADED,
		FAILED,
		DISABLE // Disabled in the build
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_handler = SafeHandler.getInstance().createHandler();
		_startTime = System.currentTimeMillis();
		_isFirstDBInitialized = false;
		String loadSmartAdPref = getString(R.string.afdptek_public_smartad_enable);
		// Only the exact string "true" enables ads; any other text marks them disabled for this
		// build.
		if(loadSmartAdPref.equals("true")){
			_smartAdLoadState = SmartAdLoadState.LOADING;
		}else{
			_smartAdLoadState = SmartAdLoadState.DISABLE;
		}

		buildUI();

		_kioskController = KioskIssueManager.getInstance(this);
		if (!_kioskController.hasIssues())
		{
			_isFirstDBInitialized = true;
			_kioskController.setEventListener(this);
		}

		if (getString(R.string.afdptek_public_stat_type) != null)
		{
			_kioskController.addListener2(new StoreActionHandler(this));
		}

		// If the kit is not yet initialized, the splash timers start from its initialized callback
		// whatever its success flag; otherwise the kiosk is connected and the timers start at
		// once.
		if (!_kioskController.isKitInitialized())
		{
			_kioskController.setInitializedListener(new OnKioskKitInitializedListener()
			{
				@Override
				public void onKioskKitInitialized(boolean succesfulInitialisation)
				{
					startSplashscreen();
				}
			});
		}
		else
		{
			_kioskController.connectKiosk();
			startSplashscreen();
		}
	}
	
	private void startSplashscreen(){
		if(!isFinishing()){
			// With ads on, no check is posted here; the ad response handler or the hidden hook
			// starts it once the ad loads or fails.
			if(getString(R.string.afdptek_public_smartad_enable).equals("true")){
				_handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						loadInterstitialAd();
					}
				}, START_DELAY_SMART_AD);
			}else{
				startCheckDelayed(START_DELAY);
			}
		}
	}

	protected void buildUI()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.splashscreen_layout, null, false);

		View loginLayout = view.findViewById(R.id.splashscreen_layout_login_linearlayout);
		View forcedLayout = view.findViewById(R.id.splashscreen_layout_remember_me_layout);
		
		boolean isLinked = KioskKitController.getInstance(this).isLinked();
		boolean isPopupForced = AppConfig.isLoginPopupForced(this);
		boolean isPopupSuggested = AppConfig.isLoginPopupSuggested(this);
		
		boolean showRememberMeCheckBox  = Boolean.valueOf(getString(R.string.afdptek_public_login_remember_me_checkbox_enable));
		
		// The login layout is hidden when forced or suggested popup mode is set and the account is
		// not linked.
		if(!isLinked && (isPopupForced || isPopupSuggested))
		{
			loginLayout.setVisibility(View.INVISIBLE);
		}
		
		if(showRememberMeCheckBox)
		{
			forcedLayout.setVisibility(View.VISIBLE);
		}

		setContentView(view);
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		buildUI();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void readerShouldStart(IssueKiosk issue)
	{

	}

	@Override
	public void readerShouldStart(IssueKiosk issue, Map<String, Object> parameters)
	{

	}

	@Override
	public void shouldDisplayIssue(IssueKiosk issue)
	{

	}

	private boolean checkCanStart()
	{
		// Example with ads disabled, issues present and START_DELAY 1500: a call 1200 ms after
		// onCreate returns false, one at 1600 ms starts the app. With ads LOADED or FAILED the
		// elapsed time is ignored. When there are no issues nothing is reposted, so a later
		// content event or handler post has to retry.
		if(!isFinishing() && ((_smartAdLoadState == SmartAdLoadState.LOADED) ||
			(_smartAdLoadState == SmartAdLoadState.FAILED) ||
			(_smartAdLoadState == SmartAdLoadState.DISABLE)))
		{
			long currentTime = System.currentTimeMillis();
			long duration = currentTime - _startTime;
			if (_kioskController.hasIssues())
			{
				if ( ( duration > START_DELAY ) || _smartAdLoadState != SmartAdLoadState.DISABLE )
				{
					forceStart();
					return true;
				}
			}
		}
		return false;
	}

	private void forceStart()
	{
		// Detaching the listener and removing the pending check first keeps a later content event
		// or timer from launching a second activity.
		_kioskController.setEventListener(null);
		removeStartCheck();

		startMainActivity();
	}

	private void startMainActivity()
	{
		boolean popupBehaviour = AppConfig.isLoginPopupForced(this);
		boolean suggestedPopup = AppConfig.isLoginPopupSuggested(this);
		
		Intent i = null;
		
		// Forced or suggested popup mode sends an unlinked user to the forced login activity;
		// linked users and every other mode go to the main tabs.
		if (popupBehaviour || suggestedPopup)
		{
			if(_kioskController.isLinked())
			{
				i = new Intent(this, KioskMainTabActivity.class);
			}
			else
			{
				i = new Intent(this, KioskForcedLoginActivity.class);
			}
		}
		else
		{
			i = new Intent(this,KioskMainTabActivity.class);
		}
		
		startActivity(i);
		
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	private void showDialogError(String message, Runnable run)
	{
		if (!isFinishing())
		{
			DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert,
					getString(R.string.afdpreaderengine_dialog_title_error), message,
					run);
		}
	}

	/***************************************************************************************
	 * 
	 * Kiosk EventListener
	 * 
	 **************************************************************************************/
	@Override
	public void onKioskContentChanged()
	{
		checkCanStart();
	}

	@Override
	public void onErrorKioskKitHappened(ConnectionError error)
	{
		String message = error.getMessage();
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				forceStart();
			}
		};

		// An offline device or a server error on a kiosk that started empty gets the extra notice
		// appended after a blank line.
		if (_isFirstDBInitialized)
		{
			if (!Internet.checkInternetConnection(this)
					|| error.getType() == ConnectionError.ConnectionErrorType.ServerError)
			{
				message += "\n\n" + getString(R.string.afdptek_dialog_alert_app_not_run);
			}
		}
		
		if (error.getType() == ConnectionError.ConnectionErrorType.DemoEnable)
		{
			// 1500 becomes 6000 on the first such error and 24000 on a second.
			START_DELAY = START_DELAY * 4;
		}

		showDialogError(message, run);
	}

	public void onErrorHappened(String message)
	{
		Runnable run = new Runnable()
		{
			@Override
			public void run()
			{
				forceStart();
			}
		};

		showDialogError(message, run);

	}

	/***************************************************************************************
	 * 
	 * Back handling
	 * 
	 **************************************************************************************/

	@Override
	public void onBackPressed()
	{
		_kioskController.setEventListener(null);
		removeStartCheck();
		super.onBackPressed();
	}

	/***************************************************************************************
	 * 
	 * Delayed start management
	 * 
	 **************************************************************************************/

	public void startCheckImmediately()
	{
		_handler.removeCallbacks(_checkRunnable);
		// Runs the check synchronously on the calling thread after cancelling any pending post.
		_checkRunnable.run();
	}

	public void startCheckDelayed(long millis)
	{
		_handler.removeCallbacks(_checkRunnable);
		_handler.postDelayed(_checkRunnable, millis);
	}

	public void removeStartCheck()
	{
		_handler.removeCallbacks(_checkRunnable);
	}

	@Override
	protected SASAdView.AdResponseHandler getAdResponseHandler()
	{
		return new SASAdView.AdResponseHandler()
		{
			@Override
			public void adLoadingCompleted(com.smartadserver.android.library.model.SASAdElement adInfo)
			{
				Log.i("Sample", "Interstitial loading completed");
				_smartAdLoadState = SmartAdLoadState.LOADED;
				// The app starts SMART_AD_DURATION after load unless onSmartAdViewHidden triggers
				// the check earlier.
				startCheckDelayed(SMART_AD_DURATION);
			}

			@Override
			public void adLoadingFailed(Exception e)
			{
				Log.i("Sample", "Interstitial loading failed: " + e.getMessage());
				_smartAdLoadState = SmartAdLoadState.FAILED;
				// A failed ad must not hold up the start, so the check runs now.
				startCheckImmediately();
			}
		};
	}

	@Override
	protected void onSmartAdViewDefault()
	{
		Log.i("Sample", "onSmartAdViewDefault");
	}

	@Override
	protected void onSmartAdViewExapanded()
	{
		Log.i("Sample", "onSmartAdViewExapanded");
	}

	@Override
	protected void onSmartAdViewHidden()
	{
		// Closing the ad cuts the remaining display wait short and checks at once.
		startCheckImmediately();
	}
}
