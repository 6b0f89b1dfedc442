/*
 * Exercises HiddenConfigManager's global and ad unit requests against StandInAdServer. Each
 * callback gives a config, a status, a message and a source, and the helpers collect them as an
 * array in that order. The tests expect status 1 for a result, 3 when offline and 13 when the
 * server fails or refuses. The source is "1" for a fresh fetch, "2" for a saved local copy, and
 * empty when there is none. Request times stored in a separate SharedPreferences file decide
 * whether a local copy is still valid, so setting a time to 0 forces expiry.
 */
package com.tornerel.ads.core.internal.config;

import static com.tornerel.ads.core.SdkTestSupport.await;
import static com.tornerel.ads.core.SdkTestSupport.goOffline;
import static com.tornerel.ads.core.SdkTestSupport.result;
import static com.tornerel.ads.core.SdkTestSupport.serverUrl;
import static com.tornerel.ads.core.SdkTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tornerel.ads.core.internal.config.model.AdUnitConfig;
import com.tornerel.ads.core.internal.config.model.GlobalConfig;
import com.tornerel.ads.core.internal.config.model.LineItem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiddenConfigManagerTest {
    private HiddenConfigManager manager() {
        return HiddenConfigManager.getInstance();
    }

    /**
     * Blocks until requestGlobal's callback arrives, through SdkTestSupport.result.
     */
    private Object[] global(Application app) throws InterruptedException {
        return result(results -> manager().requestGlobal(app,
                (config, status, msg, from) -> results.add(new Object[]{config, status, msg, from})));
    }

    private Object[] adUnit(Application app, String id) throws InterruptedException {
        return result(results -> manager().requestAdUnit(app, id,
                (config, status, msg, from) -> results.add(new Object[]{config, status, msg, from})));
    }

    /**
     * The manager's file of request times, kept apart from SpUtil's shared_pref_adsdk.
     */
    private SharedPreferences times(Application app) {
        return app.getSharedPreferences("shared_pref_adsdk_hidden_config", Context.MODE_PRIVATE);
    }

    private void awaitPrepare(Application app) throws InterruptedException {
        // init's prepare fetches the global config in the background; a nonzero request time shows
        // that it has been saved.
        await("prepare's global request", () -> times(app).getLong("adglobal_request_time_v3", 0) > 0);
    }

    @Test
    public void globalComesFromItsValidLocalCopyThenFreshOnceExpired() throws Exception {
        Application app = start("app-1");
        awaitPrepare(app);
        Object[] local = global(app);
        // Right after prepare the copy is within its valid period, so it is answered from disk.
        assertEquals(1, local[1]);
        assertEquals("2", local[3]);

        // commit writes synchronously, so the next request already sees the expired time.
        times(app).edit().putLong("adglobal_request_time_v3", 0).commit();
        Object[] fresh = global(app);
        assertEquals(1, fresh[1]);
        assertEquals("1", fresh[3]);
        GlobalConfig config = (GlobalConfig) fresh[0];
        assertEquals(serverUrl(), config.getServerUrl());
        assertEquals(serverUrl() + "track/", config.getTrackHost());
        // 60 * 60 * 1000 ms, one hour.
        assertEquals(3600000, config.getValidPeriod());
    }

    @Test
    public void adUnitComesWithItsLineItemsThenFromItsLocalCopy() throws Exception {
        Application app = start("app-1");
        // No earlier request exists for this unit, so the answer comes from the server.
        Object[] fresh = adUnit(app, "banner-home");
        assertEquals(1, fresh[1]);
        assertEquals("1", fresh[3]);
        AdUnitConfig config = (AdUnitConfig) fresh[0];
        assertEquals("banner-home", config.getId());
        assertEquals("cb-banner", config.getCallbackId());
        assertEquals("B", config.getAbTestGroup());
        assertEquals("12", config.getSegment().getId());
        assertEquals(2, config.getLineItems().size());
        LineItem second = config.getLineItems().get(1);
        assertEquals("li-2", second.getLineItemId());
        assertEquals(5, second.getNetwork().getNetworkId());
        assertEquals("nw-banner-2", second.getNetworkAdUnitId());
        // A delta of 0 demands an exact match.
        assertEquals(0.8, second.getEcpm(), 0);
        for (LineItem lineItem : config.getLineItems()) {
            assertSame(config, lineItem.getAdUnitConfig());
        }

        Object[] local = adUnit(app, "banner-home");
        assertEquals(1, local[1]);
        assertEquals("2", local[3]);
        AdUnitConfig localConfig = (AdUnitConfig) local[0];
        assertEquals(2, localConfig.getLineItems().size());
        // Each parse of the saved JSON builds a new AdUnitConfig with a new random request id.
        assertNotEquals(config.getRequestId(), localConfig.getRequestId());

        // An id the server doesn't know still yields a config with that id and no line items.
        AdUnitConfig unknown = (AdUnitConfig) adUnit(app, "no-such-unit")[0];
        assertEquals("no-such-unit", unknown.getId());
        assertEquals(0, unknown.getLineItems().size());
    }

    @Test
    public void offlineAnswers3WithTheExpiredLocalCopyOrNull() throws Exception {
        Application app = start("app-1");
        awaitPrepare(app);
        adUnit(app, "banner-home");
        // Both copies are made to look expired, so only the network could refresh them.
        times(app).edit().putLong("adglobal_request_time_v3", 0)
                .putLong("adunit_request_time_v3_banner-home", 0).commit();
        goOffline();

        // Offline, an expired copy is still handed back, with status 3 and source "2".
        Object[] global = global(app);
        assertEquals(3, global[1]);
        assertNotNull(global[0]);
        assertEquals("2", global[3]);
        Object[] adUnit = adUnit(app, "banner-home");
        assertEquals(3, adUnit[1]);
        assertEquals("banner-home", ((AdUnitConfig) adUnit[0]).getId());
        assertEquals("2", adUnit[3]);

        // With the saved files gone there is nothing to fall back on, so the config is null and
        // the source is empty.
        new File(app.getFilesDir(), "adsdk_hidden_global_v3.txt").delete();
        new File(app.getFilesDir(), "adsdk_hidden_adunit_v3_banner-home.txt").delete();
        Object[] noGlobal = global(app);
        assertEquals(3, noGlobal[1]);
        assertNull(noGlobal[0]);
        assertEquals("", noGlobal[3]);
        Object[] noAdUnit = adUnit(app, "banner-home");
        assertEquals(3, noAdUnit[1]);
        assertNull(noAdUnit[0]);
    }

    @Test
    public void serverErrorsAndRefusalsAnswer13() throws Exception {
        // A path the server doesn't serve answers 404.
        Application app = start("app-1", serverUrl() + "missing/");
        // Requests go under serverUrl()/missing/, which the server answers with 404, and the
        // message carries that status.
        Object[] global = global(app);
        assertEquals(13, global[1]);
        assertNull(global[0]);
        assertEquals("statusCode: 404", global[2]);
        Object[] adUnit = adUnit(app, "banner-home");
        assertEquals(13, adUnit[1]);
        assertNull(adUnit[0]);

        // The server refuses a request with no app id with code 400 inside a 200 answer.
        start("", serverUrl());
        // start returned the same Robolectric Application and reset the singletons, so this goes
        // through a new manager set up with an empty app id.
        Object[] refused = global(app);
        assertEquals(13, refused[1]);
        assertEquals("statusCode: 400", refused[2]);
    }
}
