/*
 * Keeps tracking URLs that could not be sent as files in a directory under the app's files dir, so
 * that Tracker can retry them later. cacheTrack writes each URL to its own file on a background
 * thread. getCachedTracks reads the files back, and removeCachedTrack deletes one. All three hold
 * the TrackCache monitor while touching files. The single instance is created lazily and needs the
 * default TorneRelAds context at that moment. A separate counter starts from the number of event_
 * files and is lowered when a non-track entry is removed.
 */
package com.tornerel.ads.core.internal.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.utils.LogUtil;
import com.tornerel.ads.core.internal.utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackCache {
    private final String tag = "TrackerCache";
    private final String cacheDirName = "adsdk_track_cache";
    private final String trackPrefix = "track_";
    private final String domainTrackPrefix = "domain_track_";
    private final String eventPrefix = "event_";
    private Context context;
    private ExecutorService executor;
    private File cacheDir;
    private AtomicInteger cachedEventCount;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile TrackCache instance;

    private TrackCache() {
        context = TorneRelAds.getDefault().getContext().getApplicationContext();
        cacheDir = new File(getCacheDirPath());
        // The result of mkdirs is not checked, so a failed create only shows up later as empty
        // listings or failed writes.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        executor = Executors.newCachedThreadPool();
        cachedEventCount = new AtomicInteger(countCachedEvents());
    }

    public static TrackCache getInstance() {
        if (instance == null) {
            synchronized (TrackCache.class) {
                if (instance == null) {
                    instance = new TrackCache();
                }
            }
        }
        return instance;
    }

    private String getCacheDirPath() {
        return context.getFilesDir().getAbsolutePath() + File.separator + cacheDirName;
    }

    private int countCachedEvents() {
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(eventPrefix);
            }
        });
        // listFiles returns null when the directory cannot be read, which is counted as zero
        // files.
        return files != null ? files.length : 0;
    }

    /**
     * Uses the same lock as cacheTrack and removeCachedTrack, so listing never interleaves with a
     * write or delete. In each result content holds the tracking URL. Files with empty content are
     * skipped but left on disk.
     */
    synchronized List<CachedTrack> getCachedTracks() {
        File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // "domain_track_" does not start with "track_", so both prefixes have to be
                // matched.
                return name.startsWith(trackPrefix) || name.startsWith(domainTrackPrefix);
            }
        });
        List<CachedTrack> tracks = new ArrayList<>();
        for (File file : files) {
            String content = FileUtil.readFile(file);
            if (!TextUtils.isEmpty(content)) {
                CachedTrack track = new CachedTrack();
                track.fileName = file.getName();
                track.content = content;
                // Every entry from this listing is marked as a track file, so removing it never
                // lowers the event counter.
                track.isTrackFile = true;
                track.isDomain = isDomainTrack(track.fileName);
                tracks.add(track);
            }
        }
        return tracks;
    }

    private boolean isDomainTrack(String key) {
        return key.startsWith(domainTrackPrefix);
    }

    /**
     * Returns at once, and the file is written later on the executor. A getCachedTracks call made
     * right after may not see it yet. An empty URL is ignored.
     */
    void cacheTrack(final String url, final boolean isDomain) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Locks the same monitor as the synchronized methods, so a write never overlaps a
                // listing or a delete.
                synchronized (TrackCache.this) {
                    try {
                        log("cacheTrack: " + url);
                        String fileName = buildTrackFileName(url, isDomain);
                        FileUtil.writeFile(url, cacheDir, fileName, false);
                    } catch (Error | Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    synchronized void removeCachedTrack(CachedTrack track) {
        try {
            log("removeCache: " + track.fileName);
            File file = new File(cacheDir, track.fileName);
            if (file.exists()) {
                // The delete result is only logged. A file that fails to delete stays and is
                // resent on the next pass.
                log("removeCache Result: " + file.delete());
                if (!track.isTrackFile) {
                    log("Cache Event Count: " + cachedEventCount.decrementAndGet());
                }
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
    }

    private String buildTrackFileName(String url, boolean isDomain) {
        String fileName = isDomain ? domainTrackPrefix : trackPrefix;
        // Name is prefix + url.hashCode() + "_" + current millis, and the hash may be negative.
        // The prefix is what getCachedTracks later turns back into isDomain. Two identical URLs
        // cached in the same millisecond get the same name.
        fileName = fileName + url.hashCode() + "_" + System.currentTimeMillis();
        log("getTrackFileName: " + fileName);
        return fileName;
    }

    private void log(String msg) {
        LogUtil.d(tag, msg);
    }

    /**
     * One cached file: its name, the URL it holds, and flags saying whether it is a track file and
     * whether it is a domain URL.
     */
    static class CachedTrack {
        String fileName;
        String content;
        boolean isTrackFile;
        boolean isDomain;
    }
}
