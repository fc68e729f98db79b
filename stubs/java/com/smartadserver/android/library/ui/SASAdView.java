package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the SmartAdServer SDK's ad view (members whose real names are not known keep the
 * obfuscated names the app calls). No ad server is reachable: every load reports that no ad could be loaded.
 */
public class SASAdView extends FrameLayout {

	/** MRAID state listener. */
	public interface b {
		void a(c state);
	}

	/** MRAID state event: 0 expanded, 1 default, 2 hidden. */
	public static class c {
		private final int mState;

		public c(int state) {
			mState = state;
		}

		public int a() {
			return mState;
		}
	}

	/** Ad response handler: load completed, or load failed. */
	public interface AdResponseHandler {
		void adLoadingCompleted(com.smartadserver.android.library.model.SASAdElement adInfo);

		void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context) {
		super(context);
	}

	public void setLoaderView(View loader) {
	}

	/** MRAID state listener: never called, as no ad loads. */
	public void a(b listener) {
	}

	/** Loads an ad; the answer (no ad) comes on the main thread. */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (handler != null) handler.adLoadingFailed(new Exception("No ad could be loaded"));
			}
		});
	}

	/** Releases the view. */
	public void onDestroy() {
	}
}
