/*
 * Tests the auto-pay offer that appears when the server sets an instalment to "bind_card". It
 * covers the next payment date and sum, the once-a-day rule, the terms link, and card binding
 * through the bank page. openWithOffer signs in, sets the instalment, opens the camera and returns
 * the sheet that is showing. connectThroughBank ticks the agreement, starts binding and runs the
 * bank round trip. Each binding test then advances the clock until a success or an error dialog
 * appears.
 */
package ru.sytator.mobile.sytator.utils.installments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.addcamera.PolicyCardBindingActivity;

/** A camera whose instalment says "bind_card" offers auto-pay, at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class AutoPayInstallmentSheetTest extends InstallmentsTest {

    private AutoPayInstallmentSheet openWithOffer() {
        addCameraAndSignIn("2", true);
        // Sum "300" due in 5 days; the test below expects today's date plus 5 × 86 400 000 ms,
        // which is 432 000 000 ms.
        server.setInstallment(devcode, "bind_card", "300", 5);
        openCamera();
        AutoPayInstallmentSheet offer = sheet(camera, AutoPayInstallmentSheet.class);
        assertNotNull("auto-pay sheet", offer);
        return offer;
    }

    @Test
    public void offerShowsNextPaymentAndOpensOnceADay() {
        AutoPayInstallmentSheet offer = openWithOffer();
        // The expected date is formatted as dd.MM.yyyy at assert time, in the default locale.
        String in5Days = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 5 * 86_400_000L));
        assertEquals(in5Days, ((TextView) offer.requireView().findViewById(R.id.tv_payment_date)).getText().toString());
        assertEquals("300", ((TextView) offer.requireView().findViewById(R.id.tv_payment_sum)).getText().toString());
        // Connect is disabled until the agreement box is ticked, which connectThroughBank does
        // first.
        assertFalse(offer.requireView().findViewById(R.id.btn_connect_auto_payment).isEnabled());
        click(offer, R.id.btn_not_now);
        assertNull(sheet(camera, AutoPayInstallmentSheet.class));

        // The same camera opened again the same day: no offer.
        controller.pause().stop().destroy();
        openCamera();
        assertNull(sheet(camera, AutoPayInstallmentSheet.class));
    }

    @Test
    public void termsLinkOpensTheOffer() {
        AutoPayInstallmentSheet offer = openWithOffer();
        TextView terms = offer.requireView().findViewById(R.id.tv_confirm_auto_payment_agreement);
        // The terms text must hold exactly one ClickableSpan; calling its onClick does what a tap
        // on the link would.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(terms);
        idle();
        Intent policy = shadowOf(camera).getNextStartedActivity();
        assertEquals(PolicyCardBindingActivity.class.getName(), policy.getComponent().getClassName());
        // The started intent is replayed into a real PolicyCardBindingActivity to check its title
        // and the page it loads.
        PolicyCardBindingActivity page = Robolectric.buildActivity(PolicyCardBindingActivity.class, policy).setup().get();
        assertEquals(page.getString(R.string.conditions_text), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        String offerUrl = shadowOf((WebView) page.findViewById(R.id.wv_policy_card_binding)).getLastLoadedUrl();
        assertTrue(offerUrl, offerUrl.endsWith("autopayment_offer.php"));
    }

    private void connectThroughBank(boolean bankConfirms) throws Exception {
        AutoPayInstallmentSheet offer = openWithOffer();
        click(offer, R.id.checkbox_agree);
        click(offer, R.id.btn_connect_auto_payment);
        await(() -> shadowOf(camera).peekNextStartedActivity() != null);
        // As in the trial flow, confirmation must come before the back link is followed.
        if (bankConfirms) server.markCardBound();
        bankPageAndBack("bind_card");
    }

    @Test
    public void unconfirmedBindingFailsAfterTheLastPoll() throws Exception {
        connectThroughBank(false);
        await(() -> {
            // Each loop moves the clock 2 s, so the camera screen's repeated checks run out and
            // the failure dialog appears.
            advance(2000);
            return "Не удалось привязать карту".equals(lastDialogText(R.id.tv_error_message));
        });
        assertEquals("Не удалось привязать карту", lastDialogText(R.id.tv_error_message));
    }

    @Test
    public void confirmedBindingIsReported() throws Exception {
        connectThroughBank(true);
        await(() -> {
            // Steps of 0.5 s; the success dialog appears on the check that finds the card bound.
            advance(500);
            return "Карта успешно привязана".equals(lastDialogText(R.id.tv_success_message));
        });
        assertEquals("Карта успешно привязана", lastDialogText(R.id.tv_success_message));
    }
}
