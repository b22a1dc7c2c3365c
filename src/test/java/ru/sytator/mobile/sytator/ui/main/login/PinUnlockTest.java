/*
 * Robolectric tests of starting the app after an earlier PIN sign-in. signedInEarlier gets a real
 * token from the test server, stores it encrypted under PIN 1234 along with the sign-in type and
 * the licence, and then drops the live token, so launch lands on the PIN screen. One test checks a
 * wrong PIN and the token refresh on unlock. The other follows the lost-PIN path, which wipes the
 * stored sign-in.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.utils.helpers.Crypto;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/** The next start after a sign-in that set PIN 1234: the app opens on the PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class PinUnlockTest extends LoginJobTest {
    @Test
    public void pinUnlockRefusesAWrongPinAndRefreshesATokenNearExpiry() {
        // A lifetime of 20 minutes (1200 s) puts the token inside the 30-minute window in which
        // unlocking fetches a new one.
        LoginResponse before = signedInEarlier("9990100011", 20 * 60);
        LoginActivity login = launch();
        assertTrue(current(login) instanceof LoginFragmentPinOrFinger);

        // Four digits are checked as soon as they are typed; a wrong PIN clears the field and
        // leaves the app signed out.
        type(login, R.id.pin_code_field, "0000");
        assertEquals("Неверный PIN-код", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.pin_code_field)).getText().toString());
        assertFalse(MobileRetrofitService.getInstance().isAuth());

        type(login, R.id.pin_code_field, "1234");
        await(() -> MobileRetrofitService.getInstance().isAuth());
        // the token expired within 30 minutes: a new one is stored again under the same PIN
        LoginResponse after = new Gson().fromJson(Crypto.decrypt(prefs().getEncryptedPinAuthData(), "1234"), LoginResponse.class);
        assertNotEquals(before.accessToken, after.accessToken);
        assertTrue(after.expire > before.expire);
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void lostPinGoesBackToTheMainLoginScreen() {
        // A 24-hour token is far from expiry, so this launch has nothing to refresh.
        signedInEarlier("9990100012", 24 * 3600);
        LoginActivity login = launch();

        click(login, R.id.lost_pin_code);

        assertTrue(current(login) instanceof LoginFragmentMain);
        // Both the encrypted data and the auth type are emptied, so no stored sign-in remains.
        assertEquals("", prefs().getEncryptedPinAuthData());
        assertEquals("", prefs().getAuthType());
    }

    /** What sign-in with PIN 1234 and the confirmed licence leave behind, once the app is closed. */
    private LoginResponse signedInEarlier(String phone, long tokenTtlSec) {
        server.addAccount(phone, "secret123");
        // A one-element array lets the callback lambda hand the response out, since a captured
        // local variable must be effectively final.
        LoginResponse[] got = new LoginResponse[1];
        server.setAccessTokenTtl(tokenTtlSec);
        try {
            MobileRetrofitService.getInstance().getAuthToken(phone, "secret123", (state, response) -> got[0] = response);
            await(() -> got[0] != null);
        } finally {
            // The default 24-hour lifetime is restored even when the wait fails.
            server.setAccessTokenTtl(24 * 3600);
        }
        prefs().saveAuthType("pin");
        prefs().saveEncryptedPinAuthData(Crypto.encrypt(new Gson().toJson(got[0]), "1234"));
        prefs().setLicense("2.0.0");
        // Dropping the live token makes the app start signed out, as it would after a restart.
        MobileRetrofitService.getInstance().removeAuthToken();
        return got[0];
    }

    private static PreferencesController prefs() {
        return PreferencesController.getInstance();
    }
}
