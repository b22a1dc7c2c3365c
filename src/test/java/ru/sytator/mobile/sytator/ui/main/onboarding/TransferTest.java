/*
 * Drives the closed-service transfer end to end under Robolectric against the inherited `server`,
 * checking both the screens and the server's per-account transfer state after each step. Each test
 * signs in through the static `signIn` helper, builds `MainActivity`, then uses `await` to wait
 * for sheets looked up by fragment tag. The transfer sheet shows one step fragment at a time in
 * `R.id.fragment_container`; `current` reads that fragment and `step` checks its exact class.
 * `holdReplies` on the server, together with the inherited `releaseReplies`, lets the last test
 * deliver an answer while the activity is stopped.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.ui.SplashActivity;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/** The service closed (today is past 2026-12-01): a signed-in user is led through the transfer. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppTest {

    /**
     * One phone per test, each registered with `PASSWORD`; `EMAIL` is the transfer address that
     * the first two tests type and later read back from the screens.
     */
    private static final String PHONE = "9160150101";
    private static final String OTHER_PHONE = "9160150102";
    private static final String THIRD_PHONE = "9160150104";
    private static final String PASSWORD = "secret123";
    private static final String EMAIL = "user@example.org";

    @Test
    public void closedMainScreenLeadsThroughTheTransferToCompleted() {
        // The account must exist on the server before `signIn`, which uses `PASSWORD`.
        server.addAccount(PHONE, PASSWORD);
        signIn(PHONE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The close sheet is not yet present when `setup()` returns, so the test waits for its tag
        // before reading it.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("TricolorCloseBottomSheet") != null);
        TricolorCloseBottomSheet close = sheet(main, "TricolorCloseBottomSheet");
        View sheet = close.requireView();
        // no tabs behind the sheet, and no way out of it but agreeing
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.close).getVisibility());
        assertTrue(!sheet.findViewById(R.id.btn_confirm).isEnabled());
        // the consent opens the transfer policy PDF from the assets; "more" opens the FAQ
        sheet.findViewById(R.id.consent_text).performClick();
        // `getNextStartedActivity` removes the recorded intent, so later checks only see
        // activities started after this click.
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content://ru.sytator.mobile.sytator.provider/cache/transfer/transfer_policy.pdf", pdf.getDataString());
        sheet.findViewById(R.id.more).performClick();
        // `next()` is an inherited helper that returns the next started activity as an instance.
        assertTrue(next() instanceof TransferFAQActivity);
        ((CheckBox) sheet.findViewById(R.id.checkbox_agree)).setChecked(true);
        // Ticking the checkbox enables `btn_confirm`, which was asserted disabled above. The click
        // moves the server to state 2 and replaces the close sheet with the transfer sheet.
        sheet.findViewById(R.id.btn_confirm).performClick();

        await(() -> main.getSupportFragmentManager().findFragmentByTag("TricolorTransferBottomSheet") != null);
        assertEquals(2, server.transferState(PHONE));
        TricolorTransferBottomSheet transfer = sheet(main, "TricolorTransferBottomSheet");

        // `step` compares exact classes, so a subclass in the container would also fail here.
        AddEmailFragment addEmail = step(transfer, AddEmailFragment.class);
        assertEquals(View.INVISIBLE, addEmail.requireView().findViewById(R.id.close).getVisibility());
        type(addEmail.requireView(), R.id.email_edit_text, EMAIL);
        addEmail.requireView().findViewById(R.id.btn_save).performClick();

        // The code step appears only after the server answers the e-mail save. By then the server
        // holds a code for `EMAIL`, which `lastEmailCode` returns.
        await(() -> current(transfer) instanceof EnterCodeFragment);
        assertEquals(3, server.transferState(PHONE));
        View code = current(transfer).requireView();
        type(code, R.id.code_edit_text, server.lastEmailCode(EMAIL));
        code.findViewById(R.id.btn_save).performClick();

        await(() -> current(transfer) instanceof SetPasswordFragment);
        // Both new-password fields get the same value; see `setPassword`.
        setPassword(transfer);

        // the password is accepted (5), the transfer runs (6) and the server reports it done (7)
        await(() -> current(transfer) instanceof TransferCompletedFragment);
        assertEquals(7, server.transferState(PHONE));
        // The completed step shows back the address entered on the first step.
        assertEquals(EMAIL, ((TextView) current(transfer).requireView().findViewById(R.id.email_for_user)).getText().toString());

        // "open the new account" signs out; signing in again shows that the account has moved
        current(transfer).requireView().findViewById(R.id.btn_open_new_account).performClick();
        // `advance` moves the clock. 600 ms is enough for the sign-out to start the splash screen,
        // and 2100 ms more for the splash to hand over to `LoginActivity`.
        advance(600);
        assertTrue(next() instanceof SplashActivity);
        advance(2100);
        LoginActivity login = (LoginActivity) next();
        // Password sign-in: `sign_in_btn` shows the phone field, the first
        // `login_enter_with_pass_btn` click shows the password field, and the second submits.
        // `idle` drains the main looper between these steps.
        login.findViewById(R.id.sign_in_btn).performClick();
        idle();
        type(login, R.id.login_phone_field, PHONE);
        login.findViewById(R.id.login_enter_with_pass_btn).performClick();
        idle();
        type(login, R.id.enter_pass_field, PASSWORD);
        login.findViewById(R.id.login_enter_with_pass_btn).performClick();
        await(() -> login.getSupportFragmentManager().findFragmentByTag("TransferCompletedBottomSheet") != null);
        View completed = sheet(login, "TransferCompletedBottomSheet").requireView();
        assertEquals(EMAIL, ((TextView) completed.findViewById(R.id.email_for_user)).getText().toString());
        // A moved account gets the completed sheet and stays signed out.
        assertTrue(!MobileRetrofitService.getInstance().isAuth());
    }

    @Test
    public void resumesAtTheServersStepRefusesAWrongCodeAndRetriesAFailedTransfer() {
        server.addAccount(OTHER_PHONE, PASSWORD);
        // The camera is marked offline so that the transfer fails on it; its devcode is then
        // looked for in the failure log.
        String devcode = server.addCamera(OTHER_PHONE, "CD7654321", "IPC-A22", "Дача", "1", true);
        server.setCameraOffline(devcode, true);
        signIn(OTHER_PHONE);
        // the e-mail was given on another start: the server is at step 3
        MobileRetrofitService.getInstance().setTransferState(new TransferStateRequest(2), new Ignore());
        // Each state change is awaited before the next request is sent, so the server sees state 2
        // before 3.
        await(() -> server.transferState(OTHER_PHONE) == 2);
        MobileRetrofitService.getInstance().setTransferState(new TransferStateRequest(3, EMAIL), new Ignore());
        await(() -> server.transferState(OTHER_PHONE) == 3);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.getSupportFragmentManager().findFragmentByTag("TricolorTransferBottomSheet") != null);
        TricolorTransferBottomSheet transfer = sheet(main, "TricolorTransferBottomSheet");
        View code = step(transfer, EnterCodeFragment.class).requireView();
        String right = server.lastEmailCode(EMAIL);
        // Any code other than the mailed one: `111111` if the mailed code is `000000`, otherwise
        // `000000`.
        type(code, R.id.code_edit_text, right.equals("000000") ? "111111" : "000000");
        code.findViewById(R.id.btn_save).performClick();
        await(() -> code.findViewById(R.id.error_field).getVisibility() == View.VISIBLE);
        assertEquals("Неверный код из письма", ((TextView) code.findViewById(R.id.error_field)).getText().toString());
        // A wrong code leaves the server at state 3 and the sheet on the code step.
        assertEquals(3, server.transferState(OTHER_PHONE));

        type(code, R.id.code_edit_text, right);
        code.findViewById(R.id.btn_save).performClick();
        await(() -> current(transfer) instanceof SetPasswordFragment);
        setPassword(transfer);

        // the offline camera can't be moved: failed (8), with the server's log
        await(() -> current(transfer) instanceof TransferFailedFragment);
        assertEquals(8, server.transferState(OTHER_PHONE));
        View failed = current(transfer).requireView();
        // The failed step has no close button, like the earlier steps.
        assertEquals(View.INVISIBLE, failed.findViewById(R.id.close).getVisibility());
        String log = ((TextView) failed.findViewById(R.id.error_log_content)).getText().toString();
        assertTrue(log, log.contains(devcode) && log.contains("Камера не в сети"));

        // The camera is put back online before the retry, so the second attempt reaches state 7.
        server.setCameraOffline(devcode, false);
        failed.findViewById(R.id.btn_retry).performClick();
        await(() -> current(transfer) instanceof TransferCompletedFragment);
        assertEquals(7, server.transferState(OTHER_PHONE));
    }

    @Test
    public void theSheetsStayUsableWhenTheScreenIsRebuiltOrHidden() {
        server.addAccount(THIRD_PHONE, PASSWORD);
        signIn(THIRD_PHONE);
        // the consent sheet, rebuilt by a rotation, still closes on agreeing
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> rotated.get().getSupportFragmentManager().findFragmentByTag("TricolorCloseBottomSheet") != null);
        // `recreate` rebuilds the activity as a rotation would. The sheet is fetched again from
        // the new activity, because the earlier views belong to the destroyed instance.
        rotated.recreate();
        idle();
        View consent = sheet(rotated.get(), "TricolorCloseBottomSheet").requireView();
        ((CheckBox) consent.findViewById(R.id.checkbox_agree)).setChecked(true);
        consent.findViewById(R.id.btn_confirm).performClick();
        idle();
        // Agreeing on the restored sheet dismisses it.
        assertNull(rotated.get().getSupportFragmentManager().findFragmentByTag("TricolorCloseBottomSheet"));

        // the e-mail's answer comes while the app is in the background: the code step is there on return
        MobileRetrofitService.getInstance().setTransferState(new TransferStateRequest(2), new Ignore());
        // With the server already at state 2, the new `MainActivity` skips the consent sheet and
        // opens the transfer sheet on the e-mail step.
        await(() -> server.transferState(THIRD_PHONE) == 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> controller.get().getSupportFragmentManager().findFragmentByTag("TricolorTransferBottomSheet") != null);
        TricolorTransferBottomSheet transfer = sheet(controller.get(), "TricolorTransferBottomSheet");
        View addEmail = step(transfer, AddEmailFragment.class).requireView();
        type(addEmail, R.id.email_edit_text, "third@example.org");
        // From here the server holds requests, so the e-mail reply cannot arrive before the
        // activity is stopped.
        server.holdReplies();
        addEmail.findViewById(R.id.btn_save).performClick();
        controller.pause().stop();
        // The held reply is let through while the activity is stopped.
        releaseReplies();
        controller.start().resume();
        idle();
        // No `await` here: after resume and one `idle`, the code step must already be showing.
        assertTrue(current(transfer) instanceof EnterCodeFragment);
    }

    /** As LoginFragmentEnterPassword signs in (the PIN and licence screens are other jobs). */
    private static void signIn(String phone) {
        // Every account in this file uses `PASSWORD`. Clearing the welcome-onboarding flag keeps
        // that screen from being shown ahead of the main screen.
        signIn(phone, PASSWORD);
        PreferencesController.getInstance().setReadyToShowWelcomeOnboarding(false);
    }

    /**
     * Types the same password twice and saves. The caller must already have awaited
     * `SetPasswordFragment` as the current step.
     */
    private static void setPassword(DialogFragment transfer) {
        View password = current(transfer).requireView();
        type(password, R.id.password, "New_pass1");
        type(password, R.id.repeat_password, "New_pass1");
        password.findViewById(R.id.btn_save).performClick();
    }

    /**
     * Accepts either an `Activity` (login screens) or a `View` (sheet steps) as the root. Any
     * other type fails the `View` cast, and a non-`EditText` id fails the second cast.
     */
    private static void type(Object root, int id, String text) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        ((EditText) view).setText(text);
    }

    /**
     * Unchecked cast to the type the caller expects. Returns null when no fragment has the tag,
     * and a wrong type only fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T sheet(FragmentActivity activity, String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The step fragment now shown inside the sheet's child container, or null if there is none.
     */
    private static Fragment current(DialogFragment sheet) {
        return sheet.getChildFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Fails the test unless the current step exists and is exactly of `type`, then returns it
     * typed.
     */
    private static <T extends Fragment> T step(DialogFragment sheet, Class<T> type) {
        Fragment f = current(sheet);
        assertNotNull(f);
        assertEquals(type, f.getClass());
        return type.cast(f);
    }

    /**
     * Discards the answer; the tests learn the request arrived by polling `server.transferState`
     * instead.
     */
    private static class Ignore implements MobileRetrofitService.OnMobileRestHandler.OnTransferStateCallback {
        @Override public void onSuccess(TransferStateResponse response, String httpCode) { }
        @Override public void onError(String error) { }
    }
}
