/*
 * Receives Firebase data messages and turns them into local notifications for the signed-in user.
 * onMessageReceived passes each message without an "action" key to handleOldFormatNotification.
 * That method checks the message uid against the current account, posts a camera motion alert for
 * act codes 1 and 500, and for code 500 also stores a synthetic motion alert in the local alerts
 * database. Messages lacking the alert fields go to MetricaMessagingService, and act 300 with a
 * link yields a promo notification. Every notification opens either an app activity or the system
 * browser, chosen by MobileRetrofitService's auth state.
 */
package ru.sytator.mobile.sytator.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.yandex.metrica.push.firebase.MetricaMessagingService;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.EventType;

/**
 * Holds no state of its own besides constants: each callback builds intents and notifications from
 * the message payload, reading auth state and uid from the MobileRetrofitService singleton.
 */
public class SytatorFirebaseMessageService extends FirebaseMessagingService {

    /**
     * Value of the "act" field for a motion-start alert, compared after parsing the field as an
     * int.
     */
    private static final int ALERT_MOVEMENT_BEGIN = 1;
    /**
     * Value of the "act" field for an alert that is shown and also saved to the alerts database.
     */
    private static final int ALERT_WITHOUT_CLOUD_TARIFF = 500;
    /**
     * Fixed notification id for promo notifications; posting again with it replaces the one
     * already shown instead of stacking a new one.
     */
    private static final int TRICOLOR_PROMO_PUSH_DEFAULT_ID = 54893;

    /**
     * 5 000 milliseconds.
     */
    public static final long FIVE_SECONDS = 1000 * 5;
    /**
     * 300 000 milliseconds, sent as the "duration" extra of motion alert intents.
     */
    public static final long FIVE_MINUTES = 1000 * 60 * 5;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("FirebaseMessage", "onMessageReceived =" + remoteMessage.getData());

        Map<String, String> data = remoteMessage.getData();

