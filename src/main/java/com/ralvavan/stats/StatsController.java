/*
 * Keeps one lazily created instance that holds the backend settings by key, in a map that
 * preserves registration order. Each public event method passes its name and values to send. send
 * puts the application name and the static user identifier in front of them and calls StatsBackend
 * once per registered backend.
 */
package com.ralvavan.stats;

import android.content.Context;

import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports the app's events (launch, issue read/download/remove, purchases) to every registered
 * statistics backend, each under its key with its settings. The application name and the user
 * identifier go with each event.
 */
public class StatsController {

    private static StatsController _instance;
    /**
     * Static, so it is shared by every caller and can be set before the instance exists; it is
     * null until set.
     */
    private static String sUserIdentifier;

    private String _applicationName;
    /**
     * Insertion order is kept, so backends get each event in the order their keys were first
     * registered. Replacing a key keeps its place.
     */
    private Map<String, Object> _settingsByKey = new LinkedHashMap<String, Object>();

    public static synchronized StatsController getInstance(Context context) {
        if (_instance == null)
            _instance = new StatsController();
        return _instance;
    }

    private StatsController() {
    }

    public static void setUserIdentifier(String userIdentifier) {
        sUserIdentifier = userIdentifier;
    }

    public void setApplicationName(String applicationName) {
        _applicationName = applicationName;
    }

    /** Registering again under a key replaces that key's backend. */
    public void register(String key, ATXitiStatSettings settings) {
        _settingsByKey.put(key, settings);
    }

    public void register(String key, GoogleStatSettings settings) {
        _settingsByKey.put(key, settings);
    }

    public void launchApp(String packageName) {
        send("launchApp", packageName);
    }

    public void readIssue(String issueId, String issueName) {
        send("readIssue", issueId, issueName);
    }

    public void downloadIssue(String issueId, String issueName) {
        send("downloadIssue", issueId, issueName);
    }

    public void removeIssue(String issueId, String issueName) {
        send("removeIssue", issueId, issueName);
    }

    public void validateBuyOrder(String id, String orderId, String sku, String store, String name, String price) {
        send("validateBuyOrder", id, orderId, sku, store, name, price);
    }

    public void cancelBuyOrder(String id, String orderId) {
        send("cancelBuyOrder", id, orderId);
    }

    private void send(String event, String... values) {
        // Two slots come before the values: readIssue("42", "Spring") gives {applicationName,
        // userIdentifier, "42", "Spring"}.
        String[] all = new String[values.length + 2];
        all[0] = _applicationName;
        all[1] = sUserIdentifier;
        System.arraycopy(values, 0, all, 2, values.length);
        // With no backend registered, the event goes nowhere.
        for (Map.Entry<String, Object> backend : _settingsByKey.entrySet())
            StatsBackend.send(backend.getKey(), backend.getValue(), event, all);
    }
}
