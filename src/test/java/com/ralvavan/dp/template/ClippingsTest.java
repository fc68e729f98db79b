/*
 * End-to-end tests of clippings in the kiosk app, driven through KioskTestCase helpers such as
 * startApp, tap, run, runUntil, find and findOne. A clip is a JPEG under the controller's default
 * clipping path. It is written either by the reader's clipping tool, reached through openTool, or
 * directly by saveClip. Tests then see clips in the browser on the main screen's third tab,
 * organise them into folders, rename, delete, reopen and share them, and check both the views and
 * the files on disk. Controllers are cached per path in a static map, so each test first clears
 * that map and deletes the clipping folder.
 */
package com.ralvavan.dp.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserController;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserLayout;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingClip;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingDirectory;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingFileItem;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingGridLayout;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingMenuBarLayout;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.clipping.KioskClippingActivity;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.events.DispatchListenersManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.bimeks.bihaber.R;

/** Clippings: cut and save, the browser in the main tabs, folders, keeping, opening and sharing a clip. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClippingsTest extends KioskTestCase {

	/**
	 * Every clip and folder made by these tests lands under this directory.
	 */
	private final File root = new File(ClippingBrowserController.DEFAULT_CLIPPING_PATH);

	/**
	 * Runs before each test, so no test sees another's files or a controller built over an old
	 * listing.
	 */
	@Before
	public void dropClips() throws Exception {
		// the clips and controllers another test left in the shared class loader
		ClippingBrowserController._browserControlerByPath.clear();
		// Removing the whole tree also removes the folders made by organise; a missing directory
		// is skipped without error.
		FileUtils.deleteDirectory(root);
	}

	/** A clip of a 200x100 page region of gundem-001, filed as the clipping tool files it. */
	private File saveClip(String name) throws Exception {
		// A solid red 200x100 image stands for the cut region.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(root, name + ".jpg");
		// The directory is created here because dropClips deleted it.
		root.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Written as JPEG at quality 90 to <name>.jpg, the name the browser shows for the
			// clip.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Registers the written file with the controller for the default path, along with the
		// bitmap, the title and issue ids, and three numbers.
		ClippingBrowserController.getControlerFormPath(app).createClip(file, bitmap, "bihaber-gundem", "gundem-001", 1, 0, 1);
		return file;
	}

	/** Taps the clippings tab; returns its main grid. */
	private ClippingGridLayout showClippings() {
		List<KioskActionTab> tabs = find(main.get().getWindow().getDecorView(), KioskActionTab.class);
		// Index 2 is the third tab; run(100) gives the browser time to show before the grids are
		// read.
		tabs.get(2).performClick();
		run(100);
		return grids().get(0);
	}

	/** The main grid and the folder grid of the browser shown. */
	private List<ClippingGridLayout> grids() {
		// Searches only inside the browser layout, so other grids on the screen are not counted.
		return find(findOne(main.get().getWindow().getDecorView(), ClippingBrowserLayout.class), ClippingGridLayout.class);
	}

	/** The cell of that name in the grid. */
	private ClippingFileItem item(ClippingGridLayout grid, final String name) {
		// A one-element array, because the lambda can only capture effectively final locals. The
		// scan repeats until a cell's name field shows the name; if two cells match, the last one
		// scanned wins.
		final ClippingFileItem[] found = {null};
		runUntil(() -> {
			for (ClippingFileItem item : find(grid, ClippingFileItem.class)) {
				if (findOne(item, EditText.class).getText().toString().equals(name)) {
					found[0] = item;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** In the browser: a new folder "Spor", clip c1 moved into it and renamed "gol" there. */
	private ClippingDirectory organise(ClippingGridLayout grid) {
		// createFolder opens a name dialog; the typed name is confirmed by answering yes.
		grid.createFolder();
		findOne(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Spor");
		answerDialog(true);
		final ClippingDirectory main = ClippingBrowserController.getControlerFormPath(app).getMainDirectory();
		// Folder creation is not awaited by the dialog answer, so this waits until the main
		// directory lists the folder.
		runUntil(() -> !main.getDirectories().isEmpty());
		final ClippingDirectory folder = main.getDirectories().get(0);
		// the move dialog lists the folders; c1 comes after the folder
		grid.moveFileToDirectory(Arrays.asList("Spor"), Arrays.asList(folder), Arrays.asList(1));
		// Picking row 0 of the move dialog's list chooses the only folder, Spor.
		shadowOf(findOne(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(0);
		// Waits until the file has left the main directory on disk and arrived in the folder.
		runUntil(() -> new File(folder.getFilePath(), "c1.jpg").exists() && !new File(root, "c1.jpg").exists());
		GridView cells = findOne(grid, GridView.class);
		// Cell 0 is the folder; tapping it opens it in the second grid, where c1 is renamed.
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		rename(item(grids().get(1), "c1"), "gol");
		return folder;
	}

	/** Renames the cell as a tap on its name, a new name and Back do. */
	private static void rename(ClippingFileItem item, String to) {
		EditText name = findOne(item, EditText.class);
		name.performClick();
		name.setText(to);
		// Calling onFocusChange with false directly commits the typed name, the same way losing
		// focus on Back does.
		item.onFocusChange(name, false);
	}

	/** Starts the app with gundem-001 downloaded. */
	private void startWithIssue() {
		startApp();
		// The buy button starts the download; the wait ends only once the issue reports itself
		// downloaded.
		tap("gundem-001", R.id.AF_issueBuyButton);
		runUntil(() -> issue("gundem-001").isDownloaded());
	}

	/** Opens gundem-001 in the reader, taps its clipping item and shows the tool it starts. */
	private ClippingToolActivity openTool() {
		startWithIssue();
		// The read button only shows once the download has finished.
		runUntil(() -> cell("gundem-001").findViewById(R.id.AF_issueReadButton).isShown());
		tap("gundem-001", R.id.AF_issueReadButton);
		// The reader is built from the intent the read tap started.
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, nextStarted(ReaderActivity.class)).setup().get();
		final List<TextView> cut = new ArrayList<TextView>();
		// Polls until the reader shows a view labelled Kes, the item that starts the clipping
		// tool.
		runUntil(() -> {
			for (TextView view : find(reader.getWindow().getDecorView(), TextView.class)) {
				if ("Kes".contentEquals(view.getText())) {
					cut.add(view);
				}
			}
			return !cut.isEmpty();
		});
		run(500); // laid out: the page has its size
		cut.get(0).performClick();
		final Intent[] started = {null};
		// The assignment inside the condition keeps the first started intent once it appears.
		runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(ClippingToolActivity.ACTION_CLIPPING, started[0].getAction());
		// The tool is built as KioskClippingActivity from that intent.
		return Robolectric.buildActivity(KioskClippingActivity.class, started[0]).setup().get();
	}

	@Test
	public void aRegionCutInTheReaderIsSavedAsAClip() throws Exception {
		ClippingToolActivity tool = openTool();
		// The first menu bar button saves the cut, and the tool then finishes.
		findOne(tool.getWindow().getDecorView(), ClippingMenuBarLayout.class).getChildAt(0).performClick();
		runUntil(tool::isFinishing);
		// With an empty folder before the test, the only file in the main directory is the saved
		// clip.
		ClippingClip clip = (ClippingClip) ClippingBrowserController.getControlerFormPath(app).getMainDirectory().getFiles().get(0);
		assertEquals(Arrays.asList("bihaber-gundem", "gundem-001"), Arrays.asList(clip.getTitleId(), clip.getIssueId()));
		// the region first framed: the middle half of the page
		Bitmap page = BitmapFactory.decodeFile(tool.getIntent().getStringExtra(ClippingToolActivity.EXTRA_PAGE_BITMAP_PATH));
		// Half the page bitmap's width, within 1 px to allow for rounding.
		assertEquals(page.getWidth() / 2, BitmapFactory.decodeFile(clip.getFilePath()).getWidth(), 1);
		assertTrue(new File(clip.getThumbnailPath()).exists());
	}

	@Test
	public void aSavedClipShowsInTheBrowserWithItsThumbnail() throws Exception {
		startApp();
		saveClip("c1");
		final ImageView image = find(item(showClippings(), "c1"), ImageView.class).get(0);
		runUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		// The thumbnail is 100 wide, half the 200 px clip.
		assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aTileHoldsItsThumbnailNameAndDate() throws Exception {
		startApp();
		saveClip("c1");
		ClippingFileItem item = item(showClippings(), "c1");
		run(100);
		for (int i = 0; i < 3; i++) {
			// The first three children, thumbnail, name and date, must lie within the tile's
			// height.
			assertTrue(item.getChildAt(i).getTop() >= 0 && item.getChildAt(i).getBottom() <= item.getHeight());
		}
		// the name's text is drawn inside its field
		EditText name = findOne(item, EditText.class);
		// The line's left edge minus the horizontal scroll gives where the text starts in the
		// field's own coordinates.
		float left = name.getLayout().getLineLeft(0) - name.getScrollX();
		assertTrue(left >= 0 && left < name.getWidth());
	}

	@Test
	public void clipsAreFiledInFoldersRenamedAndDeleted() throws Exception {
		startApp();
		saveClip("c1");
		ClippingGridLayout grid = showClippings();
		ClippingDirectory folder = organise(grid);
		assertTrue(new File(folder.getFilePath(), "gol.jpg").exists());
		assertEquals("gol", folder.getFiles().get(0).getFileName());
		// Back leaves the folder grid, so the next deletion acts on the main grid.
		main.get().onBackPressed();
		// Position 0 is the folder, so deleting it removes its directory together with gol.jpg.
		grid.deleteClippingFilesPosition(Arrays.asList(0));
		assertFalse(new File(folder.getFilePath()).exists());
		// c1 had been moved into the folder, so nothing remains in the main directory.
		assertTrue(ClippingBrowserController.getControlerFormPath(app).getMainDirectory().getFiles().isEmpty());
	}

	@Test
	public void aClipMovedOntoAClipOfTheSameNameLeavesBoth() throws Exception {
		startApp();
		saveClip("c1");
		saveClip("c2");
		ClippingGridLayout grid = showClippings();
		ClippingDirectory folder = organise(grid);
		main.get().onBackPressed();
		// c2 now has the same name as the clip already in the folder, and it is moved there next.
		rename(item(grid, "c2"), "gol");
		grid.moveFileToDirectory(Arrays.asList("Spor"), Arrays.asList(folder), Arrays.asList(1));
		shadowOf(findOne(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(0);
		run(300);
		// the clip shows again in the main grid, beside the folder
		runUntil(() -> find(grid, ClippingFileItem.class).size() == 2);
		assertTrue(new File(root, "gol.jpg").exists());
		// The folder still holds only its own gol clip, and root keeps the other one.
		assertEquals(1, folder.getFiles().size());
	}

	@Test
	public void clipsAndFoldersAreAsLeftAfterARestart() throws Exception {
		startApp();
		saveClip("c1");
		saveClip("c2");
		ClippingGridLayout grid = showClippings();
		organise(grid);
		main.get().onBackPressed();
		// Position 1 is c2, after the folder at 0, so only the folder remains.
		grid.deleteClippingFilesPosition(Arrays.asList(1));
		rename(item(grid, "Spor"), "Haber");
		// a new process: no controller, no listener, a new main screen
		main.pause().stop().destroy();
		ClippingBrowserController._browserControlerByPath.clear();
		DispatchListenersManager.releaseInstance();
		main = Robolectric.buildActivity(KioskMainTabActivity.class,
				new Intent(app, KioskMainTabActivity.class).putExtra(KioskMainTabActivity.EXTRA_TAB, 76)).setup();
		// The grids are read without tapping a tab, relying on the tab extra above to open the
		// clippings browser.
		grid = grids().get(0);
		item(grid, "Haber");
		ClippingDirectory folder = (ClippingDirectory) ClippingBrowserController.getControlerFormPath(app).getMainDirectory().getFiles().get(0);
		assertEquals(1, ClippingBrowserController.getControlerFormPath(app).getMainDirectory().getFiles().size());
		ClippingClip clip = (ClippingClip) folder.getFiles().get(0);
		// The clip inside the renamed folder keeps its name, its issue and page index 1, all read
		// back from disk.
		assertEquals(Arrays.asList("gol", "gundem-001", 1), Arrays.asList(clip.getFileName(), clip.getIssueId(), clip.getLocationMap().get(ClippingClip.CLIPPING_PAGE_INDEX)));
		assertTrue(new File(clip.getFilePath()).exists() && new File(clip.getThumbnailPath()).exists());
	}

	@Test
	public void aClipOpensItsIssueAtItsPage() throws Exception {
		startWithIssue();
		saveClip("c1");
		GridView cells = findOne(showClippings(), GridView.class);
		runUntil(() -> cells.getChildCount() > 0);
		// Cell 0 is the saved clip; tapping it starts the reader for its issue.
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, nextStarted(ReaderActivity.class)).setup().get();
		// Waits until the reader has moved to the clip's page, at article index 1.
		runUntil(() -> findOne(reader.getWindow().getDecorView(), ReaderView.class).getCurrentArticleIndex() == 1);
	}

	@Test
	public void aClipSharedByMailCarriesItsImage() throws Exception {
		// a mail app that takes images
		PackageInfo mail = new PackageInfo();
		mail.packageName = "com.google.android.gm";
		// A fake mail app is installed, and a resolve info makes ACTION_SEND with image/jpeg
		// resolve to it.
		shadowOf(app.getPackageManager()).installPackage(mail);
		ResolveInfo send = new ResolveInfo();
		send.activityInfo = new ActivityInfo();
		send.activityInfo.packageName = mail.packageName;
		send.activityInfo.name = mail.packageName + ".Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), send);

		ClippingToolActivity tool = openTool();
		// The second menu bar button shares the cut instead of saving it.
		findOne(tool.getWindow().getDecorView(), ClippingMenuBarLayout.class).getChildAt(1).performClick();
		final Intent[] chooser = {null};
		runUntil(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
		// The chooser wraps the share intent in EXTRA_INTENT, and that intent is aimed at the mail
		// app's package.
		Intent shared = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mail.packageName, shared.getPackage());
		Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream's path must decode as an image with a positive width.
		assertTrue(BitmapFactory.decodeFile(image.getPath()).getWidth() > 0);
	}
}
