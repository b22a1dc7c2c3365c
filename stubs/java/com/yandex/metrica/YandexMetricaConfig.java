// Stand-in for AppMetrica (com.yandex.android:mobmetricalib, analytics service): the served library
// refuses the key this code carries, and an analytics service is not rebuilt here. Only the members
// the app calls.
package com.yandex.metrica;

public class YandexMetricaConfig {
    private final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