        if (!data.containsKey("action")) {
            handleOldFormatNotification(data, remoteMessage);
        }
    }

    private void handleNewFormatNotification(Map<String, String> data) {
        boolean isContainsHubLink = data.containsKey("hub_link");

        String openLink = "https://track-msg.example/crypto_post_events?/511a6c80/TOKEN_PLACEHOLDER";
        String ackLink = "https://track-msg.example/crypto_post_events?/2da8c0fa/TOKEN_PLACEHOLDER";


        String title = "Диплинк первый пуш 1";
        String htmlImgUrl = "https://track-web.example/1/Email_Banner.jpg";
        String htmlContentUrl = "http://deeplink.example/profile/my_details";
        String message = "тестовое сообщение 2";

        if (isContainsHubLink) {
            String hubLink = data.get("hub_link");
            try {
                JSONObject jsonObject = new JSONObject(Objects.requireNonNull(hubLink));
                openLink = jsonObject.optString("open");
                ackLink = jsonObject.optString("ack");
            } catch (JSONException e) {
                Log.e("onMessageReceived", "Error parse hub_link", e);
            }
        }

        loadNotificationWithImage(title, message, htmlImgUrl, htmlContentUrl, openLink, ackLink);
    }

    /**
     * Returns without any notification if any argument is null. Picasso's into() must be called on
     * the main thread, so the load is posted to the main looper; whether the image loads or fails,
     * the notification is still built, only with or without the picture.
     */
    private void loadNotificationWithImage(String title, String message, String htmlImgUrl, String htmlContentUrl, String openLink, String ackLink) {
        if (title == null || message == null
                || htmlImgUrl == null || htmlContentUrl == null
                || openLink == null || ackLink == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> Picasso.get().load(htmlImgUrl).into(new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                buildHubLinkNotification(title, message, htmlContentUrl, openLink, ackLink, bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                buildHubLinkNotification(title, message, htmlContentUrl, openLink, ackLink, null);
            }

            // Nothing is shown while loading; the notification is posted only from the two
            // callbacks above.
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        }));
    }

    /**
     * Uses the fixed promo id, so each call replaces the previous promo notification.
     */
    private void buildHubLinkNotification(String title, String message, String htmlLink, String openLink, String ackLink, Bitmap bitmap) {
        int notificationId = TRICOLOR_PROMO_PUSH_DEFAULT_ID;
        int smallIconRes = R.drawable.ic_push_notification;
        int priority = NotificationCompat.PRIORITY_DEFAULT;

        Intent intentAfterNotificationTouch;
        // Signed-in users open the link inside WebActivity; others get an ACTION_VIEW intent,
        // which the system resolves to a browser or another handler for the URI.
        if (MobileRetrofitService.getInstance().isAuth()) {
            Log.e("PROMO_push", "buildHubLinkNotification  isAuth()");
            intentAfterNotificationTouch = new Intent(this, WebActivity.class);
            intentAfterNotificationTouch.putExtra("TITLE_KEY", title);
            intentAfterNotificationTouch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAfterNotificationTouch.putExtra("LINK_KEY", openLink);
        } else {
            Log.e("PROMO_push", "buildHubLinkNotification  open in browser");
            intentAfterNotificationTouch = new Intent(Intent.ACTION_VIEW, Uri.parse(openLink));
        }

        PendingIntent pIntentAfterNotificationTouch;
        // From Android 12 a PendingIntent must state its mutability or creation fails, while older
        // versions lack FLAG_IMMUTABLE. With request code 0 and FLAG_UPDATE_CURRENT, an equal
        // earlier intent is reused and its extras overwritten.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntentAfterNotificationTouch = PendingIntent.getActivity(this, 0, intentAfterNotificationTouch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntentAfterNotificationTouch = PendingIntent.getActivity(this, 0, intentAfterNotificationTouch,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_tricolor_id")
                .setSmallIcon(smallIconRes)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(priority)
                .setContentIntent(pIntentAfterNotificationTouch);
        // Big-picture style is applied only when the image loaded; otherwise the notification is
        // plain text.
        if (bitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
        NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(SytatorFirebaseMessageService.this);
        notificationCompat.notify(notificationId, builder.build());
    }

    /**
     * The uid, act and timestamp fields must be decimal integers; a non-numeric value makes
     * parseInt or parseLong throw out of this call chain.
     */
    private void handleOldFormatNotification(Map<String, String> data, RemoteMessage remoteMessage) {
        String act = data.get("act");
        String uid = data.get("uid");
        String id = data.get("name");
        String time = data.get("timestamp");
        String devcode = data.get("devcode");
        String link = data.get("link");

        // All five alert fields must be present, while "link" is optional. Any missing field sends
        // the whole message to MetricaMessagingService instead.
        if (act != null && uid != null && id != null && time != null && devcode != null) {
            int myId = MobileRetrofitService.getInstance().getUid();
            int extractedUid = Integer.parseInt(uid);
            // Alerts for another account are dropped, and this return also skips the act 300 link
            // check below.
            if (myId != extractedUid) return;

            // Act codes other than 1 and 500 post no alert but still reach the link check after
            // the switch.
            switch (Integer.parseInt(act)) {
                case ALERT_MOVEMENT_BEGIN: { // тип события "1"
                    buildAlertNotification(devcode, id, uid, time);
                    break;
                }
                case ALERT_WITHOUT_CLOUD_TARIFF: { // тип события "500"
                    buildAlertNotification(devcode, id, uid, time);
                    // сохранение оповещения в БД
                    new Handler(Looper.getMainLooper()).post(() -> addWithoutTariffAlertToDb(id, devcode, time));
                    break;
                }
            }
        } else {
            // Hands the message to the Metrica push SDK to process as its own push.
            MetricaMessagingService metricaMessagingService = new MetricaMessagingService();
            metricaMessagingService.processPush(this, remoteMessage);
        }

        // Reached after either branch above, so act "300" with a non-empty link shows the promo
        // notification even when the alert fields were absent. For example, act "300" and a link
        // but no uid: Metrica processes the push and the promo notification is also posted.
        if (act != null
                && link != null && !link.isEmpty()
                && act.equals("300")) {
            buildNotificationOpenWeb(link);
        }
    }

    @Override
    public void onNewToken(String s) {

    }

    /**
     * The timestamp arrives in seconds and becomes milliseconds for "startOf", so "100" gives
     * 100000, with a fixed five-minute "duration". The notification id is devcode.hashCode(), so a
     * newer alert for the same device replaces the older one while alerts for different devices
     * stack. The title is the camera name from the "name" field.
     */
    private void buildAlertNotification(String devcode, String cameraId, String uid, String time) {
        Intent notificationIntent = new Intent(this, LoginActivity.class);
        // The type takes part in Intent equality for PendingIntent matching while extras do not.
        // Each device code therefore gets its own PendingIntent despite the shared request code 0,
        // and FLAG_UPDATE_CURRENT refreshes the extras only for that device.
        notificationIntent.setType(devcode);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("userid", Integer.parseInt(uid));
        notificationIntent.putExtra("devcode", devcode);
        notificationIntent.putExtra("isFromPush", true);
        notificationIntent.putExtra("startOf", Long.parseLong(time) * 1000L);
        notificationIntent.putExtra("duration", FIVE_MINUTES);


        PendingIntent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_tricolor_id")
                .setSmallIcon(R.drawable.ic_push_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(cameraId)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(getString(R.string.camera_action_detect))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(intent);

        NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(SytatorFirebaseMessageService.this);
        notificationCompat.notify(devcode.hashCode(), builder.build());
    }

    /**
     * Makes the same intent choice as the signed-in check above, but with a fixed title and text,
     * posted under the fixed promo id so a later promo replaces an earlier one.
     */
    private void buildNotificationOpenWeb(String link) {
        Intent intentAfterNotificationTouch;
        if (MobileRetrofitService.getInstance().isAuth()) {
            Log.e("PROMO_push", "buildNotificationOpenWeb  isAuth()");
            intentAfterNotificationTouch = new Intent(this, WebActivity.class);
            intentAfterNotificationTouch.putExtra("TITLE_KEY", "Акция");
            intentAfterNotificationTouch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentAfterNotificationTouch.putExtra("LINK_KEY", link);
        } else {
            Log.e("PROMO_push", "buildNotificationOpenWeb  open in browser");
            intentAfterNotificationTouch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }

        PendingIntent pIntentAfterNotificationTouch;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntentAfterNotificationTouch = PendingIntent.getActivity(this, 0, intentAfterNotificationTouch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntentAfterNotificationTouch = PendingIntent.getActivity(this, 0, intentAfterNotificationTouch,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_tricolor_id")
                .setSmallIcon(R.drawable.ic_push_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle("Внимание!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText("Акция от Триколор")
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pIntentAfterNotificationTouch);

        NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(SytatorFirebaseMessageService.this);
        notificationCompat.notify(TRICOLOR_PROMO_PUSH_DEFAULT_ID, builder.build());
    }

    /**
     * Writes one synthetic motion alert for a device and timestamp unless alertsDB already has one
     * for that pair; the lookup uses the seconds value as received.
     */
    private void addWithoutTariffAlertToDb(String id, String devcode, String time) {
        AlertsDB alertsDB = Db.getAlertsDB();
        long eventTs = Long.parseLong(time);
        if (!alertsDB.isAlertExists(devcode, eventTs)) {
            // Converts seconds to nanoseconds. Time "100" gives 100_000_000_000, and the alert
            // then spans 95_000_000_000 (five seconds before) to 400_000_000_000 (five minutes
            // after), with the event time as the middle argument.
            eventTs *= 1_000_000_000L;
            Alert alert = new Alert(devcode, id, eventTs - 5_000_000_000L, eventTs, eventTs + 300_000_000_000L, false);
            alert.setWho(getString(R.string.motion));
            alert.setWhoTag(EventType.MOTION.getDbValue());
            // The effect of fake mode is defined in Alert; here it only marks the alert before it
            // is stored.
            alert.setFakeMode();
            alertsDB.insertOrUpdate(alert);
        }
    }
}
