/*
 * Renders one page of the featured-items carousel: an image loaded asynchronously and, for video
 * items, a black video container layered above it that fades in once playback is prepared.
 * updateModel binds a FeaturedItem, loads its image and registers this cell as the item's
 * listener, and the visibility callback then drives startVideo and stopVideo. startVideo plays a
 * cached local copy named after the last segment of the media source plus .mp4 when one exists;
 * otherwise it streams the source while starting a download, and when offline it falls back to
 * onVideoEnded. Start and end of playback go to the video listener, and clicks go to every
 * carousel listener.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.utils.DocumentFileManager;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.widgets.video.InterfaceVideo;
import com.ralvavan.utils.widgets.video.VideoFactory;
import com.ralvavan.utils.widgets.viewpager.PagerItemListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeaturedItemsCarouselCellView extends FrameLayout implements
        MediaPlayer.OnPreparedListener, View.OnClickListener, FeaturedItem.FeaturedItemListener, PagerItemListener<FeaturedItem> {

    private ImageView backgroundImage;
    private AsyncImageView imageView;
    private LinearLayout videoContainer;
    /**
     * Copy-on-write, so onClick iterates a snapshot even if setCarouselListener replaces the
     * contents during the loop.
     */
    private CopyOnWriteArrayList<FeaturedItemsCarouselListener> listeners;
    private FeaturedItemsCarouselVideoListener videoListener;

    /**
     * Non-null only between startVideo and stopVideo; startVideo will not build a second player
     * while it is set, and updateModel keeps the video container while it is set.
     */
    private InterfaceVideo videoView;
    private FeaturedItem featuredItem;
    private LinearLayout spinnerContainer;

    /**
     * Kept so updateModel can reapply the placeholder on every rebind.
     */
    private Drawable placeholderImage = null;

    public FeaturedItemsCarouselCellView(Context context) {
        super(context);
        listeners = new CopyOnWriteArrayList<FeaturedItemsCarouselListener>();
        buildUI();
    }

    public void setDefaultImageResource(Drawable placeholderImage) {
        this.placeholderImage = placeholderImage;
        imageView.setDefaultImageDrawable(placeholderImage);
    }

    protected void buildUI() {

        backgroundImage = new ImageView(getContext());
        backgroundImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageView = new AsyncImageView(getContext());
        imageView.setEnableFitBottom(false);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(this);

        videoContainer = new LinearLayout(getContext());
        videoContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoContainer.setGravity(Gravity.CENTER);
        videoContainer.setBackgroundColor(Color.BLACK);

        // The container starts transparent so the image shows until onPrepared fades the video in;
        // setAlpha needs API 11 (Honeycomb).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) videoContainer.setAlpha(0f);

        // Spinner overlay shown while a streamed video buffers; added in startVideo and removed in
        // onPrepared or stopVideo.
        spinnerContainer = new LinearLayout(getContext());
        spinnerContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        spinnerContainer.setGravity(Gravity.CENTER);

        LinearLayout spinner = new LinearLayout(getContext());
        spinner.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 60), Pixels.convertDipsToPixels(getContext(), 60)));
        spinner.setGravity(Gravity.CENTER);
        spinner.setBackgroundResource(R.drawable.afdpkw_spinner_video);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) spinner.setAlpha(0.85f);

        ProgressBar bar = new ProgressBar(getContext());
        bar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        spinner.addView(bar);
        spinnerContainer.addView(spinner);

        // Only the background and image are added here; the video container is added per item in
        // updateModel and the spinner in startVideo, so those layers sit on top.
        addView(backgroundImage);
        addView(imageView);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching drops the item's listener and attaching restores it, so the item points at
        // this cell only while the cell is attached.
        if(featuredItem != null) {
            featuredItem.setFeaturedItemListener(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(featuredItem != null) {
            featuredItem.setFeaturedItemListener(this);
        }
    }

    public void setCarouselListener(List<FeaturedItemsCarouselListener> listeners) {
        // Copies the elements, so later changes to the caller's list do not reach this cell.
        this.listeners.clear();
        this.listeners.addAll(listeners);
    }

    public void setVideoListener(FeaturedItemsCarouselVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public FeaturedItem getFeaturedItem() {
        return featuredItem;
    }

    /** Video manage **/

    private void onVideoEnded()
    {
        // The listener is told before stopVideo clears videoView, so it receives the player that
        // just finished.
        if(videoListener != null)
            videoListener.videoEndPlaying(this, videoView);

        stopVideo();
    }
    private void notifyVideoStarted()
    {
        if(videoListener != null)
            videoListener.videoStartPlaying(this, videoView);
    }
    public void stopVideo() {
        // For video items the image is restored after 150 ms through a posted runnable rather than
        // at once.
        if(featuredItem.getMediaType() == FeaturedItem.FeaturedItemMediaType.video) {

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showImage();
                }
            }, 150);
        }

        if (spinnerContainer.getParent() != null)
            removeView(spinnerContainer);

        // suspend releases the player before its view leaves the container; nulling videoView lets
        // the next startVideo build a fresh one.
        if (videoView != null) {
            videoView.suspend();
            videoContainer.removeAllViews();
            videoView = null;
        }
    }

    private void showImage() {
        imageView.setVisibility(VISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // The running fade is cancelled before the alphas are set, because its cancel callback
            // sets the image to 0 and the container to 1; assigning afterwards leaves the image
            // visible and the video hidden.
            videoContainer.animate().cancel();
            imageView.setAlpha(1f);
            videoContainer.setAlpha(0f);
        }
    }

    public void startVideo() {
        boolean playingVideo = true;
        // Proceeds only for a video item with a non-empty source and no player already set up, so
        // repeated visibility calls do not stack players.
        if (featuredItem != null && featuredItem.getMediaType() == FeaturedItem.FeaturedItemMediaType.video && !TextUtils.isEmpty(featuredItem.getMediaSrc()) && videoView == null) {

            videoView = VideoFactory.getInterfaceVideo(getContext());
            videoView.getView().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 17f));
            videoView.getView().setBackgroundColor(Color.TRANSPARENT);

            if (videoView.getView().getParent() == null)
                videoContainer.addView(videoView.getView());

            // Completion runs onVideoEnded, which notifies the listener and then tears the player
            // down through stopVideo.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    onVideoEnded();
                }
            });

            videoView.setOnPreparedListener(this);

            // Example: a source such as media/videos/abc gives idVideo abc and the cached file
            // name abc.mp4.
            String[] videoUrlSplit = featuredItem.getMediaSrc().split("/");
            String idVideo = videoUrlSplit[videoUrlSplit.length - 1];

            if (!TextUtils.isEmpty(idVideo)) {
                String videoFileName = idVideo + ".mp4";
                // A cached copy plays from its local path and shows no spinner.
                if (DocumentFileManager.getInstance(getContext()).documentFileExist(videoFileName))
                {
                    setVideoPath(DocumentFileManager.getInstance(getContext()).documentFilePath(videoFileName));
                }
                else
                {
                    if (Internet.checkInternetConnection(getContext())) {
                        // Streaming and downloading run together: the stream plays now while the
                        // download fills the cache that the next startVideo checks first.
                        if (spinnerContainer.getParent() == null)
                            addView(spinnerContainer);
                        setVideoURL(featuredItem.getMediaSrc());
                        downloadVideo(featuredItem.getMediaSrc());
                    } else {
                        // Offline with no cached copy, the video is skipped; onVideoEnded below
                        // still notifies the listener, which in FeaturedItemsCarouselView scrolls
                        // on when auto-scroll is enabled.
                        playingVideo = false;
                    }
                }
            } else {
                // With an empty last segment the cache lookup is skipped and the source is
                // streamed and downloaded when online.
                if (Internet.checkInternetConnection(getContext())) {
                    if (spinnerContainer.getParent() == null)
                        addView(spinnerContainer);
                    setVideoURL(featuredItem.getMediaSrc());
                    downloadVideo(featuredItem.getMediaSrc());
                } else {
                    playingVideo = false;
                }
            }

            if (!playingVideo)
                onVideoEnded();
        }
    }
    /**
     * Playback start is reported as soon as the source is set, before onPrepared actually starts
     * the player.
     */
    private void setVideoPath(String resId) {
        videoView.setVideoPath(resId);
        videoView.getView().requestFocus();
        notifyVideoStarted();
    }
    private void setVideoURL(String resId) {
        Uri uri = Uri.parse(resId);
        videoView.setVideoURI(uri);
        videoView.getView().requestFocus();
        notifyVideoStarted();
    }

    /** Downloader */

    private void downloadVideo(String idVideo) {
        // Uses the same last-segment rule as startVideo, so the downloaded file name matches the
        // name startVideo looks up.
        String[] videoUrlSplit = idVideo.split("/");
        String fileName = videoUrlSplit[videoUrlSplit.length - 1];
        String videoFileName = fileName + ".mp4";

        // The pending check, keyed by the bare segment, avoids starting a second download of a
        // file already in progress.
        if(DocumentFileManager.getInstance(getContext()).isPendingDownload(fileName) == false)
            DocumentFileManager.getInstance(getContext()).downloadFile(fileName, videoFileName, idVideo);
    }

    /**
     * PagerItemListener
     */

    @Override
    public void updateModel(FeaturedItem featuredItem) {
        // The previous item's listener is cleared first so a reused cell stops receiving callbacks
        // for the item it no longer shows.
        if(this.featuredItem != null) {
            this.featuredItem.setFeaturedItemListener(null);
        }
        this.featuredItem = featuredItem;

        imageView.setVisibility(VISIBLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            imageView.setAlpha(1f);
        }
        if (placeholderImage != null) {
            imageView.setDefaultImageDrawable(placeholderImage);
        }
        // A leftover video container is removed only when no player is active; while a player
        // exists the container stays.
        if (videoView == null && videoContainer != null && videoContainer.getParent() != null) {
            removeView(videoContainer);
        }

        // A null item, the carousel's empty placeholder page, leaves the cell showing only the
        // placeholder image.
        if (featuredItem == null) {
            return;
        }

        if(!TextUtils.isEmpty(featuredItem.getImageSource())) {
            // The last path segment of the image source becomes the document id, e.g. a source
            // ending in images/42 gives 42.
            String[] featuredItemSplit = featuredItem.getImageSource().split("/");
            String documentId = featuredItemSplit[featuredItemSplit.length -1];
            imageView.setUrl(featuredItem.getImageSource(), documentId);
        }

        this.featuredItem.setFeaturedItemListener(this);

        // custom links clear the cell's own click listener
        if (featuredItem.getLinkType() == FeaturedItem.FeaturedItemLinkType.custom) {
            setOnClickListener(null);
        }

        // The container is added at alpha 0 above the image only when it is not already attached
        // and no player exists; clicks on both the image and the container go to onClick.
        if (featuredItem.getMediaType() == FeaturedItem.FeaturedItemMediaType.video && featuredItem.getMediaSrc() != null) {
            if (videoContainer.getParent() == null) {
                if (videoView == null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        videoContainer.setAlpha(0f);
                    }
                    addView(videoContainer);
                }
            }
            imageView.setOnClickListener(this);
            videoContainer.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Each listener receives this cell and its item; nothing is sent for the empty placeholder
        // page.
        if (featuredItem != null) {
            for(FeaturedItemsCarouselListener listener : listeners)
                listener.onFeaturedItemsSelected(this, featuredItem, false);
        }
    }

    @Override
    public void onFeaturedItemVisible(boolean isVisible) {
        // Becoming visible starts playback and becoming hidden stops it, so only a visible video
        // cell plays.
        if(isVisible) {
            startVideo();
        } else {
            stopVideo();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer mp) {
        // A prepare that arrives after stopVideo has cleared videoView is ignored.
        if(videoView != null) {

            if (spinnerContainer.getParent() != null)
                removeView(spinnerContainer);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                videoContainer.setAlpha(0f);
                // The video fades in over 500 ms and the image is hidden only at the end, so the
                // image stays behind the fading video; on cancel both alphas are forced to their
                // end state.
                videoContainer.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        imageView.setAlpha(0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        imageView.setAlpha(0f);
                        videoContainer.setAlpha(1f);
                    }
                });
            }

            // Playback starts immediately, in parallel with the fade, and on older APIs without
            // any fade.
            videoView.start();
        }
    }
}
