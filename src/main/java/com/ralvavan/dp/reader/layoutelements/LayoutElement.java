package com.ralvavan.dp.reader.layoutelements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EngineFlags;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.events.LayoutElementEvent;
import com.ralvavan.dp.reader.layoutelements.events.MediaListener;
import com.ralvavan.dp.reader.layoutelements.events.SubLayoutListener;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

/**
 * LayoutElement is the base class for all layout element. This base class has a description object of type {@link LayoutElementDescription}.
 * LayoutElement are placed inside a LayoutContainer.
 */
@SuppressLint("NewApi")
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout implements AnimationListener
{
    protected LayoutContainer layoutContainer;
    protected T layoutElementDescription;
    protected Constants.Rect boundsFrom;
    protected Constants.Rect boundsTo;
    protected Constants.Rect bounds;
    protected double scale;
    protected double screenFitScale;
    protected AnimationMultiple animation;
    protected Handler handler = SafeHandler.getInstance().createHandler();
    protected LayoutElementActionListener actionListener;

    private Animation fadeOutAnimation;
    private Animation fadeInAnimation;
    private boolean visibilityAnimating;
    private boolean transitionsEnabled;
    private boolean blockGesture;
    private int[] locationInScreen;
    private Rect screenRect;
    private PointF offset;
    private Paint strokePaint;
    private boolean contentActive;
    private boolean inFullscreen = false;

    Runnable startAnimationRunnable = new Runnable()
    {
        public void run()
        {
            animation.startAnimation();
        }
    };

    @SuppressLint("NewApi")
    Runnable showRunnable = new Runnable()
    {
        public void run()
        {
            animate().alpha(1f).setDuration(300);
        }
    };

    Runnable hideRunnable = new Runnable()
    {
        public void run()
        {
            setAlpha(0f);
        }
    };

    public LayoutElement(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        locationInScreen = new int[2];
        screenRect = new Rect();
        bounds = new Rect();
        offset = new PointF();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(ColorUtils.getRandomColor());
        blockGesture = false;
        transitionsEnabled = true;
        visibilityAnimating = false;
        createFadeAnimations();
    }

    protected void createFadeAnimations()
    {   
        // Disappear
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setAnimationListener(this);

        // Appear
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(this);
    }

    public T getLayoutElementDescription()
    {
        return layoutElementDescription;
    }

    /**
     * Defines the LayoutContainer this LayoutElement belongs to. This is an internal setter not to be used unless you know what you are doing.
     * 
     * @param layoutContainer
     */
    public void setLayoutContainerParent(LayoutContainer layoutContainer)
    {
        this.layoutContainer = layoutContainer;

        // Initialize LayoutElement position.
        if (bounds.isEmpty())
            updateBoundsFromContainer();
    }

    public LayoutContainer getLayoutContainerParent()
    {
        return this.layoutContainer;
    }

    public Rect getBounds()
    {
        return bounds;
    }

    /**
     * Sets the LayoutElement boundaries and applies them as layout parameters.
     * 
     * @param bounds Desired location for the LayoutElement.
     */
    public void setBounds(Constants.Rect bounds)
    {
        this.bounds.origin.x = bounds.origin.x;
        this.bounds.origin.y = bounds.origin.y;
        this.bounds.size.width = bounds.size.width;
        this.bounds.size.height = bounds.size.height;
        applyLayoutParams();
    }

    /**
     * Applies a LayoutElementDescription to this LayoutElement that defines its base properties.
     * 
     * @param layoutElementDescription
     */
    @SuppressWarnings("unchecked")
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription)
    {
        this.layoutElementDescription = (T)layoutElementDescription;
        setLoadContentState(Status.LoadState.None);

        // Reset scales.
        scale = 1.0f;
        screenFitScale = 1.0f;

        // This installs the FrameLayout.LayoutParams that applyLayoutParams casts and mutates. A
        // description must be set before setBounds, setFactorScale or setLayoutContainerParent is
        // called.
        LayoutParams params = new LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        setLayoutParams(params);

        // A tap on the element dispatches its "tap" actions to the action listener.
        final List<AveActionDescription> tapActions = this.layoutElementDescription.getAveActionsList("tap");
        setOnClickListener(tapActions == null ? null : new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dispatchActions(tapActions);
            }
        });
        setClickable(tapActions != null);

        // Build our animation if needed and add us as listener
        AnimationDescription animDesc = this.layoutElementDescription.getAnimationDescription();
        if (animDesc != null)
        {
            // Animated elements skip the hide/show alpha runnables in startLoading, which would
            // otherwise compete with the alpha set by each animation frame.
            disableTransitions();

            // The listener reads the first value of each change as a factor running from 0 to 1.
            animation = new AnimationMultiple(0, 1, animDesc.getDuration());
            animation.setLoop(animDesc.isLooped());
            animation.setReversed(animDesc.isReversed());
            animation.addAnimationMultipleListener(createAnimationListener(this.layoutElementDescription));
            // Easing codes: 1 is quadratic in, 2 is quadratic out, 3 is quadratic in-out, and
            // anything else stays linear.
            Easing easing = Easing.LINEAR;
            if (animDesc.getEasing() == 1) {
                easing = Easing.QUADRATIC_IN;
            }
            else if (animDesc.getEasing() == 2) {
                easing = Easing.QUADRATIC_OUT;
            }
            else if(animDesc.getEasing() == 3) {
                easing = Easing.QUADRATIC_IN_OUT;
            }
            if(easing != null){
                animation.setAnimationEasing(easing);
            }
        }
        else
        {
            animation = null;
        }
    }

    /**
     * Schedules animation into the LayoutElement using its description object.
     */
    public void scheduleAnimation()
    {
        if (animation != null)
        {
            AnimationDescription animDesc = layoutElementDescription.getAnimationDescription();
            if (animDesc != null)
            {
                // Any pending start is removed first, so repeated calls restart the delay rather
                // than start the animation twice.
                handler.removeCallbacks(startAnimationRunnable);
                handler.postDelayed(startAnimationRunnable, animDesc.getDelay());
            }
        }
    }

    /**
     * Stop any running animation and goes back to animation t = 0.
     */
    public void resetAnimation()
    {
        if (animation != null)
        {
            // This drops a delayed start, so the animation cannot begin after a reset.
            handler.removeCallbacks(startAnimationRunnable);
            animation.stopAnimation();
            animation.seekToStart();
        }
    }

    /**
     * Pauses the current animation.
     */
    public void pauseAnimation()
    {
        handler.removeCallbacks(startAnimationRunnable);
        if (animation != null && animation.isAnimationRunning())
        {
            animation.pauseAnimation();
        }
    }

    /**
     * @return True if the LayoutElement has an Animation object to run.
     */
    public boolean hasAnimation()
    {
        return layoutElementDescription != null && layoutElementDescription.getAnimationDescription() != null;
    }

    /**
     * AnimationMultipleListener used to move, scale and change the alpha of the LayoutElement according to its animation description.
     * 
     * @param description Description holding the animation description.
     * @return AnimationMultipleListener applying the animation to this LayoutElement.
     */

    public AnimationMultipleListener createAnimationListener(final LayoutElementDescription description)
    {
        return new AnimationMultipleListener()
        {
            private AnimationDescription animationDescription;
            private PathMeasure pathMeasure;
            private Matrix matrix = new Matrix();
            private RectF srcRect = new RectF();
            private RectF dstRect = new RectF();

            private float[] position = new float[2];
            private int alphaType = 0;
            private boolean started = false;

            {
                initialize();
            }

            // This runs once, from the instance initializer, so the start callback finds started
            // already true. The source frame and path are captured when the listener is created,
            // and later description changes are not picked up.
            private void initialize()
            {
                if (!started)
                {
                    animationDescription = description.getAnimationDescription();
                    alphaType = animationDescription.getAlphaAnimType();

                    Rect originalFrame = computeBounds(description, 1.);
                    toRectF(srcRect, originalFrame);

                    if (animationDescription.getPath() != null)
                    {
                        pathMeasure = new PathMeasure(animationDescription.getPath(), false);
                    }
                    started = true;
                }
            }

            @Override
            public void onAnimationMultipleStarted(Object animation)
            {
                initialize();
                onAnimationStarted();
            }

            public void toRectF(RectF dst, Rect b)
            {
                dst.set((float)b.origin.x, (float)b.origin.y, (float)(b.origin.x + b.size.width), (float)(b.origin.y + b.size.height));
            }

            public void toRect(Rect b, RectF dst)
            {
                b.origin.x = dst.left;
                b.origin.y = dst.top;
                b.size.width = dst.width();
                b.size.height = dst.height();
            }

            public void onAnimationMultipleEnded(Object animation)
            {
                onAnimationEnded();
            }

            public void onAnimationMultipleChanged(Object animation, float[] values)
            {
                float factor = values[0];
                AnimationDescription ad = animationDescription;
                // Any exception while applying a frame is printed and that frame is skipped, so
                // the animation keeps running.
                try
                {
                    // Transformations.
                    if (ad != null)
                    {
                        matrix.reset();
                        if (pathMeasure != null)
                            pathMeasure.getPosTan(pathMeasure.getLength() * factor, position, null);
                        matrix.postTranslate(position[0], position[1]);
                        // Scale goes linearly from 1 at factor 0 to the described scale at factor
                        // 1. With getScaleX 2 and factor 0.5, sx is 1.5.
                        float sx = 1f + (ad.getScaleX() - 1f) * factor;
                        float sy = 1f + (ad.getScaleY() - 1f) * factor;

                        // This is the pivot point of the transformation, we
                        // add the user-sided pivot offset.
                        float pivotX = position[0] + (float)srcRect.width() * (float)ad.getOffsetX() + srcRect.left;
                        float pivotY = position[1] + (float)srcRect.height() * (float)ad.getOffsetY() + srcRect.top;
                        matrix.postScale(sx, sy, pivotX, pivotY);

                        // This is needed to set the position and size in the
                        // appropriate scale.
                        matrix.postScale((float)(screenFitScale * scale), (float)(screenFitScale * scale));

                        // We transform a source rectangle to compute the
                        // destination one.
                        matrix.mapRect(dstRect, srcRect);
                        toRect(bounds, dstRect);
                        applyLayoutParams();

                        // Alpha is driven only on SDK 12 and above. Type 1 fades in (alpha =
                        // factor), type 2 fades out (alpha = 1 - factor), and any other non-zero
                        // type holds alpha at 1.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && alphaType != 0)
                        {
                            float alpha = 1.f;
                            if (alphaType == 1)
                            {
                                alpha = 0f + factor;
                            }
                            else if (alphaType == 2)
                            {
                                alpha = 1f + factor * -1f;
                            }
                            setAlpha(alpha);
                            // A frame with visible alpha also makes the view VISIBLE, so an
                            // element hidden at start can appear during a fade-in.
                            if (alpha > 0f && getVisibility() != View.VISIBLE)
                                setVisibility(View.VISIBLE);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationMultipleStopped(Object animation)
            {

            }
        };
    }

    /**
     * Update the bounds from the current LayoutElementDescription using the current scale from the LayoutContainer it belongs to.
     */
    public void updateBoundsFromContainer()
    {
        scale = layoutContainer.getScale();
        screenFitScale = layoutContainer.getScreenFitScale();

        Rect newBounds = computeBounds(layoutElementDescription, scale * screenFitScale);
        // An empty computed rect leaves the previous bounds in place.
        if (!newBounds.isEmpty())
        {
            setBounds(newBounds);
        }

        if (animation != null)
        {
            AnimationDescription animDesc = layoutElementDescription.getAnimationDescription();
            if (animDesc != null && animDesc.isAutoPlay())
            {
                animation.seekTo(0L);
            }
        }
    }

    /**
     * Compute the size in pt of the rectangle that is represented by this {@link LayoutElement} in DPS
     * @param element
     * @param scale
     * @return
     */
    private Rect computeBounds(LayoutElementDescription element, double scale)
    {
        Rect bounds = new Rect();
        if (null != element)
        {
            Rect frame = element.getRelativeFrame();
            Size contentSize = element.getOriginalPageSize(); 
            if (null != frame && null != contentSize)
            {
                // The relative frame is a fraction of the original page size. A frame x of 0.25 on
                // a page 1024 wide at scale 2 gives x 512. A missing element, frame or page size
                // yields an empty rect.
                bounds.origin.x = frame.origin.x * contentSize.width * scale;
                bounds.origin.y = frame.origin.y * contentSize.height * scale;
                bounds.size.width = frame.size.width * contentSize.width * scale;
                bounds.size.height = frame.size.height * contentSize.height * scale;
            }
        }

        return bounds;
    }

    /**
     * Applies a x-y scaling on the LayoutElement.
     * 
     * @param ratio Ratio of the magnitude to apply. Example, for a normal scale set this to 1. If a scale of x2 is required, set this param to 2.
     */
    public void setFactorScale(double ratio)
    {
        // Scaling is cumulative: two calls with ratio 2 give 4 times the size and position. Only
        // bounds change, not the parallax offset.
        scale *= ratio;
        bounds.origin.x *= ratio;
        bounds.origin.y *= ratio;
        bounds.size.width *= ratio;
        bounds.size.height *= ratio;
        applyLayoutParams();
    }

    /**
     * @return Current scale of the LayoutElement.
     */
    public double getScale()
    {
        return scale;
    }

    /**
     * Converts the LayoutElement's draw rectangle into integers and apply the result as the Layout parameters.
     */
    public void applyLayoutParams()
    {
        int left = Math.round((float)bounds.origin.x);
        int top = Math.round((float)bounds.origin.y);
        // Each edge is rounded on its own and width is the difference, so neighbouring elements
        // share edges. With x 10.4 and width 20.4, left is 10 and the right edge rounds 30.8 to
        // 31, giving width 21 rather than round(20.4) = 20.
        int width = Math.round((float)(bounds.size.width + bounds.origin.x)) - left;
        int height = Math.round((float)(bounds.size.height + bounds.origin.y)) - top;
        // The parallax offset moves only the margins; bounds stay unshifted for animation and
        // screen queries. The cast truncates toward zero, so 1.7 becomes 2 but -1.7 becomes -1.
        left += (int)(offset.x + 0.5f);
        top += (int)(offset.y + 0.5f);
        LayoutParams params = (LayoutParams)getLayoutParams();
        params.width = width;
        params.height = height;
        params.setMargins(left, top, 0, 0);
        requestLayout();
    }

    public void setBoundsRange(Rect boundsFrom, Rect boundsTo)
    {
        this.boundsFrom = boundsFrom;
        this.boundsTo = boundsTo;
    }

    public void setParallaxOffset(int pToMove, int sPToMove, int sCoord, int sCoord2, int range, boolean inverse)
    {
        // A range of 0 clears the offset instead of dividing by zero.
        if (range == 0)
        {
            offset.x = 0.f;
            offset.y = 0.f;
            applyLayoutParams();
        }
        else
        {
            double posToMove;

            double centerX = bounds.origin.x + (double)bounds.size.width / 2.0;
            double centerY = bounds.origin.y + (double)bounds.size.height / 2.0;

            // The offset is the centre's distance from the reference coordinate, as a fraction of
            // half the range, times the move amplitude. With centerX 300, sCoord 200, range 400
            // and pToMove 40, it is 100 / 200 * 40 = 20 px.
            posToMove = (centerX - sCoord) * 1.0 / ((double)(range / 2.0f));
            posToMove *= Math.abs(pToMove);

            double posToMove2 = (centerY - sCoord2) * 1.0 / (range / 2.0f);
            posToMove2 *= Math.abs(sPToMove);

            offset.set((float)posToMove, (float)posToMove2);

            applyLayoutParams();
        }
    }

    /**
     * Returns the visble rectangle intersected with the current viewport.
     * 
     * @return
     */
    public Rect getRectInScreenPhone()
    {
        // The same screenRect instance is returned on every call and overwritten each time, so
        // callers that keep it must copy it. Its size comes from bounds and its position from the
        // screen, then it is clipped to the container's rect on screen.
        getLocationOnScreen(locationInScreen);
        screenRect.origin.x = locationInScreen[0];
        screenRect.origin.y = locationInScreen[1];
        screenRect.size.width = bounds.size.width;
        screenRect.size.height = bounds.size.height;

        if (layoutContainer != null)
            screenRect.intersect(layoutContainer.getParentBoundsInScreenUpdate());

        return screenRect;
    }

    /**
     * Get the visibility of the item depending of the layout's element description.
     * Takes into account persistence and LE groups status.
     */
    public boolean getDPVisibility()
    {
        // The element's persisted value defaults to the description's hidden flag. The groups'
        // value then defaults to that result, so a group setting wins over the element's own.
        boolean hidden = LayoutElementGroups.getInstance(getContext()).getBooleanValue(
            layoutElementDescription.getID(), "hidden", layoutElementDescription.isHidden());
        return !LayoutElementGroups.getInstance(getContext()).getBooleanValue(layoutElementDescription.getGroupsIDs(),
            "hidden", hidden);
    }

    /**
     * Sets an action listener.
     */
    public void setOnActionListener(LayoutElementActionListener actionListener)
    {
        this.actionListener = actionListener;
    }
    
    /**
     * Returns the action listener.
     */
    public Object getAveActionListener()
    {
        return this.actionListener;
    }

    public void dispatchAction(AveActionDescription action)
    {
        if (this.actionListener != null)
            this.actionListener.onAction(this, action);
    }

    public void dispatchActions(List<AveActionDescription> action)
    {
        if (this.actionListener != null)
            this.actionListener.onActions(this, action);
    }

    /**
     * Called when the LE is asked to release its content and free up its memory. Saves the visibility of the LE persistently among launches
     * if the DPS sets its LE as persistent.
     */
    protected boolean persistVisibility()
    {
        boolean persistent = layoutElementDescription.isPersistent();

        if (persistent)
        {
            // Anything other than VISIBLE, including GONE, is stored as hidden.
            boolean hide = getVisibility() != View.VISIBLE;
            LayoutElementGroups.getInstance(getContext()).setBooleanValue(layoutElementDescription.getID(),
                "hidden", hide);
        }

        return persistent;
    }

    /**
     * Applies the LE's visibility from its description and persisted state. 
     * Also applies the animation to the current time.
     */
    protected void applyVisibility()
    {
        setVisibility(getDPVisibility() ? View.VISIBLE : View.INVISIBLE);

        // Applies animation to the current time.
        AnimationDescription animDesc = layoutElementDescription.getAnimationDescription();
        if (animation != null && animDesc != null && animDesc.isAutoPlay())
            animation.seekTo(0L);
    }

    public boolean canFullscreen()
    {
        return false;
    };

    public void handleEvent(LayoutElementEvent event){
        
    }

    /** Hooks the reader's media listener; a LayoutElementMedia tells it that it was created. */
    public void addMediaListener(MediaListener listener)
    {
    }

    /** Hooks the reader's sub-layout listener; a LESubLayout tells it that it was created. */
    public void addSubLayoutListener(SubLayoutListener listener)
    {
    }
    
    /** Calls the different methods to load and display the content of the view and start playback **/
    public void loadContent()
    {
        startLoading();
        displayContent();
        startPlayback();
    }

    public abstract EventWellListener<?> getEventWellListener();

    /** Calls the actual implementation to be made to load the content of this view **/
    public abstract void loadElementContent();

    public void onContentPrepared()
    {
    }

    /** Calls the actions to be performed when displaying the view content **/
    public abstract void onShowContent();
    
    public abstract void playContent();
    
    public abstract void pauseElementContent();

    public abstract void releaseElementContent();

    public abstract void unloadElementContent();

    public void onContentReleased(){
        
    }

    public void disableTransitions()
    {
        transitionsEnabled = false;
    }

    public void enableTransitions()
    {
        transitionsEnabled = true;
    }

    private boolean transitionsAllowed()
    {
        // Transitions require SDK 15 or newer as well as the enabled flag.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && transitionsEnabled;
    }

    /** Loads content hidden, calls the different methods to load the content **/
    public void startLoading(){
        if (transitionsAllowed())
        {
            // The hide and show runnables go to the same handler, so the hide runs before the
            // show. The element therefore starts at alpha 0 and fades to 1 over 300 ms once
            // loading returns.
            handler.post(hideRunnable);
        }
        
        contentActive = false;
        setLoadContentState(Status.LoadState.Loading);
        
        applyVisibility();

        loadElementContent();

        if (transitionsAllowed())
        {
            handler.post(showRunnable);
        }
    }

    public void startPlayback()
    {
        playContent();

        // We start our animations here if the DPS properties of the LE enables them as "AutoPlay".
        if (layoutElementDescription != null)
        {
            AnimationDescription animDesc = layoutElementDescription.getAnimationDescription();
            if (animDesc != null && animDesc.isAutoPlay())
                scheduleAnimation();
        }
    }

    /** Pauses the animation, then pauses the playback of the content by calling {@link LayoutElement#pauseElementContent()} **/
    public void pauseContent()
    {
        pauseAnimation();
        pauseElementContent();
    }
    
    /** Displays the content, called in {@link LayoutElement#loadContent()} **/
    public void displayContent()
    {
        // 1 : Base layout element stuff
        contentActive = true;
        
        applyVisibility();
        
        onShowContent();
        
        if (layoutElementDescription.getInjectedState() != null)
        {
            // The injected state is applied on a later handler pass, after onShowContent returns,
            // and then cleared so it is applied only once.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setLayoutElementState(layoutElementDescription.getInjectedState());
                    layoutElementDescription.injectState(null);
                }
            });
        }
    }
    
    /**
     * Stops the playback (if any), releases the content and reset the animation. Saves the visibility of the LE.
     */
    public void stopAndRelease()
    {
        // Visibility is saved before animations are reset and content is released.
        contentActive = false;
        persistVisibility();
        resetAnimation();
        clearAnimation();
        releaseElementContent();
    }

    /** Unloads the content by calling {@link LayoutElement#unloadElementContent()} **/
    public void releaseContent()
    {
        contentActive = false;
        setLoadContentState(Status.LoadState.None);
        
        // A pending fade-in is dropped so that released content is not faded back in.
        handler.removeCallbacks(showRunnable);
        
        unloadElementContent();
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        // Do nothing
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Both fade animations report here. Only the fade-out changes visibility, and either one
        // clears the animating flag.
        if (animation == fadeOutAnimation)
        {
            setVisibility(View.INVISIBLE);
        }
        visibilityAnimating = false;
    }

    public boolean isVisibilityAnimating()
    {
        return visibilityAnimating;
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        // Do nothing
    }

    public int getContentIndex()
    {
        Log.w("LayoutElement", "getContentIndex is not implemented in this LayoutElement.");
        // -1 means this element has no content index.
        return -1;
    }

    public void changeContentIndex(int index)
    {
        Log.w("LayoutElement", "runActionChangeContentIndex is not implemented in this LayoutElement.");
    }

    public void goToPreviousContent()
    {
        Log.w("LayoutElement", "runActionPreviousContentIndex is not implemented in this LayoutElement.");
    }

    public void goToNextContent()
    {
        Log.w("LayoutElement", "runActionNextContentIndex is not implemented in this LayoutElement.");
    }

    public void launchFullscreen()
    {
        Log.w("LayoutElement", "Warning : request for fullscreen on a wrong LayoutElement !");
        Log.w("LayoutElement", "launchFullScrenActivity not implemented for : " + this.getClass().getName());
    }

    /**
     * Displays fade in / out animation, but applies the visibility at the end of the animation
     * 
     * @param visibility :
     *            <li>View.VISIBLE</li> <li>View.INVISIBLE</li> <li>View.GONE</li>
     */
    public void setVisibilityWithAnimation(int visibility)
    {
        // Requests are ignored while a fade runs, and requests that match the current visibility
        // do nothing. A fade-out leaves the view VISIBLE until onAnimationEnd sets INVISIBLE, even
        // when GONE was asked for.
        if (!visibilityAnimating)
        {
            if (visibility == View.VISIBLE && (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE))
            {
                // The fade animations are shared with the overload taking a duration, so the
                // default of 500 ms is reset on every call.
                fadeInAnimation.setDuration(500);
                this.visibilityAnimating = true;
                // The view is made VISIBLE before the fade-in starts, otherwise the animation
                // would not be drawn.
                this.setVisibility(View.VISIBLE);
                this.startAnimation(fadeInAnimation);
            }
            else if ((visibility == View.GONE || visibility == View.INVISIBLE) && getVisibility() == View.VISIBLE)
            {
                fadeOutAnimation.setDuration(500);
                this.visibilityAnimating = true;
                this.startAnimation(fadeOutAnimation);
            }

        }
    }

    /**
     * Displays fade in / out animation, but applies the visibility at the end of the animation
     * 
     * @param visibility :
     *            <li>View.VISIBLE</li> <li>View.INVISIBLE</li> <li>View.GONE</li>
     * @param duration The duration of the animation, in milliseconds
     */
    public void setVisibilityWithAnimation(int visibility, long duration)
    {
        if (!visibilityAnimating)
        {
            if (visibility == View.VISIBLE && (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE))
            {
                fadeInAnimation.setDuration(duration);
                this.visibilityAnimating = true;
                this.setVisibility(View.VISIBLE);
                this.startAnimation(fadeInAnimation);
            }
            else if ((visibility == View.GONE || visibility == View.INVISIBLE) && getVisibility() == View.VISIBLE)
            {
                fadeOutAnimation.setDuration(duration);
                this.visibilityAnimating = true;
                this.startAnimation(fadeOutAnimation);
            }

        }
    }

    /**
     * Displays rotation animation, but applies it at the end of the animation
     * 
     * @param from the degree from which it will start
     * @param to the degree to which it will end
     */
    public void setRotationWithAnimation(float from, float to)
    {
        if (!visibilityAnimating)
        {
            // Changed the rotation
            if (from != to && isShown())
            {
                RotateAnimation anim = new RotateAnimation(-(from), -(to), getWidth() / 2, getHeight() / 2);
                anim.setDuration(0);
                this.startAnimation(anim);
                anim.setFillAfter(true);
            }

            // Started displayed and no rotation
            else if (from == to && isShown() && to != 0)
            {
                RotateAnimation anim = new RotateAnimation(-(from), -(to), getWidth() / 2, getHeight() / 2);
                anim.setDuration(0);
                this.startAnimation(anim);
                anim.setFillAfter(true);
            }
        }
    }

    /**
     * Cancels all the animation applied
     */
    public void cancelAnimations()
    {
        // The flag is reset here as well, so new visibility requests are accepted right after a
        // cancel.
        this.clearAnimation();
        visibilityAnimating = false;
    }

    protected void onAnimationStarted()
    {
    }

    protected void onAnimationEnded()
    {
    }

    protected synchronized void setLoadContentState(LoadState state)
    {
        // Loaded records the memory size and None resets it to 0. The description must be set,
        // since its status is always updated.
        if (state == LoadState.Loaded)
        {
            updateMemorySize();
        }
        else if (state == LoadState.None)
        {
            layoutElementDescription.getStatus().setMemorySize(0);
        }
        layoutElementDescription.getStatus().setState(state);
    }

    protected synchronized void updateMemorySize()
    {
        // Memory is only measured when tracking is enabled. The base computeMemorySize reports 0.
        if (EngineFlags.memoryTracking)
        {
            long size = computeMemorySize();
            layoutElementDescription.getStatus().setMemorySize(size);
        }
    }

    //used in sub-classes that override this method
    protected long computeMemorySize()
    {
        return 0;
    }

    public boolean isContentActive()
    {
        return contentActive;
    }

    public boolean isBlockGesture()
    {
        return blockGesture;
    }

    public void setBlockGesture(boolean blockGesture)
    {
        this.blockGesture = blockGesture;
    }

    public LayoutElementState getLayoutElementState()
    {
        return null;
    }
    
    public void setLayoutElementState(LayoutElementState layoutState)
    {
        
    }

    public Bitmap captureBitmap(Bitmap bitmap, int defaultMaxSize)
    {
        if (bitmap == null || bitmap.isRecycled())
        {
            // A new bitmap is capped at defaultMaxSize on each side and the canvas is scaled to
            // fit the whole view. A 1024x768 view with a cap of 512 gives a 512x512 bitmap at
            // scale 0.5 x 0.667, so the aspect ratio is not kept. The view must be laid out,
            // because Bitmap.createBitmap rejects zero sizes.
            bitmap = Bitmap.createBitmap(Math.min(defaultMaxSize, getWidth()), Math.min(defaultMaxSize, getHeight()),
                Bitmap.Config.ARGB_8888);
        }
        else
        {
            // A reused bitmap keeps its own size and is cleared to transparent first.
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        Canvas canvas = new Canvas(bitmap);
        canvas.scale(
            (float)bitmap.getWidth() / (float)getWidth(), 
            (float)bitmap.getHeight() / (float)getHeight());

        // Drawing is forced on for this capture, then the flag is put back.
        boolean willNotDraw = willNotDraw();
        setWillNotDraw(false);
        draw(canvas);
        setWillNotDraw(willNotDraw);

        return bitmap;
    }

    public Bitmap captureBitmap(Bitmap bitmap)
    {
        return captureBitmap(bitmap, 512);
    }

    protected void dispatchFullscreenRequest()
    {
        DispatchListenersManager.getInstance().perform(new DispatchEvent1<LayoutElement<?>>(FullscreenLEActivity.FullscreenListener.class)
        {
            @Override
            public void dispatch(Object listener, LayoutElement<?> element)
            {
                dispatchToListener((FullscreenLEActivity.FullscreenListener)listener, element);
            }

            public void dispatchToListener(FullscreenLEActivity.FullscreenListener listener, LayoutElement<?> element)
            {
                listener.onFullscreenRequested(element);
            }
        }, this);
    }

    protected void handleFullscreen()
    {
        // In fullscreen the context is the hosting Activity, and finishing it leaves fullscreen.
        // Otherwise a request is sent to every FullscreenListener.
        if (inFullscreen)
        {
            ((Activity)getContext()).finish();
        }
        else
        {
            dispatchFullscreenRequest();
        }
    }

    public void setInFullscreen(boolean inFullscreen)
    {
        this.inFullscreen = inFullscreen;
    }
}
