// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): builds the
// parameter map of one hit (an event or a screen view).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only the hit type and event fields; the library's builders also take custom dimensions,
 * metrics and ecommerce data.
 */
public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> mParams = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            mParams.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) { return set("&ec", category); }
        public EventBuilder setAction(String action) { return set("&ea", action); }
        public EventBuilder setLabel(String label) { return set("&el", label); }
        public EventBuilder setValue(long value) { return set("&ev", Long.toString(value)); }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
