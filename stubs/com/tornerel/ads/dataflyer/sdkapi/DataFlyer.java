/*
 * Stand-in for the DataFlyer analytics SDK, which can't be had here. It writes each event it gets
 * to the Android log under the tag "DataFlyer" instead of sending it.
 */
package com.tornerel.ads.dataflyer.sdkapi;

import android.util.Log;

import org.json.JSONObject;

public class DataFlyer {

    public void sendEvent(JSONObject event) {
        Log.d("DataFlyer", String.valueOf(event));
    }
}
