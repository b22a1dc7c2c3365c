/*
 * Follows the app from launch through at most five more screens and prints each one. After every
 * 2.5 s of looper time it opens the activity the current screen started, and it stops early when
 * none was started.
 */
package ru.sytator.mobile.sytator;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.ui.SplashActivity;

/**
 * The start (README): launches SplashActivity as the launcher does, with the server stand-in
 * behind it, lets the app go from screen to screen and prints each screen it reaches.
 * Not part of the test run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTest {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("screen: " + describe(screen));
        // Five steps of 2500 ms cover up to 12.5 s of app time after launch.
        for (int i = 0; i < 5; i++) {
            advance(2500);
            Activity following = next();
            if (following == null) break;
            screen = following;
            System.out.println("screen: " + describe(screen));
        }
        System.out.println("server: " + server.baseUrl());
    }
}
