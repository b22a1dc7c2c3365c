// Stand-in for AppMetrica Push's Firebase bridge (com.yandex.metrica.push.firebase, not served):
// hands a Firebase push that is not the app's own to AppMetrica Push. No AppMetrica campaign
// reaches this machine, so the stand-in shows nothing: it keeps each push it is given once
// YandexMetricaPush.init has run (push handling on), for a test to read.
package com.yandex.metrica.push.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.yandex.metrica.push.YandexMetricaPush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain class here; the library's class is a FirebaseMessagingService that can also receive
 * pushes itself.
 */
public class MetricaMessagingService {
    private static final List<Map<String, String>> processedPushes = new ArrayList<>();

    public void processPush(@NonNull Context context, @NonNull RemoteMessage message) {
        if (!YandexMetricaPush.isInitialized()) {
            return;
        }
        synchronized (processedPushes) {
            processedPushes.add(new HashMap<>(message.getData()));
        }
    }

    /** Stand-in only: the data of every push processed so far, oldest first (test hook). */
    public static List<Map<String, String>> getProcessedPushes() {
        synchronized (processedPushes) {
            return Collections.unmodifiableList(new ArrayList<>(processedPushes));
        }
    }
}
