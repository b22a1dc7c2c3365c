/*
 * Shared base for the login tests. Its static helpers drive LoginActivity the way a user would,
 * and each step is followed by idle so the work it triggers has run before the next check. launch
 * goes through SplashActivity, enterPhoneAndPassword chains the phone and password screens, and
 * assertBackAtTheLoginScreen follows the delayed restart after a logout. plainPhone resets the
 * Goldfinger and HmsInstanceId state before and after each test, so settings made in one test do
 * not carry into the next.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import co.infinum.goldfinger.Goldfinger;
import com.huawei.hms.aaid.HmsInstanceId;
import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.SplashActivity;

/** The login jobs start where the app does: the launcher opens SplashActivity, which opens login. */
abstract class LoginJobTest extends AppTest {

    /** A phone without fingerprint hardware or HMS Core (the stand-ins' defaults). */
    @Before
    @After
    public void plainPhone() {
        Goldfinger.reset();
        HmsInstanceId.deviceToken = null;
    }

    static LoginActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // SplashActivity opens login only after 2000 ms of simulated time; without advancing the
        // clock, next() would find no LoginActivity to return.
        advance(2000);
        return (LoginActivity) next();
    }

    static Fragment current(LoginActivity login) {
        // Returns whichever login step fragment fills the container, which the tests then compare
        // by type.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container_view);
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** "Войти" -> phone -> password, as typed by the user. */
    static void enterPhoneAndPassword(LoginActivity login, String phone, String password) {
        click(login, R.id.sign_in_btn);
        type(login, R.id.login_phone_field, phone);
        // The same button first moves from the phone screen to the password screen and then
        // submits the password.
        click(login, R.id.login_enter_with_pass_btn);
        type(login, R.id.enter_pass_field, password);
        click(login, R.id.login_enter_with_pass_btn);
    }

    /** Logout: after 500 ms SplashActivity, which opens the main login screen. */
    static void assertBackAtTheLoginScreen() {
        advance(500);
        assertTrue(next() instanceof SplashActivity);
        advance(2000);
        LoginActivity login = (LoginActivity) next();
        assertTrue(current(login) instanceof LoginFragmentMain);
    }

    /** Closes the welcome sheet MainActivity opens first (its close button). */
    static void closeWelcomeSheet(FragmentActivity main) {
        // The welcome sheet is found by the fragment tag TAG, and the cast requires it to be a
        // DialogFragment.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TAG");
        sheet.requireView().findViewById(R.id.btn_close).performClick();
        idle();
    }
}
