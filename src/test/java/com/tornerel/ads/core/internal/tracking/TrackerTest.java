/*
 * Checks Tracker against the local server, which answers GET requests under track/ with 200 and
 * any other path with 404, so one URL of each kind shows which tracks stay in the
 * adsdk_track_cache folder. A failed or offline track is expected to be kept as one file named
 * domain_track_ plus more, holding the URL. A later retry is expected to remove the files whose
 * URL now succeeds and keep the rest.
 */
package com.tornerel.ads.core.internal.tracking;

import static com.tornerel.ads.core.SdkTestSupport.await;
import static com.tornerel.ads.core.SdkTestSupport.goOffline;
import static com.tornerel.ads.core.SdkTestSupport.logs;
import static com.tornerel.ads.core.SdkTestSupport.serverUrl;
import static com.tornerel.ads.core.SdkTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tornerel.ads.core.internal.utils.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * listFiles returns null when the folder does not exist yet; an empty array is returned
     * instead so length checks still work.
     */
    private static File[] cached(Application app) {
        File[] files = new File(app.getFilesDir(), "adsdk_track_cache").listFiles();
        return files != null ? files : new File[0];
    }

    @Test
    public void aTrackThatReachesTheServerLeavesNoFileAndOneThatFailsIsCached() throws Exception {
        Application app = start("app-1");
        String hit = serverUrl() + "track/imp?ad=banner-home";
        String missed = serverUrl() + "nowhere";
        Tracker.getInstance().track(hit);
        // Tracking runs off the test thread, so the test polls the log before it checks the cache.
        await("the hit", () -> logs("Tracker").contains("track url success"));
        assertEquals(0, cached(app).length);

        Tracker.getInstance().track(missed);
        await("the cached failure", () -> cached(app).length == 1);
        // The 404 comes from the server answering a path outside track/.
        assertTrue(logs("Tracker").contains("doTrack url Fail StatusCode: 404"));
        assertTrue(cached(app)[0].getName().startsWith("domain_track_"));
        assertEquals(missed, FileUtil.readFile(cached(app)[0]));
    }

    @Test
    public void offlineTracksAreCachedThenRetriedKeepingOnlyTheFailures() throws Exception {
        Application app = start("app-1");
        String hit = serverUrl() + "track/click?ad=banner-home";
        String missed = serverUrl() + "nowhere";
        // goOffline returns the Runnable that brings the network back.
        Runnable online = goOffline();
        Tracker.getInstance().track(hit);
        Tracker.getInstance().track(missed);
        await("both cached", () -> cached(app).length == 2);
        // While offline neither URL is requested, yet both are cached, the one that would succeed
        // included.
        assertEquals(0, logs("Tracker").stream().filter(l -> l.startsWith("start track url")).count());

        online.run();
        // Called after online.run() so that the retry is sent with the network back.
        Tracker.getInstance().sendLocalFailedTracks();
        await("the retry", () -> logs("Tracker").contains("Send Cached Track Url Fail")
                && logs("Tracker").contains("Send Cached Track Url Success, Remove From Cache"));
        // The hit's file is removed on success, and the 404 URL's file stays.
        assertEquals(1, cached(app).length);
        assertEquals(missed, FileUtil.readFile(cached(app)[0]));
    }
}
