/*
 * Walks the SMS password-recovery flow of LostPassActivity through its phone, code and
 * new-password fragments against the server, which records the SMS code sent to each phone.
 * requestCode starts the activity and clicks through the phone step, and codeThenNewPassword fills
 * in the code and the password twice. confirmLicence plays out the licence screen that is started
 * after the password step and feeds its result back to the paused activity. The tests check that
 * the new password signs in and the old one no longer does, that a wrong code keeps the code step,
 * and that replies arriving after going back a step change nothing.
 */
package ru.sytator.mobile.sytator.ui.main.lostpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.infinum.goldfinger.Goldfinger;
import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.ui.ConfirmLicenseActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginFragmentEnterPhone;
import ru.sytator.mobile.sytator.ui.main.login.LoginFragmentSetPin;

/** Recovering a password by SMS. */
@RunWith(RobolectricTestRunner.class)
public class LostPassJobTest extends AppTest {

    /**
     * Returns the fragment the activity's fragment manager holds in the given container, or null
     * if it holds none.
     */
    private static Fragment shown(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Gives the current recovery step, which the tests check with instanceof against
     * LostPassFragment01, 02 and 03.
     */
    private static Fragment step(Activity activity) {
        return shown((FragmentActivity) activity, R.id.lost_pass_fragment_container_view);
    }

    /**
     * Pops the next activity intent started anywhere in the application; each call consumes one,
     * so the order of calls matters.
     */
    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Phone step done: the code screen is shown. */
    private static ActivityController<LostPassActivity> requestCode(Intent intent) {
        // setup runs the activity through create, start and resume before the next button is
        // clicked.
        ActivityController<LostPassActivity> controller = Robolectric.buildActivity(LostPassActivity.class, intent).setup();
        LostPassActivity activity = controller.get();
        activity.findViewById(R.id.lost_pass_screen_01_next_btn).performClick();
        // The code step appears after the server answers the SMS request, so the wait covers that
        // round trip.
        await(() -> step(activity) instanceof LostPassFragment02);
        return controller;
    }

    /** The SMS code sent to the phone on the code step, then "New_pass456" twice on the password step. */
    private static void codeThenNewPassword(LostPassActivity activity, String phone) {
        ((EditText) activity.findViewById(R.id.lost_pass_screen_02_sms_field)).setText(server.lastSmsCode(phone));
        // The code is read from the server's record for this phone, so this path enters the code
        // that was just sent.
        activity.findViewById(R.id.lost_pass_screen_02_next_btn).performClick();
        await(() -> step(activity) instanceof LostPassFragment03);
        ((EditText) activity.findViewById(R.id.register_password_field_up)).setText("New_pass456");
        ((EditText) activity.findViewById(R.id.register_password_field_same)).setText("New_pass456");
        // The same password is typed into both fields before next is clicked.
        activity.findViewById(R.id.register_screen_02_next_btn).performClick();
    }

    /** The licence is still "1.0.0": it is confirmed first, and the return sends the password. */
    private static void confirmLicence(ActivityController<LostPassActivity> controller, boolean replyHeld) {
        // The licence request is the next started intent; the recovery activity is paused while
        // the licence screen is in front and resumed after the result.
        Intent licenceRequest = nextIntent();
        assertEquals(ConfirmLicenseActivity.class.getName(), licenceRequest.getComponent().getClassName());
        controller.pause();
        // The licence activity is built from that same intent, so receiveResult can match its
        // result code and data to the request.
        ConfirmLicenseActivity licence = Robolectric.buildActivity(ConfirmLicenseActivity.class, licenceRequest).setup().get();
        licence.findViewById(R.id.confirm).performClick();
        await(licence::isFinishing);
        // With replyHeld set, replies are held before the result arrives, so the password request
        // it triggers stays pending until the caller releases them.
        if (replyHeld) server.holdReplies();
        shadowOf(controller.get()).receiveResult(licenceRequest, shadowOf(licence).getResultCode(), shadowOf(licence).getResultIntent());
        controller.resume();
    }

    @Test
    public void newPasswordIsSetAfterTheSmsCodeAndTheLicenceAndThenSignsIn() {
        Goldfinger.reset();
        server.addAccount("9601110001", "Old_pass123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Sign in shows the phone step, and forgot_password then starts LostPassActivity with the
        // typed phone, as the code screen's hint shows.
        login.findViewById(R.id.sign_in_btn).performClick();
        idle();
        assertTrue(shown(login, R.id.login_fragment_container_view) instanceof LoginFragmentEnterPhone);
        ((EditText) login.findViewById(R.id.login_phone_field)).setText("9601110001");
        login.findViewById(R.id.forgot_password).performClick();

        ActivityController<LostPassActivity> controller = requestCode(nextIntent());
        LostPassActivity activity = controller.get();
        assertEquals("Мы отправили СМС с кодом на номер 9601110001",
                ((TextView) activity.findViewById(R.id.lost_pass_screen_02_hint)).getText().toString());
        codeThenNewPassword(activity, "9601110001");
        confirmLicence(controller, false);

        // After the licence the flow opens LoginActivity on the PIN setup fragment; peek waits
        // without consuming the intent that next then takes.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity pinSetup = next();
        assertTrue(pinSetup instanceof LoginActivity);
        assertTrue(shown((LoginActivity) pinSetup, R.id.login_fragment_container_view) instanceof LoginFragmentSetPin);

        AtomicReference<RestState> withNew = new AtomicReference<>();
        AtomicReference<RestState> withOld = new AtomicReference<>();
        // Both tokens are requested directly from the service, and the callbacks may finish in
        // either order, so the wait needs both states set.
        MobileRetrofitService.getInstance().getAuthToken("9601110001", "New_pass456", (state, r) -> withNew.set(state));
        MobileRetrofitService.getInstance().getAuthToken("9601110001", "Old_pass123", (state, r) -> withOld.set(state));
        await(() -> withNew.get() != null && withOld.get() != null);
        assertEquals(RestState.SUCCESS, withNew.get());
        assertEquals(RestState.ERROR, withOld.get());
    }

    @Test
    public void wrongSmsCodeIsRefusedAndTheCodeScreenStays() {
        server.addAccount("9601110002", "Old_pass123");
        LostPassActivity activity = requestCode(new Intent(RuntimeEnvironment.getApplication(), LostPassActivity.class)
                .putExtra("phone", "9601110002")).get();
        String code = server.lastSmsCode("9601110002");
        EditText codeField = activity.findViewById(R.id.lost_pass_screen_02_sms_field);
        // The wrong code differs from the real one only in its first character: a leading 1
        // becomes 2 and anything else becomes 1, so 4821 turns into 1821.
        codeField.setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        activity.findViewById(R.id.lost_pass_screen_02_next_btn).performClick();

        TextView error = activity.findViewById(R.id.lost_pass_screen_02_error_field);
        // On refusal the error text is set, the field is cleared, next is disabled, the code
        // fragment stays and no session exists.
        await(() -> error.getText().length() > 0);
        assertEquals("Неверный код из SMS", error.getText().toString());
        assertEquals("", codeField.getText().toString());
        assertFalse(activity.findViewById(R.id.lost_pass_screen_02_next_btn).isEnabled());
        assertTrue(step(activity) instanceof LostPassFragment02);
        assertFalse(MobileRetrofitService.getInstance().isAuth());
    }

    @Test
    public void aReplyAfterLeavingItsStepIsDropped() {
        server.addAccount("9601110003", "Old_pass123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LostPassActivity.class).putExtra("phone", "9601110003");
        // the phone step: the screen is closed before the SMS request is answered
        ActivityController<LostPassActivity> closed = Robolectric.buildActivity(LostPassActivity.class, intent).setup();
        // Holding replies before the click keeps the SMS request pending while the screen goes
        // back and is destroyed; the reply is released only after destroy, and the rest runs on a
        // new activity built from the same intent.
        server.holdReplies();
        closed.get().findViewById(R.id.lost_pass_screen_01_next_btn).performClick();
        closed.get().onBackPressed();
        closed.pause().stop().destroy();
        releaseReplies();

        // the code step: back before the code is checked, and no session is kept
        ActivityController<LostPassActivity> controller = requestCode(intent);
        LostPassActivity activity = controller.get();
        EditText codeField = activity.findViewById(R.id.lost_pass_screen_02_sms_field);
        codeField.setText(server.lastSmsCode("9601110003"));
        server.holdReplies();
        activity.findViewById(R.id.lost_pass_screen_02_next_btn).performClick();
        // Back from the code step returns to the phone step, and the late verification reply
        // neither moves the step nor signs in.
        activity.onBackPressed();
        releaseReplies();
        assertTrue(step(activity) instanceof LostPassFragment01);
        assertFalse(MobileRetrofitService.getInstance().isAuth());

        // the password step: back before the new password is answered
        activity.findViewById(R.id.lost_pass_screen_01_next_btn).performClick();
        await(() -> step(activity) instanceof LostPassFragment02);
        codeThenNewPassword(activity, "9601110003");
        // Here the licence result is fed back with replies held, so the password request is still
        // pending when back is pressed; after release the activity stays on the code step and
        // starts no activity.
        confirmLicence(controller, true);
        activity.onBackPressed();
        releaseReplies();
        assertTrue(step(activity) instanceof LostPassFragment02);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
