/*
 * Runs the login flow inside one fragment container and decides where the user goes once
 * authentication is done. On a fresh start it adds LoginFragmentMain. When it is opened with both
 * "from_register_or_recover" and "loginResponse" extras, it goes straight to fingerprint or PIN
 * setup instead. prepareToNavigateToCameras is the exit path: it may first get a result from
 * ConfirmLicenseActivity, then starts push token registration (Firebase, with Huawei as the
 * fallback) and opens either the camera named in push extras or MainActivity. The public static
 * helpers removeUserData and logout wipe local session state and restart the app at
 * SplashActivity; this class calls them on a cancelled result and on Back from the PIN/finger
 * screen.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import co.infinum.goldfinger.Goldfinger;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import java.util.List;
import java.util.Objects;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.ConfirmLicenseActivity;
import ru.sytator.mobile.sytator.ui.SplashActivity;
import ru.sytator.mobile.sytator.ui.camera.CameraActivity;
import ru.sytator.mobile.sytator.ui.main.ActiveDaysManager;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class LoginActivity extends AppCompatActivity {
    /**
     * Log tag shared by every push token message in this class, including the static helpers.
     */
    private static final String tokenTag = "PushNotificationToken";
    /**
     * Request code for ConfirmLicenseActivity; onActivityResult only continues to the cameras when
     * a RESULT_OK arrives with this code.
     */
    private static final int REQUEST_CODE_LOGIN_CONFIRM_LICENSE = 5434;

    /**
     * Assigned in initToolBar and null before that, which is why showToolbar and hideToolbar check
     * it before use.
     */
    private View toolBarContainer;
    private final PreferencesController prefController = PreferencesController.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //отрисовка окна за пределами системных панелей
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Runs after setContentView because it looks up the toolbar views and the fragment
        // container from the inflated layout.
        showLogin(savedInstanceState);
    }

    /**
     * Picks the first fragment. The setup fragments go on the back stack so that Back returns from
     * them. LoginFragmentMain is added only when savedInstanceState is null, because after
     * recreation the fragment manager restores it and adding it again would stack a second copy.
     */
    private void showLogin(Bundle savedInstanceState) {
        initToolBar();

        //при возвращении назад из фрагментов регистрации/восстановления: нужно сразу вызвать LoginFragmentSetFinger/LoginFragmentSetPin (передаём loginResponse)
        if (getIntent().hasExtra("from_register_or_recover") && getIntent().hasExtra("loginResponse")) {
            // The LoginResponse is passed on unchanged as the "loginResponse" argument of
            // whichever setup fragment is chosen.
            LoginResponse loginResponse = getIntent().getParcelableExtra("loginResponse");
            Bundle args = new Bundle();
            args.putParcelable("loginResponse", loginResponse);

            // isFingerExist asks Goldfinger whether fingerprint authentication is possible right
            // now; true selects fingerprint setup, false selects PIN setup.
            if (isFingerExist()) {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .replace(R.id.login_fragment_container_view, LoginFragmentSetFinger.class, args)
                        .addToBackStack(null)
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .replace(R.id.login_fragment_container_view, LoginFragmentSetPin.class, args)
                        .addToBackStack(null)
                        .commit();
            }
        } else {
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .add(R.id.login_fragment_container_view, LoginFragmentMain.class, null)
                        .commit();
            }
        }
    }

    private void initToolBar(){
        toolBarContainer = findViewById(R.id.login_toolbar);
        // The window draws under the system bars (FLAG_LAYOUT_NO_LIMITS in onCreate), so the
        // toolbar is padded by the status bar height to stay visible. Returning CONSUMED stops
        // these insets from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(toolBarContainer, (v, windowInsets) -> {
            Insets statusBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBarsInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clearing the built-in title leaves the custom toolbar_title view as the only visible
        // title text.
        toolbar.setTitle("");
        toolBarContainer.setVisibility(View.VISIBLE);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setSelected(true);
        toolbarTitle.setText(R.string.enter);

        ImageView backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow goes through onBackPressed, so the PIN/finger cancel handling
                // below applies to it as well.
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
        showToolbar();
    }

    public void showToolbar(){
        if (toolBarContainer != null) toolBarContainer.setVisibility(View.VISIBLE);
    }

    public void hideToolbar(){
        if (toolBarContainer != null) toolBarContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the local alerts database, the stored auth data, the REST service's auth token, the
     * push token (with a delete request to the server) and the active days cache. It does not
     * navigate; callers here follow it with logout or a fragment replace.
     */
    public static void removeUserData(Context context){
        Db.getAlertsDB().removeAll();
        PreferencesController.getInstance().removeAllAuthData();
        MobileRetrofitService.getInstance().removeAuthToken();
        removePushNotificationToken(context);
        ActiveDaysManager.Companion.getInstance().clearActiveDaysCache();
    }

    public static void removePushNotificationToken(Context context){
        // Reads from the same preferences file that PreferencesController uses, under the key
        // "firebase_or_huawei_token".
        SharedPreferences sharedPreferences = context.getSharedPreferences(PreferencesController.STORAGE_NAME, MODE_PRIVATE);
        String currentToken = sharedPreferences.getString("firebase_or_huawei_token", null);
        if (currentToken != null) {
            // The server delete only runs when a token is saved, and its result is only logged.
            MobileRetrofitService.getInstance().deleteDeviceToken(currentToken, new MobileRetrofitService.OnMobileRestHandler.OnPushTokenDeleted() {
                @Override
                public void onPushTokenDeleted(RestState restState, String s) {
                    Log.e(tokenTag, " delete, state= " + restState.toString() + ", data= "+ s);
                }
            });
        }
        // Removed right away rather than in the callback, so the local key is gone whatever the
        // server answers.
        sharedPreferences.edit().remove("firebase_or_huawei_token").apply();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. After 500 ms it starts SplashActivity; CLEAR_TASK
     * with NEW_TASK drops the whole current task, and NEW_TASK is also what allows starting from a
     * non-activity context like the application context.
     */
    public static void logout(Context context){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED is handled without checking requestCode: user data is wiped and the app
        // restarts at the splash screen.
        if (resultCode == RESULT_CANCELED){
            MetricaManager.getInstance().sendEvent("Login.CanceledConfirmLicense.RemoveUserData&Logout");
            removeUserData(SYTATORApplication.getAppContext());
            logout(SYTATORApplication.getAppContext());
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOGIN_CONFIRM_LICENSE) {
            checkFromPushAndGoToCameras();
        }
    }

    /**
     * Exit point after authentication. A user holding the default license must confirm it first,
     * and the flow then resumes in onActivityResult. Every other user goes straight to
     * checkFromPushAndGoToCameras.
     */
    public void prepareToNavigateToCameras(){
        if (prefController.userHaveDefaultLicense()){
            Intent intent = new Intent(LoginActivity.this, ConfirmLicenseActivity.class);
            intent.putExtra("firstRefreshLicense", true);
            startActivityForResult(intent, REQUEST_CODE_LOGIN_CONFIRM_LICENSE);
        } else {
            checkFromPushAndGoToCameras();
        }
    }

    /**
     * Starts push token registration without waiting for it, then routes. With extras and no
     * "from_register_or_recover", a promo push opens the camera list; otherwise the cameras are
     * fetched. An empty list opens the camera list, a non-empty one is matched against the push
     * devcode, and a failure is only logged, leaving the user on this screen. With no extras, or
     * coming back from registration, it opens the camera list directly.
     */
    private void checkFromPushAndGoToCameras(){
        getFCMToken();

        if (getIntent().getExtras() != null && !getIntent().getExtras().containsKey("from_register_or_recover")) {
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isFromPromoPush", false)){
                // Both feedback flags are set before MainActivity starts, so that screen sees them
                // set when it opens.
                PreferencesController.getInstance().setAppFeedbackReadyToShow(true);
                PreferencesController.getInstance().setUserClickedShowLaterAppFeedback(true);
                navigateToCamerasList();
                return;
            }

            CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
                @Override
                public void onGetCameras(List<CameraInfo> cameras) {
                    if (cameras.isEmpty()) navigateToCamerasList();
                    else onGetCameraList(cameras);
                }
                @Override
                public void onFailed() {
                    Log.e("checkFromPush", "getCameras() error LoginActivity");
                }
            });
        } else navigateToCamerasList(); // при возвращении назад из фрагментов регистрации/восстановления
    }

    private void onGetCameraList(List<CameraInfo> results) {
        // requireNonNull does not throw here, because this path is only reached after the caller
        // checked that extras are non-null.
        String devcodeFromPush = Objects.requireNonNull(getIntent().getExtras()).getString("devcode");
        // Each camera whose devcode equals the push devcode starts goToCameraFromPush. If none
        // matches, nothing is started and the user stays on the login screen.
        for (CameraInfo camera : results){
            if (camera.getDevcode().equals(devcodeFromPush)){
                goToCameraFromPush(camera);
            }
        }
    }

    /**
     * Opens CameraActivity only when extras carry isFromPush=true; a devcode match without that
     * flag falls back to the camera list.
     */
    private void goToCameraFromPush(CameraInfo camera){
        Bundle fromPushBundle = getIntent().getExtras();
        if (fromPushBundle != null && fromPushBundle.getBoolean("isFromPush", false)){
            Bundle bundle = new Bundle();
            bundle.putInt("userid", fromPushBundle.getInt("userid"));
            bundle.putString("devcode", fromPushBundle.getString("devcode"));
            bundle.putParcelable("camera_info", camera);
            bundle.putBoolean("isFromPush", true);
            //если нужно перейти в архив по клику на пуш - получаем getLong("startOf") и getLong("duration")
            if (fromPushBundle.get("startOf") != null && fromPushBundle.get("duration") != null){
                long startOf = fromPushBundle.getLong("startOf");
                long duration = fromPushBundle.getLong("duration");
                if (startOf > 0 && duration > 0){
                    bundle.putLong("startOf", startOf);
                    bundle.putLong("duration", duration);
                }
            } else {
                bundle.putLong("startOf", 0L);
                bundle.putLong("duration", 0L);
            }

            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            MetricaManager.getInstance().sendEvent("Login.FromPush.NavigateToCamera");
        } else {
            navigateToCamerasList();
        }
    }

    //переходим к списку камер после всех проверок
    private void navigateToCamerasList(){
        // LoginActivity is not finished here, so it stays below MainActivity in the task. Promo
        // push extras are forwarded so MainActivity can open the promo URL.
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isFromPromoPush", false)){
            intent.putExtra("isFromPromoPush", true);
            intent.putExtra("tricolorPromoUrl", getIntent().getExtras().getString("tricolorPromoUrl"));
        }
        startActivity(intent);
    }

    /**
     * Asynchronous; the Task listener runs on the main thread by default. On failure it falls back
     * to the Huawei token; on success the token is sent with deviceType "Firebase".
     */
    private void getFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        //если не получаем токен - пробуем пуш-уведомления HMS
                        if (!task.isSuccessful()) {
                            Log.e(tokenTag, "FCM-token failed, trying to get Huawei-token");
                            getHuaweiToken();
                            return;
                        }

                        // отправляем токен
                        String token = task.getResult();
                        sendPushNotificationTokenToServer(token, "Firebase");
                        MetricaManager.getInstance().sendEvent("Login.SavePushToken.Firebase");
                    }
                });
    }

    /**
     * HmsInstanceId.getToken blocks, so it runs on a new thread, and
     * sendPushNotificationTokenToServer is then called from that thread. The app id comes from the
     * AGConnect config key "client/app_id". Any exception, including a missing config, is only
     * logged.
     */
    private void getHuaweiToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(SYTATORApplication.getAppContext()).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(SYTATORApplication.getAppContext()).getToken(appId, "HCM");

                    // отправляем токен
                    sendPushNotificationTokenToServer(token, "Huawei");
                    MetricaManager.getInstance().sendEvent("Login.SavePushToken.Huawei");
                } catch (Exception e) {
                    Log.e(tokenTag, "Huawei token Exception, " + e.toString());
                }
            }
        }.start();
    }

    /**
     * A null saved token always leads to a send. The token is saved only on SUCCESS, so after a
     * failure the same token is sent again on the next call. deviceType also builds the analytics
     * event name, for example "Login.SendPushToken.Huawei".
     */
    private void sendPushNotificationTokenToServer(String token, String deviceType){
        if (prefController.getPushNotificationToken() == null || !prefController.getPushNotificationToken().equals(token)) {
            //отправляем токен на сервер, только если он отличается от сохранённого
            MobileRetrofitService.getInstance().editPushNotificationToken(token, deviceType, new MobileRetrofitService.OnMobileRestHandler.OnPushTokenRegistered() {
                @Override
                public void onPushTokenRegistered(RestState state, String responseDeviceToken) {
                    if (state == RestState.SUCCESS) {
                        prefController.savePushNotificationToken(token);
                        MetricaManager.getInstance().sendEvent("Login.SendPushToken." + deviceType);
                        Log.e(tokenTag, "SUCCESS set new PushNotificationToken");
                    } else {
                        Log.e(tokenTag, "ERROR set new PushNotificationToken");
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        // On a PIN/finger entry screen, Back cancels the whole login: it records which method was
        // cancelled (any auth type other than "pin" counts as finger), wipes user data and
        // replaces the container with LoginFragmentMain without adding a back stack entry.
        // Anywhere else, the default back behaviour applies.
        Fragment fragmentInstance = getSupportFragmentManager().findFragmentById(R.id.login_fragment_container_view);
        if (fragmentInstance instanceof LoginFragmentPinOrFinger){
            if (prefController.getAuthType().equals("pin")){
                MetricaManager.getInstance().sendEvent("Login.Pin.Cancel");
            } else {
                MetricaManager.getInstance().sendEvent("Login.Finger.Cancel");
            }
            removeUserData(SYTATORApplication.getAppContext());
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.login_fragment_container_view, LoginFragmentMain.class, null)
                    .commit();
        } else super.onBackPressed();
    }

    /**
     * Builds a new Goldfinger on each call; canAuthenticate reflects the current hardware and
     * enrollment state.
     */
    private boolean isFingerExist() {
        Goldfinger goldfinger = new Goldfinger.Builder(this).build();
        return goldfinger.canAuthenticate();
    }

}
