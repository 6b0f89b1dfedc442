/*
 * Carries the data of one ad-unit event from the code that builds it to
 * EventReporter.reportAdUnitEvent. Callers obtain a builder from newBuilder, chain its setters and
 * call build. The built event keeps a reference to that builder and every getter reads straight
 * from it. A setter called on the builder after build therefore still changes the event already
 * built.
 */
package com.tornerel.ads.core.internal.tracking;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.internal.config.model.AdUnitConfig;
import com.tornerel.ads.core.internal.config.model.LineItem;

public class AdUnitEvent {
    /**
     * All of the event's state lives in this builder; the event copies nothing out of it.
     */
    private AdUnitEventBuilder builder;

    public static AdUnitEventBuilder newBuilder() {
        return new AdUnitEventBuilder();
    }

    /**
     * Builders can only come from newBuilder, because the builder's constructor is private.
     */
    public AdUnitEvent(AdUnitEventBuilder builder) {
        this.builder = builder;
    }

    public AdUnitConfig getAdUnit() {
        return builder.adUnit;
    }

    public int getEventId() {
        return builder.eventId;
    }

    public int getNetworkEventId() {
        return builder.networkEventId;
    }

    public AdError getError() {
        return builder.error;
    }

    public long getDuration() {
        return builder.duration;
    }

    public int getFdadc() {
        return builder.fdadc;
    }

    public int getResult() {
        return builder.result;
    }

    public LineItem getLineItem() {
        return builder.lineItem;
    }

    public static class AdUnitEventBuilder {
        /**
         * Left at 0 when not set. reportAdUnitEvent writes it as "eid" only when it is greater
         * than zero.
         */
        private int eventId;
        private int networkEventId;
        private AdError error;
        /**
         * duration and fdadc are sent inside "props", as strings, only when they are greater than
         * zero, so 0 means "not sent".
         */
        private long duration;
        private int fdadc;
        /**
         * -1 means not set. In that case reportAdUnitEvent derives "res" itself: from the mapped
         * AdError code, or 1 when there is no error. Any value of 0 or more is sent unchanged.
         */
        private int result = -1;
        private AdUnitConfig adUnit;
        private LineItem lineItem;

        private AdUnitEventBuilder() {
        }

        public AdUnitEventBuilder setAdUnit(AdUnitConfig adUnit) {
            this.adUnit = adUnit;
            return this;
        }

        public AdUnitEventBuilder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public AdUnitEventBuilder setNetworkEventId(int networkEventId) {
            this.networkEventId = networkEventId;
            return this;
        }

        public AdUnitEventBuilder setError(AdError error) {
            this.error = error;
            return this;
        }

        public AdUnitEventBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public AdUnitEventBuilder setFdadc(int fdadc) {
            this.fdadc = fdadc;
            return this;
        }

        public AdUnitEventBuilder setResult(int result) {
            this.result = result;
            return this;
        }

        public AdUnitEventBuilder setLineItem(LineItem lineItem) {
            this.lineItem = lineItem;
            return this;
        }

        public AdUnitEvent build() {
            return new AdUnitEvent(this);
        }
    }
}
