/*
 * Walks `RegisterActivity`'s steps (phone plus licence, password twice, SMS code, completion)
 * under Robolectric against the inherited `server`, reading the current step from
 * `register_fragment_container_view`. `enterPhone` builds a new activity on every call and stores
 * it in `activity`, which `step`, `text` and `enterPasswords` all use, so it normally runs first.
 * The tests await server replies and step changes. `holdReplies` with the inherited
 * `releaseReplies` checks that replies arriving after the user has left a step do not move the
 * screen.
 */
package ru.sytator.mobile.sytator.ui.main.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.infinum.goldfinger.Goldfinger;
import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.ui.ConfirmLicenseActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginFragmentSetPin;

/**
 * Creating an account. "Create account" is hidden past the service cut-off, so the
 * tests open RegisterActivity directly.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest extends AppTest {

    /**
     * Replaced by each `enterPhone` call, or set directly in the last test.
     */
    private RegisterActivity activity;

    /**
     * Null while no fragment is in the container.
     */
    private Fragment step() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.register_fragment_container_view);
    }

    private void enterPhone(String phone) {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.register_phone_field)).setText(phone);
        ((CheckBox) activity.findViewById(R.id.register_license_checkbox)).setChecked(true);
        // Asserts that a phone plus the ticked licence were enough to enable next.
        assertTrue(activity.findViewById(R.id.register_screen_01_next_btn).isEnabled());
        activity.findViewById(R.id.register_screen_01_next_btn).performClick();
    }

    /**
     * Setting the text fires the screen's watchers at once, so a mismatch error appears without a
     * click, as the second test relies on.
     */
    private void enterPasswords(String password, String repeated) {
        ((EditText) activity.findViewById(R.id.register_password_field_up)).setText(password);
        ((EditText) activity.findViewById(R.id.register_password_field_same)).setText(repeated);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newAccountIsConfirmedBySmsAndSignedInToPinSetup() {
        Goldfinger.reset();
        enterPhone("9701110001");
        await(() -> step() instanceof RegisterFragment02);

        enterPasswords("Secret_pass1", "Secret_pass1");
        activity.findViewById(R.id.register_screen_02_next_btn).performClick();
        // Both conditions are awaited together so that the SMS code can be read before it is
        // typed.
        await(() -> step() instanceof RegisterFragment03 && server.lastSmsCode("9701110001") != null);
        assertEquals("Мы отправили СМС с кодом на номер 9701110001", text(R.id.register_sms_code_sent_text_view));
        // another code can be asked for only after two minutes
        TextView resend = activity.findViewById(R.id.register_screen_03_more_sms);
        assertFalse(resend.isClickable());
        // At 119 s the resend link is still off; 2 s later, at 121 s, it has passed two minutes.
        advance(119_000);
        assertFalse(resend.isClickable());
        advance(2_000);
        assertTrue(resend.isClickable());
        resend.performClick();
        // Asking for another code restarts the countdown, so the link turns unclickable again.
        await(() -> !resend.isClickable());

        ((EditText) activity.findViewById(R.id.register_sms_code_field)).setText(server.lastSmsCode("9701110001"));
        // Typing the full code submits it with no button click. The step changes and the
        // completion image shows once the account is made, and the app is then signed in.
        await(() -> step() instanceof RegisterFragment04
                && activity.findViewById(R.id.acc_complete_img).getVisibility() == View.VISIBLE);
        assertTrue(MobileRetrofitService.getInstance().isAuth());

        // Finishing opens `LoginActivity` directly on the PIN setup step.
        activity.findViewById(R.id.register_screen_04_next_btn).performClick();
        Activity login = next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(((LoginActivity) login).getSupportFragmentManager()
                .findFragmentById(R.id.login_fragment_container_view) instanceof LoginFragmentSetPin);

        // a PIN typed twice keeps the sign-in; the licence is still the default "1.0.0"
        ((EditText) login.findViewById(R.id.enter_pin_field_01)).setText("2580");
        ((EditText) login.findViewById(R.id.enter_pin_field_02)).setText("2580");
        // Once both PIN fields match, `idle` lets the app start the licence confirmation. That
        // start is checked by the class name in the recorded intent.
        idle();
        assertEquals(ConfirmLicenseActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredPhoneDifferentPasswordsAndWrongSmsCodeStopTheSteps() {
        server.addAccount("9701110002", "Secret_pass1");
        enterPhone("9701110002");
        // A phone the server already knows is refused on the first step with an error, and the
        // screen does not move on.
        await(() -> activity.findViewById(R.id.register_screen_01_error_field).getVisibility() == View.VISIBLE);
        assertEquals("Пользователь с таким номером уже зарегистрирован", text(R.id.register_screen_01_error_field));
        assertTrue(step() instanceof RegisterFragment01);

        // A fresh activity with a new phone.
        enterPhone("9701110003");
        await(() -> step() instanceof RegisterFragment02);
        enterPasswords("Secret_pass1", "Secret_pass2");
        assertEquals("Пароли не совпадают", text(R.id.register_screen_02_error_field));
        assertFalse(activity.findViewById(R.id.register_screen_02_next_btn).isEnabled());

        enterPasswords("Secret_pass1", "Secret_pass1");
        activity.findViewById(R.id.register_screen_02_next_btn).performClick();
        await(() -> step() instanceof RegisterFragment03 && server.lastSmsCode("9701110003") != null);
        String code = server.lastSmsCode("9701110003");
        // Changes only the first digit (to 2 if it was 1, otherwise to 1), so the wrong code keeps
        // its length and is still submitted.
        String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        EditText codeField = activity.findViewById(R.id.register_sms_code_field);
        codeField.setText(wrong);
        await(() -> activity.findViewById(R.id.register_screen_03_error_field).getVisibility() == View.VISIBLE);
        assertEquals("Не удалось завершить регистрацию", text(R.id.register_screen_03_error_field));
        // A refused code clears the field, keeps the SMS step and leaves the app signed out.
        assertEquals("", codeField.getText().toString());
        assertTrue(step() instanceof RegisterFragment03);
        assertFalse(MobileRetrofitService.getInstance().isAuth());
    }

    /**
     * Each part holds the reply, leaves the step, then releases the reply. A dropped reply must
     * not move the screen forward.
     */
    @Test
    public void aReplyAfterLeavingItsStepIsDropped() {
        // the phone step: the screen is closed before the phone is checked
        org.robolectric.android.controller.ActivityController<RegisterActivity> closed =
                Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = closed.get();
        ((EditText) activity.findViewById(R.id.register_phone_field)).setText("9701110004");
        ((CheckBox) activity.findViewById(R.id.register_license_checkbox)).setChecked(true);
        server.holdReplies();
        activity.findViewById(R.id.register_screen_01_next_btn).performClick();
        activity.onBackPressed();
        // The activity is destroyed before the reply is released, so the phone-check answer
        // reaches a screen that no longer exists.
        closed.pause().stop().destroy();
        releaseReplies();

        // the password step: back before the password is checked
        enterPhone("9701110004");
        await(() -> step() instanceof RegisterFragment02);
        enterPasswords("Secret_pass1", "Secret_pass1");
        server.holdReplies();
        activity.findViewById(R.id.register_screen_02_next_btn).performClick();
        activity.onBackPressed();
        releaseReplies();
        // Back from the password step returns to the phone step, and the late password answer does
        // not advance it.
        assertTrue(step() instanceof RegisterFragment01);

        // the SMS step: back before the account is answered
        activity.findViewById(R.id.register_screen_01_next_btn).performClick();
        await(() -> step() instanceof RegisterFragment02);
        enterPasswords("Secret_pass1", "Secret_pass1");
        activity.findViewById(R.id.register_screen_02_next_btn).performClick();
        await(() -> step() instanceof RegisterFragment03 && server.lastSmsCode("9701110004") != null);
        server.holdReplies();
        ((EditText) activity.findViewById(R.id.register_sms_code_field)).setText(server.lastSmsCode("9701110004"));
        // Back is pressed while the account reply is held. Releasing it must leave the password
        // step showing.
        activity.onBackPressed();
        releaseReplies();
        assertTrue(step() instanceof RegisterFragment02);
    }
}
