/*
 * Single shared touch-lock flag with one listener that hears only real changes between locked and
 * unlocked.
 */
package com.ralvavan.dp.template.kiosk.common;

public class TouchLocker2 {
   
    public interface TouchLockListener {
        void onTouchLockStateChanged(boolean locked);
    }
   
    private static TouchLocker2 instance;
    
    private TouchLockListener listener;
    private boolean locked = false;
    
    public static TouchLocker2 getInstance() {
        if (instance == null) {
            instance = new TouchLocker2();
        }
        return instance;
    }
    
    private TouchLocker2() {
        
    }
    
    /**
     * @return true if we locked the touch
     */
    public boolean lock() {
        // True only on an unlocked-to-locked change; the listener is told before the flag is set,
        // and a second lock returns false silently.
        boolean f = !locked;
        if (f && listener != null) {
            listener.onTouchLockStateChanged(true);
        }
        locked = true;
        return f;
    }

    /**
     * @return true if we unlocked the touch
     */
    public boolean unlock() {
        boolean f = locked;
        if (f && listener != null) {
            listener.onTouchLockStateChanged(false);
        }
        locked = false;
        return f;
    }

    /**
     * Like unlock, but without reporting whether anything changed.
     */
    public void reset() {
        if (locked && listener != null) {
            listener.onTouchLockStateChanged(false);
        }
        locked = false;
    }
    
    /**
     * Only one listener is kept; a new one replaces the old, and null stops notifications.
     */
    public void setListener(TouchLockListener listener) {
        this.listener = listener;
    }
}
