/*
 * Stand-in for the EventIo analytics SDK, which can't be had here. Once created and fired, it
 * writes each tracked event's name and properties to the Android log under the tag "EventIo"
 * instead of sending them.
 */
package com.satori.sdk.io.event.core.openapi;

import android.util.Log;

import java.util.Map;

public class EventIoHolder {
    private static EventIoHolder holder;
    private final EventIoConfigFactory config;
    private boolean fired;

    private EventIoHolder(EventIoConfigFactory config) {
        this.config = config;
    }

    public static EventIoHolder createHolder(EventIoConfigFactory config) {
        holder = new EventIoHolder(config);
        return holder;
    }

    public static EventIoHolder getHolder() {
        return holder;
    }

    public void fire() {
        fired = true;
        Log.d("EventIo", "started for " + config.application.getPackageName());
    }

    public void trackEvent(String name, Map<String, Object> properties) {
        if (fired) {
            Log.d("EventIo", name + " " + properties);
        }
    }
}
