/*
 * Persists the app's user, session, per-camera and onboarding state in one private
 * SharedPreferences file, through a single instance created on first use and shared by the whole
 * process. Each value has a fixed key: either a constant declared here or a string literal inside
 * its accessor pair. Per-camera values append the camera devcode to a prefix constant. Nearly
 * every setter writes with commit(), which blocks until the write finishes. Every getter supplies
 * a default when its key is absent. removeAllAuthData() resets a chosen subset of keys in one edit
 * and leaves the rest in place.
 */
package ru.sytator.mobile.sytator.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class PreferencesController {
    /**
     * Константы
     * */

    private static final int SECONDS_IN_ONE_DAY = 84600;
    /**
     * 15 * 60 = 900 seconds, returned by getTimeRulerScale() when no scale has been stored.
     */
    private static final int TIME_RULER_MIN_SCALE_RESOLUTION = 15 * 60; // значение масштаба софтовой линейки времени по умолчанию

    /**
     * Константы - имена ключей для сохранений значений в SharedPreferences
     * */

    public static final String VIDEO_PREFIX = "VideoKey_", AUDIO_PREFIX = "AudioKey_", FINGER = "finger", PIN = "pin",
            HD_QUALITY = "HD", FHD_QUALITY = "FHD", SD_QUALITY = "SD", DEVICE_ID = "MobileRetrofitService.device_id",
            USER_ID = "MobileRetrofitService.user_id", PUSH_TOKEN = "firebase_or_huawei_token",
            LICENSE = "license", SCALE_RESOLUTION = "scaleResolution", CAMERA_MIC_VOLUME = "mic_volume",
            PREV_USER_IS_NOT_LOGOUT = "previous_user_is_not_logged_out", LAST_TIME_FOR_GET_ALERTS = "last_time_for_get_alerts",
            ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY = "encryptedFingerAuthDataKey", ENCRYPTED_PIN_AUTH_DATA = "encryptedPinAuthData",
            PIN_FOR_SESSION = "pinForSession", AUTH_TYPE = "authType", USER_HAS_MORE_ONE_CAMERA = "user_has_more_one_camera",
            RANDOM_KEY_FOR_SESSION = "randomKeyForSession", AUTH_DATA_FINGER_KEY = "authDataFingerKey", EVENTS_FILTER_PROPERTIES = "events_filter_properties",
            ENCRYPTED_FINGER_AUTH_DATA = "encryptedFingerAuthData", USER_CAMERAS_COUNT = "user_cameras_count", TIMEZONE_ID = "timezone_id",
            USER_REJECT_PERMISSION = "user_reject_permission", LAST_TRIAL_DEVCODE = "last_trial_devcode", FOR_ALL_EVENTS_LIST = "for_all_events_list",
            FOR_ALL_CAMERAS = "for_all_cameras";

    /**
     * Private key used only by the service-state getter and setter below; unlike the other keys it
     * is written with apply().
     */
    private static final String TRICOLOR_SERVICE_STATE = "tricolor_service_state";

    /**
     * Each prefix is joined with a camera devcode, e.g. KEY_ACTIVE_DAYS + "cam1" gives
     * "activeDays_cam1", so every camera gets its own entry.
     */
    public static final String KEY_TIME_ZONE_ID = "timeZoneId_";
    public static final String KEY_ACTIVE_DAYS = "activeDays_";
    public static final String KEY_ACTIVE_TRIAL = "activeTrial_";

    /**
     * Returned by getLicense() when no license is stored, which makes userHaveDefaultLicense()
     * true both on a fresh install and after removeAllAuthData().
     */
    public static final String DEFAULT_LICENSE_VERSION = "1.0.0";
    /**
     * Fallback for the user, all-cameras, events-list and per-camera time zone getters.
     */
    public static final String DEFAULT_TIMEZONE_ID = "Europe/Moscow";

    /**
     * Built from this class's canonical name, so moving or renaming the class changes the file
     * name and leaves previously saved values in a file this code no longer opens.
     */
    public static final String STORAGE_NAME = PreferencesController.class.getCanonicalName() + ".storage";

    /**
     * volatile is needed by the double-checked locking in getInstance(): it guarantees that other
     * threads see a fully constructed object once the reference is non-null.
     */
    private static volatile PreferencesController instance = null;
    private final SharedPreferences preferences;

    private PreferencesController(Context context) {
        // The application context is taken so the long-lived instance does not keep a short-lived
        // context such as an Activity alive; MODE_PRIVATE limits the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the instance on first call from the application context supplied by
     * SYTATORApplication. The outer null check skips the lock once the instance exists. The inner
     * check, made under the class lock, stops two threads that both saw null from creating two
     * instances.
     */
    public static PreferencesController getInstance() {
        if (instance == null) {
            synchronized (PreferencesController.class) {
                if (instance == null) {
                    instance = new PreferencesController(SYTATORApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Сохранить идентификатор пользователя
     * */
    public void saveUserID(int userId) {
        // commit() writes synchronously on the calling thread; here and in the other setters its
        // boolean result is ignored.
        preferences.edit().putInt(USER_ID, userId).commit();
    }

    /**
     * Получить идентификатор пользователя
     * */
    public int getUserID() {
        // Returns 0 when no user id has been saved, including after removeAllAuthData() deletes
        // USER_ID.
        return preferences.getInt(USER_ID, 0);
    }

    /**
     * Сохранить тип авторизации пользователя
     * */
    public void saveAuthType(String authType) {
        preferences.edit().putString(AUTH_TYPE, authType).commit();
    }

    /**
     * Получить тип авторизации пользователя
     * */
    public String getAuthType() {
        // An empty string means no auth type is stored, either never saved or removed by
        // removeAuthType() or removeAllAuthData().
        return preferences.getString(AUTH_TYPE, "");
    }

    /**
     * Удаление типа авторизации
     * */
    public void removeAuthType() {
        preferences.edit().remove(AUTH_TYPE).commit();
    }

    /**
     * Сохранить пин-код для сессии
     * */
    public void savePinForSession(String pin) {
        preferences.edit().putString(PIN_FOR_SESSION, pin).commit();
    }

    /**
     * Получить пин-код для сессии
     * */
    public String getPinForSession() {
        return preferences.getString(PIN_FOR_SESSION, "");
    }

    /**
     * Удаить пин-код для сессии
     * */
    public void removePinForSession() {
        preferences.edit().remove(PIN_FOR_SESSION).commit();
    }

    /**
     * Сохранить случайный ключ для сессии
     * */
    public void saveRandomKeyForSession(String random) {
        // The session pin and this random key are separate entries; each has its own remove
        // method, and removeAllAuthData() clears both.
        preferences.edit().putString(RANDOM_KEY_FOR_SESSION, random).commit();
    }

    /**
     * Получить случайный ключ для сессии
     * */
    public String getRandomKeyForSession() {
        return preferences.getString(RANDOM_KEY_FOR_SESSION, "");
    }

    /**
     * Удалить случайный ключ для сессии
     * */
    public void removeRandomKeyForSession() {
        preferences.edit().remove(RANDOM_KEY_FOR_SESSION).commit();
    }

    /**
     * Сохранить зашифрованные данные авторизации по отпечатку пальца
     * */
    public void saveEncryptedFingerAuthData(String print) {
        // The encrypted fingerprint data and its random key are separate entries, so removing one
        // leaves the other in place.
        preferences.edit().putString(ENCRYPTED_FINGER_AUTH_DATA, print).commit();
    }

    /**
     * Получить зашифрованные данные авторизации по отпечатку пальца
     * */
    public String getEncryptedFingerAuthData() {
        return preferences.getString(ENCRYPTED_FINGER_AUTH_DATA, "");
    }

    /**
     * Удалить зашифрованные данные авторизации по отпечатку пальца
     * */
    public void removeEncryptedFingerAuthData() {
        preferences.edit().remove(ENCRYPTED_FINGER_AUTH_DATA).commit();
    }

    /**
     * Сохранить случайный ключ для данных авторизации по отпечатку пальца
     * */
    public void saveEncryptedFingerAuthDataRandomKey(String random) {
        preferences.edit().putString(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY, random).commit();
    }

    /**
     * Получить случайный ключ для данных авторизации по отпечатку пальца
     * */
    public String getEncryptedFingerAuthDataRandomKey() {
        return preferences.getString(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY, "");
    }

    /**
     * Удалить случайный ключ для данных авторизации по отпечатку пальца
     * */
    public void removeEncryptedFingerAuthDataRandomKey() {
        preferences.edit().remove(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY).commit();
    }

    /**
     * Сохранить зашифрованные данные авторизации по пин-коду
     * */
    public void saveEncryptedPinAuthData(String print) {
        preferences.edit().putString(ENCRYPTED_PIN_AUTH_DATA, print).commit();
    }

    /**
     * Получить зашифрованные данные авторизации по пин-коду
     * */
    public String getEncryptedPinAuthData() {
        return preferences.getString(ENCRYPTED_PIN_AUTH_DATA, "");
    }

    /**
     * Удалить зашифрованные данные авторизации по пин-коду
     * */
    public void removeEncryptedPinAuthData() {
        preferences.edit().remove(ENCRYPTED_PIN_AUTH_DATA).commit();
    }

    /**
     * Установить идентификатор устройства
     * */
    public void setDeviceId(String deviceId) {
        // DEVICE_ID is also deleted by removeAllAuthData(), after which getDeviceId() returns an
        // empty string.
        preferences.edit().putString(DEVICE_ID, deviceId).commit();
    }

    /**
     * Получить идентификатор устройства
     * */
    public String getDeviceId() {
        return preferences.getString(DEVICE_ID, "");
    }

    /**
     * Очистка всех данных об авторизации
     * */
    public void removeAllAuthData() {
        // A single editor and a single commit remove all the listed keys together. Besides auth
        // and session keys, it resets LICENSE, USER_ID, DEVICE_ID and three literal keys. Those
        // literals must match the ones in setUserFirstEntry(), setUnreadAlertsOnStart() and
        // setLastShowAutoPayPopup(). Afterwards those getters return their defaults: first entry
        // true, unread 0, and popup time derived from now. The push token, time zones, per-camera
        // values and onboarding flags are kept.
        preferences.edit()
                .remove(AUTH_TYPE)
                .remove(AUTH_DATA_FINGER_KEY)
                .remove(ENCRYPTED_FINGER_AUTH_DATA)
                .remove(ENCRYPTED_FINGER_AUTH_DATA_RANDOM_KEY)
                .remove(ENCRYPTED_PIN_AUTH_DATA)
                .remove(PIN_FOR_SESSION)
                .remove(RANDOM_KEY_FOR_SESSION)
                .remove(LICENSE)
                .remove(USER_ID)
                .remove("user_first_entry")
                .remove("unread_alerts_on_start")
                .remove("last_show_auto_pay_popup")
                .remove(DEVICE_ID)
                .commit();
    }

    public void setCamerasCount(int count) {
        preferences.edit().putInt(USER_CAMERAS_COUNT, count).commit();
    }

    public int getCamerasCount() {
        // 0 until setCamerasCount() has stored a value.
        return preferences.getInt(USER_CAMERAS_COUNT, 0);
    }

    public double getCameraMicVolume() {
        // The value is stored as a float and widened to double; 1 is returned when none is stored.
        return preferences.getFloat(CAMERA_MIC_VOLUME, 1);
    }

    /**
     * Храним состояние изменения масштаба Линейки времени
     */
    public void setTimeRulerScale(int seconds) {
        preferences.edit().putInt(SCALE_RESOLUTION, seconds).commit();
    }

    public int getTimeRulerScale() {
        // Falls back to TIME_RULER_MIN_SCALE_RESOLUTION, 900, when setTimeRulerScale() has not
        // stored a value.
        return preferences.getInt(SCALE_RESOLUTION, TIME_RULER_MIN_SCALE_RESOLUTION);
    }

    public void setAudioStreamVolume(String cameraDevcode, int level) {
        // Stores one level per camera under AUDIO_PREFIX + devcode; getAudioStreamVolume() returns
        // 5 for a camera with no saved level.
        preferences.edit().putInt(AUDIO_PREFIX + cameraDevcode, level).commit();
    }

    public int getAudioStreamVolume(String cameraDevcode) {
        return preferences.getInt(AUDIO_PREFIX + cameraDevcode, 5);
    }

    public void setVideoQuality(String cameraDevcode, String qualityName) {
        // Stores one quality name per camera under VIDEO_PREFIX + devcode; cameras with nothing
        // saved read HD_QUALITY.
        preferences.edit().putString(VIDEO_PREFIX + cameraDevcode, qualityName).commit();
    }

    public String getVideoQuality(String cameraDevcode) {
        return preferences.getString(VIDEO_PREFIX + cameraDevcode, HD_QUALITY);
    }

    public void setWifiPass(String ssid, String pass) {
        // Stores one entry per network name under "wifi_pass_" + ssid; getWifiPass() returns an
        // empty string for an ssid with nothing saved.
        preferences.edit().putString("wifi_pass_" + ssid, pass).commit();
    }

    public String getWifiPass(String ssid) {
        return preferences.getString("wifi_pass_" + ssid, "");
    }

    public void setLastWifiName(String ssid) {
        preferences.edit().putString("last_wifi_ssid", ssid).commit();
    }

    /**
     * The ssid argument serves only as the fallback: it is returned unchanged when no last network
     * name has been saved.
     */
    public String getLastWifiName(String ssid) {
        return preferences.getString("last_wifi_ssid", ssid);
    }

    public void savePushNotificationToken(String token) {
        preferences.edit().putString(PUSH_TOKEN, token).commit();
    }

    /**
     * Unlike most string getters here, this returns null rather than an empty string when nothing
     * is saved, so callers must check for null.
     */
    public String getPushNotificationToken() {
        return preferences.getString(PUSH_TOKEN, null);
    }

    public boolean userHaveDefaultLicense() {
        // True when nothing is stored, because getLicense() then returns DEFAULT_LICENSE_VERSION
        // itself.
        return getLicense().equals(DEFAULT_LICENSE_VERSION);
    }

    public String getLicense() {
        return preferences.getString(LICENSE, DEFAULT_LICENSE_VERSION);
    }

    public void setLicense(String version) {
        preferences.edit().putString(LICENSE, version).commit();
    }

    public String getUserTimeZoneId() {
        return preferences.getString(TIMEZONE_ID, DEFAULT_TIMEZONE_ID);
    }

    public void setUserTimeZoneId(String timeZoneId) {
        preferences.edit().putString(TIMEZONE_ID, timeZoneId).commit();
    }

    public boolean tvTranslationOnboardingNeverShowed() {
        // Defaults to true, so the onboarding reads as never shown until the setter stores false.
        return preferences.getBoolean("tv_onboarding_never_showed", true);
    }

    public void setTvTranslationOnboardingNeverShowed(boolean onboardingNeverShowed) {
        preferences.edit().putBoolean("tv_onboarding_never_showed", onboardingNeverShowed).commit();
    }

    public boolean readyToShowTvTranslationOnboarding() {
        // Defaults to true, like the welcome and pack-shot flags; the notification-schedule and
        // detection-zones ready flags below default to false.
        return preferences.getBoolean("ready_to_show_tv_translation_onboarding", true);
    }

    public void setReadyToShowTvTranslationOnboarding(boolean readyToShowTvTranslationOnboarding) {
        preferences.edit().putBoolean("ready_to_show_tv_translation_onboarding", readyToShowTvTranslationOnboarding).commit();
    }

    public boolean readyToShowWelcomeOnboarding() {
        return preferences.getBoolean("ready_to_show_welcome_onboarding", true);
    }

    public void setReadyToShowWelcomeOnboarding(boolean readyToShowWelcomeOnboarding) {
        preferences.edit().putBoolean("ready_to_show_welcome_onboarding", readyToShowWelcomeOnboarding).commit();
    }

    public void setUserFirstEntry(boolean userFirstEntry) {
        preferences.edit().putBoolean("user_first_entry", userFirstEntry).commit();
    }

    public boolean isUserFirstEntry() {
        // Defaults to true, and removeAllAuthData() deletes this key, so the flag reads true again
        // after that reset.
        return preferences.getBoolean("user_first_entry", true);
    }

    public void setUnreadAlertsOnStart(int unreadAlertsOnStart) {
        preferences.edit().putInt("unread_alerts_on_start", unreadAlertsOnStart).commit();
    }

    public int getUnreadAlertsOnStart() {
        // Also deleted by removeAllAuthData(), after which it reads 0.
        return preferences.getInt("unread_alerts_on_start", 0);
    }

    public void setSomeOnboardingShowingNow(boolean readyToShow) {
        preferences.edit().putBoolean("some_onboarding_is_shown_now", readyToShow).commit();
    }

    public boolean isSomeOnboardingShowingNow() {
        // Persisted like every other flag, so a true value written before the process ends is
        // still read after a restart unless it is set back to false.
        return preferences.getBoolean("some_onboarding_is_shown_now", false);
    }

    // состояние сервиса Tricolor
    // 1 - сервис Tricolor уже закрыт
    public void setTricolorServiceState(int state) {
        // apply() queues the disk write asynchronously instead of blocking like commit(); the
        // in-memory map updates at once, so the getter below already sees the new state.
        preferences.edit().putInt(TRICOLOR_SERVICE_STATE, state).apply();
    }

    public int getTricolorServiceState() {
        // -1 marks a state that was never stored.
        return preferences.getInt(TRICOLOR_SERVICE_STATE, -1);
    }

    public boolean isTricolorServiceAlreadyClosed() {
        // Only the stored value 1 counts as closed; the default -1 and any other value give false.
        return getTricolorServiceState() == 1;
    }

    public void setNotificationScheduleOnboardingReadyToShow(boolean readyToShow) {
        preferences.edit().putBoolean("notifications_schedule_onboarding_ready_to_show", readyToShow).commit();
    }

    public boolean isOnboardingNotificationSchedulerReady() {
        // Reads the key written by setNotificationScheduleOnboardingReadyToShow(); it defaults to
        // false, so the onboarding is not ready until that setter stores true.
        return preferences.getBoolean("notifications_schedule_onboarding_ready_to_show", false);
    }

    public void setDetectionZonesOnboardingReadyToShow(boolean readyToShow) {
        preferences.edit().putBoolean("detection_zones_onboarding_ready_to_show", readyToShow).commit();
    }

    public boolean isOnboardingDetectionZonesReady() {
        // Reads the key written by setDetectionZonesOnboardingReadyToShow(), defaulting to false.
        return preferences.getBoolean("detection_zones_onboarding_ready_to_show", false);
    }

    public void setUserClickedShowLaterSaveEventVideoOnboarding(boolean clickedShowLater) {
        preferences.edit().putBoolean("save_video_event_show_later_clicked", clickedShowLater).commit();
    }

    public boolean getUserClickedShowLaterSaveEventVideoOnboarding() {
        // The show-later flags for the three onboardings and for the app feedback prompt all
        // default to false.
        return preferences.getBoolean("save_video_event_show_later_clicked", false);
    }

    public void setUserClickedShowLaterNotificationScheduleOnboarding(boolean clickedShowLater) {
        preferences.edit().putBoolean("notifications_schedule_show_later_clicked", clickedShowLater).commit();
    }

    public boolean getUserClickedShowLaterNotificationScheduleOnboarding() {
        return preferences.getBoolean("notifications_schedule_show_later_clicked", false);
    }

    public void setUserClickedShowLaterDetectionZonesOnboarding(boolean clickedShowLater) {
        preferences.edit().putBoolean("detection_zones_show_later_clicked", clickedShowLater).commit();
    }

    public boolean getUserClickedShowLaterDetectionZoneOnboarding() {
        return preferences.getBoolean("detection_zones_show_later_clicked", false);
    }

    public void setSaveEventVideoOnboardingDone(boolean isDone) {
        preferences.edit().putBoolean("save_video_event_onboarding_done", isDone).commit();
    }

    public boolean isSaveEventVideoOnboardingDone() {
        // The done flags for the three onboardings default to false and are kept by
        // removeAllAuthData().
        return preferences.getBoolean("save_video_event_onboarding_done", false);
    }

    public void setNotificationScheduleOnboardingDone(boolean isDone) {
        preferences.edit().putBoolean("notification_schedule_onboarding_done", isDone).commit();
    }

    public boolean isNotificationScheduleOnboardingDone() {
        return preferences.getBoolean("notification_schedule_onboarding_done", false);
    }

    public void setDetectionZonesOnboardingDone(boolean isDone) {
        preferences.edit().putBoolean("detection_zones_onboarding_done", isDone).commit();
    }

    public boolean isDetectionZonesOnboardingDone() {
        return preferences.getBoolean("detection_zones_onboarding_done", false);
    }

    public void setUserHaveActiveTariffCamera(boolean haveActiveTariff) {
        preferences.edit().putBoolean("user_have_active_tariff_camera", haveActiveTariff).commit();
    }

    public boolean userHaveActiveTariffCamera() {
        return preferences.getBoolean("user_have_active_tariff_camera", false);
    }

    public void setUserHaveActiveAlert(boolean haveActiveTariff) {
        preferences.edit().putBoolean("user_have_active_alert", haveActiveTariff).commit();
    }

    public boolean userHaveActiveAlert() {
        return preferences.getBoolean("user_have_active_alert", false);
    }

    public void setUserHaveFirstCameraOnline(boolean haveFirstOnlineCamera) {
        preferences.edit().putBoolean("first_camera_is_online_on_cameras_list", haveFirstOnlineCamera).commit();
    }

    public boolean firstCameraOnline() {
        // Written by setUserHaveFirstCameraOnline(); the stored key text differs from both method
        // names.
        return preferences.getBoolean("first_camera_is_online_on_cameras_list", false);
    }

    public boolean readyToShowPackShotOnboarding() {
        // Defaults to true, unlike the feedback flags that follow.
        return preferences.getBoolean("packshot_onboarding_ready_to_show", true);
    }

    public void setReadyToShowPackShotOnboarding(boolean readyToShow) {
        preferences.edit().putBoolean("packshot_onboarding_ready_to_show", readyToShow).commit();
    }

    public void setAppFeedbackReadyToShow(boolean isReady) {
        preferences.edit().putBoolean("app_feedback_ready_to_show", isReady).commit();
    }

    public boolean isAppFeedbackReadyToShow() {
        return preferences.getBoolean("app_feedback_ready_to_show", false);
    }

    public void setUserClickedShowLaterAppFeedback(boolean clickedShowLater) {
        preferences.edit().putBoolean("app_feedback_show_later_clicked", clickedShowLater).commit();
    }

    public boolean getUserClickedShowLaterAppFeedback() {
        return preferences.getBoolean("app_feedback_show_later_clicked", false);
    }

    public void setAppFeedbackAlreadyShown(boolean isShown) {
        preferences.edit().putBoolean("app_feedback_already_shown", isShown).commit();
    }

    public boolean isAppFeedbackAlreadyShown() {
        return preferences.getBoolean("app_feedback_already_shown", false);
    }

    public void setLastTimeShowFeedBack(long lastTime) {
        preferences.edit().putLong("app_feedback_last_show_time", lastTime).commit();
    }

    public long getLastTimeShowFeedBack() {
        // Returns 0 when no show time has been saved.
        return preferences.getLong("app_feedback_last_show_time", 0);
    }

    public void setLastTimeGetCameras(long lastTime) {
        preferences.edit().putLong("last_time_get_cameras", lastTime).commit();
    }

    public long getLastTimeGetCameras() {
        return preferences.getLong("last_time_get_cameras", 0);
    }

    public void setLastTimeForGetAlertsAllCameras(long lastTime) {
        // A single timestamp shared by all cameras, unlike the per-camera active-days time below.
        preferences.edit().putLong(LAST_TIME_FOR_GET_ALERTS, lastTime).commit();
    }

    public long getLastTimeForGetAlertsAllCameras() {
        return preferences.getLong(LAST_TIME_FOR_GET_ALERTS, 0);
    }

    public void setLastTimeForGetActiveDays(String cameraDevcode, long lastTime) {
        // Always writes a long, which lets the getter below rewrite an older int entry in long
        // form.
        preferences.edit().putLong(KEY_ACTIVE_DAYS + cameraDevcode, lastTime).commit();
    }

    public long getLastTimeForGetActiveDays(String cameraDevcode) {
        // getLong() throws ClassCastException when the entry was saved with putInt(); the catch
        // then reads it as an int.
        try {
            return preferences.getLong(KEY_ACTIVE_DAYS + cameraDevcode, 0);
        } catch (ClassCastException ex) {
            // значение могло быть сохранено как int
            int oldValue = preferences.getInt(KEY_ACTIVE_DAYS + cameraDevcode, -1);

            // -1 is the getInt default meaning no int entry was found. Example: an int 12345 is
            // stored, getLong throws, getInt gives 12345, and the value is rewritten as long 12345
            // and returned, so later calls succeed in the try block.
            if (oldValue != -1) {
                // если в SharedPreferences лежит в int, а не в long, то переведем форматы
                long newValue = oldValue;

                setLastTimeForGetActiveDays(cameraDevcode, newValue);
                return newValue;
            }

            // Reached when the int lookup also found nothing; this matches the getLong default of
            // 0.
            return 0;
        }
    }

    public void setEventsFilterProperties(Set<String> properties) {
        // Replaces the whole stored set in one write; individual items cannot be added or removed.
        preferences.edit().putStringSet(EVENTS_FILTER_PROPERTIES, properties).commit();
    }

    public Set<String> getEventsFilterProperties() {
        // Returns null, not an empty set, when nothing has been saved.
        return preferences.getStringSet(EVENTS_FILTER_PROPERTIES, null);
    }

    public void saveTimeZoneIdForAllCameras(String timeZoneId) {
        // Stored under FOR_ALL_CAMERAS, whose key text does not mention time zones; the
        // events-list zone uses FOR_ALL_EVENTS_LIST in the same way.
        preferences.edit().putString(FOR_ALL_CAMERAS, timeZoneId).commit();
    }

    public String getTimeZoneIdForAllCameras() {
        return preferences.getString(FOR_ALL_CAMERAS, DEFAULT_TIMEZONE_ID);
    }

    public void saveTimeZoneIdForEventsList(String timeZoneId) {
        preferences.edit().putString(FOR_ALL_EVENTS_LIST, timeZoneId).commit();
    }

    public String getTimeZoneIdForEventsList() {
        return preferences.getString(FOR_ALL_EVENTS_LIST, DEFAULT_TIMEZONE_ID);
    }

    public void saveTimeZoneIdForCamera(String cameraDevcode, String timeZoneId) {
        preferences.edit().putString(KEY_TIME_ZONE_ID + cameraDevcode, timeZoneId).commit();
    }

    public String getTimeZoneIdForCamera(String cameraDevcode) {
        // Falls back to DEFAULT_TIMEZONE_ID, not to the all-cameras value, when this camera has no
        // zone saved.
        return preferences.getString(KEY_TIME_ZONE_ID + cameraDevcode, DEFAULT_TIMEZONE_ID);
    }

    public void setLastShowAutoPayPopup(long lastShowAutoPayPopup) {
        preferences.edit().putLong("last_show_auto_pay_popup", lastShowAutoPayPopup).commit();
    }

    public long getLastShowAutoPayPopup() {
        // The fallback is computed in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        // With nothing stored the result is now - 84601; for example, now = 100000 gives 15399.
        // removeAllAuthData() deletes this key, so the same fallback applies after that reset.
        return preferences.getLong("last_show_auto_pay_popup", now - (SECONDS_IN_ONE_DAY + 1));
    }

    public void setPrevUserIsNotLogout(boolean prevUserIsNotLogout) {
        preferences.edit().putBoolean(PREV_USER_IS_NOT_LOGOUT, prevUserIsNotLogout).commit();
    }

    public boolean isPrevUserIsNotLogout() {
        return preferences.getBoolean(PREV_USER_IS_NOT_LOGOUT, false);
    }

    public void setUserHasMoreOneCamera(boolean userHasMoreOneCamera) {
        preferences.edit().putBoolean(USER_HAS_MORE_ONE_CAMERA, userHasMoreOneCamera).commit();
    }

    public boolean isUserHasMoreOneCamera() {
        // Defaults to true, the opposite of most flags here.
        return preferences.getBoolean(USER_HAS_MORE_ONE_CAMERA, true);
    }

    public void setUserRejectedPermissionTwoTimes(boolean isRejected) {
        preferences.edit().putBoolean(USER_REJECT_PERMISSION, isRejected).commit();
    }

    public boolean isUserRejectedPermissionTwoTimes() {
        // Defaults to false until the setter stores true.
        return preferences.getBoolean(USER_REJECT_PERMISSION, false);
    }

    public boolean needActivateTrial(String cameraDevcode) {
        // True only after setActivateTrial() for this devcode and until removeActivateTrial()
        // deletes the key; an absent key reads false.
        return preferences.getBoolean(KEY_ACTIVE_TRIAL + cameraDevcode, false);
    }

    public void setActivateTrial(String cameraDevcode) {
        // Only ever stores true; clearing is done by removing the key.
        preferences.edit().putBoolean(KEY_ACTIVE_TRIAL + cameraDevcode, true).commit();
    }

    public void removeActivateTrial(String cameraDevcode) {
        preferences.edit().remove(KEY_ACTIVE_TRIAL + cameraDevcode).commit();
    }

    public void removeOldTrialTrigger() {
        // Relies on saveLastTrialDevcode() having stored the camera whose trigger should be
        // dropped; the saved devcode itself is not removed.
        String oldDevcode = getLastTrialDevcode();
        removeActivateTrial(oldDevcode);
    }

    public void saveLastTrialDevcode(String lastPlay) {
        preferences.edit().putString(LAST_TRIAL_DEVCODE, lastPlay).commit();
    }

    public String getLastTrialDevcode() {
        // Returns an empty string when no devcode has been saved.
        return preferences.getString(LAST_TRIAL_DEVCODE, "");
    }
}
