// Stand-in for Huawei HMS push (com.huawei.hms.aaid, not served): the HMS push token. HMS Core is
// a device service: by default this device has none, so getToken fails with the checked
// ApiException, as it does on a phone without HMS; the caller (LoginActivity.getHuaweiToken)
// catches it. A test may set the token HMS Core hands out (a Huawei phone).
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    /** Status code (this stand-in's own value) reported when HMS Core is missing on the device. */
    public static final int HMS_CORE_NOT_INSTALLED = 1;

    /** Test hook: the push token this device's HMS Core gives the app; null (default): no HMS Core. */
    public static volatile String deviceToken = null;

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** Blocks on a real device; fails at once here. */
    public String getToken(String appId, String scope) throws ApiException {
        String token = deviceToken;
        if (token != null) return token;
        throw new ApiException(HMS_CORE_NOT_INSTALLED, "HMS Core is not available on this device");
    }
}
