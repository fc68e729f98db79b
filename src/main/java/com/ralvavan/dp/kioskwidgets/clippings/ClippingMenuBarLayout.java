package com.ralvavan.dp.kioskwidgets.clippings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.IShare;
import com.ralvavan.utils.share.ShareServiceFactory;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * This layout stores and displays {@link View} you want to display in the clipping screen's menu bar.
 */
public class ClippingMenuBarLayout extends LinearLayout {

    /**
     * View tag slot holding a child's menu-bar key. Default buttons store their DefaultButtonType
     * name here, which is how removeView(DefaultButtonType) finds them again.
     */
    public static final int SHAREVIEW_TAG_KEY = R.id.afau_clipping_menubar_element_tag;

    public enum DefaultButtonType {
        /**
         * Default button for sharing a clipping to Facebook.
         */
        TYPE_SHARE_FACEBOOK,
        /**
         * Default button for sharing a clipping to Twitter.
         */
        TYPE_SHARE_TWITTER,
        /**
         * Default button for sharing a clipping to email.
         */
        TYPE_SHARE_MAIL,
        /**
         * Default button for saving a clipping to the device.
         */
        TYPE_SAVE_FILE,
        /**
         * Default button for sharing on all share services
         */
        TYPE_SHARE_ALL;

        /**
         * Maps a type to its built-in drawable. -1 is returned only if no case matches;
         * ShareButton treats -1 as "use the default icon" and never passes it on as a drawable.
         */
        public static int getDefaultIconeRessource(DefaultButtonType type){
            int ressource = -1;
            switch (type){
                case TYPE_SHARE_FACEBOOK:
                    ressource = R.drawable.afau_clipping_share_facebook_button;
                    break;
                case TYPE_SHARE_TWITTER:
                    ressource = R.drawable.afau_clipping_share_twitter_button;
                    break;
                case TYPE_SHARE_MAIL:
                    ressource = R.drawable.afau_clipping_share_mail_button;
                    break;
                case TYPE_SAVE_FILE:
                    ressource = R.drawable.afau_clipping_save_button;
                    break;
                case TYPE_SHARE_ALL:
                    ressource = R.drawable.afau_clipping_moveto_button;
                    break;
            }
            return ressource;
        }
    }

    /**
     * Listener for buttons shared by default.
     */
    public interface OnShareButtonListener {
        /**
         * Called on button's click to get the {@link File} to share.
         *
         * @param type the type of the clicked button.
         * @return the {@link File} to share.
         */
        public File onTakePicture(DefaultButtonType type);

        /**
         * Called on button's click to get the {@link String} body to share.
         *
         * @param type the type of the clicked button.
         * @return the {@link String} body to share.
         */
        public String getShareBody(DefaultButtonType type);

        /**
         * Called on button's click to get the {@link String} subject to share.
         *
         * @param type the type of the clicked button.
         * @return the {@link String} subject to share.
         */
        public String getShareSubject(DefaultButtonType type);

        /**
         * Called on button's click to get the {@link String} URL to share.
         *
         * @param type the type of the clicked button.
         * @return the {@link String} URL to share.
         */
        public String getShareURL(DefaultButtonType type);
    }

    public OnShareButtonListener _shareButtonsListener;

    /**
     * One key per child, in child order: entry i belongs to getChildAt(i). Every add and remove
     * override below must change this list in step with the children, or key lookups will hit the
     * wrong view.
     */
    List<String> viewKeys = new LinkedList<String>();

    public ClippingMenuBarLayout(Context context, OnShareButtonListener shareButtonsListener) {
        this(context);
        _shareButtonsListener = shareButtonsListener;
    }

    public ClippingMenuBarLayout(Context context) {
        super(context);
    }

    public ClippingMenuBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ClippingMenuBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        String key;

