/*
 * Holds one entry of an ad unit's line_items array: its id, a network number, the network's ad
 * unit id, mediation name and versions, ecpm and callback id, plus a back reference to the owning
 * AdUnitConfig. Only the package-private fromJson creates it, and AdUnitConfig.fromJson calls that
 * with itself as the owner.
 */
package com.tornerel.ads.core.internal.config.model;

import org.json.JSONObject;

/**
 * One network's placement inside an ad unit; getAdUnitConfig points back at that ad unit.
 */
public class LineItem {
    private String lineItemId;
    private Network network;
    private String networkAdUnitId;
    private String mediation;
    private String networkSdkVersion;
    private String mediationVersion;
    private double ecpm;
    private String callbackId;
    /**
     * The same object that holds this item in its list, so an item can reach its ad unit's request
     * id and segment.
     */
    private AdUnitConfig adUnitConfig;

    private LineItem() {
    }

    /**
     * Missing string keys become empty strings, a missing nw becomes network 0 and a missing ecpm
     * becomes 0.0; nothing here checks the values.
     */
    static LineItem fromJson(JSONObject json, AdUnitConfig adUnitConfig) {
        LineItem lineItem = new LineItem();
        lineItem.lineItemId = json.optString("id");
        lineItem.network = new Network(json.optInt("nw"));
        lineItem.networkAdUnitId = json.optString("nwad");
        lineItem.mediation = json.optString("med");
        lineItem.networkSdkVersion = json.optString("nsdkv");
        lineItem.mediationVersion = json.optString("msdkv");
        lineItem.ecpm = json.optDouble("ecpm", 0);
        lineItem.callbackId = json.optString("cb");
        lineItem.adUnitConfig = adUnitConfig;
        return lineItem;
    }

    public String getLineItemId() {
        return lineItemId;
    }

    public Network getNetwork() {
        return network;
    }

    public String getNetworkAdUnitId() {
        return networkAdUnitId;
    }

    public String getMediation() {
        return mediation;
    }

    public String getNetworkSdkVersion() {
        return networkSdkVersion;
    }

    public String getMediationVersion() {
        return mediationVersion;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public AdUnitConfig getAdUnitConfig() {
        return adUnitConfig;
    }
}
