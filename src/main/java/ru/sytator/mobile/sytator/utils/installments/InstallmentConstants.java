/*
 * Holds integer and string constants for the installment code; nothing in this class reads them.
 */
package ru.sytator.mobile.sytator.utils.installments;

public class InstallmentConstants {
    public static final int START_INSTALLMENTS_DELAY = 1000;
    public static final int CAMERA_ALREADY_ADDED_INSTALLMENTS = 10101;
    public static final int SBER_INTERFACE_RESULT = 12345;

    public static final String URL_TRICOLOR_AUTO_PAYMENT_OFFER = "lib/tricolor_autopayment_offer.php";
    public static final String LAST_SHOW_AUTO_PAY_POPUP = "last_show_auto_pay_popup";

    public static final int AWAIT_REPEATING_NUMBER = 18;
    public static final int AWAIT_REPEATING_PAUSE = 10000;
    /**
     * Equals the four trailing characters that BankCardsAdapter.getCardLastNumbers takes, though
     * that method uses its own literal 4.
     */
    public static final int N_LAST_CARD_NUMBERS = 4;
}
