/*
 * Checks that SettingsUserDataFragment saves the name and e-mail, and replaces the password, only
 * when both password fields match. The fragment is hosted in a plain AppCompatActivity after
 * signing in through MobileRetrofitService. The helper signIn asks for a token and waits for the
 * callback. It keeps the token when one came back, so later requests go out as this user, and
 * returns the state.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;

@RunWith(RobolectricTestRunner.class)
public class SettingsUserDataFragmentTest extends AppTest {
    private static final String PHONE = "9161230001";

    @Test
    public void savesNameEmailAndNewPasswordWithProfileEdit() {
        server.addAccount(PHONE, "secret123");
        assertEquals(RestState.SUCCESS, signIn("secret123"));
        // the profile tab puts the page in MainActivity's container; any activity hosts it alike
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its fields can be found on the next line.
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, SettingsUserDataFragment.getInstance()).commitNow();

        ((EditText) host.findViewById(R.id.user_data_name_edit_text)).setText("Анна");
        ((EditText) host.findViewById(R.id.user_data_email_edit_text)).setText("anna@example.org");
        ((EditText) host.findViewById(R.id.user_data_password_edit_text)).setText("New_pass1");
        ((EditText) host.findViewById(R.id.user_data_repeat_password_edit_text)).setText("New_pass2");
        host.findViewById(R.id.user_data_save_btn).performClick();
        TextView error = host.findViewById(R.id.user_data_error_field);
        // With New_pass1 and New_pass2 the error shows and nothing is sent: the server profile is
        // still two empty strings.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertArrayEquals(new String[]{"", ""}, server.profileOf(PHONE));

        ((EditText) host.findViewById(R.id.user_data_repeat_password_edit_text)).setText("New_pass1");
        host.findViewById(R.id.user_data_save_btn).performClick();
        // Saving goes through the server, and the toast marks its reply.
        await(() -> "Данные сохранены".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, error.getVisibility());
        assertArrayEquals(new String[]{"Анна", "anna@example.org"}, server.profileOf(PHONE));
        // Afterwards the old password fails and the new one works, so the save changed the
        // password as well.
        assertEquals(RestState.ERROR, signIn("secret123"));
        assertEquals(RestState.SUCCESS, signIn("New_pass1"));
    }

    private static RestState signIn(String password) {
        // One-element arrays let the lambda write results that this method reads afterwards.
        RestState[] state = new RestState[1];
        String[] token = new String[1];
        MobileRetrofitService.getInstance().getAuthToken(PHONE, password, (s, response) -> {
            state[0] = s;
            if (response != null) token[0] = response.accessToken;
        });
        await(() -> state[0] != null);
        // Storing the token makes the following profile requests go out as this user. A failed
        // sign-in leaves the earlier token in place.
        if (token[0] != null) MobileRetrofitService.getInstance().setAuthToken(token[0]);
        return state[0];
    }
}
