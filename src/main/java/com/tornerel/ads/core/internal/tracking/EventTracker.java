/*
 * Forwards events from EventReporter to the EventIo SDK. init creates the EventIoHolder that track
 * later reaches through getHolder. track maps the numeric event id to a name and copies the JSON
 * into a flat map, then adds the app id, SDK version and channel before calling trackEvent. Ids
 * without a name are not forwarded, and failures are printed rather than thrown.
 */
package com.tornerel.ads.core.internal.tracking;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.satori.sdk.io.event.core.openapi.EventIoConfigFactory;
import com.satori.sdk.io.event.core.openapi.EventIoHolder;
import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.segment.Segment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Passes reported events on to EventIo under readable names.
 */
public class EventTracker {
    private static Context appContext;

    public static void init(Context context) {
        if (!isEnabled())
            return;

        try {
            appContext = context.getApplicationContext();
            // The application context must be an Application. Otherwise the ClassCastException is
            // caught and no holder is created here.
            EventIoHolder.createHolder(EventIoConfigFactory.toBuilder((Application) appContext).build()).fire();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void track(int eventId, JSONObject properties) {
        if (!isEnabled())
            return;

        if (properties != null) {
            try {
                String event = getEventName(eventId);
                if (!TextUtils.isEmpty(event)) {
                    Map<String, Object> map = new HashMap<>();

                    // Nested JSONObject values are unpacked one level into the top-level map, and
                    // their own key is dropped. For example, "props" {"duration":"1500"} becomes a
                    // top-level "duration" entry. A nested key equal to a top-level key overwrites
                    // it, or is overwritten by it, depending on key order.
                    Iterator<String> it = properties.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        Object value = properties.opt(key);
                        if (value instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) value;
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String psKey = iterator.next();
                                map.put(psKey, jsonObject.opt(psKey));
                            }
                        } else {
                            map.put(key, value);
                        }
                    }

                    // These are written after the event keys, so they replace any same-named key
                    // from the event.
                    map.put("appid", TorneRelAds.getDefault().getAppId());
                    map.put("sdk_ver", 206);

                    Segment segment = TorneRelAds.getDefault().getSegment();
                    if (segment != null) {
                        String channel = segment.getChannel();
                        if (!TextUtils.isEmpty(channel)) {
                            map.put("ch", channel);
                        }
                    }

                    EventIoHolder.getHolder().trackEvent(event, map);
                }
            } catch (Error | Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ids not listed give an empty name, which track treats as "do not send". For example, -1 or
     * 3003 is never forwarded.
     */
    private static String getEventName(int eventId) {
        String event = "";
        switch (eventId) {
            case 1000:
                event = "med_app_start";
                break;
            case 1001:
                event = "med_sdk_init_start";
                break;
            case 1002:
                event = "med_sdk_init_end";
                break;
            case 2000:
                event = "med_req_adunit_start";
                break;
            case 2001:
                event = "med_req_adunit_end";
                break;
            case 2002:
                event = "med_req_adconfig_start";
                break;
            case 2003:
                event = "med_req_adconfig_end";
                break;
            case 3000:
                event = "med_req_lineitem_start";
                break;
            case 3001:
                event = "med_req_lineitem_end";
                break;
            case 3002:
                event = "med_ad_is_ready";
                break;
            case 3004:
                event = "med_ad_call_show";
                break;
            case 3005:
                event = "med_ad_imp";
                break;
            case 3006:
                event = "med_ad_click";
                break;
            case 3007:
                event = "med_ad_skip";
                break;
            case 3008:
                event = "med_video_play_start";
                break;
            case 3009:
                event = "med_video_play_end";
                break;
            default:
                break;
        }
        return event;
    }

    // Event tracking through EventIo is switched on
    private static boolean isEnabled() {
        return true;
    }
}
