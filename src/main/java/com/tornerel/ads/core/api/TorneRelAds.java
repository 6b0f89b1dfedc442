package com.tornerel.ads.core.api;

import android.content.Context;

import com.tornerel.ads.core.api.segment.Segment;
import com.tornerel.ads.core.internal.adcore.AdCore;

/**
 * The SDK's entry point. The app calls init before any other part is used.
 */
public abstract class TorneRelAds {

    /**
     * Always the AdCore singleton, so every caller sees the same context, app id and segment.
     */
    public static TorneRelAds getDefault() {
        return AdCore.getInstance();
    }

    public abstract void init(Context context, String appId);

    public abstract Context getContext();

    public abstract String getAppId();

    public abstract Segment getSegment();

    public abstract void setSegment(Segment segment);
}
