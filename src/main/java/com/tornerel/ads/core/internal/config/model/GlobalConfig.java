package com.tornerel.ads.core.internal.config.model;

import org.json.JSONObject;

/**
 * The SDK-wide config the ad server gives: where to ask for ad unit configs, where to send tracks
 * that carry no host of their own, and how long a fetched config stays valid.
 */
public class GlobalConfig {
    private String serverUrl;
    private String trackHost;
    private long validPeriod;

    private GlobalConfig() {
    }

    /**
     * Used until a config has been fetched. The server URL is the system property
     * tornerel.ads.server_url, http://localhost:8080/ when unset.
     */
    public static GlobalConfig createDefault() {
        GlobalConfig config = new GlobalConfig();
        // Read on every call, so a property set before init is used by the next default config.
        config.serverUrl = System.getProperty("tornerel.ads.server_url", "http://localhost:8080/");
        config.trackHost = "";
        // One hour in milliseconds: 60 * 60 * 1000 = 3600000.
        config.validPeriod = 60 * 60 * 1000;
        return config;
    }

    /**
     * Fields the JSON lacks, or all of them when it doesn't parse, keep their defaults.
     */
    public static GlobalConfig fromJson(String json) {
        GlobalConfig config = createDefault();
        try {
            JSONObject obj = new JSONObject(json);
            config.serverUrl = obj.optString("server_url", config.serverUrl);
            config.trackHost = obj.optString("track_host", config.trackHost);
            config.validPeriod = obj.optLong("valid_period", config.validPeriod);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return config;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getTrackHost() {
        return trackHost;
    }

    /**
     * In milliseconds.
     */
    public long getValidPeriod() {
        return validPeriod;
    }
}
