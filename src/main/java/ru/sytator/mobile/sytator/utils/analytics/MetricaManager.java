/*
 * Lazily creates one synchronized singleton that passes event names unchanged to the static
 * AppMetrica call; it keeps no state of its own.
 */
package ru.sytator.mobile.sytator.utils.analytics;

import com.yandex.metrica.YandexMetrica;

/**
 * Sends the app's analytics events to AppMetrica, which SYTATORApplication activates at start.
 */
public class MetricaManager {

    private static MetricaManager instance;

    public static synchronized MetricaManager getInstance() {
        if (instance == null) {
            instance = new MetricaManager();
        }
        return instance;
    }

    private MetricaManager() {
    }

    /**
     * Reports one event by name, e.g. "Tab.Events".
     */
    public void sendEvent(String eventName) {
        // The name is reported as is, with no attributes.
        YandexMetrica.reportEvent(eventName);
    }
}
