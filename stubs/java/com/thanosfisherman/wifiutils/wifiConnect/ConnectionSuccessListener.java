// Stand-in for WifiUtils (com.thanosfisherman.wifiutils): result of WifiUtils.connectWith(..).start().
package com.thanosfisherman.wifiutils.wifiConnect;

import androidx.annotation.NonNull;

public interface ConnectionSuccessListener {
    void success();

    void failed(@NonNull ConnectionErrorCode errorCode);
}
