/*
 * Walks through the SDK as an app would. It calls init, sets a segment and a DataFlyer, and adds
 * an event callback that prints every event. It then requests the global config and one ad unit
 * config and prints them. For the first line item it reports one ad unit event and one line item
 * event, then tracks an impression URL on the track host and waits for the Tracker's log. It
 * prints rather than asserts, and it never sets tornerel.ads.server_url, so it needs a server at
 * the default address.
 */
package com.tornerel.ads.core.example;

import android.app.Application;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.segment.Segment;
import com.tornerel.ads.core.internal.adcore.AdCore;
import com.tornerel.ads.core.internal.config.HiddenConfigManager;
import com.tornerel.ads.core.internal.config.model.AdUnitConfig;
import com.tornerel.ads.core.internal.config.model.GlobalConfig;
import com.tornerel.ads.core.internal.config.model.LineItem;
import com.tornerel.ads.core.internal.tracking.AdUnitEvent;
import com.tornerel.ads.core.internal.tracking.EventReporter;
import com.tornerel.ads.core.internal.tracking.LineItemEvent;
import com.tornerel.ads.core.internal.tracking.Tracker;
import com.tornerel.ads.dataflyer.sdkapi.DataFlyer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays an app that uses the SDK, under Robolectric, against the stand-in ad server on
 * localhost:8080 (see README). Not picked up by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TorneRelAds.getDefault().init(app, "example-app");
        TorneRelAds.getDefault().setSegment(new Segment("12", "organic"));
        AdCore core = (AdCore) TorneRelAds.getDefault();
        core.setDataFlyer(new DataFlyer());
        // Runs for every reported event, including the two reported below.
        core.getEventCallbacks().add(event ->
                System.out.println("event " + event.getEventId() + ": " + event.getEvent()));

        // One queue serves both requests. Each poll waits for the callback of the request just
        // made, so the casts match.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        HiddenConfigManager.getInstance().requestGlobal(app, (config, status, msg, from) -> {
            System.out.println("global config: status " + status + " (" + msg + ")");
            results.add(config);
        });
        // poll returns null after 20 s without a callback, and the next line would then throw a
        // NullPointerException.
        GlobalConfig global = (GlobalConfig) results.poll(20, TimeUnit.SECONDS);
        System.out.println("  server " + global.getServerUrl() + ", track host " + global.getTrackHost());

        HiddenConfigManager.getInstance().requestAdUnit(app, "banner-home", (config, status, msg, from) -> {
            System.out.println("ad unit config: status " + status + " (" + msg + ")");
            results.add(config);
        });
        AdUnitConfig adUnit = (AdUnitConfig) results.poll(20, TimeUnit.SECONDS);
        for (LineItem lineItem : adUnit.getLineItems()) {
            System.out.println("  " + adUnit.getId() + " line item " + lineItem.getLineItemId()
                    + " on network " + lineItem.getNetwork().getNetworkId() + " at ecpm " + lineItem.getEcpm());
        }

        // get(0) needs the server to return at least one line item for banner-home.
        LineItem first = adUnit.getLineItems().get(0);
        EventReporter.reportAdUnitEvent(AdUnitEvent.newBuilder().setNetworkEventId(2001)
                .setAdUnit(adUnit).setLineItem(first).build());
        EventReporter.reportLineItemEvent(LineItemEvent.newBuilder().setNetworkEventId(3001)
                .setLineItem(first).setScene("home").build());

        Tracker.getInstance().track(global.getTrackHost() + "imp?ad=" + adUnit.getId());
        // Waits at most 100 × 50 ms = 5 s for a Tracker log starting with "track url", then prints
        // whatever the Tracker logged.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Tracker").stream()
                .noneMatch(log -> log.msg.startsWith("track url")); i++) {
            Thread.sleep(50);
        }
        ShadowLog.getLogsForTag("Tracker").forEach(log -> System.out.println("tracker: " + log.msg));
    }
}
