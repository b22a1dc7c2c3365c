package ru.sytator.mobile.sytator.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of get_auth_token: access and refresh token, token expiry (epoch seconds) and user id.
 * Passed between login screens as Parcelable "loginResponse" and stored (encrypted) as Gson JSON.
 */
public class LoginResponse implements Parcelable {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    // epoch seconds
    public long expire;

    public int uid;

    public LoginResponse() {
    }

    protected LoginResponse(Parcel in) {
        accessToken = in.readString();
        refreshToken = in.readString();
        expire = in.readLong();
        uid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeLong(expire);
        dest.writeInt(uid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };
}
