// Stand-in for WifiUtils (com.thanosfisherman.wifiutils, joins and leaves Wi-Fi networks through
// the phone's Wi-Fi radio). The radio is a device: this plain stand-in keeps the networks in range
// and the joined network in static fields a test sets, and reports results on the main thread.
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Test hooks: {@link #setNetworkInRange}, {@link #clearNetworks}, {@link #setConnectedSsid},
 * {@link #getConnectedSsid}, {@link #setConnectionFailure}.
 * <p>
 * connectWith(ssid, pass)...start() joins a network in range whose password matches; otherwise it
 * fails with DID_NOT_FIND_NETWORK_BY_SCANNING or AUTHENTICATION_ERROR_OCCURRED. A failure set with
 * setConnectionFailure is reported for every join until it is cleared with null.
 */
public final class WifiUtils {
    private static final Map<String, String> networksInRange = new HashMap<>();
    private static String connectedSsid;
    private static ConnectionErrorCode connectionFailure;

    private String ssid;
    private String password;
    private ConnectionSuccessListener connectionListener;

    private WifiUtils() {
    }

    // ---- test hooks ----

    /** A network the phone can see; password null for an open network. */
    public static synchronized void setNetworkInRange(@NonNull String ssid, @Nullable String password) {
        networksInRange.put(ssid, password);
    }

    /** No networks in range and none joined; no forced failure. */
    public static synchronized void clearNetworks() {
        networksInRange.clear();
        connectedSsid = null;
        connectionFailure = null;
    }

    /** The network the phone is on (null: none). */
    public static synchronized void setConnectedSsid(@Nullable String ssid) {
        connectedSsid = ssid;
    }

    @Nullable
    public static synchronized String getConnectedSsid() {
        return connectedSsid;
    }

    /** Every join fails with this code until set back to null. */
    public static synchronized void setConnectionFailure(@Nullable ConnectionErrorCode errorCode) {
        connectionFailure = errorCode;
    }

    // ---- library API ----

    public static WifiUtils withContext(@NonNull Context context) {
        // The context is ignored here; the library gets the phone's Wi-Fi service from it.
        return new WifiUtils();
    }

    /**
     * Whether the phone is on that network; with no name (the connect step has none for a cabled
     * camera, whose phone stays on the router's network), whether it is on any Wi-Fi network.
     */
    public boolean isWifiConnected(@Nullable String ssid) {
        synchronized (WifiUtils.class) {
            return ssid == null ? connectedSsid != null : ssid.equals(connectedSsid);
        }
    }

    /**
     * Only clears the joined name here; the library asks Android to drop the network.
     */
    public void disconnect(@NonNull DisconnectionSuccessListener listener) {
        boolean left;
        synchronized (WifiUtils.class) {
            left = connectedSsid != null;
            connectedSsid = null;
        }
        post(() -> {
            if (left) listener.success();
            else listener.failed(DisconnectionErrorCode.COULD_NOT_DISCONNECT);
        });
    }

    public WifiUtils connectWith(@NonNull String ssid, @NonNull String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiUtils onConnectionResult(@Nullable ConnectionSuccessListener listener) {
        this.connectionListener = listener;
        return this;
    }

    /**
     * Decides at once from the static fields, with no scan, radio or timeout; the library scans
     * for the network before it joins.
     */
    public void start() {
        ConnectionErrorCode error;
        synchronized (WifiUtils.class) {
            if (connectionFailure != null) {
                error = connectionFailure;
            } else if (ssid == null || !networksInRange.containsKey(ssid)) {
                error = ConnectionErrorCode.DID_NOT_FIND_NETWORK_BY_SCANNING;
            } else {
                String expected = networksInRange.get(ssid);
                boolean passwordOk = expected == null || expected.equals(password);
                error = passwordOk ? null : ConnectionErrorCode.AUTHENTICATION_ERROR_OCCURRED;
            }
            if (error == null) connectedSsid = ssid;
        }
        ConnectionSuccessListener listener = connectionListener;
        if (listener == null) return;
        post(() -> {
            if (error == null) listener.success();
            else listener.failed(error);
        });
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
