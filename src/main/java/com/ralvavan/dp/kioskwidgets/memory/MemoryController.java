/*
 * A single instance on the application context ties one broadcast receiver to its listener list.
 * The first listener added registers the receiver for media mount, unmount, removal and eject
 * broadcasts, and removing the last listener unregisters it. Each broadcast calls
 * onMemoryUpdateIssue on every listener.
 */
package com.ralvavan.dp.kioskwidgets.memory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the external storage: when it is mounted, removed or ejected, the stored issues may have
 * changed, so every listener is told.
 */
public class MemoryController {

    private static MemoryController _instance;

    private Context _context;
    /**
     * Copy-on-write, so a listener can add or remove itself while the receiver is iterating.
     */
    private CopyOnWriteArrayList<MemoryUpdateListener> _listeners = new CopyOnWriteArrayList<MemoryUpdateListener>();
    private BroadcastReceiver _storageReceiver;

    public static synchronized MemoryController getInstance(Context context) {
        if (_instance == null)
            _instance = new MemoryController(context.getApplicationContext());
        return _instance;
    }

    private MemoryController(Context context) {
        _context = context;
    }

    public void addMemoryUpdateListener(MemoryUpdateListener listener) {
        // Duplicates are skipped, so one remove call fully takes a listener out.
        if (!_listeners.contains(listener))
            _listeners.add(listener);
        if (_storageReceiver == null) {
            _storageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (MemoryUpdateListener l : _listeners)
                        l.onMemoryUpdateIssue();
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry the mount point as a file URI, so the filter needs the file
            // scheme to match them.
            filter.addDataScheme("file");
            _context.registerReceiver(_storageReceiver, filter);
        }
    }

    public void removeMemoryUpdateListener(MemoryUpdateListener listener) {
        _listeners.remove(listener);
        // Unregistered only once no listener is left; a later add then registers a new receiver.
        if (_listeners.isEmpty() && _storageReceiver != null) {
            _context.unregisterReceiver(_storageReceiver);
            _storageReceiver = null;
        }
    }
}
