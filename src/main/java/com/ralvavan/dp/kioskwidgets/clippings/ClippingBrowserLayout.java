/*
 * Shows a clipping library as two ClippingGridLayouts in a ViewSwitcher, with the main directory
 * as child 0 and the current folder as child 1, cross-fading between them. Every constructor runs
 * the same build sequence, which first creates the grids, layout params and animations, then wires
 * the listeners, adds the views and attaches the animations. Only the constructors that take a
 * controller set the directories and listener first; the others give the grids null ones. Folder
 * taps arrive through OnClippingGridLayoutListener and switch grids in showDirectory, clip taps
 * open the reader through the IssuesController, and the style setters forward each value to both
 * grids.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskwidgets.issues.IssuesController;

public class ClippingBrowserLayout extends RelativeLayout implements ClippingGridLayout.OnClippingGridLayoutListener
{
    /**
     * Set only by the four-argument constructor, yet onShowClipping depends on it.
     */
    protected IssuesController _issuesControler;
    protected ClippingBrowserController _clippingControler;
    protected ViewSwitcher _gridViewSwitcher;

    // main Directory grid
    protected ClippingDirectory _mainDirectory;
    protected ClippingGridLayout _clippingMainGrid;
    protected ViewGroup.LayoutParams _mainClippingGridLayoutParams;

    // current folder
    protected ClippingDirectory _currentFolder;
    protected ClippingGridLayout _clippingFolderGrid;
    protected ViewGroup.LayoutParams _clippingFolderGridLayoutParams;

    protected RelativeLayout.LayoutParams _gridViewSwitcherLayoutParams;

    // animation
    protected AccelerateInterpolator _fadeInterpolator;
    protected AccelerateInterpolator _apparitionInterpolator;
    protected Animation _animDownloadVisibilityIn;
    protected Animation _animDownloadVisibilityOut;

    /**
     * Receives the events of both grids. It is this layout itself unless a constructor or
     * setOnClippingGridLayoutListener supplies another.
     */
    protected ClippingGridLayout.OnClippingGridLayoutListener _onClippingGridLayoutListener;

    /**
     * Leaves the controller, directories and grid listener null, so the grids are built without a
     * directory.
     */
    public ClippingBrowserLayout(Context context)
    {
        super(context);
        createInternalComponents();
        createInternalLayoutParams();
        createInternalAnimations();
        initInternalListeners();
        addInternalComponents();
        addInternalAnimations();
    }

    public ClippingBrowserLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        createInternalComponents();
        createInternalLayoutParams();
        createInternalAnimations();
        initInternalListeners();
        addInternalComponents();
        addInternalAnimations();
    }

    public ClippingBrowserLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        createInternalComponents();
        createInternalLayoutParams();
        createInternalAnimations();
        initInternalListeners();
        addInternalComponents();
        addInternalAnimations();
    }

    /**
     * The directories must be set before createInternalComponents, because the grids are built
     * from them. Both start at the main directory, so the folder grid first shows the root too.
     */
    public ClippingBrowserLayout(Context context, ClippingBrowserController clippingControler)
    {
        super(context);
        _onClippingGridLayoutListener = this;
        _clippingControler = clippingControler;
        _mainDirectory = _clippingControler.getMainDirectory();
        _currentFolder = _mainDirectory;
        createInternalComponents();
        createInternalLayoutParams();
        createInternalAnimations();
        initInternalListeners();
        addInternalComponents();
        addInternalAnimations();
    }

    public ClippingBrowserLayout(Context context, ClippingBrowserController clippingControler, ClippingGridLayout.OnClippingGridLayoutListener listener)
    {
        super(context);
        _onClippingGridLayoutListener = listener;
        _clippingControler = clippingControler;
        _mainDirectory = _clippingControler.getMainDirectory();
        _currentFolder = _mainDirectory;
        createInternalComponents();
        createInternalLayoutParams();
        createInternalAnimations();
        initInternalListeners();
        addInternalComponents();
        addInternalAnimations();
    }

    public ClippingBrowserLayout(Context context, ClippingBrowserController clippingControler, ClippingGridLayout.OnClippingGridLayoutListener listener, IssuesController issuesControler)
    {
        super(context);
        _onClippingGridLayoutListener = listener;
        _clippingControler = clippingControler;
        _issuesControler = issuesControler;
        _mainDirectory = _clippingControler.getMainDirectory();
        _currentFolder = _mainDirectory;
        createInternalComponents();
        createInternalLayoutParams();
        createInternalAnimations();
        initInternalListeners();
        addInternalComponents();
        addInternalAnimations();
    }

    /**
     * Builds the grid for the root, the grid for the current folder and the switcher that flips
     * between them.
     */
    protected void createInternalComponents()
    {
        _clippingMainGrid = new ClippingGridLayout(getContext(), _mainDirectory, _clippingControler);
        _clippingFolderGrid = new ClippingGridLayout(getContext(), _currentFolder, _clippingControler);
        _gridViewSwitcher = new ViewSwitcher(getContext());
    }

    protected void createInternalLayoutParams()
    {
        _mainClippingGridLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _clippingFolderGridLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _gridViewSwitcherLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Public so a listener can be set again on both grids. setOnClippingGridLayoutListener calls
     * this after replacing the field.
     */
    public void initInternalListeners()
    {
        _clippingMainGrid.setOnClippingGridLayoutListener(_onClippingGridLayoutListener);
        _clippingFolderGrid.setOnClippingGridLayoutListener(_onClippingGridLayoutListener);
    }

    /**
     * The order of addView fixes the child indices: main grid 0, folder grid 1, which
     * isMainDirectoryShown and the show methods rely on.
     */
    protected void addInternalComponents()
    {
        _gridViewSwitcher.addView(_clippingMainGrid, _mainClippingGridLayoutParams);
        _gridViewSwitcher.addView(_clippingFolderGrid, _clippingFolderGridLayoutParams);
        addView(_gridViewSwitcher, _gridViewSwitcherLayoutParams);
    }

    /**
     * Two 350 ms alpha fades with accelerating curves: the outgoing grid fades from 1 to 0 and the
     * incoming one from 0 to 1.
     */
    protected void createInternalAnimations()
    {
        _fadeInterpolator = new AccelerateInterpolator();
        _apparitionInterpolator = new AccelerateInterpolator();

        _animDownloadVisibilityOut = new AlphaAnimation(1.0f, 0f);
        _animDownloadVisibilityOut.setDuration(350);
        _animDownloadVisibilityOut.setInterpolator(_fadeInterpolator);

        _animDownloadVisibilityIn = new AlphaAnimation(0.0f, 1.0f);
        _animDownloadVisibilityIn.setDuration(350);
        _animDownloadVisibilityIn.setInterpolator(_apparitionInterpolator);
    }

    protected void addInternalAnimations()
    {
        _gridViewSwitcher.setInAnimation(_animDownloadVisibilityIn);
        _gridViewSwitcher.setOutAnimation(_animDownloadVisibilityOut);
    }

    public boolean isMainDirectoryShown()
    {
        return _gridViewSwitcher.getDisplayedChild() == 0;
    }

    /**
     * Only switches when the folder grid is showing, so a repeated call starts no second fade.
     */
    public void showMainDirectory()
    {
        if (!isMainDirectoryShown())
        {
            _gridViewSwitcher.setDisplayedChild(0);
        }
    }

    public void showCurrentFolder()
    {
        if (isMainDirectoryShown())
        {
            _gridViewSwitcher.setDisplayedChild(1);
        }
    }

    /**
     * Decides which grid to show. From a start where current is the root, tapping folder F sets
     * current to F, loads it into the folder grid and switches to child 1. While F is shown,
     * asking for the root switches back to child 0, and asking for F again does nothing. Asking
     * for the current folder or the root while the root is shown reloads the current folder into
     * child 1.
     */
    public void showDirectory(ClippingDirectory directory)
    {
        if (directory.equals(_currentFolder) || directory.equals(_mainDirectory))
        {
            if (isMainDirectoryShown())
            {
                _clippingFolderGrid.setClippingDirectory(_currentFolder);
                showCurrentFolder();
            }
            else if (directory.equals(_mainDirectory))
            {
                showMainDirectory();
            }
        }
        else
        {
            // Only this branch changes _currentFolder, so returning to the root keeps the last
            // folder for the next showCurrentFolder.
            _currentFolder = directory;
            _clippingFolderGrid.setClippingDirectory(_currentFolder);
            showCurrentFolder();
        }
    }

    @Override
    public void onShowFolder(ClippingDirectory directory)
    {
        showDirectory(directory);
    }

    @Override
    public void onShowClipping(ClippingClip clipToShow)
    {
        // Finds the issue by the clip's issue id and passes the clip's article, page and spread
        // map to the reader action.
        _issuesControler.getIssueForID(clipToShow.getIssueId());
        _issuesControler.onReadActionHappened(null, this, _issuesControler.getIssueForID(clipToShow.getIssueId()), clipToShow.getLocationMap());
    }

    /**
     * Folder creation always goes through the main grid, so new folders are made under the root.
     */
    public void createFolder()
    {
        if (_clippingMainGrid != null)
        {
            _clippingMainGrid.createFolder();
        }
    }

    @Override
    public void onCreateClippingMenu(ActionMode clippingGridMode)
    {
        // nothing to do here
    }

    public ClippingGridLayout.OnClippingGridLayoutListener getOnClippingGridLayoutListener()
    {
        return _onClippingGridLayoutListener;
    }

    /**
     * Replaces the listener and re-applies it to both grids at once.
     */
    public void setOnClippingGridLayoutListener(ClippingGridLayout.OnClippingGridLayoutListener onClippingGridLayoutListener)
    {
        this._onClippingGridLayoutListener = onClippingGridLayoutListener;
        this.initInternalListeners();
    }

    /**
     * Each style setter sends the value to both grids, so the root and folder views look the same
     * whichever one is shown.
     */
    public void setGridItemWidth(int width)
    {
        _clippingMainGrid.setGridItemWidth(width);
        _clippingFolderGrid.setGridItemWidth(width);
    }

    public void setBestGridItemWidth(int widthToFill)
    {
        _clippingMainGrid.setBestGridItemWidth(widthToFill);
        _clippingFolderGrid.setBestGridItemWidth(widthToFill);
    }

    public void setGridItemHeight(int height)
    {
        _clippingMainGrid.setGridItemHeight(height);
        _clippingFolderGrid.setGridItemHeight(height);
    }

    public void setOnInitClippingItemListener(ClippingAdapter.OnInitClippingItemListener listener)
    {
        _clippingMainGrid.setOnInitClippingItemListener(listener);
        _clippingFolderGrid.setOnInitClippingItemListener(listener);
    }

    public void setMainDirectoryTextHelperRessource(int R_id)
    {
        _clippingMainGrid.setMainDirectoryTextHelperRessource(R_id);
        _clippingFolderGrid.setMainDirectoryTextHelperRessource(R_id);
    }

    public void setDirectoryTextHelperRessource(int R_id)
    {
        _clippingMainGrid.setDirectoryTextHelperRessource(R_id);
        _clippingFolderGrid.setDirectoryTextHelperRessource(R_id);
    }

    public void setMainDirectoryTextHelperColor(int color)
    {
        _clippingMainGrid.setMainDirectoryTextHelperColor(color);
        _clippingFolderGrid.setMainDirectoryTextHelperColor(color);
    }

    public void setDirectoryTextHelperColor(int color)
    {
        _clippingMainGrid.setDirectoryTextHelperColor(color);
        _clippingFolderGrid.setDirectoryTextHelperColor(color);
    }

    public void setHeaderTextColor(int headerTextColor)
    {
        _clippingMainGrid.setHeaderTextColor(headerTextColor);
        _clippingFolderGrid.setHeaderTextColor(headerTextColor);
    }
}
