package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingClip;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingAdapter;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserController;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingBrowserLayout;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingFileItem;
import com.ralvavan.dp.kioskwidgets.issues.IssuesActionListener;
import com.ralvavan.dp.kioskwidgets.issues.IssuesControllerListener;
import com.ralvavan.dp.kioskwidgets.kiosk.ComplexReaderActionListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.template.kiosk.common.AppConfig;
import com.ralvavan.dp.template.kiosk.common.TouchLocker2;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesLayout;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesPresenter;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesPresenter.IssuesMode;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.KioskPreferences;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import tr.bimeks.bihaber.R;

/**
 * Main screen: a tab bar over the store (70) and library (71) sections, each an IssuesLayout fed
 * by its IssuesPresenter. Only the shown section's presenter is started and resumed, because
 * KioskIssueManager keeps a single event listener. "extra_tab" picks the section first shown.
 * The clippings section (76, if AppConfig enables it) browses the saved clips; a tapped clip opens
 * its issue at its page through the app's IssuesController. A settings entry (75) follows when the
 * configuration has settings panels.
 */
public class KioskMainTabActivity extends KioskBaseActivity implements IssuesPresenter.IssuesReaderListener,
        KioskIssueManager.InfoDialogHandler, DisplayModeButton.OnDisplayModeChangedListener, KioskDialogListener,
        IssuesControllerListener, ComplexReaderActionListener {

    private static final String LOG_TAG = "KioskMainTabActivity";
    public static final String EXTRA_TAB = "extra_tab";

    private LinearLayout _tabBar;
    private FrameLayout _sectionContainer;
    private final SparseArray<IssuesLayout> _layouts = new SparseArray<IssuesLayout>();
    private final SparseArray<IssuesPresenter> _presenters = new SparseArray<IssuesPresenter>();
    private final SparseArray<KioskActionTab> _tabs = new SparseArray<KioskActionTab>();
    private IssuesPresenter _shownPresenter;
    private boolean _isResumed;
    private ClippingBrowserLayout _clippingBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The display mode band over the lists, and the cells' top padding under it.
        KioskActionTab.HEIGHT = KioskActionTab.tabHeight;
        KioskActionTab.topPadding = KioskActionTab.tabHeight;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        _tabBar = new LinearLayout(this);
        root.addView(_tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KioskActionTab.tabHeight));
        _sectionContainer = new FrameLayout(this);
        root.addView(_sectionContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        if (AppConfig.isStoreTabEnabled(this)) {
            addIssuesSection(SECTION_ID_STORE, IssuesMode.STORE, AppConfig.getStoreTabTitle(this), AppConfig.getStoreTabIcon(this), R.string.template_empty_store);
        }
        if (AppConfig.isLibraryTabEnabled(this)) {
            addIssuesSection(SECTION_ID_LIBRARY, IssuesMode.LIBRARY, AppConfig.getLibraryTabTitle(this), AppConfig.getLibraryTabIcon(this), R.string.template_empty_library);
        }
        if (AppConfig.isClippingTabEnabled(this)) {
            addClippingSection();
        }
        if (AppConfig.hasActionBarItems(this)) {
            addSettingsEntry();
        }
        setContentView(root);

        if (_tabs.size() > 0) {
            int first = _tabs.keyAt(0) == SECTION_ID_SETTINGS && _tabs.size() > 1 ? _tabs.keyAt(1) : _tabs.keyAt(0);
            int tab = getIntent().getIntExtra(EXTRA_TAB, first);
            showSection(_tabs.indexOfKey(tab) >= 0 && tab != SECTION_ID_SETTINGS ? tab : first);
        }
        // A tapped push notification names its issue: a downloaded one opens in the reader, as Read does.
        String pushIssue = getIntent().getStringExtra(PushReceiver.EXTRA_PUSH_ISSUE);
        if (savedInstanceState == null && ZaveDownloadManager.getInstance(this).isDownloaded(pushIssue)) {
            onStartReader(KioskKitController.getInstance(this).getIssue(pushIssue));
        }
    }

    private void addIssuesSection(final int sectionId, IssuesMode mode, int titleRes, Drawable icon, int emptyMessageRes) {
        IssuesLayout layout = new IssuesLayout(this, mode, KioskIssueManager.getInstance(this));
        layout.setEmptyMessage(getString(emptyMessageRes));
        IssuesPresenter presenter = new IssuesPresenter(layout);

        int displayMode = KioskPreferences.getInstance(this).getDisplayMode();
        presenter.setViewMode(displayMode);
        layout.getDisplayModeButton().setDisplayMode(displayMode);
        layout.getDisplayModeButton().setOnDisplayModeChangedListener(this);

        KioskActionTab tab = new KioskActionTab(this, titleRes, icon);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(sectionId);
            }
        });
        _tabBar.addView(tab);

        _layouts.put(sectionId, layout);
        _presenters.put(sectionId, presenter);
        _tabs.put(sectionId, tab);
    }

    private void addClippingSection() {
        KioskActionTab tab = new KioskActionTab(this, AppConfig.getClippingTabTitle(this), AppConfig.getClippingTabIcon(this));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(SECTION_ID_CLIPPING);
            }
        });
        _tabBar.addView(tab);
        _tabs.put(SECTION_ID_CLIPPING, tab);
        // Reads the issues from the DB, for the clips to open.
        PushReceiver.sIssueController.initialize(this, this, this);
    }

    /** Shows a new browser over the clips, so that the clips saved since it last showed are in. */
    private void showClippings() {
        _clippingBrowser = new ClippingBrowserLayout(this, ClippingBrowserController.getControlerFormPath(this), null,
                PushReceiver.sIssueController);
        _clippingBrowser.setOnClippingGridLayoutListener(_clippingBrowser);
        // Cells of the item's 192 dp, so its thumbnail, name and date lie inside them.
        int cellSize = Pixels.convertDipsToPixels(this, 192);
        _clippingBrowser.setBestGridItemWidth(cellSize);
        _clippingBrowser.setGridItemHeight(cellSize);
        _clippingBrowser.setOnInitClippingItemListener(new ClippingAdapter.OnInitClippingItemListener() {
            @Override
            public void onInitClippingItem(ClippingFileItem item) {
                item.setCheckedViewDrawable(AppConfig.getClippingItemCheckedDrawable(KioskMainTabActivity.this));
                item.setBackgroundItemDrawable(AppConfig.getClippingItemBackgroundDrawable(KioskMainTabActivity.this));
            }
        });
        _sectionContainer.removeAllViews();
        _sectionContainer.addView(_clippingBrowser);
    }

    /** The settings section (75): its screen, started for REQUEST_SETTINGS, shows the panels. */
    private void addSettingsEntry() {
        KioskActionTab tab = new KioskActionTab(this, R.string.settings, null);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(KioskMainTabActivity.this, KioskSettingsActivity.class), REQUEST_SETTINGS);
            }
        });
        _tabBar.addView(tab);
        _tabs.put(SECTION_ID_SETTINGS, tab);
    }

    /**
     * Pauses the shown section, then shows, starts and (if this screen is resumed) resumes the
     * section of that id.
     */
    private void showSection(int sectionId) {
        IssuesPresenter presenter = _presenters.get(sectionId);
        if (_tabs.get(sectionId) == null || (presenter == null && sectionId != SECTION_ID_CLIPPING)) {
            return;
        }
        if (_shownPresenter != null && _isResumed) {
            _shownPresenter.onPause();
        }
        _currentTabID = sectionId;
        for (int i = 0; i < _tabs.size(); i++) {
            _tabs.valueAt(i).setSelected(_tabs.keyAt(i) == sectionId);
        }
        _shownPresenter = presenter;
        if (presenter == null) {
            showClippings();
            return;
        }
        _sectionContainer.removeAllViews();
        _sectionContainer.addView(_layouts.get(sectionId));
        presenter.start(sectionId == SECTION_ID_LIBRARY ? IssuesMode.LIBRARY : IssuesMode.STORE, this, this);
        if (_isResumed) {
            presenter.onResume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings, a KioskBaseActivity too, took the touch-lock listener over: take it back.
        TouchLocker2.getInstance().setListener(this);
        _isResumed = true;
        if (_shownPresenter != null) {
            _shownPresenter.onResume();
        } else if (_currentTabID == SECTION_ID_CLIPPING) {
            showClippings();
        }
    }

    @Override
    protected void onPause() {
        if (_shownPresenter != null) {
            _shownPresenter.onPause();
        }
        _isResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (int i = 0; i < _presenters.size(); i++) {
            _presenters.valueAt(i).onDestroy();
        }
        if (_tabs.get(SECTION_ID_CLIPPING) != null) {
            PushReceiver.sIssueController.removeListeners(this);
        }
        super.onDestroy();
    }

    /** Back in a clip folder goes back to the main folder. */
    @Override
    public void onBackPressed() {
        if (_clippingBrowser != null && _currentTabID == SECTION_ID_CLIPPING && !_clippingBrowser.isMainDirectoryShown()) {
            _clippingBrowser.showMainDirectory();
        } else {
            super.onBackPressed();
        }
    }

    /** Applies the mode to every section and keeps it in the preferences. */
    @Override
    public void onDisplayModeChanged(int mode) {
        KioskPreferences.getInstance(this).setDisplayMode(mode);
        for (int i = 0; i < _presenters.size(); i++) {
            _presenters.valueAt(i).setViewMode(mode);
            _layouts.valueAt(i).getDisplayModeButton().setDisplayMode(mode);
        }
    }

    @Override
    public void showInfoDialog(int icon, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        if (!isFinishing()) {
            DialogUtils.showSimpleQuestionDial(this, icon, title, message, getString(R.string.yes), getString(R.string.no), listener);
        }
    }

    @Override
    public void onStartReader(Issue issue) {
        onStartReader(issue, null);
    }

    /** Marks the issue read, as IssuesController.performStartReader does for its listeners, and opens it. */
    @Override
    public void onStartReader(Issue issue, Map<String, Object> jsonRichMedia) {
        issue.setReadDate(new Date());
        issue.setRead(true);
        KioskKitController.getInstance(this).saveIssue(issue, false);
        openReader(issue, jsonRichMedia);
    }

    /**
     * Opens the issue from its download folder. A clip opens it at the clipped page (the keys of
     * ClippingClip); without them, or with other data, it opens at the place the issue was left at.
     */
    private void openReader(final Issue issue, Map<String, Object> jsonRichMedia) {
        PagePositionLocation location = null;
        if (jsonRichMedia != null && jsonRichMedia.get(ClippingClip.CLIPPING_ARTICLE_INDEX) instanceof Integer) {
            location = new PagePositionLocation((Integer) jsonRichMedia.get(ClippingClip.CLIPPING_ARTICLE_INDEX),
                    (Integer) jsonRichMedia.get(ClippingClip.CLIPPING_SPREAD_INDEX), (Integer) jsonRichMedia.get(ClippingClip.CLIPPING_PAGE_INDEX));
        }
        final PagePositionLocation start = location;
        new ReaderFactory(this, ZaveDownloadManager.getInstance(this).getFinalDestPath(issue.getId())).start(new IReaderFactory.EventsListener() {
            @Override
            public void onDocTypeDetermined(Object intent) {
                startActivity(((Intent) intent).putExtra(ReaderFactory.EXTRA_START_LOCATION, start));
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                Log.w(LOG_TAG, "Issue " + issue.getId() + " cannot be opened", e);
                DialogUtils.showSimpleDialog(KioskMainTabActivity.this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error),
                        getString(R.string.afdpreader_error_document_unreadable), null);
            }
        });
    }


    /**
     * A clip opens its issue at its place (extras: ClippingClip.getLocationMap); the controller has
     * marked the issue read already.
     */
    @Override
    public void onStartReader(KioskController controller, IssueKiosk issue, boolean isPreview, Map<String, Object> extraDatas) {
        openReader(issue, extraDatas);
    }

    @Override
    public void onStartReader(KioskController controller, IssueKiosk issue, boolean isPreview) {
        openReader(issue, null);
    }

    // The clippings section shows no issue list: the IssuesController's list events are not used.
    @Override
    public void addIssuesActionListener(IssuesActionListener actionListener) {
    }

    @Override
    public void removeIssuesActionListener(IssuesActionListener actionListener) {
    }

    @Override
    public void onIssuesUpdated(List<IssueKiosk> issues) {
    }

    @Override
    public void onIssuesErrorOccurred(ConnectionError error) {
    }
}
