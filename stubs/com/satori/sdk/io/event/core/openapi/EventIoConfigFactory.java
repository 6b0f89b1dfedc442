/*
 * Stand-in for the EventIo analytics SDK's config factory, which can't be had here: it only keeps
 * the Application the config is built for.
 */
package com.satori.sdk.io.event.core.openapi;

import android.app.Application;

public class EventIoConfigFactory {
    final Application application;

    private EventIoConfigFactory(Application application) {
        this.application = application;
    }

    public static Builder toBuilder(Application application) {
        return new Builder(application);
    }

    public static class Builder {
        private final Application application;

        private Builder(Application application) {
            this.application = application;
        }

        public EventIoConfigFactory build() {
            return new EventIoConfigFactory(application);
        }
    }
}
