/*
 * After the parent tool saves the clipped bitmap, records a clip in the clipping browser when the
 * file-save button was used, then closes the activity.
 */
package com.ralvavan.dp.template.kiosk.clipping;

import android.graphics.Bitmap;

import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserController;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingMenuBarLayout;

import java.io.File;

public class KioskClippingActivity extends ClippingToolActivity {
	
	@Override
	protected File saveBitmap(File originalBitmapFile, Bitmap clippedBitmap, ClippingMenuBarLayout.DefaultButtonType typeSave) {
		File clipFile = super.saveBitmap(originalBitmapFile, clippedBitmap, typeSave);		
		
		// The controller is looked up from the parent directory of the clipping output file on
		// every save, though it is only used for the file-save type.
		ClippingBrowserController controller = ClippingBrowserController.getControlerFormPath(this, ClippingToolActivity.getOutputClippingMediaFile(this).getParent());
			
		if (typeSave == ClippingMenuBarLayout.DefaultButtonType.TYPE_SAVE_FILE) {
	     	controller.createClip(originalBitmapFile, clippedBitmap, _target.getAVEDocument().getTitleId(),
	     			_target.getAVEDocument().getIssueId(), _target.getCurrentArticleIndex(),
	     			_target.getCurrentPageIndex(), _target.getCurrentLayoutContainer().getCurrentPageIndexInSpread());
		}
		
		finish();
		return clipFile;
	}
}
