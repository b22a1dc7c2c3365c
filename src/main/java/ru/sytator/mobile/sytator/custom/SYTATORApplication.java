/*
 * Process-wide startup, run once in onCreate. It publishes itself as a static context and
 * initializes Realm and AppMetrica with push. Otherwise unhandled RxJava errors are sent to the
 * log, and NetSDKLib initialization is attempted, with success recorded in netSdkAvailable.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;

import ru.sytator.mobile.sytator.utils.NetSDKLib;

public class SYTATORApplication extends MultiDexApplication {

    private static final String YANDEX_API_KEY = "YOUR_APPMETRICA_API_KEY";

    /**
     * Set true only if NetSDKLib init returns without throwing during onCreate, and stays false
     * otherwise.
     */
    public boolean netSdkAvailable = false;

    public static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, so that later code calling getAppContext, such as
        // CalendarDaysDecorator's field initializer, gets a non-null context.
        sAppContext = this;
        Realm.init(this);
        // Creating an extended library configuration.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(YANDEX_API_KEY).build();
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(this, config);
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);
        YandexMetricaPush.init(this);
        // Without a global handler, RxJava rethrows errors it cannot deliver to a subscriber and
        // crashes the process. Here they are only logged.
        RxJavaPlugins.setErrorHandler((e) -> {
            Log.e("UNCAUGHT RX", e.getMessage(), e);
        });
        // Catching Throwable rather than Exception means an Error thrown during init also just
        // disables the SDK instead of stopping startup.
        try {
            NetSDKLib.getInstance().init();
            netSdkAvailable = true;
        } catch (Throwable e) {
            netSdkAvailable = false;
            Log.e("NetSDK", "Throwable on init NetSDKLib", e);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so on devices this cleanup does
        // not run.
        NetSDKLib.getInstance().cleanup();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
