/*
 * Checks that init stores the app id and the application context and leaves the segment unset. It
 * also checks that the uuid and first launch time are written only once across two init calls, and
 * that init starts the global config fetch, the retry of cached tracks and the event tracker.
 */
package com.tornerel.ads.core.internal.adcore;

import static com.tornerel.ads.core.SdkTestSupport.await;
import static com.tornerel.ads.core.SdkTestSupport.logs;
import static com.tornerel.ads.core.SdkTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.segment.Segment;
import com.tornerel.ads.core.internal.utils.SpUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdCoreTest {

    @Test
    public void initKeepsWhatItIsGivenWritesFirstLaunchDataOnceAndStartsItsParts() throws Exception {
        Application app = start("app-1");
        TorneRelAds ads = TorneRelAds.getDefault();
        assertEquals("app-1", ads.getAppId());
        // Robolectric's Application is its own application context, so the stored context is the
        // same object.
        assertSame(app, ads.getContext());
        assertNull(ads.getSegment());
        Segment segment = new Segment("12", "organic");
        ads.setSegment(segment);
        assertSame(segment, ads.getSegment());

        String uuid = SpUtil.getDefault().getString("uuid");
        long firstLaunch = SpUtil.getDefault().getLong("first_launch_time");
        assertFalse(uuid.isEmpty());
        assertTrue(firstLaunch > 0);
        // A second init replaces the app id but must keep both first-launch values.
        ads.init(app, "app-2");
        assertEquals("app-2", ads.getAppId());
        assertEquals(uuid, SpUtil.getDefault().getString("uuid"));
        assertEquals(firstLaunch, SpUtil.getDefault().getLong("first_launch_time"));

        // The global config file appears only after prepare's background request has saved its
        // answer, so the test polls for it.
        await("the global config fetched by prepare",
                () -> new File(app.getFilesDir(), "adsdk_hidden_global_v3.txt").isFile());
        await("the retry of cached tracks", () -> logs("Tracker").contains("No Cached Track"));
        // The event tracker's startup line, logged under the EventIo tag.
        assertTrue(logs("EventIo").contains("started for " + app.getPackageName()));
    }
}
