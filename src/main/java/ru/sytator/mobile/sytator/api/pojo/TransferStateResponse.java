/*
 * Reply to a transfer state request that Gson deserializes and that is read only through getters.
 * A key absent from the JSON leaves its field at the default, so closed and state read 0 and
 * email, error and logs read null.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransferStateResponse {


    @SerializedName("closed")
    private int closed;
    @SerializedName("state")
    private int state;
    @SerializedName("email")
    private String email;
    @SerializedName("error")
    private String error;

    @SerializedName("logs")
    private List<TransferCameraLog> logs;

    public int getClosed() {
        return closed;
    }

    public int getState() {
        return state;
    }

    public String getEmail() {
        return email;
    }

    public String getError() {
        return error;
    }

    public List<TransferCameraLog> getLogs() {
        return logs;
    }
}
