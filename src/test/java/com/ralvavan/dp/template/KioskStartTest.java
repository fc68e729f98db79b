package com.ralvavan.dp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The start: launcher, splash, main tabs filled from the portal. */
public class KioskStartTest extends KioskTestCase {

	@Test
	public void launchShowsThePortalIssuesInTheStore() {
		android.widget.ViewSwitcher t = new android.widget.ViewSwitcher(app);
		android.view.View a = new android.view.View(app), b = new android.view.View(app);
		t.addView(a, 0); System.out.println("DBGX1 disp=" + t.getDisplayedChild() + " a=" + a.getVisibility());
		t.addView(b, 1); System.out.println("DBGX2 disp=" + t.getDisplayedChild() + " a=" + a.getVisibility() + " b=" + b.getVisibility());
		KioskMainTabActivity activity = startApp();
		final GridView grid = findOne(activity.getWindow().getDecorView(), GridView.class);
		android.widget.ViewSwitcher sw = (android.widget.ViewSwitcher) grid.getParent();
		System.out.println("DBG0 disp=" + sw.getDisplayedChild() + " gv=" + grid.getVisibility() + " pv=" + sw.getChildAt(1).getVisibility() + " mode=" + com.ralvavan.dp.template.kiosk.preferences.KioskPreferences.getInstance(app).getDisplayMode());
		run(3000);
		System.out.println("DBG avail=" + KioskIssueManager.getInstance(app).getAvailableIssues().size() + " all=" + KioskIssueManager.getInstance(app).hasIssues()
			+ " count=" + grid.getAdapter().getCount() + " w=" + grid.getWidth() + " h=" + grid.getHeight() + " children=" + grid.getChildCount() + " shown=" + grid.isShown() + " parentW=" + ((android.view.View)grid.getParent()).getWidth() + " vis=" + grid.getVisibility() + " disp=" + ((android.widget.ViewSwitcher)grid.getParent()).getDisplayedChild() + " pagerVis=" + ((android.widget.ViewSwitcher)grid.getParent()).getChildAt(1).getVisibility() + " anim=" + grid.getAnimation());
		runUntil(() -> find(grid, IssueGridCellView.class).size() > 0);
		List<String> texts = new ArrayList<String>();
		for (IssueGridCellView cell : find(grid, IssueGridCellView.class)) {
			for (TextView text : find(cell, TextView.class)) {
				if (text.isShown()) texts.add(text.getText().toString());
			}
		}
		System.out.println(texts + " avail=" + KioskIssueManager.getInstance(app).getAvailableIssues().size());
	}
}
