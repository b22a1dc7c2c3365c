/*
 * Launch screen that prepares app state and then hands off to LoginActivity. onCreate stores the
 * Firebase Installations id if none is saved, clears stored alerts and the push token when the
 * previous user never logged out, and reads push extras into fields. A Handler message posted two
 * seconds later reads those fields and starts LoginActivity in a fresh task. Extras are parsed
 * synchronously before the message is posted, so the fields are filled by the time it runs. The
 * activity also registers the app's notification channel on Android 8 and later.
 */
package ru.sytator.mobile.sytator.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import org.json.JSONObject;

import java.util.Iterator;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class SplashActivity extends AppCompatActivity {

    /**
     * Value of Message.what for the delayed hand-off to LoginActivity.
     */
    private static final int HANDLER_START = 0;
    /**
     * 300000 ms is five minutes; it is sent as the "duration" extra whenever alert extras are
     * added.
     */
    public static final long FIVE_MINUTES = 300000;

    /**
     * Alert start time in milliseconds, converted from the nanosecond value in "attv2"; it stays 0
     * when that key is absent.
     */
    private long startAlertFromPushNotification;
    private String devcode;
    private int userid;
    private String tricolorPromoUrl;

    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Handler(Callback) binds to the looper of the thread creating it, which for an activity field
     * is the main thread, so startActivity runs on the UI thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == HANDLER_START) {
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                // Promo extras are added only for a non-empty link parsed from the "data" extra.
                if (tricolorPromoUrl != null && !tricolorPromoUrl.isEmpty()) {
                    intent.putExtra("isFromPromoPush", true);
                    intent.putExtra("tricolorPromoUrl", tricolorPromoUrl);
                }
                // Открыть алерт из пуша
                if(devcode!=null && !devcode.isEmpty()){
                    // Alert extras are added only when devcode is set; userid and startOf stay 0
                    // if their keys were missing.
                    intent.putExtra("isFromPush", true);
                    intent.putExtra("devcode", devcode);
                    intent.putExtra("userid", userid);
                    intent.putExtra("startOf", startAlertFromPushNotification);
                    intent.putExtra("duration", FIVE_MINUTES);
                }
                // CLEAR_TASK together with NEW_TASK removes this splash screen from the back
                // stack, so back from the login screen does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            // Returning false lets Handler.handleMessage run after this callback; it does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen edges, so the splash
        // content can draw under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Completes asynchronously; the id may be stored after the hand-off to LoginActivity.
        setFirebaseDeviceId();
        // Runs before any push extras are read, so alerts from an earlier session are cleared
        // first.
        clearDbIfNeed();
        prefController.removeOldTrialTrigger();

        Bundle extras = getIntent().getExtras();

        // Extras with no "action" key are treated as the old push format; with that key nothing is
        // parsed here. A plain launcher start usually has null extras.
        if (extras != null &&
                !extras.containsKey("action")) {
            handleOldFormatIntent(extras);

        }
        // The two-second delay is the only thing that keeps the splash screen visible.
        handler.sendEmptyMessageDelayed(HANDLER_START, 2000);
        setNotificationChannel();
    }


    /**
     * Every value is read with getString, which gives null when the stored value is not a String.
     * "uid" must hold a decimal integer, since Integer.parseInt throws on anything else. Keys that
     * match no check are ignored.
     */
    private void handleOldFormatIntent(Bundle extras) {
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            if (key.equals("devcode")) {
                devcode = value;
            }
            if (key.equals("uid")) {
                userid = Integer.parseInt(value);
            }
            if (key.equals("attv2")) {
                // For example, an r value of 5000000000 ns becomes 5000 ms after dividing by one
                // million.
                long nano = getNanoTimestampV2(value);
                startAlertFromPushNotification = nano / 1000000;
            }
            if (key.equals("data")) {
                prepareWebPromoLink(value);
            }
        }
    }

    /**
     * The first non-empty id is kept: a saved id is never replaced, and a failed task yields null,
     * so nothing is stored.
     */
    private void setFirebaseDeviceId() {
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                String deviceId = task.isSuccessful() ? task.getResult() : null;
                if (prefController.getDeviceId().isEmpty()){
                    if (deviceId != null && !deviceId.isEmpty()){
                        prefController.setDeviceId(deviceId);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setNotificationChannel() {
        // Notification channels only exist from API 26 (O), so older versions skip this step.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Calling createNotificationChannel again with an existing id only updates its name
            // and description; sound, vibration and lights keep the values set when the channel
            // was first created.
            String channelId = "channel_tricolor_id";

            CharSequence name = "Видеосервис";
            String description = "Информация от Видеосервиса";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = NotificationChannelFactory.create(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // No initial delay, then a single 100 ms vibration.
            channel.setVibrationPattern(new long[] { 0, 100, });
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads p.Time as a long, for example {"p":{"Time":42}} gives 42. It returns 0 when "p" or
     * "Time" is missing or the JSON cannot be parsed.
     */
    private long getNanoTimestamp(String value) {
        try {
            JSONObject json = new JSONObject(value);
            if (!json.has("p"))
                return 0;
            JSONObject p = json.getJSONObject("p");
            if (p.has("Time")) {
                return p.getLong("Time");
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    // Время берётся из поля "r" первого вложенного объекта в "p"
    private long getNanoTimestampV2(String value) {
        try {
            JSONObject json = new JSONObject(value);
            if (!json.has("p"))
                return 0;

            JSONObject p = json.getJSONObject("p");
            Iterator<String> keys = p.keys();
            if (keys.hasNext()) {
                JSONObject k = p.getJSONObject(keys.next());
                if (k.has("r")) {
                    return k.getLong("r");
                }
            }
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * The link is taken only when both "link" and "act" are present; the value of "act" is not
     * examined. Any parse error is logged and tricolorPromoUrl keeps its previous value.
     */
    private void prepareWebPromoLink(String data) {
        try {
            Log.e("PROMO_push", "json = " + data);
            JSONObject json = new JSONObject(data);
            if (json.has("link") && json.has("act")) {
                Log.e("PROMO_push", "json has(link & act)  = " + data);
                tricolorPromoUrl = json.getString("link");
            }
        } catch (Exception e) {
            Log.e("PROMO_push", "error parse link " + e.getMessage());
        }
    }

    /**
     * Does nothing without a "content" extra. A signed-in user gets WebActivity with the title and
     * link; otherwise the link is opened with ACTION_VIEW. Failures, such as no app that can
     * handle the URI, are caught and logged.
     */
    private void handleNewFormatIntent(Bundle extras) {
        try {
            String link = extras.getString("content");
            String title = extras.getString("title");
            if (link != null){
                Intent i;
                if (MobileRetrofitService.getInstance().isAuth()) {
                    Log.e("PROMO_push", "handleNewFormatIntent  isAuth()");
                    i = new Intent(SplashActivity.this, WebActivity.class);
                    i.putExtra("TITLE_KEY", title);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("LINK_KEY", link);
                }else{
                    Log.e("PROMO_push", "handleNewFormatIntent  open in browser");
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(link)); //Выбирается браузер по умолчанию или приложение которое поддерживается для открытия (ссылки)
                }
                startActivity(i);
            }
        } catch (Exception e) {
            Log.e("PROMO_push", "error parse link " + e.getMessage());
        }
    }

    /**
     * Runs when the flag says the previous user did not log out. It wipes alerts and the push
     * token, then clears the flag, so the cleanup happens only once per such session.
     */
    private void clearDbIfNeed() {
        if (prefController.isPrevUserIsNotLogout()) {
            // сбрасываем все ранее загруженные тревоги
            Db.getAlertsDB().removeAll();
            LoginActivity.removePushNotificationToken(SYTATORApplication.getAppContext());
            prefController.setPrevUserIsNotLogout(false);
        }
    }

}
