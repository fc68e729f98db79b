/*
 * A grid cell view that shows one clipping entry: a thumbnail or folder icon, an editable name, a
 * date line and a check mark. The constructor must run its steps in order, because the layout
 * rules look up the view ids that initViewProperties assigns. updateModel binds an entry and loads
 * clip thumbnails through BitmapCache, decoding them on a background Task when they are not
 * cached. Renaming is a sequence of calls: onClick makes the name field editable, and losing focus
 * (from the Done action, the Back key or a focus change) locks it again. Focus loss then
 * dispatches renameFileTo to OnClippingActionListener listeners when the text has changed.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.os.Task;

import java.text.SimpleDateFormat;

public class ClippingFileItem extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener, AFIGenItem<ClippingFile>
{
    /**
     * The entry currently bound. It is compared by identity in updateModel and in the thumbnail
     * task to detect a rebind.
     */
    protected ClippingFile _file = null;
    /**
     * Icon shown before any entry is bound and whenever a folder is bound.
     */
    protected int _folderRessource;

    /** Views */
    protected ImageView _fileImage;
    protected EditText _fileNameView;
    protected TextView _fileDateView;
    protected ImageView _checkedView;
    
    protected RelativeLayout _imageViewContainer;

    /** Layout Params */
    protected LayoutParams _fileThumbnailContainerLayoutParams;
    protected LayoutParams _fileThumbnailLayoutParams;
    protected LayoutParams _fileNameLayoutParams;
    protected LayoutParams _fileDateLayoutParams;
    protected LayoutParams _checkedLayoutParams;

    /**
     * The name field's own editable background, captured before initViewProperties makes it
     * transparent, and put back while the name is being edited.
     */
    protected Drawable _originalDrawable;

    protected boolean _isChecked;
    
    int index = 0;
    
    protected static final String BITMAP_CACHE_KEY = "feelingWeekly-folder_default_icon";

    /**
     * The steps must stay in this order: the views must exist before their properties are set, and
     * the ids set in initViewProperties must be in place before setupLayoutParams adds its ABOVE
     * rules.
     */
    public ClippingFileItem(Context context)
    {
        super(context);
        _folderRessource = R.drawable.afdpkw_clipping_item_folder;
        initViews();
        initViewProperties();
        setupLayoutParams();
        addViews();
        createInternalListener();
    }

    /**
     * The context is cast to Activity, so this view can only be built from an Activity context.
     * The soft keyboard is kept hidden when the window opens.
     */
    private void initViews()
    {
        ViewUtils.setBackgroundDrawable(this, getResources().getDrawable(R.drawable.afdpkw_clipping_item_bacground_selector));
        _fileImage = new ImageView(getContext());
        _fileNameView = new EditText(getContext());
        _fileDateView = new TextView(getContext());
        _checkedView = new ImageView(getContext());
        
        _imageViewContainer = new RelativeLayout(getContext());
        
        ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        _originalDrawable = _fileNameView.getBackground();
    }

    private void initViewProperties()
    {
        // Get padding to have better positionning
        Rect padding = new Rect();
        Drawable backgroundShadow = getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow);
        backgroundShadow.getPadding(padding);
        
        // Set width and padding to have it in good format
        _fileImage.setImageResource(_folderRessource);
        _fileImage.setAdjustViewBounds(true);
        _fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
        // Left and bottom padding come from the shadow drawable's own padding, so the image stays
        // clear of the shadow drawn on those sides.
        _fileImage.setPadding(padding.left, 0, 0, padding.bottom);
        
        // Set the gravity and style
        _fileNameView.setGravity(Gravity.CENTER);
        _fileNameView.setTypeface(null, Typeface.BOLD);
        _fileNameView.setTextSize(16.f);
        _fileNameView.setBackgroundColor(Color.TRANSPARENT);
        // The name starts locked against focus and clicks; onClick unlocks it for renaming and
        // onFocusChange locks it again.
        _fileNameView.setFocusable(false);
        _fileNameView.setFocusableInTouchMode(false);
        _fileNameView.setClickable(false);
        _fileNameView.setId(R.id.afdpkw_clippingitem_filename);
        // The visible-password variation stops the keyboard from offering suggestions while
        // keeping plain text input.
        _fileNameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        
        _fileDateView.setGravity(Gravity.CENTER);
        _fileDateView.setTextSize(14.f);
        _fileDateView.setBackgroundColor(Color.TRANSPARENT);
        _fileDateView.setId(R.id.afdpkw_clippingitem_filedate);
        
        _checkedView.setImageDrawable(getResources().getDrawable(R.drawable.afdpkw_clipping_item_checked_selector));
    }

    public void setFileNameTextColor(int color)
    {
        _fileNameView.setTextColor(color);
    }

    public void setFileDateTextColor(int color)
    {
        _fileDateView.setTextColor(color);
    }

    public void setCheckedViewDrawable(Drawable drawable)
    {
        _checkedView.setImageDrawable(drawable);
    }

    public void setBackgroundItemDrawable(Drawable drawable)
    {
        ViewUtils.setBackgroundDrawable(this, drawable);
        requestLayout();
    }

    /**
     * Builds the stacking: the date is pinned to the bottom, the name sits above the date, and the
     * thumbnail container fills the space above the name. The check mark is a 60dp square in the
     * top-right corner, drawn last so it overlays the rest. Margins are 2dp around the text and
     * 5dp around the thumbnail.
     */
    private void setupLayoutParams()
    {
        // Convert DP in Pixels, See "convertDipsToPixels" in "Pixel" class
        Pixels.convertDipsToPixels(getContext(), 192);
        int LARGE_PADDING = Pixels.convertDipsToPixels(getContext(), 2);
        int MEDIUM_PADDING = Pixels.convertDipsToPixels(getContext(), 5);
        int CHECK_SIZE = Pixels.convertDipsToPixels(getContext(), 60);
        
        // Define RelativeLayout.LayoutParams for each sub-view
        _fileThumbnailContainerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _fileNameLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _fileDateLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        _checkedLayoutParams = new LayoutParams(CHECK_SIZE, CHECK_SIZE);
        
        // Define RelativeLayout.LayoutParams for each sub-view
        _fileThumbnailLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // Addind the padding
        _fileThumbnailContainerLayoutParams.setMargins(MEDIUM_PADDING, MEDIUM_PADDING, MEDIUM_PADDING, 0);
        _fileNameLayoutParams.setMargins(LARGE_PADDING, LARGE_PADDING, LARGE_PADDING, 0);
        _fileDateLayoutParams.setMargins(LARGE_PADDING, 0, LARGE_PADDING, LARGE_PADDING);
        
        // Adding rules to position sub-views (if != LayoutParams.FILL_PARENT or LayoutParams.WRAP_CONTENT)
        _fileThumbnailLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        _fileThumbnailContainerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Refers to the name view's id, so the id set in initViewProperties must already be
        // assigned.
        _fileThumbnailContainerLayoutParams.addRule(RelativeLayout.ABOVE, _fileNameView.getId());
        _fileNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _fileNameLayoutParams.addRule(RelativeLayout.ABOVE, _fileDateView.getId());
        _fileDateLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _fileDateLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        _checkedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        _checkedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    private void addViews()
    {
        _imageViewContainer.addView(_fileImage, _fileThumbnailLayoutParams);
        addView(_imageViewContainer, _fileThumbnailContainerLayoutParams);
        addView(_fileNameView, _fileNameLayoutParams);
        addView(_fileDateView, _fileDateLayoutParams);
        addView(_checkedView, _checkedLayoutParams);
    }

    public void createInternalListener()
    {
        _fileNameView.setOnEditorActionListener(this);
        _fileNameView.setOnFocusChangeListener(this);
        _fileNameView.setOnClickListener(this);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void updateModel(ClippingFile element)
    {
        // Only refresh the views when another model is given
        if (element != _file)
        {
            _file = element;
            // Get File attributes
            if (!_file.getFileType().equals(ClippingFile.ClippingFileType.FILETYPE_DIRECTORY))
            {
                
                // Use the cached thumbnail, or load it in background when it is not cached yet
                final String squaredImagePath = ((ClippingClip) _file).getThumbnailPath();
                Bitmap cachedImage = BitmapCache.getInstance(getContext()).get(squaredImagePath);
                // On a cache miss the image view keeps its previous bitmap until the task posts
                // the loaded one.
                if (cachedImage == null)
                {
                    // Captures the entry this load belongs to, so that a result arriving after the
                    // cell has been rebound is dropped.
                    final ClippingFile boundFile = _file;
                    Task<String, Bitmap> bitmapCacheTask = new Task<String, Bitmap>(((ClippingClip) _file).getThumbnailPath())
                    {
                        @Override
                        public void postExecute(Bitmap bitmap)
                        {
                            // The item may have been rebound to another entry meanwhile
                            if (_file != boundFile)
                            {
                                return;
                            }
                            // Get padding to have better positionning
                            _fileImage.setImageBitmap(bitmap);
                            _fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
                            
                            Rect padding = new Rect();
                            Drawable backgroundShadow = getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow);
                            backgroundShadow.getPadding(padding);
                            
                            _fileImage.setPadding(padding.left, 0, 0, padding.bottom);
                            _fileImage.invalidate();
                            requestLayout();
                            invalidate();
                            
                        }

                        @Override
                        public Bitmap doInBackground()
                        {
                            Bitmap bitmap = null;
                            final String path = _data;
                            // The cache is checked again on the worker side, so a bitmap stored
                            // meanwhile by another cell is reused. Otherwise the file is decoded
                            // and stored in the cache.
                            bitmap = BitmapCache.getInstance(getContext()).get(path);
                            if (bitmap == null)
                            {
                                bitmap = BitmapFactory.decodeFile(_data);
                                BitmapCache.getInstance(getContext()).put(path, bitmap, null);
                            }
                            return bitmap;
                        }
                    };
                    
                    bitmapCacheTask.execute();
                }
                else
                {
                    
                    // Get padding to have better positionning
                    _fileImage.setImageBitmap(cachedImage);
                    _fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
                    
                    Rect padding = new Rect();
                    Drawable backgroundShadow = getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow);
                    backgroundShadow.getPadding(padding);
                    
                    _fileImage.setPadding(padding.left, 0, 0, padding.bottom);
                    _fileImage.invalidate();
                    
                    requestLayout();
                    invalidate();
                }
                
                // Define a date format to display it
                final String dateFormat = "dd/MM/yyyy HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                // Shows the clip date as day/month/year followed by 24-hour time.
                String formattedDate = sdf.format(((ClippingClip) _file).getDate());
                
                _fileNameView.setText(_file.getFileName());
                _fileDateView.setText(formattedDate);
            }
            else
            {
                // Just set the folder icon in the view, it's all for it
                _fileImage.setImageResource(_folderRessource);
                _fileImage.setBackgroundResource(R.drawable.afdpkw_imageview_background_shadow);
                
                Rect padding = new Rect();
                Drawable backgroundShadow = getResources().getDrawable(R.drawable.afdpkw_imageview_background_shadow);
                backgroundShadow.getPadding(padding);
                
                _fileImage.setPadding(padding.left, 0, 0, padding.bottom);
                _fileImage.invalidate();
                
                _fileNameView.setText(_file.getFileName());
                // Folders have no date, so the old text from a previously bound clip is cleared.
                _fileDateView.setText("");
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v)
    {
        // Renaming starts only when the cell is not activated and an entry is bound; the field is
        // unlocked and focused, and the keyboard is requested.
        if (!isActivated() && v == _fileNameView && _file != null)
        {
            // Allow the rename of the folder
            _fileNameView.setFocusable(true);
            _fileNameView.setFocusableInTouchMode(true);
            _fileNameView.setClickable(true);
            _fileNameView.requestFocus();
            
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(_fileNameView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Only a real change of state triggers a relayout and redraw.
     */
    public void setChecked(boolean isChecked)
    {
        if (_isChecked != isChecked)
        {
            _isChecked = isChecked;
            
            if (_isChecked)
            {
                // Update view state to checked
                requestLayout();
                invalidate();
            }
            else
            {
                // Update view state to unchecked
                requestLayout();
                invalidate();
            }
        }
    }

    public boolean isChecked()
    {
        return _isChecked;
    }

    public void toggle()
    {
        setChecked(!_isChecked);
    }
    
    /**
     * Builds an endless back-and-forth rotation of 2 degrees either side of the view's center,
     * 60ms per swing. The caller is responsible for starting and cancelling it.
     */
    public Animation createFastRotateAnimation()
    {
        Animation rotate = new RotateAnimation(-2.0f, +2.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(60);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        
        return rotate;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // Done hides the keyboard and requests focus for the cell itself, away from the name
        // field. Other actions also request focus but return false so that default handling still
        // runs.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            requestFocus();
            return true;
        }
        else
        {
            requestFocus();
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Back while the input method is active commits or reverts the rename as a focus loss
        // would. Both the down and up events reach this call, but the isFocusable check in
        // onFocusChange makes the second call do nothing.
        if (imm.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            onFocusChange(_fileNameView, false);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Runs only while the field is unlocked, so the rename logic runs once per edit session.
        if (v == _fileNameView && !hasFocus && _fileNameView.isFocusable())
        {
            // lost focus and is focusable - it assume that the renaming of the folder is needed
            _fileNameView.setFocusable(false);
            _fileNameView.setFocusableInTouchMode(false);
            _fileNameView.setClickable(false);
            _fileNameView.setBackgroundColor(Color.TRANSPARENT);
            
            final String text = _fileNameView.getText().toString();
            // Empty text, or text equal to the old name stored in the hint, restores the old name
            // without dispatching. For example, renaming "Trip" to "trip" reverts to "Trip",
            // because the comparison ignores case.
            if (TextUtils.isEmpty(text) || _fileNameView.getText().toString().equalsIgnoreCase(_fileNameView.getHint().toString()))
            {
                _fileNameView.setText(_fileNameView.getHint());
            }
            else
            {
                // Each registered OnClippingActionListener receives renameFileTo with the bound
                // entry and the new text. A false result shows a toast and puts the old name back.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OnClippingActionListener>(OnClippingActionListener.class)
                {
                    @Override
                    public void dispatch(OnClippingActionListener listener)
                    {
                        if (!listener.renameFileTo(_file, text))
                        {
                            Toast.makeText(getContext(), "Creation error", Toast.LENGTH_LONG).show();
                            _fileNameView.setText(_fileNameView.getHint());
                        }
                    }
                });
            }
        }
        else if (v == _fileNameView && hasFocus)
        {
            // On focus gain the current name is kept in the hint as the old name, for the
            // comparison and revert on focus loss, and the editable background is restored.
            _fileNameView.setHint(_fileNameView.getText().toString());
            ViewUtils.setBackgroundDrawable(_fileNameView, _originalDrawable);
        }
    }
}
