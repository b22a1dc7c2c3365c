// Stand-in for AppMetrica Push (com.yandex.android:mobmetricapushlib, not served): starts push
// handling for AppMetrica campaigns. No AppMetrica push service reaches this machine, so init only
// records that push handling is on; MetricaMessagingService.processPush needs it.
package com.yandex.metrica.push;

import android.content.Context;

import androidx.annotation.NonNull;

public final class YandexMetricaPush {
    private static volatile boolean initialized;

    private YandexMetricaPush() {
    }

    public static void init(@NonNull Context context) {
        initialized = true;
    }

    /** Stand-in only: whether init has run (test hook; processPush drops pushes before it). */
    public static boolean isInitialized() {
        return initialized;
    }
}
