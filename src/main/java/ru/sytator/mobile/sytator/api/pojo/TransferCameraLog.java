package ru.sytator.mobile.sytator.api.pojo;

/**
 * One camera in the "logs" list of a transfer state: transferStatus 1 means moved, anything else
 * failed (with error); transferDate is ISO-8601 with an offset.
 */
public class TransferCameraLog {

    private int transferStatus;
    private String name;
    private String transferDate;
    private String devcode;
    private String error;

    public int getTransferStatus() {
        return transferStatus;
    }

    public String getName() {
        return name;
    }

    public String getTransferDate() {
        return transferDate;
    }

    public String getDevcode() {
        return devcode;
    }

    public String getError() {
        return error;
    }
}
