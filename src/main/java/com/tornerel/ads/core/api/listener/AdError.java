package com.tornerel.ads.core.api.listener;

/**
 * An ad failure. The code is the SDK's own; the line item code and message come from the ad
 * network.
 */
public class AdError {
    /**
     * Every field is final and has no setter, so an AdError never changes once built.
     */
    private final int code;
    private final String shortMessage;
    private final String innerMessage;
    private final int lineItemCode;
    private final String lineItemMessage;

    /**
     * Arguments are stored as given; null messages stay null and the getters return them
     * unchanged.
     */
    public AdError(int code, String shortMessage, String innerMessage, int lineItemCode,
                   String lineItemMessage) {
        this.code = code;
        this.shortMessage = shortMessage;
        this.innerMessage = innerMessage;
        this.lineItemCode = lineItemCode;
        this.lineItemMessage = lineItemMessage;
    }

    public int getCode() {
        return code;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getInnerMessage() {
        return innerMessage;
    }

    public int getLineItemCode() {
        return lineItemCode;
    }

    public String getLineItemMessage() {
        return lineItemMessage;
    }
}
