/*
 * Shows a list of featured items as a swipeable ViewPager of cells with an optional dot indicator,
 * and advances through them automatically. setFeaturedItems fills the item list the adapter was
 * built with, and a delayed setInitCell then marks only the current item visible and either arms a
 * one-shot timer for non-video items or stops it for videos. The timer's task hops back to the
 * thread that created it and calls scrollToNext; when the pager settles, setInitCell runs again,
 * so the cycle repeats, and a cell's videoEndPlaying callback advances past a finished video.
 * Dragging or detaching stops the timer.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;
import com.ralvavan.utils.widgets.video.InterfaceVideo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeaturedItemsCarouselView extends LinearLayout implements ViewPager.OnPageChangeListener, FeaturedItemsCarouselVideoListener{

    private FeaturedItemsCarouselAdapter<FeaturedItem> adapter;
    private ViewPager viewPager;
    /**
     * Passed to the adapter in setupViews and mutated in place afterwards; an empty input leaves
     * one null entry as a placeholder page.
     */
    private List<FeaturedItem> items;
    private LinearLayout indicatorContainer;
    private CopyOnWriteArrayList<FeaturedItemsCarouselListener> listeners;

    /**
     * Milliseconds; used by the timer, by the first setInitCell after a data change and by
     * changeFeaturedItem, and never zero or negative after init.
     */
    private int autoScrollDelay;
    private boolean autoScroll;
    private Drawable placeholderDrawable;
    private Drawable dotDrawable;
    private PageIndicator pageIndicator;
    /**
     * Non-null only while an auto-scroll step is pending; stopTimer cancels and clears it.
     */
    private Timer timer;

    public FeaturedItemsCarouselView(Context context) {
        super(context);
        init(true, 5000, null, null);
    }

    public FeaturedItemsCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public FeaturedItemsCarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    public FeaturedItemsCarouselView(Context context, boolean autoScroll, int autoScrollDelay, int dotDrawableResId, Drawable placeholderDrawable) {
        super(context);
        init(autoScroll, autoScrollDelay, context.getResources().getDrawable(dotDrawableResId), placeholderDrawable);
    }

    public FeaturedItemsCarouselView(Context context, boolean autoScroll, int autoScrollDelay, Drawable dotDrawable, Drawable placeholderDrawable) {
        super(context);
        init(autoScroll, autoScrollDelay, dotDrawable, placeholderDrawable);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Indices follow the order of the carousel_layout styleable; missing values default to
        // auto-scroll on and 5000 ms, and absent drawables stay null.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.carousel_layout , defStyle, 0);
        boolean autoScroll = typedArray.getBoolean(2, true);
        int autoScrollDelay = typedArray.getInt(3, 5000);
        Drawable dotDrawable = typedArray.getDrawable(1);
        Drawable placeholderDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        init(autoScroll, autoScrollDelay, dotDrawable, placeholderDrawable);
    }

    private void init(boolean autoScroll, int autoScrollDelay, Drawable dotDrawable, Drawable placeholderDrawable) {
        listeners = new CopyOnWriteArrayList<FeaturedItemsCarouselListener>();
        items = new ArrayList<FeaturedItem>();
        // Example: a delay of 0 or -200 becomes 5000, while 3000 is kept.
        if(autoScrollDelay > 0) {
            this.autoScrollDelay = autoScrollDelay;
        } else {
            this.autoScrollDelay = 5000;
        }
        this.dotDrawable = dotDrawable;
        this.autoScroll = autoScroll;
        this.placeholderDrawable = placeholderDrawable;
        setupViews();
    }

    private void setupViews() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // The adapter gets the items list and the cell class, so each page is a
        // FeaturedItemsCarouselCellView; this view registers as video listener to hear when a
        // video ends.
        adapter = new FeaturedItemsCarouselAdapter<FeaturedItem>(getContext(),
                items, FeaturedItemsCarouselCellView.class, placeholderDrawable);
        adapter.setVideoListener(this);

        viewPager = new ViewPager(getContext());
        // Height 0 with weight 1 lets the pager take all vertical space left after the indicator
        // row.
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        viewPager.setFadingEdgeLength(Pixels.convertDipsToPixels(getContext(),4));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setOnPageChangeListener(this);

        indicatorContainer = new LinearLayout(getContext());
        indicatorContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pageIndicator = new PageIndicator(getContext());
        pageIndicator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pageIndicator.setDotDrawable(dotDrawable);
        indicatorContainer.addView(pageIndicator);

        addView(viewPager);

        int bottomPadding =  Pixels.convertDipsToPixels(getContext(), 3);

        // On devices whose smallest width is at least 650 dp the gap above the dots grows from 3
        // dp to 10 dp.
        if(DeviceUtils.getSmallestScreenWithDP(getContext()) >= 650) {
            bottomPadding =  Pixels.convertDipsToPixels(getContext(), 10);
        }

        // Without a dot drawable the indicator row is never added, so the visibility toggles in
        // setFeaturedItems have no visible effect.
        if(dotDrawable != null) {
            viewPager.setPadding(0, 0, 0, bottomPadding);
            addView(indicatorContainer);
        }
        indicatorContainer.setVisibility(INVISIBLE);

        // Seeds the placeholder page and schedules the first setInitCell.
        setFeaturedItems(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending auto-scroll so no scroll is posted to a detached pager.
        stopTimer();
        super.onDetachedFromWindow();
    }

    /**
     * Public Method
     **/

    public void setFeaturedItems(List<FeaturedItem> itemList) {
        items.clear();
        // The pager always has at least one page: null or empty input becomes a single null item.
        if (itemList ==  null || itemList.size() == 0) {
            // add empty item
            items.add(null);
        } else {
            items.addAll(itemList);
        }
        // Dots appear only for two or more pages; a single page, including the placeholder, hides
        // them.
        if(items.size() > 1) {
            indicatorContainer.setVisibility(VISIBLE);
            pageIndicator.setDotCount(items.size());
            pageIndicator.setActiveDot(viewPager.getCurrentItem());
        } else{
            indicatorContainer.setVisibility(INVISIBLE);
        }
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();

        // Each data change posts its own pass after autoScrollDelay, 5000 ms by default; earlier
        // pending passes are not cancelled.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A view no longer attached to a window does not start the timer.
                if (getWindowToken() != null) {
                    setInitCell(viewPager.getCurrentItem());
                }
            }
        }, autoScrollDelay);

    }

    public void addCarouselListener(FeaturedItemsCarouselListener listener) {
        // Duplicates are ignored, and after each change the full list is handed to the adapter.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
            adapter.setCarouselListeners(listeners);
        }
    }

    public void removeCarouselListener(FeaturedItemsCarouselListener listener) {
        if(listeners.contains(listener)) {
            listeners.remove(listener);
            adapter.setCarouselListeners(listeners);
        }
    }

    public void startFeaturedItem() {
        if (items.size() > 0) {
            setInitCell(viewPager.getCurrentItem());
        }
    }

    /**
     * Marks every item hidden and stops auto-scroll, the counterpart of startFeaturedItem.
     */
    public void stopFeaturedItem(){
        if (items.size() > 0) {
            stopTimer();
            for (FeaturedItem item : items) {
                // if is visible to item, force it to invisible
                if(item != null && item.isVisible())
                    item.setIsVisible(false);
            }
        }
    }

    /**
     * Posts a single scrollToNext after autoScrollDelay on the calling thread's Handler; stopTimer
     * does not cancel it.
     */
    public void changeFeaturedItem() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToNext();
            }
        }, autoScrollDelay);
    }

    /**
     * Nothing happens if the position is past the end or holds the null placeholder, so the timer
     * is left as it was.
     */
    private void setInitCell(int position) {
        if (items.size()> 0) {
            FeaturedItem featuredItem = null;
            if(items.size() > position)
                featuredItem = items.get(position);

            if (featuredItem != null) {
                // A video page stops the timer so the advance comes from videoEndPlaying instead;
                // other pages arm the timer.
                if (featuredItem.getMediaType() == FeaturedItem.FeaturedItemMediaType.video) {
                    stopTimer();
                } else {
                    startTimer();
                }

                // Only the item at position is made visible, and visibility is set only when it
                // differs, so unchanged items get no repeat call.
                for (int i = 0 ; i < items.size() ; i++) {
                    FeaturedItem item = items.get(i);
                    if (item != null) {
                        if (i == position) {
                            if(!item.isVisible()) {
                                item.setIsVisible(true);
                            }
                        } else {
                            if(item.isVisible()) {
                                item.setIsVisible(false);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Auto-scroll timer
     */

    private void startTimer() {
        // Any earlier timer is cancelled first so at most one scroll is pending; with autoScroll
        // off nothing is scheduled.
        if (autoScroll) {
            stopTimer();
            timer = new Timer();
            CustomTimerTask customTimerTask = new CustomTimerTask();
            // Runs once after the delay; the next step is armed by setInitCell when the pager goes
            // idle after the scroll.
            timer.schedule(customTimerTask, autoScrollDelay);
        }
    }

    private void stopTimer() {
        if (autoScroll) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * TimerTask
     */

    private class CustomTimerTask extends TimerTask {

        /**
         * Created with the task, so it posts to the looper of the thread that called startTimer,
         * moving the scroll off the Timer's background thread.
         */
        private Handler handler = new Handler();

        public CustomTimerTask() {
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollToNext();
                }
            });
        }
    }

    private void scrollToNext(){
        if (items != null && items.size() > 1) {
            // Wraps to the first page after the last, e.g. with 3 items page 2 goes to 0; a single
            // page never moves.
            if (viewPager.getCurrentItem() < items.size() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            } else {
                viewPager.setCurrentItem(0, true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(state == ViewPager.SCROLL_STATE_DRAGGING) {
            // user is dragging: stop the auto-scroll timer
            stopTimer();
        } else if(state == ViewPager.SCROLL_STATE_IDLE) {
            // restart the timer, or stop it if the item is a video
            setInitCell(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the active dot in step with both swipes and automatic scrolls.
        pageIndicator.setActiveDot(position);
    }

    /**
     * FeaturedItemsCarouselVideoListener
     */

    @Override
    public void videoEndPlaying(View view, InterfaceVideo videoView) {
        // With auto-scroll on, a finished video advances at once, since setInitCell stopped the
        // timer for video pages.
        if (autoScroll) {
            scrollToNext();
        }
    }

    @Override
    public void videoStartPlaying(View view, InterfaceVideo videoView) {
    }

}
