package tr.bimeks.bihaber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.LauncherActivity;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app as its users do, under Robolectric (its host here): LauncherActivity, then each
 * activity the app starts, while the main looper runs in real time for app.runSeconds (30 by
 * default). Prints each activity and dialog shown with the texts on its screen and saves a PNG of
 * it in target/screens/. With app.read set to an issue id it then acts as a user reading that
 * issue: obtains it in the store, waits for its download, and opens it from the library. Needs the
 * portal stand-in on 127.0.0.1:8077 (README). Not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RealViewAnimatorShadow.class)
public class AppRunner {

	private static final long STEP_MILLIS = 100;

	private final File screens = new File(System.getProperty("app.screens", "target/screens"));
	private int shots;
	private String readIssue = System.getProperty("app.read");
	private boolean obtained;

	@Test
	public void run() throws Exception {
		screens.mkdirs();
		// The host's shared storage is there, with room, as on a device.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + Long.getLong("app.runSeconds", 30) * 1000;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class);
		ActivityController<? extends Activity> current = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		Set<Dialog> dialogs = new HashSet<Dialog>();
		long last = System.currentTimeMillis(), clock = SystemClock.uptimeMillis(), ahead = 0;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(STEP_MILLIS);
			// The looper runs at the pace of real time, as the app compares its delays with real
			// time. Robolectric runs an animation to its end at once, moving its clock on: the
			// looper then idles without moving the clock until real time has caught up.
			long real = System.currentTimeMillis() - last;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, real - ahead)));
			ahead = Math.max(0, ahead + SystemClock.uptimeMillis() - clock - real);
			read(current.get());
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				Activity left = current.get();
				if (left.isFinishing()) {
					// It handed on at once (LauncherActivity), with no screen of its own.
					System.out.println("[" + left.getClass().getSimpleName() + "] started " + next.getComponent().getShortClassName());
				} else {
					show(left.getClass().getSimpleName(), left.getWindow().getDecorView());
				}
				ActivityInfo info = app.getPackageManager().getActivityInfo(left.getComponentName(), 0);
				if ((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0) left.finish();
				current.pause().stop();
				if (left.isFinishing()) current.destroy();
				current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			}
			for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
				if (dialog.isShowing() && dialogs.add(dialog)) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
					show("Dialog", dialog.getWindow().getDecorView());
				}
			}
			// The time taken by starting an activity or drawing a screen is not run on the clock.
			last = System.currentTimeMillis();
			clock = SystemClock.uptimeMillis();
		}
		show(current.get().getClass().getSimpleName(), current.get().getWindow().getDecorView());
	}

	/** One step of reading app.read: tap its obtain button, then the library tab and its read button. */
	private void read(Activity activity) {
		if (readIssue == null || !(activity instanceof KioskMainTabActivity)) {
			return;
		}
		com.ralvavan.dp.kioskwidgets.model.IssueKiosk issue = KioskIssueManager.getInstance(activity).findIssue(readIssue);
		if (issue == null) {
			return;
		}
		View root = activity.getWindow().getDecorView();
		if (issue.isDownloaded()) {
			List<TextView> texts = new ArrayList<TextView>();
			collect(root, TextView.class, texts);
			for (TextView text : texts) {
				if (text.isShown() && !text.isSelected() && text.getText().toString().equals(activity.getString(R.string.library))) {
					text.performClick();
				}
			}
		}
		List<GridView> grids = new ArrayList<GridView>();
		collect(root, GridView.class, grids);
		for (GridView grid : grids) {
			for (int i = 0; grid.isShown() && i < grid.getAdapter().getCount(); i++) {
				if (((com.ralvavan.dp.kioskkit.model.Issue) grid.getAdapter().getItem(i)).getId().equals(readIssue)) {
					grid.setSelection(i);
				}
			}
		}
		List<IssueGridCellView> cells = new ArrayList<IssueGridCellView>();
		collect(root, IssueGridCellView.class, cells);
		for (IssueGridCellView cell : cells) {
			if (cell.getIssue() != null && cell.getIssue().getId().equals(readIssue)) {
				View button = cell.findViewById(issue.isDownloaded() ? R.id.AF_issueReadButton : R.id.AF_issueBuyButton);
				if (button.isShown() && button.isEnabled() && (issue.isDownloaded() || !obtained)) {
					System.out.println("[read] taps " + (issue.isDownloaded() ? "read" : "obtain") + " on " + readIssue);
					button.performClick();
					obtained = true;
					readIssue = issue.isDownloaded() ? null : readIssue;
				}
			}
		}
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	/** Prints the texts shown in the view tree and saves it as a PNG. */
	private void show(String name, View root) throws Exception {
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		shots++;
		System.out.println("[screen " + shots + "] " + name + ": " + texts);
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(screens, String.format("%02d-%s.png", shots, name));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  saved " + file);
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
