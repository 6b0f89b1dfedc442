/*
 * Sends tracking URLs as HTTP requests on background threads and falls back to TrackCache when the
 * device is offline or a request fails. track queues a URL. trackUrlAsync checks connectivity and
 * calls doTrack, whose callback either logs success or caches the URL. sendLocalFailedTracks later
 * reads the cache, resends each entry and removes it only on success. Domain URLs are sent as
 * given, while the others are appended to the track host from the global config.
 */
package com.tornerel.ads.core.internal.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.config.HiddenConfigManager;
import com.tornerel.ads.core.internal.config.model.GlobalConfig;
import com.tornerel.ads.core.internal.config.http.HttpClient;
import com.tornerel.ads.core.internal.tracking.TrackCache.CachedTrack;
import com.tornerel.ads.core.internal.utils.NetworkUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {
    private final String tag = "Tracker";
    private Context context;
    /**
     * Cached global config, reloaded while it is null or has no track host.
     */
    private GlobalConfig config;
    private ExecutorService executor;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile Tracker instance;

    /**
     * Needs the default TorneRelAds context to exist before the first getInstance call.
     */
    private Tracker() {
        context = TorneRelAds.getDefault().getContext().getApplicationContext();
        // Cached pool: each queued send runs on an idle or new thread, so sends are not
        // serialized.
        executor = Executors.newCachedThreadPool();
    }

    public static Tracker getInstance() {
        if (instance == null) {
            synchronized (Tracker.class) {
                if (instance == null) {
                    instance = new Tracker();
                }
            }
        }
        return instance;
    }

    private GlobalConfig getConfig() {
        // While the host stays empty, every call fetches the config again, so a host that arrives
        // later is picked up.
        if (config == null || TextUtils.isEmpty(config.getTrackHost())) {
            config = HiddenConfigManager.getInstance().getGlobal(context);
        }
        return config;
    }

    public void track(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Public tracking always marks the URL as a domain URL, so it is requested exactly as
            // given.
            trackUrlAsync(url, true /* isDomain */);
        }
    }

    private void trackUrlAsync(final String url, boolean isDomain) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When offline no request is tried; the URL goes straight to the cache.
                    if (NetworkUtil.isNetworkConnected(context)) {
                        if (isDomain) {
                            log("start track url: " + url);
                        }
                        doTrack(url, isDomain, new TrackCallback() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                if (isSuccess) {
                                    log("track url success");
                                } else {
                                    log("track url fail, cache");
                                    // Track fail, cache it
                                    TrackCache.getInstance().cacheTrack(url, isDomain);
                                }
                            }
                        });
                    } else {
                        log("network not connected, cache url");
                        // Network is unavailable, cache it
                        TrackCache.getInstance().cacheTrack(url, isDomain);
                    }
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void doTrack(final String url, boolean isDomain, final TrackCallback callback) {
        // An empty URL returns without calling the callback, so it is neither logged as sent nor
        // cached.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String realUrl;
        if (!isDomain) {
            // Urls without their own domain are sent to the configured track host
            String trackHost = getConfig().getTrackHost();
            if (TextUtils.isEmpty(trackHost)) {
                log("track url host is empty");
                callback.onResult(false);
                return;
            }
            // Plain concatenation with no separator added: the host and the path must supply the
            // slash between them.
            realUrl = trackHost + url;
        } else {
            realUrl = url;
        }
        if (!isDomain) {
            log("real track url: " + realUrl);
        }

        HashMap<String, String> headers = new HashMap<>();
        // The "15" passed to request is handed to HttpClient unchanged.
        headers.put("Connection", "keep-Alive");
        HttpClient.request(realUrl, headers, 15, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String content) {
                callback.onResult(true);
            }

            @Override
            public void onFailure(int statusCode) {
                log("doTrack url Fail StatusCode: " + statusCode);
                callback.onResult(false);
            }
        });
    }

    public void sendLocalFailedTracks() {
        log("sendLocalFailedTrack");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NetworkUtil.isNetworkConnected(context)) {
                        // Reading the cache here takes TrackCache's lock, so a write in progress
                        // finishes before the listing.
                        List<CachedTrack> cachedTracks = TrackCache.getInstance().getCachedTracks();
                        if (cachedTracks.isEmpty()) {
                            log("No Cached Track");
                        }
                        // There is no retry limit: an entry that keeps failing stays on disk and
                        // is tried again on every call.
                        for (final CachedTrack track : cachedTracks) {
                            log("Send Cached Track: " + track.content);
                            if (!TextUtils.isEmpty(track.content)) {
                                doTrack(track.content, track.isDomain, new TrackCallback() {
                                    @Override
                                    public void onResult(boolean isSuccess) {
                                        if (isSuccess) {
                                            log("Send Cached Track Url Success, Remove From Cache");
                                            // Only a confirmed success deletes the file, so a
                                            // failed resend leaves it for the next pass.
                                            TrackCache.getInstance().removeCachedTrack(track);
                                        } else {
                                            log("Send Cached Track Url Fail");
                                        }
                                    }
                                });
                            } else {
                                log("Cached Track Is Empty, remove");
                                TrackCache.getInstance().removeCachedTrack(track);
                            }
                        }
                    } else {
                        log("Network Is Not Connected");
                    }
                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports whether one tracking request succeeded. Tracker uses it to decide between logging,
     * caching and removing a cached entry.
     */
    public interface TrackCallback {
        void onResult(boolean isSuccess);
    }

    private void log(String msg) {
        LogUtil.d(tag, msg);
    }
}
