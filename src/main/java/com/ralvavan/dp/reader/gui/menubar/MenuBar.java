/*
 * Builds a horizontal menu bar from a MenuBarDescription, turning each item description into a
 * spacer, an image or text button, a text label, or a view supplied by a MenuItemFactory. The
 * items sit in a LinearLayout, with a transparent touch overlay stacked on top of it. Clicks on
 * item views and picks in the drop-down spinner both end in performOnAction, which passes the
 * item's type and action to the MenuBarListener. The constructor stores the description, listeners
 * and padding before calling buildUI, which fills _pagelabels for later refreshes. In the
 * drop-down layout, only types 0, 1, 8 and 9 stay inline and the other items go into a spinner
 * whose positions match _itemFromSpinner one to one.
 */
package com.ralvavan.dp.reader.gui.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.widget.SpinnerView;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.widgets.RemoveableFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;

/**
 * The bar has no inflation constructor, so it can only be created in code, which is what this lint
 * suppression acknowledges.
 */
@SuppressLint("ViewConstructor")
public class MenuBar extends RemoveableFrameLayout implements View.OnClickListener, SpinnerView.OnEachItemSelectedListener {

    /**
     * Receives item actions and supplies the text shown by page-label items of type 9.
     */
    public interface MenuBarListener extends EventListener {
        public void onMenuAction(View view, int type, AveActionDescription action);

        public String getPageLabelDisplay();
    }

    /**
     * Supplies the views for item types 11, 12 and 13; in the drop-down layout, types 12 and 13
     * are also requested directly.
     */
    public interface MenuItemFactory extends EventListener {
        View createView(int type);
    }

    /**
     * Fixed at construction; decides which items appear inline and whether buttons try to load an
     * image outside the default layout.
     */
    private LayoutType _currentLayoutType = LayoutType.DEFAULT_LAYOUT;

    public enum LayoutType {
        DEFAULT_LAYOUT, PHONE_LAYOUT, PHONE_DROPDOWN
    }

    /**
     * Horizontal padding in pixels (8 dp), applied to each button and to the spinner holder.
     */
    private int _paddingItem;

    private MenuBarDescription _menuBarDescription;

    private MenuBarListener _menuBarListener;
    private MenuItemFactory _createMenuItemListener;
    /**
     * Filled by buildUI with the labels of type 9 items, so that refreshDisplayedPage can rewrite
     * their text later.
     */
    private ArrayList<TextView> _pagelabels;

    /**
     * Transparent overlay added after the item row, so it lies above the items and sees touches
     * first.
     */
    private FrameLayout _touchLayout;
    private OnTouchListener _activityListener;

    private SpinnerView _spinner;
    /**
     * Parallel to the spinner adapter: adapter position i selects the description at index i here.
     */
    private List<MenuBarItemDescription> _itemFromSpinner;

    /**
     * Last colour set by setBackgroundMenuColor, alpha included.
     */
    private int _bgColorTrans;

    public MenuBar(Context context, LayoutType layoutType, MenuBarDescription menuBarDescription, MenuBarListener menuBarListener, MenuItemFactory createMenuItemListener, boolean isLtr) {
        super(context);
        _currentLayoutType = layoutType;
        this._paddingItem = Pixels.convertDipsToPixels(getContext(), 8);
        this._menuBarDescription = menuBarDescription;
        this._menuBarListener = menuBarListener;
        this._createMenuItemListener = createMenuItemListener;

        _pagelabels = new ArrayList<TextView>();
        _itemFromSpinner = new ArrayList<MenuBarItemDescription>();

        // Called last because building reads every field assigned above.
        buildUI(isLtr);
    }

    /**
     * Only views created from now on use the new factory; views already built keep the views made
     * earlier, while onItemSelected reads this field on each pick.
     */
    public void setCreateMenuItemListener(MenuItemFactory createMenuItemListener) {
        this._createMenuItemListener = createMenuItemListener;
    }

