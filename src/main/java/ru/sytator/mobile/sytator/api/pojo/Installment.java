package ru.sytator.mobile.sytator.api.pojo;

/**
 * Installment state of a camera (from CameraInfo and poll_installment): activity "pay_debt" or
 * "bind_card", next payment date (epoch milliseconds as text), sum and days of delay.
 */
public class Installment {

    private String activity;
    private String date;
    private String sum;
    private String delay;

    public Installment() {
    }

    public Installment(String activity, String date, String sum, String delay) {
        this.activity = activity;
        this.date = date;
        this.sum = sum;
        this.delay = delay;
    }

    public String getActivity() {
        return activity;
    }

    public String getDate() {
        return date;
    }

    public String getSum() {
        return sum;
    }

    public String getDelay() {
        return delay;
    }
}
