/*
 * Exercises the instalment debt flow on the camera screen, using `InstallmentsTest`'s helpers
 * (`addCameraAndSignIn`, `openCamera`, `sheet`, `click`, `lastDialogText`, `bankPageAndBack`) and
 * its `camera`, `controller` and `devcode` fields. `debtSheetToCardList` sets a `pay_debt`
 * instalment and walks from the debt sheet through the agreement and Pay to the card list;
 * `bindCardFromCardList` adds a card through the bank page. The server confirms a binding or a
 * payment only when a test calls `markCardBound` or `markDebtPaid`. So the tests advance the clock
 * in steps and poll sheets or dialog texts until the app reacts.
 */
package ru.sytator.mobile.sytator.utils.installments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CardAddResponse;

/** A camera whose instalment says "pay_debt" opens on the debt sheet. */
@RunWith(RobolectricTestRunner.class)
public class PayDebtInstallmentSheetTest extends InstallmentsTest {

    /** Debt sheet -> agreement -> Pay -> the card list sheet, with cards bound before (card_add). */
    private CardListInstallmentSheet debtSheetToCardList(int savedCards) {
        // Signs in to an account that owns one camera.
        addCameraAndSignIn("1", true);
        // Each saved card is a `card_add` request, awaited through the one-element array its
        // callback sets. `markCardBound` then confirms the newest open order.
        for (int i = 0; i < savedCards; i++) {
            boolean[] added = new boolean[1];
            MobileRetrofitService.getInstance().cardAdd(new MobileRetrofitService.OnMobileRestHandler.OnCardAddCallback() {
                @Override public void onCallback(CardAddResponse response) { added[0] = true; }
                @Override public void onError(String error) { }
            });
            await(() -> added[0]);
            server.markCardBound();
        }
        // A sum of 450 and 3 days of delay, both read back from the debt sheet below.
        server.setInstallment(devcode, "pay_debt", "450", 3);
        openCamera();

        PayDebtInstallmentSheet debt = sheet(camera, PayDebtInstallmentSheet.class);
        assertNotNull("debt sheet", debt);
        assertEquals("3", ((TextView) debt.requireView().findViewById(R.id.tv_expiration_days)).getText().toString());
        assertEquals("450", ((TextView) debt.requireView().findViewById(R.id.tv_payment_sum)).getText().toString());
        View pay = debt.requireView().findViewById(R.id.btn_pay);
        // Pay stays disabled until the agreement is ticked.
        assertFalse(pay.isEnabled());
        click(debt, R.id.checkbox_agree);
        assertTrue(pay.isEnabled());
        click(debt, R.id.btn_pay);
        CardListInstallmentSheet cards = sheet(camera, CardListInstallmentSheet.class);
        assertNotNull("card list", cards);
        return cards;
    }

