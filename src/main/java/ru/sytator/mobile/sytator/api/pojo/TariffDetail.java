/*
 * Holds one tariff exactly as the constructor receives it, with no conversion or checks; id, name,
 * cost and DVR limit are the only values offered through getters.
 */
package ru.sytator.mobile.sytator.api.pojo;

/**
 * A tariff from dev_and_groups: id, name, cost per day (text, parsed as a number), archive depth in
 * days (tariffDvrLimit, text) and description.
 */
public class TariffDetail {

    /**
     * Public as well as returned by getTariffId, so callers can read or change it directly.
     */
    public String tariffId;
    private String tariffGroupId;
    private String tariffDateStart;
    private String tariffDateEnd;
    private String tariffName;
    private String tariffCost;
    /**
     * Stored as a number, unlike the text fields around it; no getter here returns it.
     */
    private int tariffArchDepth;
    private String tariffDvrLimit;
    private String tariffDescription;

    public TariffDetail(String tariffId, String tariffGroupId, String tariffDateStart, String tariffDateEnd,
                        String tariffName, String tariffCost, int tariffArchDepth, String tariffDvrLimit,
                        String tariffDescription) {
        this.tariffId = tariffId;
        this.tariffGroupId = tariffGroupId;
        this.tariffDateStart = tariffDateStart;
        this.tariffDateEnd = tariffDateEnd;
        this.tariffName = tariffName;
        this.tariffCost = tariffCost;
        this.tariffArchDepth = tariffArchDepth;
        this.tariffDvrLimit = tariffDvrLimit;
        this.tariffDescription = tariffDescription;
    }

    public String getTariffId() {
        return tariffId;
    }

    public String getTariffName() {
        return tariffName;
    }

    /**
     * Returned as unparsed text, so a caller that converts it must handle null or non-numeric
     * values itself.
     */
    public String getTariffCost() {
        return tariffCost;
    }

    public String getTariffDvrLimit() {
        return tariffDvrLimit;
    }
}
