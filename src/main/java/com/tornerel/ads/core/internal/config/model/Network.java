package com.tornerel.ads.core.internal.config.model;

/**
 * The ad network a line item is served by.
 */
public class Network {
    private final int networkId;

    /**
     * The nw number of a line item; 0 when missing.
     */
    public Network(int networkId) {
        this.networkId = networkId;
    }

    public int getNetworkId() {
        return networkId;
    }
}
