/*
 * Shows the files of one clipping directory in a scrollable grid, with a translucent header bar
 * naming the folder and a centred help text when the folder is empty. Each constructor builds the
 * grid, help and header views, styles them, attaches listeners and adds them, in that fixed order.
 * The directory comes from the last constructor or from setClippingDirectory, and the controller
 * only from that constructor. Taps go to an OnClippingGridLayoutListener. On Honeycomb and later a
 * long press opens a contextual action mode whose delete, select-all, create-folder and move
 * actions call the ClippingBrowserController and then refresh the adapter and texts.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import static com.ralvavan.dp.kioskwidgets.clippings.ClippingFile.ClippingFileType.FILETYPE_CLIP;
import static com.ralvavan.dp.kioskwidgets.clippings.ClippingFile.ClippingFileType.FILETYPE_DIRECTORY;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.clippings.ClippingAdapter.OnInitClippingItemListener;
import com.ralvavan.utils.Pixels;

import java.util.ArrayList;
import java.util.List;

public class ClippingGridLayout extends RelativeLayout implements OnItemClickListener, OnItemLongClickListener {

	/**
	 * Callbacks for the host: a tapped clip or folder is handed over for display, and the action
	 * mode is passed on once its menu icons are set, so the host can adjust it further.
	 */
	public interface OnClippingGridLayoutListener {
		public abstract void onShowClipping(ClippingClip clipping);

		public abstract void onShowFolder(ClippingDirectory folder);
        public abstract void onCreateClippingMenu(ActionMode actionMode);
	}

	/**
	 * The grid, help text and header are stacked in one RelativeLayout; their child order decides
	 * which is drawn on top.
	 */
	protected GridView _documentsGridView;
	protected TextView _helpView;
	protected TextView _headerView;
	protected ClippingAdapter _documentsAdapter;
	protected RelativeLayout.LayoutParams _clippingGridLayoutParams;
	protected RelativeLayout.LayoutParams _helpViewLayoutParams;
	protected RelativeLayout.LayoutParams _headerViewLayoutParams;

    /**
     * String resources for the empty-folder help text: one for the main directory, one for any
     * subfolder; updateTextsVisibility picks between them.
     */
    protected int _mainDirectoryTextHelperRessource = R.string.afdpkw_clipping_had_not_created_clip;
	protected int _directoryTextHelperRessource = R.string.afdpkw_clipping_had_no_clip;

	protected int _mainDirectoryTextHelperColor = Color.BLACK;
	protected int _directoryTextHelperColor = Color.BLACK;

	/**
	 * Needed for every delete, move and create-folder action; only the four-argument constructor
	 * assigns it.
	 */
	protected ClippingBrowserController _clippingControler;
	/**
	 * Most methods read this without a null check, so it must be set before updateTextsVisibility,
	 * the action mode, taps or the helper-text setters run.
	 */
	protected ClippingDirectory _clippingDirectory;
	protected OnClippingGridLayoutListener _onClippingGridLayoutListener;

	/**
	 * Without a directory, configureViews skips loading data and the text update, so the grid
	 * stays empty until setClippingDirectory is called.
	 */
	public ClippingGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createInternalComponents();
		createInternalLayoutParams();
		configureViews();
		attachItemListeners();
		addInternalComponents();
	}

	public ClippingGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		createInternalComponents();
		createInternalLayoutParams();
		configureViews();
		attachItemListeners();
		addInternalComponents();
	}

	public ClippingGridLayout(Context context) {
		super(context);
		createInternalComponents();
		createInternalLayoutParams();
		configureViews();
		attachItemListeners();
		addInternalComponents();
	}

	/**
	 * Assigns directory and controller before the view set-up, so configureViews can fill the
	 * adapter and set the header and padding right away.
	 */
	public ClippingGridLayout(Context context, ClippingDirectory clippingDirectory, ClippingBrowserController clippingController) {
		super(context);
		_clippingControler = clippingController;
		_clippingDirectory = clippingDirectory;
		createInternalComponents();
		createInternalLayoutParams();
		configureViews();
		attachItemListeners();
		addInternalComponents();
	}

	public void setOnInitClippingItemListener(OnInitClippingItemListener listener) {
		_documentsAdapter.setOnInitClippingItemListener(listener);
	}

	/**
	 * The adapter starts with wrap-content item sizes; setGridItemWidth and setGridItemHeight
	 * replace them later.
	 */
	public void createInternalComponents() {
		_documentsGridView = new GridView(getContext());
		_helpView = new TextView(getContext());
		_headerView = new TextView(getContext());
		_documentsAdapter = new ClippingAdapter(getContext(), RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The header is a fixed 40 dp strip pinned to the top, while grid and help text fill the whole
	 * layout beneath it.
	 */
	public void createInternalLayoutParams() {
		int headerHeight = Pixels.convertDipsToPixels(getContext(), 40);

		_clippingGridLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_helpViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_headerViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
	}

	/**
	 * In a subfolder the grid's top padding equals the header height, so the first row starts
	 * below the header; in the main directory the header is hidden and only the 4 dp padding
	 * stays.
	 */
	private void configureViews() {

		int padding = Pixels.convertDipsToPixels(getContext(), 4);
		int headerHeight = Pixels.convertDipsToPixels(getContext(), 40);
		int topPadding = 0;

		if (_clippingDirectory != null && !_clippingDirectory.isMainDirectory()) {
			topPadding = headerHeight;
		}

		setBackgroundColor(Color.TRANSPARENT);

		if (_clippingDirectory != null) {
			_documentsAdapter.updateData(_clippingDirectory.getFiles());
		}

		// AUTO_FIT with STRETCH_COLUMN_WIDTH treats the column width as a minimum. A 1000 px grid
		// with 300 px columns fits three columns, which then widen to share the space left over.
		_documentsGridView.setNumColumns(android.widget.GridView.AUTO_FIT);
		_documentsGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// A transparent selector removes the default highlight behind touched cells.
		_documentsGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		_documentsGridView.setAdapter(_documentsAdapter);
		_documentsGridView.setClipToPadding(true);
		_documentsGridView.setPadding(padding, padding + topPadding, padding, 0);
		_documentsGridView.setHorizontalSpacing(padding * 2);
		_documentsGridView.setVerticalSpacing(padding * 2);
		_documentsGridView.setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		_documentsGridView.setLongClickable(true);
		// With padding not clipped, rows that scroll up stay drawn in the top padding, passing
		// under the translucent header instead of being cut off at its edge.
		_documentsGridView.setClipToPadding(false);
		_documentsGridView.setFadingEdgeLength(padding * 2);
		_documentsGridView.setVerticalFadingEdgeEnabled(true);

		_helpView.setGravity(Gravity.CENTER);
		_helpView.setTextSize(16);
		_helpView.setTypeface(null, Typeface.BOLD);
		_helpView.setText(_directoryTextHelperRessource);

		// updateTextsVisibility reads _clippingDirectory directly, so it is only run when a
		// directory is already known.
		if (_clippingDirectory != null) {
			updateTextsVisibility();
		}

		_headerView.setGravity(Gravity.CENTER);
		_headerView.setTextSize(16);
		_headerView.setTextColor(getResources().getColor(R.color.afdpkw_clipping_grid_header_text_color));
		// The configured header colour keeps its RGB, but its alpha is replaced with 150 of 255,
		// about 59% opaque, so grid items scrolling beneath stay faintly visible.
		int fullColor = getResources().getColor(R.color.afdpkw_clipping_grid_header_background_color);
		_headerView.setBackgroundColor(Color.argb(150, Color.red(fullColor), Color.green(fullColor), Color.blue(fullColor)));
		_headerView.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Added last, the header is drawn above the grid; the help text comes first and sits behind
	 * the grid, which is transparent.
	 */
	public void addInternalComponents() {
		addView(_helpView, _helpViewLayoutParams);
		addView(_documentsGridView, _clippingGridLayoutParams);
		addView(_headerView, _headerViewLayoutParams);
	}

	/**
	 * Before Honeycomb the long-click handler returns false and does nothing more. From Honeycomb
	 * on, modal multiple choice lets a long press start the action mode below, and each further
	 * tap toggles an item's checked state.
	 */
	@SuppressLint("NewApi")
	private void attachItemListeners() {

		_documentsGridView.setOnItemClickListener(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			_documentsGridView.setOnItemLongClickListener(this);
		}
		else {
			AbsListView.MultiChoiceModeListener modeListener = new AbsListView.MultiChoiceModeListener() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					MenuInflater inflater = mode.getMenuInflater();

					inflater.inflate(R.menu.afdpkw_clipping_menu_items, menu);
					mode.setTitle(ClippingGridLayout.this.getContext().getString(R.string.afdpkw_clipping_menu_title));
					// Folder creation is only offered in the main directory, so folders are never
					// nested.
					menu.findItem(R.id.clipping_item_create_folder).setVisible(_clippingDirectory.isMainDirectory());
                    initClippingActionBarIcons(mode);

					return true;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

					// Here you can do something when items are selected/deselected,
					// such as update the title in the CAB

					int selectCount = _documentsGridView.getCheckedItemCount();
					if (selectCount > 0) {
						mode.setSubtitle(ClippingGridLayout.this.getContext().getResources().getQuantityString(R.plurals.afdpkw_clipping_menu_selected, selectCount, selectCount));
					}
					else {
						mode.setSubtitle(ClippingGridLayout.this.getContext().getString(R.string.afdpkw_clipping_menu_selected_zero));
					}

					// isFoldersSelected is true only when no folder is checked. So a selection
					// containing any folder hides both create-folder and move, leaving actions
					// that apply to folders as well as clips.
					SparseBooleanArray selected = _documentsGridView.getCheckedItemPositions();
					boolean folderCreationAllowed = isFoldersSelected(selected) && _clippingDirectory.isMainDirectory();
					mode.getMenu().findItem(R.id.clipping_item_create_folder).setVisible(folderCreationAllowed);
					mode.getMenu().findItem(R.id.clipping_item_move_to_folder).setVisible(isFoldersSelected(selected));

				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Here you can perform updates to the CAB due to
					// an invalidate() request
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					// Respond to clicks on the actions in the CAB
					SparseBooleanArray selected;
					// getCheckedItemPositions can keep entries whose value is false after an item
					// is unchecked, so each branch below only collects keys whose value is true.
					selected = _documentsGridView.getCheckedItemPositions();
					if (item.getItemId() == R.id.clipping_item_delete) {
						List<Integer> notProcessedIndexes = new ArrayList<Integer>();

						for (int i = 0; i < selected.size(); i++) {

							if (selected.valueAt(i)) {
								notProcessedIndexes.add(selected.keyAt(i));
							}
						}

						deleteClippingFilesPosition(notProcessedIndexes);

						mode.finish();
					}
					else if (item.getItemId() == R.id.clipping_item_create_folder) {
						ClippingGridLayout.this.createFolder();
						mode.finish();
					}
					else if (item.getItemId() == R.id.clipping_item_select) {
						// Select acts as a toggle: if every item is already checked it clears them
						// all, otherwise it checks every item, including any already checked.
						if (_documentsGridView.getCheckedItemCount() == _documentsAdapter.getCount()) {

							for (int i = 0; i < _documentsAdapter.getCount(); i++) {
								_documentsGridView.setItemChecked(i, false);
							}
						}
						else {

							for (int i = 0; i < _documentsAdapter.getCount(); i++) {
								_documentsGridView.setItemChecked(i, true);
							}
						}
					}
					else if (item.getItemId() == R.id.clipping_item_move_to_folder) {
						List<String> directoryTitles = new ArrayList<String>();
						List<ClippingDirectory> directories = new ArrayList<ClippingDirectory>();

						// Titles and directories are filled in step, so index i of the dialog list
						// always matches index i of the directory list.
						for (int i = 0; i < _clippingDirectory.getDirectories().size(); i++) {
							directoryTitles.add(_clippingDirectory.getDirectories().get(i).getFileName());
							directories.add(_clippingDirectory.getDirectories().get(i));
						}

						List<Integer> notProcessedIndexes = new ArrayList<Integer>();

						for (int i = 0; i < selected.size(); i++) {

							if (selected.valueAt(i)) {
								notProcessedIndexes.add(selected.keyAt(i));
							}
						}

						// In a subfolder the main directory is inserted at index 0 of both lists.
						// With subfolders A and B the dialog shows "Parent Directory", A, B, and
						// tapping position 1 moves to A.
						if (!_clippingDirectory.isMainDirectory()) {
							directoryTitles.add(0, "Parent Directory");
							directories.add(0, _clippingControler.getMainDirectory());
						}

						moveFileToDirectory(directoryTitles, directories, notProcessedIndexes);

						mode.finish();
					}
					// Returning true for every item marks each click as handled, even for ids not
					// matched above.
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			};

			_documentsGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
			_documentsGridView.setMultiChoiceModeListener(modeListener);
		}
	}

	/**
	 * Returns true when no folder is among the selected items.
	 */
	public boolean isFoldersSelected(SparseBooleanArray selectedIndexes) {
		boolean onlyClips = true;

		List<ClippingFile> notMovedFiles = _clippingDirectory.getFiles();

		for (int i = 0; i < selectedIndexes.size(); i++) {

			if (selectedIndexes.valueAt(i)) {

				// Selected positions index the directory's own file list directly, which relies on
				// the adapter holding files in the same order as getFiles().
				if (notMovedFiles.get(selectedIndexes.keyAt(i)).getFileType().equals(FILETYPE_DIRECTORY)) {
					onlyClips = false;
					break;
				}
			}
		}

		return onlyClips;
	}

	/**
	 * The adapter first removes the checked positions and returns the matching files; only those
	 * files are then passed to the controller for removal.
	 */
	public void deleteClippingFilesPosition(List<Integer> notProcessedIndexes) {
		List<ClippingFile> notMovedFiles = _documentsAdapter.removeRange(notProcessedIndexes, false);
		deleteClippingFiles(notMovedFiles);
	}

	public void deleteClippingFiles(List<ClippingFile> notMovedFiles) {

		// Each file is removed from the current directory through the controller with the flag
		// false. The adapter is then told its data changed, and the help text shows again if the
		// grid is now empty.
		for (ClippingFile file : notMovedFiles) {
			_clippingControler.removeFile(file, _clippingDirectory, false);
		}

		_documentsAdapter.notifyDataSetChanged();

		updateTextsVisibility();
	}

	/**
	 * Nothing is removed until a target is tapped: cancelling the dialog leaves adapter and files
	 * untouched. The captured positions are those checked when the move action was chosen.
	 */
	public void moveFileToDirectory(List<String> directoryTitles, final List<ClippingDirectory> directories, final List<Integer> notProcessedIndexes) {

		Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Move To Folder");
		ListView listView = new ListView(getContext());
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, directoryTitles);
		listView.setAdapter(arrayAdapter);

		builder.setView(listView);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		final AlertDialog dialog = builder.show();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Removed files that are folders are skipped and not moved; reloading from the
				// directory below brings back any file that is still in it.
				List<ClippingFile> movedFiles = _documentsAdapter.removeRange(notProcessedIndexes, false);

				for (ClippingFile file : movedFiles) {

					// Skip if it is a folder (only clip moving accepted for now)
					if (file.getFileType().equals(FILETYPE_CLIP)) {
						_clippingControler.moveFileTo(file, _clippingDirectory, directories.get(position));
					}
				}
				// The grid shows the folder as the moves left it: a clip that could not move shows again.
				_documentsAdapter.updateData(_clippingDirectory.getFiles());
				updateTextsVisibility();
				dialog.dismiss();
			}
		});
	}

	public void createFolder() {
		// Outside the main directory this does nothing, matching the menu, which hides the action
		// there.
		if (_clippingDirectory.isMainDirectory()) {
			Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Create Folder");

			final EditText nameInput = new EditText(getContext());
			nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

			builder.setView(nameInput);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					String directoryName = nameInput.getText().toString();
					// The controller returns null when creation fails; the keyboard is hidden in
					// both cases before the grid is reloaded or the error toast is shown.
					ClippingDirectory newFolder = _clippingControler.createDirectory(_clippingDirectory, directoryName);
					InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
					if (newFolder != null) {
						_documentsAdapter.updateData(_clippingDirectory.getFiles());
						updateTextsVisibility();
					}
					else {
						Toast.makeText(getContext(), "ERROR CREATION", Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			builder.show();
		}
	}

    /**
     * Init ClippingMenuItem icons
     */
    @SuppressLint("NewApi")
    protected void initClippingActionBarIcons(ActionMode actionMode) {
        // Icons are set in code on the already inflated menu. The host listener runs afterwards,
        // so any icon or item it changes overrides these defaults.
        actionMode.getMenu().findItem(R.id.clipping_item_delete).setIcon(R.drawable.afdpkw_actionbar_ic_clipping_trash_normal);
        actionMode.getMenu().findItem(R.id.clipping_item_create_folder).setIcon(R.drawable.afdpkw_actionbar_ic_clipping_addfolder_normal);
        actionMode.getMenu().findItem(R.id.clipping_item_move_to_folder).setIcon(R.drawable.afdptek_actionbar_ic_clipping_moveto_normal);
        actionMode.getMenu().findItem(R.id.clipping_item_select).setIcon(R.drawable.afdpkw_actionbar_ic_clipping_selectall_normal);
        if (_onClippingGridLayoutListener != null) {
            _onClippingGridLayoutListener.onCreateClippingMenu(actionMode);
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored until a listener is set. The position indexes the directory's file
		// list, and the file type decides the callback and the cast, clip or directory; any other
		// type does nothing.
		if (_onClippingGridLayoutListener != null) {
			_clippingDirectory.getFiles().get(position);
			if (_clippingDirectory.getFiles().get(position).getFileType() == FILETYPE_CLIP) {
				_onClippingGridLayoutListener.onShowClipping((ClippingClip) _clippingDirectory.getFiles().get(position));
			}
			else if (_clippingDirectory.getFiles().get(position).getFileType() == FILETYPE_DIRECTORY) {
				_onClippingGridLayoutListener.onShowFolder((ClippingDirectory) _clippingDirectory.getFiles().get(position));
			}
		}
	}

	/**
	 * Only attached before Honeycomb; returning false leaves the long press unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	/**
	 * Replaces the directory shown, reloads the adapter from its files, then updates header, help
	 * text and padding; a null directory fails at the first dereference.
	 */
	public void setClippingDirectory(ClippingDirectory clippingDirectory) {
		_clippingDirectory = clippingDirectory;
		_documentsAdapter.updateData(_clippingDirectory.getFiles());
		updateTextsVisibility();
	}

	public void setOnClippingGridLayoutListener(OnClippingGridLayoutListener onClippingGridLayoutListener) {
		_onClippingGridLayoutListener = onClippingGridLayoutListener;
	}

	/**
	 * Sets both the grid's column width and the adapter item width to the same pixel value, so
	 * items match columns that would otherwise stretch.
	 */
	public void setGridItemWidth(int pixels) {
		_documentsGridView.setColumnWidth(pixels);
		_documentsAdapter.setWidth(pixels);
	}

	/**
	 * Gives only a minimum column width: AUTO_FIT may widen the columns, and wrap-content items
	 * then follow the final column size.
	 */
	public void setBestGridItemWidth(int minPixels) {
		_documentsGridView.setColumnWidth(minPixels);
		_documentsAdapter.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	public void setGridItemHeight(int pixels) {
		_documentsAdapter.setHeight(pixels);
	}

	/**
	 * Recomputes the grid padding on each call, so switching between main directory and subfolder
	 * adds or removes the header offset. If 4 dp gives 8 px and 40 dp gives 80 px, the top padding
	 * is 8 in the main directory and 88 in a subfolder.
	 */
	public void updateTextsVisibility() {
		int padding = Pixels.convertDipsToPixels(getContext(), 4);
		int headerHeight = Pixels.convertDipsToPixels(getContext(), 40);
		int topPadding = 0;

		if (_clippingDirectory.isMainDirectory()) {
			// INVISIBLE hides the header in the main directory, where the grid has no top offset
			// for it; its text is still set.
			_headerView.setVisibility(View.INVISIBLE);
			_headerView.setText("Clipping");
			_helpView.setText(_mainDirectoryTextHelperRessource);
			_helpView.setTextColor(_mainDirectoryTextHelperColor);
		}
		else {
			topPadding = headerHeight;
			_headerView.setVisibility(View.VISIBLE);
			_headerView.setText(_clippingDirectory.getFileName());
			_helpView.setText(_directoryTextHelperRessource);
			_helpView.setTextColor(_directoryTextHelperColor);
		}

		_documentsGridView.setPadding(padding, padding + topPadding, padding, 0);

		// The help text is shown only when the adapter holds no items, whatever the directory
		// type.
		if (_documentsAdapter.getCount() == 0) {
			_helpView.setVisibility(View.VISIBLE);
		}
		else {
			_helpView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each helper-text and colour setter applies its change at once through updateTextsVisibility,
	 * so a directory must already be set when it is called.
	 */
	public void setMainDirectoryTextHelperRessource(int ressourceId) {
		_mainDirectoryTextHelperRessource = ressourceId;
		updateTextsVisibility();
	}

	public void setDirectoryTextHelperRessource(int ressourceId) {
		_directoryTextHelperRessource = ressourceId;
		updateTextsVisibility();
	}

	public void setMainDirectoryTextHelperColor(int color) {
		_mainDirectoryTextHelperColor = color;
		updateTextsVisibility();
	}

	public void setDirectoryTextHelperColor(int color) {
		_directoryTextHelperColor = color;
		updateTextsVisibility();
	}

	/**
	 * Unlike the helper setters, this changes the header view directly and needs no directory.
	 */
	public void setHeaderTextColor(int color) {
		_headerView.setTextColor(color);
	}
}
