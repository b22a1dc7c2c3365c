/*
 * Request body that Gson serializes for a transfer state change. Each constructor sets the state
 * plus a different subset of the other fields, and fields left unset stay null, which Gson omits
 * by default.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

public class TransferStateRequest {

    @SerializedName("state")
    private int state;
    @SerializedName("email")
    private String email;
    @SerializedName("email-code")
    private String emailCode;
    @SerializedName("password")
    private String password;


    public TransferStateRequest(int state) {
        this.state = state;
    }

    public TransferStateRequest(int state, String email) {
        this.state = state;
        this.email = email;
    }

    public TransferStateRequest(int state, String email, String emailCode) {
        this.state = state;
        this.email = email;
        this.emailCode = emailCode;
    }

    /**
     * The boolean only separates this overload from the (int, String) one. Its value is ignored,
     * and only the password is set.
     */
    public TransferStateRequest(int state, String password, boolean t) {
        this.state = state;
        this.password = password;
    }
}
