/*
 * Parses one ad unit's JSON into an object that owns its list of LineItems, each linked back to
 * it. fromJson starts from createDefault, so even a sparse answer yields a config with the given
 * id and no line items. Each object draws a fresh random request id when it is built, so parsing
 * the same JSON twice gives two different ids.
 */
package com.tornerel.ads.core.internal.config.model;

import com.tornerel.ads.core.api.segment.Segment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad unit's config and its line items. Each object gets its own random request id.
 */
public class AdUnitConfig {
    private String id;
    private final String requestId = UUID.randomUUID().toString();
    private String abTestGroup = "";
    private String abTestId = "";
    private String callbackId = "";
    private Segment segment;
    /**
     * Filled only by fromJson; getLineItems returns this live list, not a copy.
     */
    private final List<LineItem> lineItems = new ArrayList<>();

    private AdUnitConfig() {
    }

    /**
     * An ad unit with no line items, used when the server has no config for it.
     */
    public static AdUnitConfig createDefault(String id) {
        AdUnitConfig config = new AdUnitConfig();
        config.id = id;
        return config;
    }

    public static AdUnitConfig fromJson(JSONObject json) {
        AdUnitConfig config = createDefault(json.optString("id"));
        // optString turns each missing key into an empty string, the same as the field defaults.
        config.abTestGroup = json.optString("abt");
        config.abTestId = json.optString("abtest_id");
        config.callbackId = json.optString("cb");
        // Without a segment object, the config's segment stays null.
        JSONObject segment = json.optJSONObject("segment");
        if (segment != null) {
            config.segment = new Segment(segment.optString("id"), segment.optString("channel"));
        }
        JSONArray lineItems = json.optJSONArray("line_items");
        // A missing line_items array leaves the list empty. Items keep the array's order, and each
        // gets this config as its owner.
        for (int i = 0; lineItems != null && i < lineItems.length(); i++) {
            config.lineItems.add(LineItem.fromJson(lineItems.optJSONObject(i), config));
        }
        return config;
    }

    public String getId() {
        return id;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getAbTestGroup() {
        return abTestGroup;
    }

    public String getAbTestId() {
        return abTestId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public Segment getSegment() {
        return segment;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }
}
