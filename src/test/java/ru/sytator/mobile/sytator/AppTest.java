package ru.sytator.mobile.sytator;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.stubserver.StubServer;

/**
 * Base of the app's tests: the server stand-in on 127.0.0.1 behind the sytator.server setting,
 * the app's singletons cleared before each test (each test gets a new Application), and the
 * helpers that follow the app from screen to screen.
 */
public abstract class AppTest {
    protected static StubServer server;

    private static final String[] SINGLETONS = {
            "ru.sytator.mobile.sytator.api.MobileRetrofitService",
            "ru.sytator.mobile.sytator.api.SytatorRetrofitService",
            "ru.sytator.mobile.sytator.utils.pref.PreferencesController",
            "ru.sytator.mobile.sytator.utils.db.Db",
            "ru.sytator.mobile.sytator.ui.main.EventsManager",
            "ru.sytator.mobile.sytator.ui.main.CamerasRepository",
            "ru.sytator.mobile.sytator.ui.main.onboarding.OnboardingManager",
            "ru.sytator.mobile.sytator.utils.NetSDKLib",
            "ru.sytator.mobile.sytator.utils.analytics.MetricaManager",
            "io.realm.Realm",
            "com.squareup.picasso.Picasso",
    };

    @Before
    public void startServerAndClearSingletons() throws Exception {
        if (server == null) {
            server = StubServer.start();
            System.setProperty(ClientBuildConfig.SERVER_PROPERTY, server.baseUrl());
        }
        // Android creates the manifest's providers before the app runs; Robolectric creates them
        // only on first use, so Firebase's is set up here as the host would.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class,
                "ru.sytator.mobile.sytator.firebaseinitprovider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "ru.sytator.mobile.sytator.com.squareup.picasso");
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int m = field.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The new Application ran Realm.init before this clearing dropped it with the old instance.
        io.realm.Realm.init(RuntimeEnvironment.getApplication());
        // ActiveDaysManager (a Kotlin `by lazy` singleton) can't be dropped: it gets a new
        // instance's state (cache, pending-request flag, preferences of this Application) back.
        Object days = ru.sytator.mobile.sytator.ui.main.ActiveDaysManager.Companion.getInstance();
        java.lang.reflect.Constructor<?> fresh = days.getClass().getDeclaredConstructor();
        fresh.setAccessible(true);
        Object clean = fresh.newInstance();
        for (Field field : days.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(days, field.get(clean));
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (in real time) for server answers to reach the main looper. */
    protected static void await(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        idle();
    }

    /** Lets the replies held by server.holdReplies() reach the app half a second later. */
    protected static void releaseReplies() {
        server.releaseReplies();
        for (int i = 0; i < 50; i++) {
            advance(10);
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** Signs in through the mobile API as the sign-in screen does; the session keeps the token. */
    protected static void signIn(String phone, String password) {
        String[] token = new String[1];
        MobileRetrofitService.getInstance().getAuthToken(phone, password, (state, response) -> {
            if (state == RestState.SUCCESS) token[0] = response.accessToken;
        });
        await(() -> token[0] != null);
        assertNotNull("sign-in", token[0]);
        MobileRetrofitService.getInstance().setAuthToken(token[0]);
    }

    /** The session's cameras as the cameras tab gets them. */
    protected static List<CameraInfo> cameras() {
        AtomicReference<List<CameraInfo>> list = new AtomicReference<>();
        CamerasRepository.getInstance().getCameras(new CamerasRepository.OnGetCamerasListener() {
            @Override
            public void onGetCameras(List<CameraInfo> cameras) {
                list.set(cameras);
            }

            @Override
            public void onFailed() {
            }
        });
        await(() -> list.get() != null);
        return list.get();
    }

    /** A camera as the cameras list got it from dev_and_groups (the demo account's). */
    protected static CameraInfo demoCamera() {
        MobileRetrofitService.getInstance().setAuthToken("DEMO_AUTH_TOKEN_PLACEHOLDER");
        CameraInfo[] camera = new CameraInfo[1];
        MobileRetrofitService.getInstance().getDevAndGroups(new MobileRetrofitService.OnMobileRestHandler.OnDevAndGroupsCallback() {
            @Override
            public void onSuccess(RestState state, DevAndGroupsResponse response) {
                camera[0] = response.cameras.get(0);
            }

            @Override
            public void onError(String error) {
            }
        });
        await(() -> camera[0] != null);
        return camera[0];
    }

    /** The activity that the last screen started, created as Android would create it. */
    protected static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            controller.setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What a person sees: the activity, its fragments and the visible texts. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) out.append(" / ").append(f.getClass().getSimpleName());
            }
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return out.append(": ").append(texts).toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
