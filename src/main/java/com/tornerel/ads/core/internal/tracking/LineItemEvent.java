/*
 * Holds the data of one line-item event for EventReporter.reportLineItemEvent. Callers fill it
 * through LineItemEventBuilder's chained setters. The built event keeps a reference to its builder
 * and every getter reads from it, so builder changes made after build still show. getScene turns a
 * missing scene into an empty string, and fdadi and result start at -1 to mean "not set".
 */
package com.tornerel.ads.core.internal.tracking;

import com.tornerel.ads.core.api.listener.AdError;
import com.tornerel.ads.core.internal.config.model.LineItem;

public class LineItemEvent {
    private LineItemEventBuilder builder;

    public static LineItemEventBuilder newBuilder() {
        return new LineItemEventBuilder();
    }

    /**
     * Builders come only from newBuilder, because the builder's constructor is private.
     */
    public LineItemEvent(LineItemEventBuilder builder) {
        this.builder = builder;
    }

    public LineItem getLineItem() {
        return builder.lineItem;
    }

    public int getEventId() {
        return builder.eventId;
    }

    public int getNetworkEventId() {
        return builder.networkEventId;
    }

    public String getRequest() {
        return builder.request;
    }

    public String getAdRequestId() {
        return builder.adRequestId;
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

    public int getFdadi() {
        return builder.fdadi;
    }

    public int getResult() {
        return builder.result;
    }

    /**
     * The null check lets the reporter always write "sc" without its own guard.
     */
    public String getScene() {
        return builder.scene != null ? builder.scene : "";
    }


    public static class LineItemEventBuilder {
        private int eventId;
        private int networkEventId;
        /**
         * Sent as "req"; when null the key is left out of the record.
         */
        private String request;
        /**
         * Sent as "adreq" only for network event ids 3000 and 3001.
         */
        private String adRequestId;
        private AdError error;
        public long duration;
        /**
         * Zero means "not sent". fdadi is only reported when this is greater than zero.
         */
        private int fdadc;
        /**
         * -1 means "not set". Otherwise it is a zero-based index reported one-based after fdadc.
         */
        private int fdadi = -1;
        /**
         * -1 lets the reporter derive "res" from the error, or use 1; any value of 0 or more is
         * sent as given.
         */
        private int result = -1;
        private String scene;

        private LineItem lineItem;

        private LineItemEventBuilder() {
        }

        public LineItemEventBuilder setLineItem(LineItem lineItem) {
            this.lineItem = lineItem;
            return this;
        }

        public LineItemEventBuilder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public LineItemEventBuilder setNetworkEventId(int networkEventId) {
            this.networkEventId = networkEventId;
            return this;
        }

        public LineItemEventBuilder setRequest(String request) {
            this.request = request;
            return this;
        }

        public LineItemEventBuilder setAdRequestId(String adRequestId) {
            this.adRequestId = adRequestId;
            return this;
        }

        public LineItemEventBuilder setError(AdError error) {
            this.error = error;
            return this;
        }

        public LineItemEventBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public LineItemEventBuilder setFdadc(int fdadc) {
            this.fdadc = fdadc;
            return this;
        }

        public LineItemEventBuilder setFdadi(int fdadi) {
            this.fdadi = fdadi;
            return this;
        }

        public LineItemEventBuilder setResult(int result) {
            this.result = result;
            return this;
        }

        public LineItemEventBuilder setScene(String scene) {
            this.scene = scene;
            return this;
        }

        public LineItemEvent build() {
            return new LineItemEvent(this);
        }
    }
}
