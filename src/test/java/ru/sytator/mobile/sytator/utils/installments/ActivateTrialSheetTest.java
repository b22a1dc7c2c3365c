/*
 * Drives the trial flow on a camera flagged for a trial: the trial sheet, the 1-ruble step, the
 * bank page and then the card list in trial mode. In one test the card stays unconfirmed, and the
 * test expects an error, the trial flag still set and a return to MainActivity. In the other the
 * server confirms the card and marks the trial, the card is selected, and the test expects
 * FakeCameraTariffActivity with the flag cleared. Both tests start with toCardListThroughBank,
 * which signs in, opens the camera and fills in camera and devcode.
 */
package ru.sytator.mobile.sytator.utils.installments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.PayCard;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.web.FakeCameraTariffActivity;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/** A camera flagged for a trial by the add-camera flow opens on the trial sheet. */
@RunWith(RobolectricTestRunner.class)
public class ActivateTrialSheetTest extends InstallmentsTest {

    /** Trial sheet -> 1-ruble screen -> bank page -> card list; connect_trial while unpaid. */
    private ActivateTrialSheet toCardListThroughBank(boolean bankConfirms) throws Exception {
        // Tariff id "0", not active.
        addCameraAndSignIn("0", false);
        // The flag is set before openCamera so the camera screen sees it as it opens.
        PreferencesController.getInstance().setActivateTrial(devcode);
        openCamera();

        ActivateTrialSheet trial = sheet(camera, ActivateTrialSheet.class);
        assertNotNull("trial sheet", trial);
        click(trial, R.id.btn_connect_free);
        assertEquals(View.VISIBLE, trial.requireView().findViewById(R.id.one_rubel_next_btn).getVisibility());
        trial.requireView().findViewById(R.id.one_rubel_next_btn).performClick();
        // peek leaves the started bank intent queued, so bankPageAndBack can take it.
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);

        // The server confirms the card before the page's back link is followed, so the camera
        // screen's check on return already sees it.
        if (bankConfirms) server.markCardBound();
        bankPageAndBack("trial_pay");
        CardListInstallmentSheet cards = sheet(camera, CardListInstallmentSheet.class);
        assertNotNull("card list in trial mode", cards);
        return trial;
    }

    @Test
    public void unpaidTrialIsNotConnected() throws Exception {
        toCardListThroughBank(false);
        CardListInstallmentSheet cards = sheet(camera, CardListInstallmentSheet.class);
        // With no confirmed card, the trial card list has no rows.
        assertEquals(0, ((RecyclerView) cards.requireView().findViewById(R.id.bank_cards_rv)).getAdapter().getItemCount());
        click(cards, R.id.btn_pay);
        await(() -> lastDialogText(R.id.tv_error_message) != null);
        assertEquals("Привяжите банковскую карту, чтобы подключить пробный период", lastDialogText(R.id.tv_error_message));
        // The trial flag stays set after the failed attempt.
        assertTrue(PreferencesController.getInstance().needActivateTrial(devcode));

        // OK on the error leaves the camera for the main screen; no tariff page.
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        error.findViewById(R.id.ok_btn).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so each started screen is checked
        // once.
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void confirmedCardAndCheckPaymentConnectTheTrial() throws Exception {
        ActivateTrialSheet trial = toCardListThroughBank(true);
        // Marks the trial connected on the server; the final Pay step is expected to find it.
        server.markTrialConnected(devcode);
        // The list shown on return was loaded before the bank confirmed; Back reloads it.
        click(sheet(camera, CardListInstallmentSheet.class), R.id.btn_back);
        // currentUserPayCards is private, so it is read by reflection; a non-empty list means the
        // reload after Back has finished.
        await(() -> !loadedCards(trial).isEmpty());
        click(trial, R.id.btn_connect_free);
        CardListInstallmentSheet cards = sheet(camera, CardListInstallmentSheet.class);
        RecyclerView rv = cards.requireView().findViewById(R.id.bank_cards_rv);
        // A RecyclerView creates its rows only on layout; measuring and laying it out at 1000×1000
        // lets getChildCount count the bound card.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertEquals(1, rv.getChildCount());
        rv.getChildAt(0).performClick();   // card_set_active {"trial": true}
        View progress = cards.requireView().findViewById(R.id.progressBankCardList);
        // The progress bar turning GONE marks the end of the card_set_active request started by
        // the tap.
        await(() -> progress.getVisibility() == View.GONE);

        click(cards, R.id.btn_pay);
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent tariff = shadowOf(camera).getNextStartedActivity();
        assertEquals(FakeCameraTariffActivity.class.getName(), tariff.getComponent().getClassName());
        // After the trial connects, the flag is cleared and the trial sheet is no longer showing.
        assertFalse(PreferencesController.getInstance().needActivateTrial(devcode));
        assertNull(sheet(camera, ActivateTrialSheet.class));
    }

    @SuppressWarnings("unchecked")
    private static List<PayCard> loadedCards(ActivateTrialSheet trial) {
        try {
            // The name must match the sheet's field; a rename throws NoSuchFieldException, which
            // is turned into an AssertionError so the test fails rather than errors.
            Field f = ActivateTrialSheet.class.getDeclaredField("currentUserPayCards");
            f.setAccessible(true);
            return (List<PayCard>) f.get(trial);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
