/*
 * Starts SplashActivity with launcher intents that carry push data as extras and reads the intent
 * it starts after 2000 ms. The old-format keys devcode, uid, attv2 and data are turned into
 * LoginActivity extras for the alert and promo paths. A data blob without act, or a push keyed by
 * action, adds neither.
 */
package ru.sytator.mobile.sytator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;

/** A push tapped while the app was closed: the system starts the launcher with the push's data as extras. */
@RunWith(RobolectricTestRunner.class)
public class SplashPushTest extends AppTest {

    @Test
    public void oldFormatPushExtrasReachTheLoginScreen() {
        Intent alert = launcher()
                .putExtra("devcode", "dc42")
                .putExtra("uid", "17")
                .putExtra("attv2", "{\"p\":{\"x1\":{\"r\":1765790000123456789}}}")
                .putExtra("data", "{\"link\":\"https://promo.example/c\",\"act\":\"300\"}");
        Intent login = loginIntentAfterSplash(alert);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isFromPush", false));
        assertEquals("dc42", login.getStringExtra("devcode"));
        // uid arrives as the string "17" and is passed on as an int extra under userid.
        assertEquals(17, login.getIntExtra("userid", 0));
        // The r value in attv2 is in nanoseconds; dividing by 1_000_000 gives 1765790000123 ms,
        // and the part below a millisecond is dropped.
        assertEquals(1765790000123L, login.getLongExtra("startOf", 0));
        assertEquals(5 * 60 * 1000L, login.getLongExtra("duration", 0));
        assertTrue(login.getBooleanExtra("isFromPromoPush", false));
        assertEquals("https://promo.example/c", login.getStringExtra("tricolorPromoUrl"));

        // a data blob without "act" is no promo; a push in the new format ("action") is not read
        login = loginIntentAfterSplash(launcher().putExtra("data", "{\"link\":\"https://promo.example/d\"}"));
        assertFalse(login.hasExtra("isFromPromoPush"));
        assertFalse(login.hasExtra("isFromPush"));
        // When "action" is present, a devcode alone does not mark the intent as coming from a
        // push.
        login = loginIntentAfterSplash(launcher().putExtra("action", "open").putExtra("devcode", "dc42"));
        assertFalse(login.hasExtra("isFromPush"));
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static Intent loginIntentAfterSplash(Intent start) {
        Robolectric.buildActivity(SplashActivity.class, start).setup();
        advance(2000);
        // getNextStartedActivity removes the queued intent, so each call of this helper reads only
        // what its own splash started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
