/*
 * Launches SplashActivity as the launcher does and checks its timing: nothing has started after
 * 1900 ms, and by 2100 ms LoginActivity shows its main login fragment with the sign-in and demo
 * buttons but no create-account button.
 */
package ru.sytator.mobile.sytator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    @Test
    public void launcherShowsSplashThenTheLoginScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        advance(1900);
        // peek leaves the queue untouched; an activity here would mean the splash delay is shorter
        // than 1900 ms.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        advance(200);
        Activity login = next();
        assertTrue(login instanceof LoginActivity);
        // describe gives "activity / fragment: ..."; only the part before the first colon is
        // compared.
        assertEquals("LoginActivity / LoginFragmentMain", describe(login).split(":")[0]);
        assertEquals(View.VISIBLE, login.findViewById(R.id.sign_in_btn).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.watch_demo_btn).getVisibility());
        // past the service cut-off (2026-12-01) new accounts are no longer offered
        assertEquals(View.GONE, login.findViewById(R.id.create_account_btn).getVisibility());
    }
}
