/*
 * Turns tracking events into JSON records and hands each record to three sinks in a fixed order:
 * registered EventCallbacks, then the default AdCore's DataFlyer, then EventTracker. reportEvent
 * stamps a JSONObject the caller built. reportAdUnitEvent and reportLineItemEvent assemble the
 * JSON from AdUnitEvent and LineItemEvent. Each record gets a random lower-case UUID as "id" and
 * the current time in milliseconds as "ts". In the two builder methods a thrown error is caught
 * and printed, so a bad event is dropped quietly.
 */
package com.tornerel.ads.core.internal.tracking;

import android.text.TextUtils;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.api.tracker.custom.EventCallback;
import com.tornerel.ads.core.api.tracker.custom.EventData;
import com.tornerel.ads.core.internal.adcore.AdCore;
import com.tornerel.ads.core.internal.config.model.AdUnitConfig;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.dataflyer.sdkapi.DataFlyer;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class EventReporter {
    private static String logTag = "EventReport";

    /**
     * Takes the default TorneRelAds instance to be an AdCore. Does nothing when no DataFlyer is
     * set.
     */
    private static void sendToDataFlyer(JSONObject params) {
        DataFlyer dataFlyer = ((AdCore) TorneRelAds.getDefault()).getDataFlyer();
        if (dataFlyer != null) {
            dataFlyer.sendEvent(params);
        }
    }

    private static void notifyCallbacks(JSONObject params, int eventId) {
        // CopyOnWriteArraySet iterates over a snapshot, so callbacks can be added or removed while
        // this loop runs without a ConcurrentModificationException.
        CopyOnWriteArraySet<EventCallback> eventCallbacks = ((AdCore) TorneRelAds.getDefault()).getEventCallbacks();
        if (eventCallbacks != null && !eventCallbacks.isEmpty()) {
            // A single EventData, wrapping the same params object, is passed to every callback.
            EventData eventData = new EventData();
            eventData.setEvent(params);
            eventData.setEventId(eventId);
            for (EventCallback eventCallback : eventCallbacks) {
                // Each callback gets its own try, so one that throws neither skips the remaining
                // callbacks nor stops the event from reaching DataFlyer and EventTracker.
                try {
                    eventCallback.onEvent(eventData);
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void reportEvent(JSONObject params) {
        // A null params object is ignored completely; nothing is logged or sent.
        if (params != null) {
            try {
                // put replaces existing keys, so any "id" or "ts" the caller set is overwritten.
                params.put("id", UUID.randomUUID().toString().toLowerCase());
                params.put("ts", System.currentTimeMillis());

                // optInt falls back to -1 when "res" is missing or not numeric. So missing,
                // non-numeric or explicit -1 all become 1, while a caller's 0 stays 0.
                if (params.optInt("res", -1) == -1) {
                    params.put("res", 1);
                }
            } catch (Error | Exception e) {
                e.printStackTrace();
            }

            // A missing "neid" gives -1. Callbacks still receive it, but EventTracker has no name
            // for -1 and so forwards nothing.
            int neid = params.optInt("neid", -1);
            notifyCallbacks(params, neid);

            log("Event: " + params);

            sendToDataFlyer(params);

            EventTracker.track(neid, params);
        }
    }

    /**
     * adUnitEvent and its AdUnitConfig must be non-null. Otherwise the NullPointerException is
     * caught here and no sink sees the event.
     */
    public static void reportAdUnitEvent(final AdUnitEvent adUnitEvent) {
        try {
            JSONObject jsonObject = new JSONObject();
            AdUnitConfig adUnit = adUnitEvent.getAdUnit();
            LineItem lineItem = adUnitEvent.getLineItem();
            int neid = adUnitEvent.getNetworkEventId();
            AdError error = adUnitEvent.getError();
            jsonObject.put("id", UUID.randomUUID().toString().toLowerCase());
            jsonObject.put("ts", System.currentTimeMillis());

            if (adUnitEvent.getEventId() > 0) {
                jsonObject.put("eid", adUnitEvent.getEventId());
            }
            jsonObject.put("neid", neid);
            jsonObject.put("ad", adUnit.getId());
            // 2001 is the ad-unit request end event. Network and line item ids are added only when
            // it ended with a line item and no error.
            if (neid == 2001 && lineItem != null && error == null) {
                jsonObject.put("nw", lineItem.getNetwork().getNetworkId());
                jsonObject.put("li", lineItem.getLineItemId());
            }
            // The ad request id ties the start (2000) and end (2001) records of one request
            // together.
            if (neid == 2000 || neid == 2001) {
                jsonObject.put("adreq", adUnit.getRequestId());
            }
            String abTestGroup = adUnit.getAbTestGroup();
            if (!TextUtils.isEmpty(abTestGroup))
                jsonObject.put("abt", abTestGroup);

            String abTestId = adUnit.getAbTestId();
            if (!TextUtils.isEmpty(abTestId))
                jsonObject.put("abtest_id", abTestId);

            // Worked cases: result 0 gives res 0. Result -1 with AdError code 3 gives res 4
            // through toResultCode. Result -1 with no error gives res 1.
            if (adUnitEvent.getResult() >= 0) {
                jsonObject.put("res", adUnitEvent.getResult());
            } else {
                if (error != null) {
                    jsonObject.put("res", toResultCode(error, true));
                } else {
                    jsonObject.put("res", 1);
                }
            }

            // Values go in as strings, so duration 1500 becomes "1500". The props object is
            // attached only when it holds at least one key.
            JSONObject props = new JSONObject();
            if (adUnitEvent.getDuration() > 0) {
                props.put("duration", String.valueOf(adUnitEvent.getDuration()));
            }
            if (adUnitEvent.getFdadc() > 0) {
                props.put("fdadc", String.valueOf(adUnitEvent.getFdadc()));
            }
            if (neid == 2001 && lineItem != null && error == null) {
                props.put("nwad", lineItem.getNetworkAdUnitId());
            }
            if (props.length() > 0)
                jsonObject.put("props", props);

            // msg is stored as a JSON string rather than a nested object, so EventTracker passes
            // it on as a single value, while it spreads the keys of "props" into the top level.
            // The msg key is left out when the error has no inner message.
            if (error != null) {
                String message = error.getInnerMessage();
                if (!TextUtils.isEmpty(message)) {
                    JSONObject jsonMessage = new JSONObject();
                    jsonMessage.put("error", message);
                    jsonObject.put("msg", jsonMessage.toString());
                }
            }

            jsonObject.put("cb", adUnit.getCallbackId());
            notifyCallbacks(jsonObject, neid);

            log("AdUnitEvent: " + jsonObject);
            sendToDataFlyer(jsonObject);

            EventTracker.track(neid, jsonObject);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    // Maps an AdError code to the result code sent with the event
    private static int toResultCode(AdError error, boolean isAdUnit) {
        // Codes 1 to 6 each map to a fixed result code, and any other code gives 0. isAdUnit
        // matters only for code 3: 4 for an ad unit and 5 for a line item. For example, code 4
        // gives 2.
        int code = 0;
        switch (error.getCode()) {
            case 1:
                code = 9;
                break;
            case 2:
                code = 3;
                break;
            case 3:
                code = isAdUnit ? 4 : 5;
                break;
            case 4:
                code = 2;
                break;
            case 5:
                code = 10;
                break;
            case 6:
                code = 11;
                break;
        }
        return code;
    }

    /**
     * The line item, its AdUnitConfig and its network must be non-null. Otherwise the exception is
     * caught and the event is dropped.
     */
    public static void reportLineItemEvent(LineItemEvent lineItemEvent) {
        try {
            JSONObject jsonObject = new JSONObject();
            LineItem lineItem = lineItemEvent.getLineItem();
            AdUnitConfig adUnit = lineItem.getAdUnitConfig();
            int neid = lineItemEvent.getNetworkEventId();
            AdError error = lineItemEvent.getError();
            jsonObject.put("id", UUID.randomUUID().toString().toLowerCase());
            jsonObject.put("ts", System.currentTimeMillis());

            if (lineItemEvent.getEventId() > 0)
                jsonObject.put("eid", lineItemEvent.getEventId());
            jsonObject.put("neid", neid);

            JSONObject props = new JSONObject();
            if (lineItemEvent.getDuration() > 0) {
                props.put("duration", String.valueOf(lineItemEvent.getDuration()));
            }
            // Unlike ad-unit events, "nwad" is always written here, so "props" is always attached.
            props.put("nwad", lineItem.getNetworkAdUnitId());
            int fdadc = lineItemEvent.getFdadc();
            if (fdadc > 0) {
                props.put("fdadc", String.valueOf(fdadc));

                // fdadi is zero-based and is sent one-based after the count. For example, fdadc 3
                // with fdadi 0 gives "3-1". It is left out when fdadc is 0 or fdadi is still -1.
                int fdadi = lineItemEvent.getFdadi();
                if (fdadi >= 0)
                    props.put("fdadi", fdadc + "-" + (fdadi + 1));
            }

            jsonObject.put("props", props);

            jsonObject.put("ad", adUnit.getId());
            // The line-item message wins over the short message. Unlike ad-unit events, msg is
            // written whenever an error exists, even with an empty message.
            if (error != null) {
                String lineItemMsg = error.getLineItemMessage();
                String message = TextUtils.isEmpty(lineItemMsg) ? error.getShortMessage() : lineItemMsg;
                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("code", error.getLineItemCode());
                jsonMessage.put("error", message);
                jsonObject.put("msg", jsonMessage.toString());
            }
            if (adUnit.getSegment() != null) {
                jsonObject.put("seg", adUnit.getSegment().getId());
            }

            jsonObject.put("li", lineItem.getLineItemId());
            jsonObject.put("nw", lineItem.getNetwork().getNetworkId());
            jsonObject.put("med", lineItem.getMediation());

            String abTestGroup = adUnit.getAbTestGroup();
            if (!TextUtils.isEmpty(abTestGroup))
                jsonObject.put("abt", abTestGroup);

            String abTestId = adUnit.getAbTestId();
            if (!TextUtils.isEmpty(abTestId))
                jsonObject.put("abtest_id", abTestId);

            // org.json's put with a null value removes the key, so "req" is absent when no request
            // was set.
            jsonObject.put("req", lineItemEvent.getRequest());
            // Only the line-item request start (3000) and end (3001) records carry the ad request
            // id.
            if (neid == 3000 || neid == 3001) {
                jsonObject.put("adreq", lineItemEvent.getAdRequestId());
            }
            if (lineItemEvent.getResult() >= 0) {
                jsonObject.put("res", lineItemEvent.getResult());
            } else {
                if (error != null) {
                    jsonObject.put("res", toResultCode(error, false));
                } else {
                    jsonObject.put("res", 1);
                }
            }

            // getScene never returns null, so "sc" is always present, as an empty string when no
            // scene was set.
            jsonObject.put("sc", lineItemEvent.getScene());
            String networkSDKVersion = lineItem.getNetworkSdkVersion();
            if (!TextUtils.isEmpty(networkSDKVersion))
                jsonObject.put("nsdkv", networkSDKVersion);
            String mediationSDKVersion = lineItem.getMediationVersion();
            if (!TextUtils.isEmpty(mediationSDKVersion))
                jsonObject.put("msdkv", mediationSDKVersion);

            jsonObject.put("bidfloor", lineItem.getEcpm());
            jsonObject.put("cb", lineItem.getCallbackId());

            notifyCallbacks(jsonObject, neid);

            log("LineItemEvent: " + jsonObject);
            sendToDataFlyer(jsonObject);

            EventTracker.track(neid, jsonObject);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    private static void log(String message) {
        LogUtil.d(logTag, message);
    }
}
