// Stand-in for WifiUtils (com.thanosfisherman.wifiutils): why WifiUtils failed to join a network.
package com.thanosfisherman.wifiutils.wifiConnect;

public enum ConnectionErrorCode {
    /** No network with that SSID is in range. */
    DID_NOT_FIND_NETWORK_BY_SCANNING,
    /** The network refused the password. */
    AUTHENTICATION_ERROR_OCCURRED,
    /** Android 10+ joined and dropped the network at once. */
    ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION,
    /** Wi-Fi is unavailable or the join timed out. */
    COULD_NOT_CONNECT
}
