/*
 * Pages switch by cross-fade rather than by scrolling. fadeToIndexWithDuration builds a snapshot
 * of the current page as an extra child, pinned by onLayout over the visible area. It then jumps
 * to the target index underneath and fades the snapshot out with an AlphaAnimation whose listener
 * is this pager. The fields _tempView, _fadeAnimation and _fading hold one fade at a time.
 * onAnimationEnd detaches and releases the snapshot, clears the flag and notifies the optional
 * FadeListener.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.imagescollection.ImagesCollectionItem;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.widgets.KenBurnsImageView;

public class PagerDiaporama extends Pager implements
		android.view.animation.Animation.AnimationListener {

	public interface FadeListener {
		public void onFadeStart();

		public void onFadeEnd();
	}

	private AlphaAnimation _fadeAnimation;
	private View _tempView;
	private boolean _fading;
	private FadeListener _fadeListener;

	public PagerDiaporama(Context context, AVEDocument.NavigationModeType modeType) {
		super(context, modeType);
		// Switches off the inherited _monitorScroll flag for this pager.
		_monitorScroll = false;
	}

	@Override
	public void setAdapter(BaseAdapter adapter,
			boolean resetCurrentPosition) {
		super.setAdapter(adapter, resetCurrentPosition);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = this.getChildAt(i);

			// Only the fade snapshot is moved after the base layout, to the current horizontal
			// scroll offset so it covers the visible page. With scrollX 2048 and a measured width
			// of 1024 it spans 2048 to 3072.
			if (v == _tempView) {
				int w = v.getMeasuredWidth();
				int h = v.getMeasuredHeight();

				v.layout(this.getScrollX(), 0, w + this.getScrollX(), h);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@SuppressLint("NewApi")
	public void fadeToIndexWithDuration(int index, long fadeTime) {
		// Fading to the index already shown does nothing: no snapshot is made and no listener is
		// called.
		if (_currentScreen == index)
			return;

		// A fade still in progress is cancelled, and its snapshot is detached and released before
		// a new one is built, so at most one snapshot child exists.
		if (_fadeAnimation != null)
			_fadeAnimation.cancel();
		if (_tempView != null) {
			if (_tempView.getParent() != null)
				((ViewGroup) _tempView.getParent()).removeView(_tempView);
			((StatefulComponent) _tempView).release();
			_tempView = null;
		}

		// Hide the current layout page
		View currentLayoutView = (View) (getCurrentLayoutPager());
		currentLayoutView.setVisibility(View.INVISIBLE);

		// Set the current visible image as temp view
		_tempView = _adapter.getView(_currentScreen, null, this);
		_tempView
				.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
		_tempView.setBackgroundColor(Color.TRANSPARENT);

		// Added as an extra child; onLayout pins it at the current scroll offset.
		addView(_tempView);

		/***************************************************************************************************************
		 * Continue the kenburns animation of the current ImagesCollectionItem
		 * on _tempView
		 */
		if (getItemView(_currentScreen) instanceof ImagesCollectionItem) {
			KenBurnsImageView kbiv = ((ImagesCollectionItem) getItemView(_currentScreen))
					.getKenBurnsImageView();
			if (kbiv != null) {
				kbiv.stopAnimationWithCurrent();
				((ImagesCollectionItem) _tempView).getLEImage().setAnimationEnabled(false);
				((ImagesCollectionItem) _tempView)
						.setStartKenburnsFrame(kbiv.getCurrentFrame());
			}
		}

		if (_tempView instanceof ImagesCollectionItem)
			((ImagesCollectionItem) _tempView).setAnimationEnabled(false);
		((StatefulComponent) _tempView).onScrollPermit(SwipeDirection.RIGHT);

		/***************************************************************************************************************
		 * RELOAD THE CURRENT VIEW
		 */
		_tempView.setTag("ViewTemp");
		// Beneath the snapshot, the real pages are reloaded and loaded around the target, then
		// laid out. The pager jumps to the target without animation (false), the page is started
		// and screen-change listeners get the new index.
		reloadPages();
		((View) getCurrentLayoutPager()).setVisibility(View.VISIBLE);
		loadPagesAround(index);
		layoutPages();
		setCurrentScreen(index, false);
		startCurrentPage();
		refreshPages();
		notifyScreenChanged(null, _currentScreen);

		// Alpha runs from 1 to 0 over fadeTime. fillAfter keeps the snapshot transparent until
		// onAnimationEnd removes it.
		_fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		_fadeAnimation.setDuration(fadeTime);
		_fadeAnimation.setFillAfter(true);
		_fadeAnimation.setAnimationListener(this);

		// Keeps the snapshot's own alpha property opaque on API 11 and up, so only the animation
		// drives the fade.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			_tempView.setAlpha(1.0f);

		_fading = true;
		_tempView.startAnimation(_fadeAnimation);
	}

	public void fadeToIndex(int index) {
		// Default fade length of 375 ms.
		fadeToIndexWithDuration(index, 375);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// The identity check limits fade callbacks to this pager's current fade animation.
		if (_fadeAnimation == animation) {
			notifyFadeStart(animation);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (_fadeAnimation == animation) {
			// Cleared before notifying, so a listener reading isFading in onFadeEnd sees false.
			_fading = false;

			if (((ViewGroup) _tempView.getParent()) != null)
				((ViewGroup) _tempView.getParent()).removeView(_tempView);

			((StatefulComponent) _tempView).release();

			_tempView = null;

			notifyFadeEnd(animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Holds a single listener, replaced on each call; null silences notifications.
	 */
	public void setFadeAnimationChangeIndexListener(FadeListener listener) {
		_fadeListener = listener;
	}

	public void notifyFadeStart(Animation animation) {
		if (_fadeListener != null)
			_fadeListener.onFadeStart();
	}

	public void notifyFadeEnd(Animation animation) {
		if (_fadeListener != null)
			_fadeListener.onFadeEnd();
	}

	/**
	 * True from the start of a fade until its animation ends.
	 */
	public boolean isFading() {
		return _fading;
	}
}
