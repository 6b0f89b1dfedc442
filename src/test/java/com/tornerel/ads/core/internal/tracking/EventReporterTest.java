/*
 * Checks how EventReporter fills in JSON events and passes them on. Each event is expected to
 * reach the registered callbacks, the EventReport log and the DataFlyer log, and a named event
 * also reaches the EventIo log. Setup starts the SDK for app-1, adds a callback that collects each
 * EventData, and fetches the banner-home ad unit config, whose line items serve as inputs. Tests
 * read the newest collected event and check its fields.
 */
package com.tornerel.ads.core.internal.tracking;

import static com.tornerel.ads.core.SdkTestSupport.logs;
import static com.tornerel.ads.core.SdkTestSupport.result;
import static com.tornerel.ads.core.SdkTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.api.tracker.custom.EventData;
import com.tornerel.ads.core.internal.adcore.AdCore;
import com.tornerel.ads.core.internal.config.HiddenConfigManager;
import com.tornerel.ads.core.internal.config.model.AdUnitConfig;
import com.tornerel.ads.dataflyer.sdkapi.DataFlyer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    /**
     * Filled by the callback added in setup, in report order, so last() reads the newest event.
     */
    private final List<EventData> received = new ArrayList<>();
    private AdUnitConfig banner;

    @Before
    public void startWithCallbackAndDataFlyer() throws Exception {
        Application app = start("app-1");
        AdCore core = AdCore.getInstance();
        core.getEventCallbacks().add(received::add);
        // A DataFlyer is set so that reports are also written under the DataFlyer log tag that
        // assertHandedOn checks.
        core.setDataFlyer(new DataFlyer());
        // requestAdUnit answers through a callback, which wraps the config in an array; element 0
        // of what result returns is taken as the banner config.
        banner = (AdUnitConfig) result(results -> HiddenConfigManager.getInstance().requestAdUnit(app,
                "banner-home", (config, status, msg, from) -> results.add(new Object[]{config})))[0];
    }

    /**
     * Fails unless the newest collected event has this id, then returns its JSON so its fields can
     * be checked.
     */
    private JSONObject last(int eventId) {
        EventData data = received.get(received.size() - 1);
        assertEquals(eventId, data.getEventId());
        return data.getEvent();
    }

    /**
     * The event reached the log and DataFlyer as the callback saw it.
     */
    private void assertHandedOn(String logPrefix, JSONObject event) {
        // The log line is the prefix followed by the JSON text, so a field added to the event
        // after it was logged would break the match.
        assertTrue(logs("EventReport").contains(logPrefix + event));
        assertTrue(logs("DataFlyer").contains(event.toString()));
    }

    @Test
    public void aRawEventGetsItsIdTimeAndResult() throws Exception {
        JSONObject event = new JSONObject().put("neid", 1000).put("res", -1);
        EventReporter.reportEvent(event);
        // assertSame shows that the reporter fills in the caller's own object rather than a copy.
        assertSame(event, last(1000));
        // 36 characters is the length of a UUID written in its standard form with hyphens.
        assertEquals(36, event.getString("id").length());
        assertTrue(event.getLong("ts") > 0);
        // The -1 passed in is expected to come out as 1.
        assertEquals(1, event.getInt("res"));
        assertHandedOn("Event: ", event);
    }

    @Test
    public void anAdUnitEventCarriesItsUnitAndLineItemOrItsError() throws Exception {
        EventReporter.reportAdUnitEvent(AdUnitEvent.newBuilder().setNetworkEventId(2001)
                .setAdUnit(banner).setLineItem(banner.getLineItems().get(0)).build());
        JSONObject event = last(2001);
        assertEquals("banner-home", event.getString("ad"));
        assertEquals(banner.getRequestId(), event.getString("adreq"));
        assertEquals(3, event.getInt("nw"));
        assertEquals("li-1", event.getString("li"));
        assertEquals("nw-banner-1", event.getJSONObject("props").getString("nwad"));
        assertEquals("cb-banner", event.getString("cb"));
        assertEquals(1, event.getInt("res"));
        assertHandedOn("AdUnitEvent: ", event);

        // Same event again, now with an AdError: the result and message change, and the line item
        // is left out.
        EventReporter.reportAdUnitEvent(AdUnitEvent.newBuilder().setNetworkEventId(2001)
                .setAdUnit(banner).setLineItem(banner.getLineItems().get(0))
                .setError(new AdError(2, "no fill", "timeout", 0, null)).build());
        JSONObject failed = last(2001);
        // Error code 2 gives result 3, as the table in errorCodesMapToResultCodes also expects.
        assertEquals(3, failed.getInt("res"));
        // For an ad unit, the AdError's third argument becomes error and code 0 is left out.
        assertEquals("{\"error\":\"timeout\"}", failed.getString("msg"));
        // With an error set, li is dropped even though a line item was given.
        assertFalse(failed.has("li"));
    }

    @Test
    public void aLineItemEventCarriesItsLineItemAndPosition() throws Exception {
        EventReporter.reportLineItemEvent(LineItemEvent.newBuilder().setNetworkEventId(3001)
                .setLineItem(banner.getLineItems().get(1)).setFdadc(3).setFdadi(0)
                .setScene("home").setAdRequestId("req-9").build());
        JSONObject event = last(3001);
        assertEquals("li-2", event.getString("li"));
        assertEquals(5, event.getInt("nw"));
        assertEquals("max", event.getString("med"));
        assertEquals("nw-banner-2", event.getJSONObject("props").getString("nwad"));
        // fdadc 3 and the zero-based fdadi 0 are written as count and one-based position: "3-1".
        assertEquals("3-1", event.getJSONObject("props").getString("fdadi"));
        assertEquals("home", event.getString("sc"));
        // Compared with a delta of 0, so bidfloor must be exactly 0.8.
        assertEquals(0.8, event.getDouble("bidfloor"), 0);
        assertEquals("req-9", event.getString("adreq"));
        assertEquals("12", event.getString("seg"));
        assertHandedOn("LineItemEvent: ", event);
    }

    @Test
    public void eventsReachEventIoUnderTheirNamesAndUnnamedOnesNot() throws Exception {
        EventReporter.reportAdUnitEvent(AdUnitEvent.newBuilder().setNetworkEventId(2001)
                .setAdUnit(banner).setLineItem(banner.getLineItems().get(0)).build());
        // Event id 3003 is expected to have no event name: it reaches the callback but adds no
        // EventIo line, so the last EventIo line still belongs to the ad unit event.
        EventReporter.reportEvent(new JSONObject().put("neid", 3003));
        List<String> tracked = logs("EventIo");
        String named = tracked.get(tracked.size() - 1);
        // med_req_adunit_end is the name expected for event id 2001; passing the line as the
        // message shows it if the check fails.
        assertTrue(named, named.startsWith("med_req_adunit_end {"));
        // props are flattened into the map, and the app id is added.
        assertTrue(named, named.contains("nwad=nw-banner-1") && named.contains("appid=app-1"));
        assertEquals(3003, received.get(received.size() - 1).getEventId());
    }

    @Test
    public void errorCodesMapToResultCodes() throws Exception {
        // Each pair is an AdError code and the res expected for an ad unit event; code 99 gives 0.
        int[][] adUnitCodes = {{1, 9}, {2, 3}, {3, 4}, {4, 2}, {5, 10}, {6, 11}, {99, 0}};
        for (int[] codes : adUnitCodes) {
            EventReporter.reportAdUnitEvent(AdUnitEvent.newBuilder().setNetworkEventId(2000)
                    .setAdUnit(banner).setError(new AdError(codes[0], "", "", 0, "")).build());
            assertEquals("code " + codes[0], codes[1], last(2000).getInt("res"));
        }
        // Line items map code 3 apart from ad units, and an explicit result wins over the error.
        EventReporter.reportLineItemEvent(LineItemEvent.newBuilder().setNetworkEventId(3001)
                .setLineItem(banner.getLineItems().get(0))
                .setError(new AdError(3, "timeout", "", 7, "")).build());
        JSONObject lineItem = last(3001);
        assertEquals(5, lineItem.getInt("res"));
        // For a line item, the AdError's second argument becomes error and the nonzero code 7 is
        // included.
        assertEquals("{\"code\":7,\"error\":\"timeout\"}", lineItem.getString("msg"));
        EventReporter.reportAdUnitEvent(AdUnitEvent.newBuilder().setNetworkEventId(2000)
                .setAdUnit(banner).setResult(0).setError(new AdError(1, "", "", 0, "")).build());
        // setResult(0) holds even though code 1 alone would give 9.
        assertEquals(0, last(2000).getInt("res"));
    }
}
