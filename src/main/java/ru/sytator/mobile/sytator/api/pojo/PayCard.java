package ru.sytator.mobile.sytator.api.pojo;

/**
 * A bound bank card: masked number, bank binding id, and whether it is the auto-payment card.
 */
public class PayCard {

    public String maskedPAN;
    public boolean autoPayment;
    public String bindingId;
}
