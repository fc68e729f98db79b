package com.ralvavan.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics services StatsController reports to (AT Internet "ATXiti" and Google
 * Analytics SDKs, which can't be had here): it only records each event it receives, in order.
 */
public class StatsBackend {

    /** One event: the backend key and settings it was sent with, its name and its values. */
    public static class Event {
        public final String key;
        public final Object settings;
        public final String name;
        public final List<String> values;

        Event(String key, Object settings, String name, List<String> values) {
            this.key = key;
            this.settings = settings;
            this.name = name;
            this.values = values;
        }
    }

    private static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<Event>());

    public static void send(String key, Object settings, String name, String... values) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        sEvents.add(new Event(key, settings, name, list));
    }

    public static List<Event> getEvents() {
        return sEvents;
    }
}