    /**
     * The suppression covers the BitmapDrawable(Bitmap) constructor and setBackgroundDrawable used
     * below.
     */
    @SuppressWarnings("deprecation")
    protected void buildUI(boolean isLtr) {
        // Clears earlier children so that a repeated build does not stack a second row and
        // overlay.
        removeAllViews();
        // Bar type 2 yields a transparent bar with no items, no overlay and no colour from the
        // description.
        if (_menuBarDescription.getBarType() == 2) {
            this.setBackgroundColor(Color.TRANSPARENT);
        } else {
            FrameLayout.LayoutParams lpMax = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            _touchLayout = new FrameLayout(getContext());
            _touchLayout.setLayoutParams(lpMax);
            _touchLayout.setBackgroundColor(Color.TRANSPARENT);
            // Forwards every overlay touch to the activity listener, then returns false so the
            // overlay does not consume the event itself.
            _touchLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (_activityListener != null) _activityListener.onTouch(v, event);
                    return false;
                }
            });

            LinearLayout horizontalLayout = new LinearLayout(getContext());
            horizontalLayout.setLayoutParams(lpMax);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Background image of the bar can be defined in the menu bar description
            if (!TextUtils.isEmpty(_menuBarDescription.getBackgroundImageFilePath()) && _menuBarListener != null) {
                String imageName = _menuBarDescription.getBackgroundImageFilePath();
                Bitmap imageBitmap = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), imageName);
                Drawable imageDrawable = new BitmapDrawable(imageBitmap);
                horizontalLayout.setBackgroundDrawable(imageDrawable);
            } else {
                // MenuBar background image is taken from the resources
                if (_menuBarDescription.getBarType() != 0) {
                    horizontalLayout.setBackgroundResource(R.drawable.afdpreader_bg_menu_bar_v2);
                }
            }

            // With isLtr the list is reversed before adding, so for items A, B, C the row shows C,
            // B, A from the left.
            List<MenuBarItemDescription> items = _menuBarDescription.getItems();
            if (isLtr) {
                Collections.reverse(items);
            }
            for (MenuBarItemDescription descR : items) {
                View newView = null;

                // In drop down layout, only display the following items:
                if (_currentLayoutType == LayoutType.PHONE_DROPDOWN
                        && descR.getType() != 1
                        && descR.getType() != 0
                        && descR.getType() != 8
                        && descR.getType() != 9
                        ) {
                    continue;
                }
                /*
                 * Specific case for MenuBar PAGE LABEL. Will display as text
                 * label
                 */
                switch (descR.getType()) {
                    // LEFT SPACE
                    case 0:
                        newView = new View(getContext());
                        // A weight of 1 makes the spacer absorb the leftover width, pushing the
                        // items that follow it to the far end.
                        newView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 1));
                        break;
                    case 1:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 2:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 3:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 4:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 5:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 6:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 7:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 8:
                        newView = this.createLabelForItem(descR);
                        break;
                    case 9:
                        newView = this.createLabelForItem(descR);
                        // Kept so that the label's text can later be replaced by the listener's
                        // page display.
                        _pagelabels.add((TextView) newView);
                        break;
                    case 10:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 11:
                        // The factory may return null, in which case nothing is added for this
                        // item.
                        if (_createMenuItemListener != null) {
                            newView = _createMenuItemListener.createView(descR.getType());
                            if (newView != null) {
                                setParamsForMenuBarItem(newView);
                            }
                        }
                        break;
                    case 12:
                        if (_createMenuItemListener != null) {
                            newView = _createMenuItemListener.createView(descR.getType());
                            if (newView != null) {
                                setParamsForMenuBarItem(newView);
                            }
                        }
                        break;
                    case 13:
                        if (_createMenuItemListener != null) {
                            newView = _createMenuItemListener.createView(descR.getType());
                            if (newView != null) {
                                setParamsForMenuBarItem(newView);
                            }
                        }
                        break;
                    case 14:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 16:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 19:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 20:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 22:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 23:
                        newView = this.createButtonForItem(descR);
                        break;
                    case 24:
                        newView = this.createButtonForItem(descR);
                        break;
                    default:
                        // Unsupported type
                        Log.w("MenuBar", "Unknown menu item type : " + descR.getType());
                        break;
                }
                // The parent check avoids adding a view that is already attached somewhere, which
                // addView would reject with an exception.
                if (newView != null && newView.getParent() == null) {
                    horizontalLayout.addView(newView);
                }
            }

            // The spinner holder goes after the inline items; the factory must be set in this
            // layout, since it is asked for types 12 and 13 without a null check.
            if (_currentLayoutType == LayoutType.PHONE_DROPDOWN) {
                View spinnerHolder = buildDropDownList();
                horizontalLayout.addView(spinnerHolder);
                View favoriteView = _createMenuItemListener.createView(12);
                // Added hidden and right-aligned directly to the bar frame, beneath the row that
                // is added after it.
                favoriteView.setVisibility(View.INVISIBLE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                favoriteView.setLayoutParams(params);
                if (favoriteView.getParent() == null) {
                    addView(favoriteView);
                }
                View bookDownloadNoti = _createMenuItemListener.createView(13);
                bookDownloadNoti.setVisibility(View.INVISIBLE);
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT;
                bookDownloadNoti.setLayoutParams(params);
                if (bookDownloadNoti.getParent() == null) {
                    addView(bookDownloadNoti);
                }
            }

            // This order puts the row above the hidden factory views and the touch overlay above
            // everything.
            addView(horizontalLayout);
            addView(_touchLayout);
            // Only the RGB of the description colour is used; setBackgroundMenuColor derives the
            // alpha from the translucency flag.
            int menuBarColor = _menuBarDescription.getColor();
            setBackgroundMenuColor(Color.red(menuBarColor), Color.green(menuBarColor), Color.blue(menuBarColor));
        }
    }

    /**
     * Fills an adapter with the titles of the items that are not shown inline and returns a holder
     * with a hidden 1-pixel spinner under a visible arrow image.
     */
    protected View buildDropDownList() {
        ArrayAdapter<String> _spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);

        FrameLayout.LayoutParams lpMax = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);

        _spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Cleared first so that rebuilding does not leave stale entries that would shift the
        // position-to-item mapping.
        _itemFromSpinner.clear();

        for (MenuBarItemDescription menuBarItemDescription : _menuBarDescription.getItems()) {
            if (menuBarItemDescription.getType() != 0 && menuBarItemDescription.getType() != 1
                    && menuBarItemDescription.getType() != 8 && menuBarItemDescription.getType() != 9) {

                // The explicit title is preferred, then the default title; items with neither are
                // left out of both lists, so for titled types 2 and 4 around an untitled type 3,
                // positions 0 and 1 map to types 2 and 4.
                String title = null;
                if (!TextUtils.isEmpty(menuBarItemDescription.getTitle())) {
                    title = menuBarItemDescription.getTitle();
                } else {
                    title = menuBarItemDescription.getDefaultTitle(getContext());
                }
                if (!TextUtils.isEmpty(title)) {
                    _spinnerAdapter.add(title);
                    _itemFromSpinner.add(menuBarItemDescription);
                }
            }
        }

        FrameLayout spinnerHolder = new FrameLayout(getContext());
        LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        spinnerHolder.setLayoutParams(rlParams);
        spinnerHolder.setPadding(_paddingItem, 0, _paddingItem, 0);
        setParamsForMenuBarItem(spinnerHolder);

        _spinner = new SpinnerView(getContext());
        // One pixel wide and invisible, the spinner is only the popup source; the arrow image is
        // the control the user sees.
        _spinner.setLayoutParams(new FrameLayout.LayoutParams(1, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        _spinner.setAdapter(_spinnerAdapter);
        // Starts with no selection so that the first real pick counts as a change.
        _spinner.setSelection(-1);
        _spinner.setOnEachItemSelectedListener(this);
        _spinner.setVisibility(View.INVISIBLE);

        // Add the DropDown item image
        ImageView arrowView = new ImageView(getContext());
        arrowView.setLayoutParams(lpMax);
        arrowView.setOnTouchListener(ButtonUtils.getFilterTouchListener());
        arrowView.setImageResource(R.drawable.afdpreader_menubar_spinner_menu_v2);
        arrowView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tapping the arrow opens the spinner's list by clicking the hidden spinner.
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _spinner.performClick();
            }
        });

        // Arrow added second so that it lies above the spinner and receives the taps.
        spinnerHolder.addView(_spinner);
        spinnerHolder.addView(arrowView);

        return spinnerHolder;
    }

    /**
     * Always returns true, so touches that reach the bar itself are consumed and do not fall
     * through to views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Re-reads the page-label text from the listener; the text comes entirely from
     * getPageLabelDisplay.
     */
    public void isAtArticle(int article) {
        refreshDisplayedPage();
    }

    private void refreshDisplayedPage() {
        for (int i = 0; i < _pagelabels.size(); i++) {
            TextView pageLabel = _pagelabels.get(i);
            // When there is no listener, or it returns null, the label keeps its previous text.
            if (_menuBarListener != null && _menuBarListener.getPageLabelDisplay() != null) {
                pageLabel.setText(_menuBarListener.getPageLabelDisplay());
            }
        }
    }

    /**
     * Apply the layout params shared by menu bar items.
     */
    private void setParamsForMenuBarItem(View view) {
        // Shared layout for items: content width, full bar height, 3 dp margins on each side,
        // vertically centred.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;

        int mPixels = Pixels.convertDipsToPixels(getContext(), 3);
        lp.leftMargin = mPixels;
        lp.rightMargin = mPixels;
        lp.topMargin = mPixels;
        lp.bottomMargin = mPixels;

        view.setLayoutParams(lp);
    }

    /**
     * Builds a bold, centred, single-line label that is ellipsized at the end; its initial text is
     * the item title, and for type 9 that text is replaced on each refresh.
     */
    private TextView createLabelForItem(MenuBarItemDescription descR) {
        TextView labelView = new TextView(getContext());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);

        int mPixels = Pixels.convertDipsToPixels(getContext(), 3);
        lp.leftMargin = mPixels;
        lp.rightMargin = mPixels;
        lp.topMargin = mPixels;
        lp.bottomMargin = mPixels;

        labelView.setLayoutParams(lp);
        labelView.setGravity(Gravity.CENTER);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        labelView.setTextColor(descR.getTextColor());
        // The plain setTextSize call interprets 16 as scaled pixels.
        labelView.setTextSize(16);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        int p = Pixels.convertDipsToPixels(getContext(), 3);
        labelView.setPadding(p, 0, p, 0);

        if (descR.getType() == 9) {
            labelView.setText(descR.getTitle());
        } else {
            labelView.setText(descR.getTitle());
        }
        return labelView;
    }

    /**
     * Returns an ImageView when an image bitmap can be obtained and a Button with the title
     * otherwise, tagged with its description for onClick.
     */
    private View createButtonForItem(MenuBarItemDescription descR) {
        Bitmap imageBitmap = null;
        boolean isTitle = true;

        // Equivalent to: always try an image in the default layout, and in other layouts only when
        // a default resource id exists (-1 means none); so in PHONE_LAYOUT with id -1 the result
        // is a text Button.
        if ((descR.getDefautImageResourceId() != -1 && _currentLayoutType != LayoutType.DEFAULT_LAYOUT) || _currentLayoutType == LayoutType.DEFAULT_LAYOUT) {
            String imageName = descR.getImageFilePath();
            if (!TextUtils.isEmpty(imageName)) {
                imageBitmap = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), imageName);
                // If the file image fails to decode, the default resource is used when one exists,
                // and the custom background is then skipped; with no default, the bitmap stays
                // null and a Button is made.
                if (imageBitmap == null) {
                    if (descR.getDefautImageResourceId() != -1) {
                        // Fall back to the default image; no custom background is applied then
                        imageBitmap = BitmapFactory.decodeResource(getContext().getResources(), descR.getDefautImageResourceId());
                        isTitle = false;
                    }
                }
            }
        }

        View view = null;

        // Image items get a minimum width of 50 dp and scale down to fit inside the view without
        // cropping.
        if (imageBitmap != null) {
            view = new ImageView(getContext());
            view.setMinimumWidth(Pixels.convertDipsToPixels(getContext(), 50));
            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (_menuBarListener != null) {
                ((ImageView) view).setImageBitmap(imageBitmap);
            }
        } else {
            view = new Button(getContext());
            ((Button) view).setGravity(Gravity.CENTER);
            ((Button) view).setSingleLine(true);
            ((Button) view).setEllipsize(TextUtils.TruncateAt.END);
            ((Button) view).setTextColor(descR.getTextColor());
            // Uses the same title fallback as the spinner: explicit title first, then the item's
            // default title.
            if (!TextUtils.isEmpty(descR.getTitle())) {
                ((Button) view).setText(descR.getTitle());
            } else {
                ((Button) view).setText(descR.getDefaultTitle(getContext()));
            }
        }

        // onClick depends on the description tag set at the end of this method.
        view.setOnClickListener(this);
        view.setOnTouchListener(ButtonUtils.getFilterTouchListener());

        setParamsForMenuBarItem(view);
        view.setPadding(_paddingItem, 0, _paddingItem, 0);

        // 9-Patch background image
        if (isTitle) {
            Bitmap backgroundBitmap;
            Drawable backgroundDrawable = null;
            if (descR.getBackgroundFilePath() != null) {
                backgroundBitmap = BitmapUtils.decodeDecryptBitmapFromFileOrAsset(getContext(), descR.getBackgroundFilePath());
                if (backgroundBitmap != null) {
                    // A ".9." file is used as a nine-patch only if its bitmap carries a valid
                    // chunk, and otherwise falls back to a plain bitmap drawable; the empty Rect
                    // gives no extra padding.
                    if (descR.getBackgroundFilePath().contains(".9.")) {
                        byte[] chunks = backgroundBitmap.getNinePatchChunk();
                        boolean result = NinePatch.isNinePatchChunk(chunks);
                        // try to create as 9-patch
                        if (result) {
                            backgroundDrawable = new NinePatchDrawable(getResources(), backgroundBitmap, chunks, new Rect(), null);
                        } else {
                            backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
                        }
                    } else {
                        backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
                    }
                    if (backgroundDrawable != null) ViewUtils.setBackgroundDrawable(view, backgroundDrawable);
                }
            } else {
                view.setBackgroundResource(R.drawable.afdpreader_menu_bar_button);
            }
        }
        // The tag is what onClick reads to find the item's action.
        view.setTag(descR);
        return view;
    }

    /**
     * Full width, with the description height taken as dp; position 0 docks the bar at the bottom,
     * 1 at the top, and any other value leaves gravity unset.
     */
    public FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams lpMax = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), _menuBarDescription.getHeight()));
        if (_menuBarDescription.getPosition() == 0) {
            lpMax.gravity = Gravity.BOTTOM;
        } else if (_menuBarDescription.getPosition() == 1) {
            lpMax.gravity = Gravity.TOP;
        }

        return lpMax;
    }

    /**
     * Translucent bars get alpha 192 (about 75 percent opaque), for example argb(192, 10, 20, 30);
     * opaque bars get 255.
     */
    public void setBackgroundMenuColor(int red, int green, int blue) {
        // Set MenuBar background color
        _bgColorTrans = Color.argb(_menuBarDescription.isTranslucent() ? 192 : 255, red, green, blue);
        this.setBackgroundColor(_bgColorTrans);
    }

    /**
     * Views without a description tag, such as factory views, are ignored here.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof MenuBarItemDescription) {
            MenuBarItemDescription descR = (MenuBarItemDescription) view.getTag();
            performOnAction(descR, view);
        }
    }

    /**
     * Out-of-range positions, including -1, are ignored; factory types are handled by clicking a
     * view freshly requested from the factory, and other types go through performOnAction.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < _itemFromSpinner.size()) {
            MenuBarItemDescription descr = _itemFromSpinner.get(position);
            if (descr.getType() == 11 || descr.getType() == 12 || descr.getType() == 13) {
                if (_createMenuItemListener != null) {
                    View newView = _createMenuItemListener.createView(descr.getType());
                    newView.performClick();
                }
            } else {
                performOnAction(descr, view);
            }
        }
        // The listener is detached while the selection is reset to -1, so the reset is not handled
        // as a new pick, and is then reattached.
        _spinner.setOnEachItemSelectedListener(null);
        _spinner.setSelection(-1);
        _spinner.setOnEachItemSelectedListener(this);
    }

    public void setMenuBarListener(MenuBarListener menuBarListener) {
        this._menuBarListener = menuBarListener;
    }

    /**
     * Does nothing when no listener is set; passes along the view that produced the action.
     */
    public void performOnAction(MenuBarItemDescription descr, View view) {
        if (_menuBarListener != null) {
            _menuBarListener.onMenuAction(view, descr.getType(), descr.getAveAction());
        }
    }

    /**
     * Receives the touches seen by the transparent overlay.
     */
    public void setOnActivityListener(OnTouchListener activityListener) {
        this._activityListener = activityListener;
    }

    /**
     * Stays 0 for bar type 2 unless setBackgroundMenuColor is called directly.
     */
    public int getBgColorTrans() {
        return _bgColorTrans;
    }

    /**
     * Returned in the description's own units, which createLayoutParams treats as dp, not pixels.
     */
    public int getMenuBarHeight() {
        return _menuBarDescription.getHeight();
    }
}
