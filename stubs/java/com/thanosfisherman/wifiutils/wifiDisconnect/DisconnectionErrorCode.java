// Stand-in for WifiUtils (com.thanosfisherman.wifiutils): why WifiUtils failed to leave a network.
package com.thanosfisherman.wifiutils.wifiDisconnect;

public enum DisconnectionErrorCode {
    /** The phone is on no Wi-Fi network, or Android refused to drop it. */
    COULD_NOT_DISCONNECT
}