    private static RecyclerView rows(CardListInstallmentSheet cards) {
        RecyclerView rv = cards.requireView().findViewById(R.id.bank_cards_rv);
        // A `RecyclerView` creates its row views only after measure and layout. Laying it out at
        // 1000×1000 makes `getChildCount` match the adapter's rows, as long as they fit.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    /** "Add new card" -> bank page confirmed -> back: the camera screen waits for the new card. */
    private CardListInstallmentSheet bindCardFromCardList(CardListInstallmentSheet cards) throws Exception {
        // The row count before adding, to check for exactly one more afterwards.
        int before = rows(cards).getChildCount();
        click(cards, R.id.btn_add_new_bank_card);
        // Waiting for the bank page to start ensures that `card_add` has opened an order.
        // Otherwise `markCardBound` would throw for lack of one.
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);
        server.markCardBound();
        bankPageAndBack("pay_debt");
        // Each round advances 500 ms until the success dialog shows.
        await(() -> {
            advance(500);
            return "Карта успешно привязана".equals(lastDialogText(R.id.tv_success_message));
        });
        assertEquals("Карта успешно привязана", lastDialogText(R.id.tv_success_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // The card list is looked up again rather than reusing `cards`.
        CardListInstallmentSheet fresh = sheet(camera, CardListInstallmentSheet.class);
        assertEquals(before + 1, rows(fresh).getChildCount());
        // The newly bound card is listed first.
        assertTrue(((TextView) rows(fresh).getChildAt(0).findViewById(R.id.tv_card_name)).getText().toString().startsWith("Карта *"));
        return fresh;
    }

    @Test
    public void restoredScreenOffersTheDebtSheetAgain() {
        addCameraAndSignIn("1", true);
        server.setInstallment(devcode, "pay_debt", "450", 3);
        openCamera();
        assertNotNull(sheet(camera, PayDebtInstallmentSheet.class));
        // `recreate` rebuilds the camera screen, so `camera` is reassigned to the new instance.
        controller.recreate();
        camera = controller.get();
        await(() -> sheet(camera, PayDebtInstallmentSheet.class) != null);
        PayDebtInstallmentSheet debt = sheet(camera, PayDebtInstallmentSheet.class);
        click(debt, R.id.checkbox_agree);
        click(debt, R.id.btn_pay);
        assertNotNull(sheet(camera, CardListInstallmentSheet.class));
    }

    @Test
    public void debtWithoutCardStaysUnpaid() {
        // No card was bound, so the list is empty and Pay can only produce the error dialog.
        CardListInstallmentSheet cards = debtSheetToCardList(0);
        assertEquals(0, rows(cards).getChildCount());
        click(cards, R.id.btn_pay);
        await(() -> lastDialogText(R.id.tv_error_message) != null);
        assertEquals("Нет привязанной карты для оплаты", lastDialogText(R.id.tv_error_message));
    }

    @Test
    public void boundCardPaysTheDebtOnceTheBankConfirms() throws Exception {
        CardListInstallmentSheet cards = bindCardFromCardList(debtSheetToCardList(0));
        rows(cards).getChildAt(0).performClick();   // card_set_active {"autoPayment": true}
        View progress = cards.requireView().findViewById(R.id.progressBankCardList);
        // The progress bar turning `GONE` marks the end of the refresh.
        await(() -> progress.getVisibility() == View.GONE);
        click(cards, R.id.btn_pay);

        // The first poll (1 s after card_pay_debt) finds the debt still there: the sheet again.
        await(() -> {
            advance(500);
            return sheet(camera, PayDebtInstallmentSheet.class) != null;
        });
        assertNotNull(sheet(camera, PayDebtInstallmentSheet.class));
        assertFalse(camera.isFinishing());

        // Only now is the debt cleared on the server, so a later poll reports success.
        server.markDebtPaid(devcode);
        await(() -> {
            advance(500);
            return "Оплата прошла успешно".equals(lastDialogText(R.id.tv_success_message));
        });
        assertEquals("Оплата прошла успешно", lastDialogText(R.id.tv_success_message));
        // Success leaves the camera screen open.
        assertFalse(camera.isFinishing());
    }

    @Test
    public void cardBoundAfterTappingASavedCardIsReported() throws Exception {
        CardListInstallmentSheet cards = debtSheetToCardList(2);
        assertEquals(2, rows(cards).getChildCount());
        rows(cards).getChildAt(1).performClick();   // becomes the auto-pay card; the sheet refreshes
        View progress = cards.requireView().findViewById(R.id.progressBankCardList);
        await(() -> progress.getVisibility() == View.GONE);
        // Adding a card still works after the list has refreshed from choosing a saved card.
        bindCardFromCardList(cards);
    }

    @Test
    public void unconfirmedPaymentGivesUpAfter18Polls() throws Exception {
        // The bank never confirms here. Each round advances 2 s until the camera screen finishes,
        // with the payment error showing.
        CardListInstallmentSheet cards = bindCardFromCardList(debtSheetToCardList(0));
        click(cards, R.id.btn_pay);
        await(() -> {
            advance(2000);
            return camera.isFinishing();
        });
        assertTrue(camera.isFinishing());
        assertEquals("Не удалось оплатить картой", lastDialogText(R.id.tv_error_message));
    }

    @Test
    public void removedCardIsGoneFromTheList() throws Exception {
        CardListInstallmentSheet cards = bindCardFromCardList(debtSheetToCardList(0));
        // A long press asks for confirmation, and the dialog title names the card.
        rows(cards).getChildAt(0).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.you_want_delete_card_title)).getText().toString().startsWith("Удалить карту "));
        confirm.findViewById(R.id.delete_btn).performClick();
        // The deletion goes through the server, and the list empties once it answers.
        await(() -> rows(cards).getChildCount() == 0);
        assertEquals(0, rows(cards).getChildCount());

        // With the only card gone, Pay reports that no card is bound.
        click(cards, R.id.btn_pay);
        await(() -> "Нет привязанной карты для оплаты".equals(lastDialogText(R.id.tv_error_message)));
        assertEquals("Нет привязанной карты для оплаты", lastDialogText(R.id.tv_error_message));
    }
}
