// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves. A plain analytics stand-in: events are kept in memory and sent nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps every logged event (name and parameters) in memory, in the order logged, so a test may
 * read them back through {@link #getLoggedEvents()}.
 */
public final class FirebaseAnalytics {

    /**
     * Parameter names of an event's bundle.
     */
    public static final class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";

        private Param() {
        }
    }

    /**
     * One logged event: its name and a copy of its parameters.
     */
    public static final class Event {
        private final String name;
        private final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public Bundle getParams() {
            return params;
        }
    }

    private static FirebaseAnalytics instance;

    private final Context context;
    private final List<Event> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application; a new application (as each Robolectric test makes) gets a
     * new, empty instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    /**
     * The events logged on this instance, oldest first.
     */
    public List<Event> getLoggedEvents() {
        synchronized (loggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
        }
    }
}
