/*
 * Holds one reported event as a JSON object and its numeric id; both start as null and 0 until the
 * setters run.
 */
package com.tornerel.ads.core.api.tracker.custom;

import org.json.JSONObject;

public class EventData {
    private JSONObject event;
    private int eventId;

    public JSONObject getEvent() {
        return event;
    }

    public void setEvent(JSONObject event) {
        this.event = event;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }
}
