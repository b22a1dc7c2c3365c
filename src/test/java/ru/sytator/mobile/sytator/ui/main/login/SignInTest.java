/*
 * Robolectric tests of signing in with a phone and password, run from launch through
 * LoginActivity's fragments. After the password comes a lock step: a PIN, or a fingerprint when
 * Goldfinger reports hardware. Then comes ConfirmLicenseActivity, whose result the tests hand back
 * to LoginActivity themselves because Robolectric does not deliver it. Confirming records the
 * licence version on the server and leads to MainActivity, while cancelling wipes the user. The
 * last test covers the input checks, a wrong password and a missing network.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.huawei.hms.aaid.HmsInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import co.infinum.goldfinger.Goldfinger;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.ui.ConfirmLicenseActivity;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends LoginJobTest {

    @Test
    public void signInSetsPinConfirmsLicenceSendsPushTokenAndOpensTheTransferSheets() {
        server.addAccount("9990100001", "secret123");
        // FCM needs Google Play services, which the JVM lacks: the code falls back to HMS Core
        HmsInstanceId.deviceToken = "hms-push-token-1";
        LoginActivity login = launch();

        // The phone is typed with spaces, as a user might enter it, and must still reach the
        // password step.
        enterPhoneAndPassword(login, "999 010 00 01", "secret123");
        await(() -> current(login) instanceof LoginFragmentSetPin);
        type(login, R.id.enter_pin_field_01, "1234");
        type(login, R.id.enter_pin_field_02, "4321");
        // Two different PINs show the error field and save no auth type.
        assertEquals(View.VISIBLE, login.findViewById(R.id.error_field).getVisibility());
        assertEquals("", PreferencesController.getInstance().getAuthType());
        // a PIN shortened after it was typed is not saved under the four digits typed first
        type(login, R.id.enter_pin_field_01, "1234");
        // After shortening the first field to 123 and confirming with 123, no auth type is saved,
        // so only two matching four-digit PINs count.
        type(login, R.id.enter_pin_field_01, "123");
        type(login, R.id.enter_pin_field_02, "123");
        assertEquals("", PreferencesController.getInstance().getAuthType());
        type(login, R.id.enter_pin_field_01, "1234");
        type(login, R.id.enter_pin_field_02, "1234");
        // Matching four-digit PINs save the auth type pin and lead on to the licence screen.
        assertEquals("pin", PreferencesController.getInstance().getAuthType());

        Activity licence = next();
        assertTrue(licence instanceof ConfirmLicenseActivity);
        click(licence, R.id.confirm);
        await(licence::isFinishing);
        // Confirming stores licence version 2.0.0 for this account on the server.
        assertEquals("2.0.0", server.licenseOf("9990100001"));
        // The licence activity's result code and intent are delivered to LoginActivity against the
        // request it started, so the login flow can continue.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());

        // The push token is sent once sign-in completes, so the test waits for the server to
        // record it and then expects exactly the HMS token set above.
        await(() -> !server.pushTokens("9990100001").isEmpty());
        assertEquals(List.of("hms-push-token-1"), server.pushTokens("9990100001"));
        MainActivity main = (MainActivity) next();
        closeWelcomeSheet(main);
        // past the service cut-off a signed-in user gets the transfer sheets, not the tabs
        await(() -> describe(main).contains("TricolorCloseBottomSheet"));
        // Zero bottom-navigation items show that the tabs were never built for this account.
        assertEquals(0, ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation_bar)).getItemsCount());
    }

    @Test
    public void withAFingerprintSensorSignInOffersTheFingerprintLock() {
        // Goldfinger reports a sensor with an enrolled fingerprint, which routes sign-in to the
        // fingerprint step instead of the PIN step.
        Goldfinger.hasFingerprintHardware = true;
        Goldfinger.hasEnrolledFingerprint = true;
        server.addAccount("9990100002", "secret123");
        LoginActivity login = launch();

        enterPhoneAndPassword(login, "9990100002", "secret123");
        await(() -> current(login) instanceof LoginFragmentSetFinger);
        // a prompt closed with back offers the fingerprint and the skip again
        Goldfinger.promptResult = Goldfinger.Reason.USER_CANCELED;
        // With the prompt cancelled, the fingerprint and skip buttons both stay visible.
        click(login, R.id.apply_finger_btn);
        assertEquals(View.VISIBLE, login.findViewById(R.id.apply_finger_btn).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.skip_finger_btn).getVisibility());
        Goldfinger.promptResult = Goldfinger.Reason.AUTHENTICATION_SUCCESS;
        click(login, R.id.apply_finger_btn);

        // A successful prompt saves the auth type finger and non-empty encrypted data, then opens
        // the licence screen.
        assertEquals("finger", PreferencesController.getInstance().getAuthType());
        assertFalse(PreferencesController.getInstance().getEncryptedFingerAuthData().isEmpty());
        assertTrue(next() instanceof ConfirmLicenseActivity);
    }

    @Test
    public void cancellingTheLicenceWipesTheUserAndStartsOver() {
        server.addAccount("9990100003", "secret123");
        LoginActivity login = launch();
        enterPhoneAndPassword(login, "9990100003", "secret123");
        await(() -> current(login) instanceof LoginFragmentSetPin);
        // Skipping the PIN goes straight on to the licence screen.
        click(login, R.id.skip_set_pin_btn);

        Activity licence = next();
        // Back on the licence screen produces its cancel result, which is delivered to
        // LoginActivity the same way as in the first test.
        licence.onBackPressed();
        idle();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());

        assertFalse(MobileRetrofitService.getInstance().isAuth());
        // The server still holds licence 1.0.0, so cancelling sent no confirmation.
        assertEquals("1.0.0", server.licenseOf("9990100003"));
        assertBackAtTheLoginScreen();
    }

    @Test
    public void theCodeRefusesShortInputAWrongPasswordAndNoNetwork() {
        server.addAccount("9990100004", "secret123");
        LoginActivity login = launch();

        click(login, R.id.sign_in_btn);
        type(login, R.id.login_phone_field, "912345");
        // Six digits keep the continue button disabled, and so does the ten-digit number starting
        // with 8.
        assertFalse(login.findViewById(R.id.login_enter_with_pass_btn).isEnabled());
        type(login, R.id.login_phone_field, "8123456701");
        assertFalse(login.findViewById(R.id.login_enter_with_pass_btn).isEnabled());
        type(login, R.id.login_phone_field, "9990100004");
        click(login, R.id.login_enter_with_pass_btn);

        // A six-character password keeps the button disabled; the nine-character wrong one is
        // sent, and the server's refusal shows in the error field while the password step stays
        // shown.
        type(login, R.id.enter_pass_field, "short1");
        assertFalse(login.findViewById(R.id.login_enter_with_pass_btn).isEnabled());
        type(login, R.id.enter_pass_field, "wrongpass");
        click(login, R.id.login_enter_with_pass_btn);
        TextView error = login.findViewById(R.id.error_field);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Неверный пароль", error.getText().toString());
        assertFalse(MobileRetrofitService.getInstance().isAuth());
        assertTrue(current(login) instanceof LoginFragmentEnterPassword);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next launch refuse the sign-in tap with a toast
        // and stay on the main login fragment.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity offline = launch();
        click(offline, R.id.sign_in_btn);
        assertEquals("Нет подключения к интернету", ShadowToast.getTextOfLatestToast());
        assertTrue(current(offline) instanceof LoginFragmentMain);
    }
}
