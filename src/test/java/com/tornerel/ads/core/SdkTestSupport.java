/*
 * Gives Robolectric tests a real HTTP server and a freshly started SDK. serverUrl starts
 * StandInAdServer once and reuses it. start resets the SDK's singletons, points GlobalConfig's
 * default at that server through a system property, and calls init. The other helpers let tests
 * cut the network, poll for background work, read ShadowLog messages and collect one config
 * callback.
 */
package com.tornerel.ads.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.internal.adcore.AdCore;
import com.tornerel.ads.core.internal.config.HiddenConfigManager;
import com.tornerel.ads.core.internal.tracking.TrackCache;
import com.tornerel.ads.core.internal.tracking.Tracker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import adserver.StandInAdServer;

/**
 * Starts the SDK for a Robolectric test against the stand-in ad server, as an app would.
 */
public final class SdkTestSupport {
    /**
     * Shared by every test in this class loader and guarded by serverUrl's synchronized.
     */
    private static HttpServer server;

    /**
     * The stand-in server's base URL; it is started once, on a free port.
     */
    public static synchronized String serverUrl() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which getAddress reads back below.
            server = StandInAdServer.start(0);
        }
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static Application start(String appId) throws Exception {
        return start(appId, serverUrl());
    }

    /**
     * Drops the singletons an earlier test left in this class loader, then calls init.
     */
    public static Application start(String appId, String serverUrl) throws Exception {
        // Each of these classes keeps its singleton in a static field named instance. Clearing it
        // makes the next getInstance build a new object, so state from an earlier test doesn't
        // carry over.
        for (Class<?> type : new Class<?>[]{AdCore.class, HiddenConfigManager.class, Tracker.class,
                TrackCache.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Set before init because GlobalConfig.createDefault reads this property whenever it
        // builds a default config.
        System.setProperty("tornerel.ads.server_url", serverUrl);
        Application app = RuntimeEnvironment.getApplication();
        TorneRelAds.getDefault().init(app, appId);
        return app;
    }

    /**
     * Takes the network away and returns what gives it back.
     */
    public static Runnable goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, NetworkUtil.isNetworkConnected returns false.
        shadowOf(manager).setActiveNetworkInfo(null);
        // The runnable puts back the NetworkInfo captured before the change.
        return () -> shadowOf(manager).setActiveNetworkInfo(online);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s and fails the test on timeout.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Runs a config request and gives its callback's arguments: config, status, message, from.
     */
    public static Object[] result(Consumer<BlockingQueue<Object[]>> request)
            throws InterruptedException {
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        request.accept(results);
        // Waits up to 20 s, because the callback may arrive on another thread. fail throws, so
        // this never returns null.
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        if (result == null) {
            fail("no config callback");
        }
        return result;
    }
}
