package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.common.AppConfig;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesLayout;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesPresenter;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesPresenter.IssuesMode;
import com.ralvavan.dp.template.kiosk.preferences.KioskIssueManager;
import com.ralvavan.dp.template.kiosk.preferences.KioskPreferences;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.DialogUtils;

import java.util.Map;

import tr.bimeks.bihaber.R;

/**
 * Main screen: a tab bar over the store (70) and library (71) sections, each an IssuesLayout fed
 * by its IssuesPresenter. Only the shown section's presenter is started and resumed, because
 * KioskIssueManager keeps a single event listener. "extra_tab" picks the section first shown. A
 * settings entry (75) follows when the configuration has settings panels.
 */
public class KioskMainTabActivity extends KioskBaseActivity implements IssuesPresenter.IssuesReaderListener,
        KioskIssueManager.InfoDialogHandler, DisplayModeButton.OnDisplayModeChangedListener {

    private static final String LOG_TAG = "KioskMainTabActivity";
    public static final String EXTRA_TAB = "extra_tab";

    private LinearLayout _tabBar;
    private FrameLayout _sectionContainer;
    private final SparseArray<IssuesLayout> _layouts = new SparseArray<IssuesLayout>();
    private final SparseArray<IssuesPresenter> _presenters = new SparseArray<IssuesPresenter>();
    private final SparseArray<KioskActionTab> _tabs = new SparseArray<KioskActionTab>();
    private IssuesPresenter _shownPresenter;
    private boolean _isResumed;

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
        if (AppConfig.hasActionBarItems(this)) {
            addSettingsEntry();
        }
        setContentView(root);

        if (_layouts.size() > 0) {
            int tab = getIntent().getIntExtra(EXTRA_TAB, _layouts.keyAt(0));
            showSection(_layouts.indexOfKey(tab) >= 0 ? tab : _layouts.keyAt(0));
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
        if (presenter == null) {
            return;
        }
        if (_shownPresenter != null && _isResumed) {
            _shownPresenter.onPause();
        }
        _currentTabID = sectionId;
        _sectionContainer.removeAllViews();
        _sectionContainer.addView(_layouts.get(sectionId));
        for (int i = 0; i < _tabs.size(); i++) {
            _tabs.valueAt(i).setSelected(_tabs.keyAt(i) == sectionId);
        }
        _shownPresenter = presenter;
        presenter.start(sectionId == SECTION_ID_LIBRARY ? IssuesMode.LIBRARY : IssuesMode.STORE, this, this);
        if (_isResumed) {
            presenter.onResume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _isResumed = true;
        if (_shownPresenter != null) {
            _shownPresenter.onResume();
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
        super.onDestroy();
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
        // The reader joins the app in a later part.
        Log.i(LOG_TAG, "Reader requested for issue " + issue.getId());
    }

    @Override
    public void onStartReader(Issue issue, Map<String, Object> jsonRichMedia) {
        Log.i(LOG_TAG, "Reader requested for issue " + issue.getId() + " with " + jsonRichMedia);
    }
}
