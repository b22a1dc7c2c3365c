// Stand-in for AppMetrica (com.yandex.android:mobmetricalib, analytics service): writes the events
// the app reports to the log instead of sending them. Only the members the app calls.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {
    private static YandexMetricaConfig config;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig metricaConfig) {
        config = metricaConfig;
    }

    /**
     * Empty here; the library starts tracking the application's activities for sessions.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    /** Events reported before activate() are dropped, as the library does. */
    public static void reportEvent(String eventName) {
        if (config != null) Log.i("AppMetrica", eventName);
    }
}
