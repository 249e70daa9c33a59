/*
 * Stand-in for the analytics SDK: with no analytics server it writes each event with its tags to
 * the Android log.
 */
package com.adeco.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EventTracker {

    public enum Event {
        CONVERSION
    }

    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void sendEvent(Event event, Map<String, String> tags) {
        sendEvent(event.name(), tags);
    }

    public void sendEvent(String event, Map<String, String> tags) {
        Log.i("EventTracker", event + " " + tags);
    }
}
