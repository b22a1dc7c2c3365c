/*
 * Feeds data messages, built by receive from key/value pairs, to
 * SytatorFirebaseMessageService.onMessageReceived and checks the notifications it posts and where
 * tapping them leads. A single test shares one signed-in account across the alert push, the tap
 * through LoginActivity and the licence screen into CameraActivity, push-token registration on the
 * server, act 500, a push for another uid, and promo pushes before and after sign-out. The HMS
 * device token is static and set during the test, so the @After hook clears it for later tests.
 */
package ru.sytator.mobile.sytator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.huawei.hms.aaid.HmsInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.db.Db;

/** Pushes as Firebase hands them to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    private static final String PHONE = "9160150103";
    private static final String PASSWORD = "secret123";

    @After
    public void noHuaweiServices() {
        HmsInstanceId.deviceToken = null;
    }

    @Test
    public void alertPushOpensTheCameraAtTheEventTime() {
        // This uid is what a push's "uid" must match for a notification to appear, as the push for
        // uid + 1 below shows.
        int uid = server.addAccount(PHONE, PASSWORD);
        String devcode = server.addCamera(PHONE, "AB1234567", "IPC-A22", "Прихожая", "1", true);
        signIn(PHONE, PASSWORD);
        HmsInstanceId.deviceToken = "hms-token-1"; // this phone has Huawei push, not Google's

        long eventSec = 1765790000L;
        receive("act", "1", "uid", String.valueOf(uid), "name", "Прихожая", "timestamp", String.valueOf(eventSec), "devcode", devcode);
        // Alert notifications use devcode.hashCode() as their id, so a later alert for the same
        // camera replaces the earlier one.
        Notification n = shadowOf(notifications()).getNotification(devcode.hashCode());
        assertNotNull(n);
        assertEquals("channel_tricolor_id", n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap goes to LoginActivity rather than straight to the camera, so sign-in and the
        // licence are dealt with first.
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());

        // the tap: the licence is confirmed first, then the camera opens at the event
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        idle();
        Activity license = next();
        license.findViewById(R.id.confirm).performClick();
        await(license::isFinishing);
        // Robolectric does not pass results between activities by itself, so the licence screen's
        // result is handed to LoginActivity here.
        shadowOf(login).receiveResult(license.getIntent(), shadowOf(license).getResultCode(), shadowOf(license).getResultIntent());
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity cameraScreen = next();
        assertTrue(cameraScreen instanceof CameraActivity);
        Intent camera = cameraScreen.getIntent();
        assertEquals(devcode, ((CameraInfo) camera.getParcelableExtra("camera_info")).getDevcode());
        // The event second is turned into milliseconds: 1765790000 s gives a startOf of
        // 1765790000000.
        assertEquals(eventSec * 1000L, camera.getLongExtra("startOf", 0));
        assertEquals(SytatorFirebaseMessageService.FIVE_MINUTES, camera.getLongExtra("duration", 0));
        // the push token reached the server (Firebase's can't be had here: Huawei's instead)
        await(() -> server.pushTokens(PHONE).contains("hms-token-1"));
        // Comparing the whole list also shows the token was registered exactly once.
        assertEquals(List.of("hms-token-1"), server.pushTokens(PHONE));

        // act 500: the camera has no cloud tariff; the alert is also kept as a fake event
        notifications().cancelAll();
        receive("act", "500", "uid", String.valueOf(uid), "name", "Прихожая", "timestamp", String.valueOf(eventSec + 60), "devcode", devcode);
        idle();
        assertNotNull(shadowOf(notifications()).getNotification(devcode.hashCode()));
        // The fake alert is stored in the local alerts database; exactly one follows from the one
        // act-500 push.
        List<Alert> fake = Db.getAlertsDB().findAllFake();
        assertEquals(1, fake.size());
        assertEquals(devcode, fake.get(0).getDevcode());

        // an alert for another account shows nothing
        notifications().cancelAll();
        receive("act", "1", "uid", String.valueOf(uid + 1), "name", "Чужая", "timestamp", String.valueOf(eventSec), "devcode", devcode);
        // uid + 1 belongs to another account, so no notification is posted under any id.
        assertEquals(0, shadowOf(notifications()).size());

        // a promo push opens the web screen while signed in, the browser once signed out
        receive("act", "300", "link", "https://promo.example/a");
        // The promo notification is taken as the first of all notifications rather than by id; the
        // foreign alert posted nothing, so it is the only one.
        Intent promo = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), promo.getComponent().getClassName());
        assertEquals("https://promo.example/a", promo.getStringExtra("LINK_KEY"));

        // Signing out removes this phone's push token on the server, which the await below waits
        // for.
        LoginActivity.removeUserData(RuntimeEnvironment.getApplication());
        await(() -> server.pushTokens(PHONE).isEmpty());
        assertTrue(server.pushTokens(PHONE).isEmpty());
        receive("act", "300", "link", "https://promo.example/b");
        promo = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Once signed out, the tap is an implicit ACTION_VIEW on the link with no component, so
        // the system picks a browser.
        assertEquals(Intent.ACTION_VIEW, promo.getAction());
        assertNull(promo.getComponent());
        assertEquals("https://promo.example/b", promo.getDataString());
    }

    private static void receive(String... keyValues) {
        // keyValues must hold an even count, alternating key and value; the sender is fixed and
        // only the data pairs matter.
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        // A fresh service is set up for every message, so nothing carries over in the service
        // object between pushes.
        Robolectric.setupService(SytatorFirebaseMessageService.class).onMessageReceived(message.build());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
