/*
 * Builds the TaskInfo shown in notifications for a pushed issue download. The icon comes from the
 * image cache entry for the issue's cover at 50dp with the shadow processor, falling back to the
 * launcher icon, and both notification taps return to LauncherActivity with the same tab extra.
 */
package com.ralvavan.dp.template.kiosk.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.ui.CoverUrlCache;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.widgets.AsyncImageView;

import tr.bimeks.bihaber.R;

public class IssueTaskInfoFactory extends TaskInfoPushFactory {

	/**
	 * Create an {@link TaskInfo} wich describe the pushed issue
	 * @param issue the pushed issue
	 * @param context the application context
	 */
	@Override
	public TaskInfo getTaskInfo(IssueKiosk issue, final Context context) {

		Point pointIconSize = new Point(Pixels.convertDipsToPixels(context, 50), Pixels.convertDipsToPixels(context, 50));
		String bitmapIdentifier = AsyncImageView.getBitmapIdentifier(
				CoverUrlCache.getInstance(context).getCoverUrl(issue, pointIconSize),
				CoverUrlCache.getInstance(context).buildCacheKey(issue, pointIconSize),
				CoverUrlCache.createShadowProcessor(context)
		);
		
		// The image cache may have no entry for this identifier; scaleIconBitmap then returns null
		// and the launcher icon is decoded and scaled instead.
		Bitmap iconBitmap = scaleIconBitmap(context, GDUtils.getImageCache(context).get(bitmapIdentifier));
		if (iconBitmap == null) {
			iconBitmap = scaleIconBitmap(context, BitmapFactory.decodeResource(context.getResources(), R.drawable.afdptek_ic_launcher));
		}
	    
		// Intents opened from the task notifications
	    Intent taskActivity = new Intent(context, LauncherActivity.class);
	    // CLEAR_TOP makes a tap clear any activities above an existing LauncherActivity in the
	    // task rather than stacking a new one on top.
	    taskActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    taskActivity.putExtra("extra_tab", 71);
	    Intent completedActivity = new Intent(context, LauncherActivity.class);
	    completedActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    completedActivity.putExtra("extra_tab", 71);
		
	    return new TaskInfo(
	            issue.getId(),
	            R.drawable.afdptek_ic_launcher,
	            iconBitmap,
	            null,
	            taskActivity,
	            completedActivity,
	            null,
	            context.getString(R.string.afdptek_notif_persistent_title),
	            issue.getName(), issue.getName(), context.getString(R.string.afdptek_notif_success_txt),
	            issue.getName(), context.getString(R.string.afdptek_notif_failed_txt),
	            issue.getName(), context.getString(R.string.afdptek_notif_failed_txt));
	}
	
	/**
	 * Scales to a 50dp width and keeps the aspect ratio, multiplying before the integer division;
	 * e.g. at 2x density a 400x600 bitmap becomes 100x150. Null input gives null so the caller can
	 * fall back.
	 */
	private static Bitmap scaleIconBitmap(Context context, Bitmap iconBitmap) {
		Bitmap ret;
		if (iconBitmap == null) {
			ret = null;
		} else {
			int iconSize = Pixels.convertDipsToPixels(context, 50);
			ret = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize * iconBitmap.getHeight() / iconBitmap.getWidth(), true);
		}
		return ret;
	}
}