        // The tag must be a String if present; any other tag type makes this cast throw
        // ClassCastException.
        if ((key = (String) child.getTag(SHAREVIEW_TAG_KEY)) != null) {
            addView(child, index, params, key);
        } else {
            addView(child, index, params, null);
        }
    }

    /**
     * When no key is given, the key is the index followed by the view id. For example, appending
     * (index -1) a view with id 7 gives "-17". Two appended views with the same id therefore get
     * the same key.
     */
    public void addView(View child, int index, ViewGroup.LayoutParams params, String key) {
        super.addView(child, index, params);
        // keys are kept at the same position as their child view
        viewKeys.add(index < 0 ? viewKeys.size() : index, key == null ? "" + index + child.getId() : key);
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        // The key at the same index is dropped after the view, keeping both lists aligned.
        viewKeys.remove(index);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        viewKeys.clear();
    }

    @Override
    public void removeView(View view) {
        // The index must be read before super removes the view, because afterwards indexOfChild no
        // longer finds it. The view must be a child: a -1 index makes List.remove throw
        // IndexOutOfBoundsException.
        viewKeys.remove(indexOfChild(view));
        super.removeView(view);
    }

    @Override
    public void removeViews(int start, int count) {
        // Keys are removed before super while getChildCount() still reflects the old children.
        // Each pass removes at start because the list shifts down. The loop stops at the last
        // existing child: start 1, count 5 with 3 children removes 2 keys.
        for (int i = start; i >= 0 && i < start + count && i < getChildCount(); i++) {
            viewKeys.remove(start);
        }
        super.removeViews(start, count);
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        viewKeys.clear();
    }

    @Override
    public void removeViewInLayout(View view) {
        // Same ordering as removeView: read the index first, then remove.
        viewKeys.remove(indexOfChild(view));
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        for (int i = start; i >= 0 && i < start + count && i < getChildCount(); i++) {
            viewKeys.remove(start);
        }
        super.removeViewsInLayout(start, count);
    }

    /**
     * Remove the view of the given {@link DefaultButtonType} from the bar
     *
     * @param buttonType the type of the button to be removed
     */
    public void removeView(DefaultButtonType buttonType) {
        // Only matches buttons whose key is the enum name, as the typed addView methods set. If
        // several share the name, only the first is removed.
        if (viewKeys.contains(buttonType.name())) {
            removeViewAt(viewKeys.indexOf(buttonType.name()));
        }
    }

    /**
     * Remove a view for its key.
     *
     * @param key the key to remove.
     */
    public void removeViewByKey(String key) {
        if (viewKeys.contains(key)) {
            removeViewAt(viewKeys.indexOf(key));
        }
    }

    /**
     * Adds a view from {@link DefaultButtonType} type.
     *
     * @param type the type of the view
     */
    public void addView(DefaultButtonType type) {
        // -1 as icon resource selects the type's default drawable.
        addView(type, -1);
    }

    /**
     * Adds a view from {@link DefaultButtonType} type at the supplied position
     *
     * @param type the type of the view
     * @param index the position at which to add the child
     */
    public void addViewAtPosition(DefaultButtonType type, int index) {
        // Here -1 is the icon resource; index is the child position.
        addView(type, -1, index);
    }

    /**
     * Adds a view from {@link DefaultButtonType} type and iconResource to use.
     *
     * @param type         the type of the view
     * @param iconResource the resource to override the {@link DefaultButtonType} default resource.
     */
    public void addView(DefaultButtonType type, int iconResource) {
        // The layout's current listener is captured now. A later setShareButtonsListener does not
        // reach buttons that already exist.
        ShareButton newShareButton = new ShareButton(getContext(), iconResource, type, _shareButtonsListener);
        // The tag must be set before addView so the addView(View, int, LayoutParams) override
        // records the type name as the key.
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        addView(newShareButton);
    }

    /**
     * Adds a view from {@link DefaultButtonType} type and iconResource to use at the supplied position.
     *
     * @param type         the type of the view
     * @param iconResource the resource to override the {@link DefaultButtonType} default resource.
     * @param index the position at which to add the child
     */
    public void addView(DefaultButtonType type, int iconResource, int index) {
        ShareButton newShareButton = new ShareButton(getContext(), iconResource, type, _shareButtonsListener);
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        addView(newShareButton, index);
    }

    /**
     * Adds a view from {@link DefaultButtonType} type and {@link OnShareButtonListener} to use.
     *
     * @param type     the type of the view
     * @param listener the listener of the button.
     */
    public void addView(DefaultButtonType type, OnShareButtonListener listener) {
        addView(type, -1, listener);
    }

    /**
     * Adds a view from {@link DefaultButtonType} type and {@link OnShareButtonListener} to use a the supplied position
     *
     * @param type     the type of the view
     * @param listener the listener of the button.
     * @param index the position at which to add the child
     */
    public void addViewAtPosition(DefaultButtonType type, int index, OnShareButtonListener listener) {
        addView(type, -1, index, listener);
    }

    /**
     * Adds a view from {@link DefaultButtonType} type, {@link OnShareButtonListener} and an iconResource to use.
     *
     * @param type         the type of the view
     * @param iconResource the resource to override the {@link DefaultButtonType} default resource.
     * @param listener     the listener of the button.
     */
    public void addView(DefaultButtonType type, int iconResource, OnShareButtonListener listener) {
        ShareButton newShareButton = new ShareButton(getContext(), iconResource, type, listener);
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        addView(newShareButton);
    }

    /**
     * Adds a view from {@link DefaultButtonType} type, {@link OnShareButtonListener} and an iconResource to use at the supplied position.
     *
     * @param type         the type of the view
     * @param iconResource the resource to override the {@link DefaultButtonType} default resource.
     * @param listener     the listener of the button.
     * @param index the position at which to add the child
     */
    public void addView(DefaultButtonType type, int iconResource, int index, OnShareButtonListener listener) {
        ShareButton newShareButton = new ShareButton(getContext(), iconResource, type, listener);
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        addView(newShareButton, index);
    }

    /**
     * Adds a view and a set a key for it.
     *
     * @param view the view to be added
     * @param key  the key to assign a view
     */
    public void addView(View view, String key) {
        // Set before adding so the overridden addView picks the key up from the tag.
        view.setTag(SHAREVIEW_TAG_KEY, key);
        addView(view);
    }

    /**
     * Returns the {@link ShareButton}'s listener.
     *
     * @return the {@link ShareButton}'s listener.
     */
    public OnShareButtonListener getShareButtonsListener() {
        return _shareButtonsListener;
    }

    /**
     * Sets the {@link ShareButton}'s listener.
     *
     * @param shareButtonsListener the {@link ShareButton}'s listener.
     */
    public void setShareButtonsListener(OnShareButtonListener shareButtonsListener) {
        this._shareButtonsListener = shareButtonsListener;
    }

    /**
     * Icon button that, on click, asks its listener for the clipping and hands it to a share
     * service, or just shows a "saved" message for TYPE_SAVE_FILE.
     */
    class ShareButton extends ImageView {

        DefaultButtonType buttonType;
        BitmapWrapper bitmap;
        OnShareButtonListener listener;
        IShare shareService;

        public ShareButton(Context context, int iconResource, final DefaultButtonType type, OnShareButtonListener listener) {
            super(context);
            // -1 selects the icon built in for the type.
            int resourceIcone = iconResource == -1 ? DefaultButtonType.getDefaultIconeRessource(type) : iconResource;
            this.listener = listener;
            this.buttonType = type;

            bitmap = new BitmapWrapper(context, resourceIcone, new BitmapWrapper.SimpleImageViewProviderListener(this));
            bitmap.load();

            initializeIShare(type);

            setLayoutParams(createLayoutParams());
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ShareButton.this.listener != null) {
                        // Disabled while the background work runs so repeated taps do not start
                        // parallel shares. It is re-enabled from the posted runnable below.
                        setEnabled(false);
                        // Listener callbacks run on this worker thread, not the UI thread, so they
                        // must not touch views directly.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File fileToShare = ShareButton.this.listener.onTakePicture(buttonType);
                                // Saving does nothing beyond calling onTakePicture. Writing the
                                // file is left to the listener; this branch only shows the
                                // confirmation.
                                if (DefaultButtonType.TYPE_SAVE_FILE != buttonType && shareService != null) {
                                    Uri uri = Uri.fromFile(fileToShare);
                                    String shareBody = ShareButton.this.listener.getShareBody(buttonType);
                                    String shareSubject = ShareButton.this.listener.getShareSubject(buttonType);
                                    String shareURL = ShareButton.this.listener.getShareURL(buttonType);

                                    shareService.post(shareBody, shareSubject, shareURL, uri, null);
                                } else if (DefaultButtonType.TYPE_SAVE_FILE == buttonType) {
                                    // Toast and setEnabled must run on the UI thread, hence post()
                                    // from the worker.
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), R.string.afau_clipping_saved, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Runs after either branch, so the button comes back whether it
                                // shared or saved.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setEnabled(true);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });

        }

        protected LinearLayout.LayoutParams createLayoutParams() {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 15dp left and right margin between buttons, converted to pixels for the device
            // density.
            params.setMargins(Pixels.convertDipsToPixels(getContext(), 15), 0, Pixels.convertDipsToPixels(getContext(), 15), 0);
            return params;
        }

        protected void initializeIShare(final DefaultButtonType type) {
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            shareService = new DefaultShare((Activity) getContext());
            switch (type) {
                case TYPE_SHARE_FACEBOOK:
                    ((DefaultShare) shareService).addShareService(ShareServiceFactory.ShareServiceEnum.FACEBOOK);
                    break;
                case TYPE_SHARE_TWITTER:
                    ((DefaultShare) shareService).addShareService(ShareServiceFactory.ShareServiceEnum.TWITTER);
                    break;
                case TYPE_SHARE_MAIL:
                    ((DefaultShare) shareService).addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
                    break;
                case TYPE_SHARE_ALL:
                    ((DefaultShare) shareService).addShareService(ShareServiceFactory.ShareServiceEnum.ALL);
                    break;
                case TYPE_SAVE_FILE:
                    // TYPE_SAVE_FILE has no share service. A null service routes clicks to the
                    // save branch in onClick.
                    shareService = null;
                    break;
            }
        }

    }

    /**
     * This method creates and returns a {@link ClippingMenuBarLayout} already initialized with 4 default
     * {@link ShareButton} : save, mail, facebook and twitter.
     *
     * @param context  the {@link Context} to associate with this {@link ClippingMenuBarLayout}.
     * @param listener a {@link OnShareButtonListener}.
     * @return an initialized {@link ClippingMenuBarLayout}.
     */
    public static ClippingMenuBarLayout createDefaultMenuBar(Context context, OnShareButtonListener listener) {
        ClippingMenuBarLayout clippingMenuBarContainer = new ClippingMenuBarLayout(context);
        // The listener must be set before the buttons are added, since each button copies it at
        // construction.
        clippingMenuBarContainer.setShareButtonsListener(listener);

        // Add standard buttons
        clippingMenuBarContainer.addView(DefaultButtonType.TYPE_SAVE_FILE);
        // Buttons appear in call order: save, mail, Facebook, Twitter.
        clippingMenuBarContainer.addView(DefaultButtonType.TYPE_SHARE_MAIL);
        clippingMenuBarContainer.addView(DefaultButtonType.TYPE_SHARE_FACEBOOK);
        clippingMenuBarContainer.addView(DefaultButtonType.TYPE_SHARE_TWITTER);

        return clippingMenuBarContainer;
    }

}
