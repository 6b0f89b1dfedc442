package com.tornerel.ads.core.api.tracker.custom;

/**
 * Implemented by the app and added to AdCore.getEventCallbacks() to receive every reported event.
 */
public interface EventCallback {
    /**
     * The EventData gives the event's numeric id and its JSON body.
     */
    void onEvent(EventData eventData);
}
