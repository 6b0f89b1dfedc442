/*
 * Holds the SDK's process-wide state behind TorneRelAds: the application context, the app id, the
 * segment, a DataFlyer and the registered event callbacks. getInstance builds the single object
 * lazily. init must run before anything that reads the context, since SpUtil reaches its
 * SharedPreferences through getDefault().getContext(). The getters and setters only store and
 * return references.
 */
package com.tornerel.ads.core.internal.adcore;

import android.content.Context;
import android.text.TextUtils;

import com.tornerel.ads.core.api.TorneRelAds;
import com.tornerel.ads.core.api.segment.Segment;
import com.tornerel.ads.core.api.tracker.custom.EventCallback;
import com.tornerel.ads.core.internal.config.HiddenConfigManager;
import com.tornerel.ads.core.internal.tracking.EventTracker;
import com.tornerel.ads.core.internal.tracking.Tracker;
import com.tornerel.ads.core.internal.utils.SpUtil;
import com.tornerel.ads.dataflyer.sdkapi.DataFlyer;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The default TorneRelAds. Process-wide singleton.
 */
public class AdCore extends TorneRelAds {
    /**
     * Null until init runs; set again by each later init.
     */
    private Context context;
    private String appId;
    private Segment segment;
    private DataFlyer dataFlyer;
    /**
     * A copy-on-write set: adding the same callback twice keeps one entry, and a loop over it
     * while another thread adds or removes sees a fixed snapshot.
     */
    private final CopyOnWriteArraySet<EventCallback> eventCallbacks = new CopyOnWriteArraySet<>();

    /**
     * volatile together with the double check below means a thread that reads a non-null instance
     * sees a fully built object, and two racing threads can't each create one.
     */
    private static volatile AdCore instance;

    private AdCore() {
    }

    public static AdCore getInstance() {
        if (instance == null) {
            synchronized (AdCore.class) {
                if (instance == null) {
                    instance = new AdCore();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the application context and app id, writes the uuid and first launch time on the
     * first launch only, then starts the event tracker, the global config request and the retry
     * of cached tracks.
     */
    @Override
    public void init(Context context, String appId) {
        // Keeping the application context stops a passed Activity from being held. This must come
        // before the SpUtil calls below, which read the context back through
        // getDefault().getContext().
        this.context = context.getApplicationContext();
        this.appId = appId;
        SpUtil spUtil = SpUtil.getDefault();
        // A missing key reads as an empty string, so both values are written on the first launch
        // only; a second init keeps them.
        if (TextUtils.isEmpty(spUtil.getString("uuid"))) {
            spUtil.putString("uuid", UUID.randomUUID().toString());
            spUtil.putLong("first_launch_time", System.currentTimeMillis());
        }
        EventTracker.init(context);
        HiddenConfigManager.getInstance().prepare(context);
        Tracker.getInstance().sendLocalFailedTracks();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public Segment getSegment() {
        return segment;
    }

    @Override
    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    public DataFlyer getDataFlyer() {
        return dataFlyer;
    }

    public void setDataFlyer(DataFlyer dataFlyer) {
        this.dataFlyer = dataFlyer;
    }

    public CopyOnWriteArraySet<EventCallback> getEventCallbacks() {
        return eventCallbacks;
    }
}
