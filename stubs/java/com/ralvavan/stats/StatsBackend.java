package com.ralvavan.stats;

/**
 * Stand-in for the analytics services StatsController reports to (AT Internet "ATXiti" and Google
 * Analytics SDKs, which can't be had here): it drops each event it receives.
 */
public class StatsBackend {

    public static void send(String key, Object settings, String name, String... values) {
    }
}
