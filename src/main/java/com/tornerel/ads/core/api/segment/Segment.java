package com.tornerel.ads.core.api.segment;

/**
 * The user segment an app or an ad unit belongs to, and the channel it came through.
 */
public class Segment {
    private final String id;
    private final String channel;

    /**
     * Both values are kept as given; AdUnitConfig builds one from the server's segment JSON.
     */
    public Segment(String id, String channel) {
        this.id = id;
        this.channel = channel;
    }

    public String getId() {
        return id;
    }

    public String getChannel() {
        return channel;
    }
}
