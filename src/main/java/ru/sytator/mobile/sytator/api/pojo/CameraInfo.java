package ru.sytator.mobile.sytator.api.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * A camera of the user, as dev_and_groups lists it (JSON names are the field names). Passed between
 * screens as Parcelable "camera_info".
 *
 * url is the camera's own HTTP config interface (CameraControlAPI base); its user info, when
 * present (http://login:pass@host/...), gives the camera's credentials (getCameraData). url2 is the
 * SD stream, empty when the camera has none. storageDomain is the archive host (mp4 / hls).
 */
public class CameraInfo implements Parcelable {

    private String devcode;
    public String name;
    private String url;
    private String url2;
    private String posterURL;
    private boolean posterCustom;
    private boolean cameraOffline;
    private boolean tariffActive;
    private boolean discountTariff;
    private String tariffId;
    // archive depth of the tariff, days
    private int tariffArchDepth;
    // archive depth, minutes (text)
    private String dvrLimit;
    // "1" - full-time recording tariff
    private String streamType;
    private String addedTime;
    private String storageDomain;
    // "0" - street (bullet) camera without a speaker, otherwise an indoor camera
    private String radio;
    private String serial;
    private String model;
    // time zone id of the camera, null for the user's zone
    private String timezone;
    private Installment installment;

    public CameraInfo() {
    }

    /**
     * Credentials of the camera's HTTP interface, taken from the user info of its url.
     */
    public static class CameraUrlData {
        public String login;
        public String pass;

        public CameraUrlData(String login, String pass) {
            this.login = login;
            this.pass = pass;
        }
    }

    public String getDevcode() {
        return devcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl2() {
        return url2;
    }

    public String getPosterURL() {
        return posterURL;
    }

    public boolean isPosterCustom() {
        return posterCustom;
    }

    public boolean isCameraOffline() {
        return cameraOffline;
    }

    public boolean isTariffActive() {
        return tariffActive;
    }

    public boolean isDiscountTariff() {
        return discountTariff;
    }

    public String getTariffId() {
        return tariffId;
    }

    public int getTariffArchDepth() {
        return tariffArchDepth;
    }

    public String getDvrLimit() {
        return dvrLimit;
    }

    public String getStreamType() {
        return streamType;
    }

    public String getAddedTime() {
        return addedTime;
    }

    public String getStorageDomain() {
        return storageDomain;
    }

    public String getRadio() {
        return radio;
    }

    /**
     * Indoor cameras have a speaker, so two-way audio is offered; street cameras (radio "0") not.
     */
    public boolean isRadioEnabled() {
        return radio != null && !radio.equals("0");
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    public String getTimezone() {
        return timezone;
    }

    public Installment getInstallment() {
        return installment;
    }

    public void setInstallment(Installment installment) {
        this.installment = installment;
    }

    /**
     * Login and password from the url's user info; both null when the url carries none.
     */
    public CameraUrlData getCameraData() {
        String login = null;
        String pass = null;
        if (url != null) {
            try {
                String userInfo = new URI(url).getRawUserInfo();
                if (userInfo != null) {
                    int colon = userInfo.indexOf(':');
                    login = URLDecoder.decode(colon >= 0 ? userInfo.substring(0, colon) : userInfo, "UTF-8");
                    pass = colon >= 0 ? URLDecoder.decode(userInfo.substring(colon + 1), "UTF-8") : "";
                }
            } catch (URISyntaxException | java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                login = null;
                pass = null;
            }
        }
        return new CameraUrlData(login, pass);
    }

    protected CameraInfo(Parcel in) {
        devcode = in.readString();
        name = in.readString();
        url = in.readString();
        url2 = in.readString();
        posterURL = in.readString();
        posterCustom = in.readByte() != 0;
        cameraOffline = in.readByte() != 0;
        tariffActive = in.readByte() != 0;
        discountTariff = in.readByte() != 0;
        tariffId = in.readString();
        tariffArchDepth = in.readInt();
        dvrLimit = in.readString();
        streamType = in.readString();
        addedTime = in.readString();
        storageDomain = in.readString();
        radio = in.readString();
        serial = in.readString();
        model = in.readString();
        timezone = in.readString();
        if (in.readByte() != 0) {
            installment = new Installment(in.readString(), in.readString(), in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(devcode);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(url2);
        dest.writeString(posterURL);
        dest.writeByte((byte) (posterCustom ? 1 : 0));
        dest.writeByte((byte) (cameraOffline ? 1 : 0));
        dest.writeByte((byte) (tariffActive ? 1 : 0));
        dest.writeByte((byte) (discountTariff ? 1 : 0));
        dest.writeString(tariffId);
        dest.writeInt(tariffArchDepth);
        dest.writeString(dvrLimit);
        dest.writeString(streamType);
        dest.writeString(addedTime);
        dest.writeString(storageDomain);
        dest.writeString(radio);
        dest.writeString(serial);
        dest.writeString(model);
        dest.writeString(timezone);
        if (installment != null) {
            dest.writeByte((byte) 1);
            dest.writeString(installment.getActivity());
            dest.writeString(installment.getDate());
            dest.writeString(installment.getSum());
            dest.writeString(installment.getDelay());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };
}
