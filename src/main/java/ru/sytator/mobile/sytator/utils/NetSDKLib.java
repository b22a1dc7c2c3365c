/*
 * Wraps the SDK's global start and stop in a lazily created singleton; the initialized flag makes
 * repeated init() and cleanup() calls do nothing. Both methods are synchronized on the instance,
 * so two threads cannot start the SDK twice.
 */
package ru.sytator.mobile.sytator.utils;

import android.util.Log;

import com.company.NetSDK.CB_fDisConnect;
import com.company.NetSDK.INetSDK;

/**
 * Starts and stops the camera maker's NetSDK once for the whole app. SYTATORApplication calls
 * init() at start (an error there, e.g. missing native libraries, marks the SDK unavailable) and
 * cleanup() at the end; AddCameraActivity and NetSdkHelper call init() again when the SDK is not
 * running. init() on a running SDK does nothing.
 */
public class NetSDKLib {
    private static NetSDKLib instance;

    private boolean initialized;

    /**
     * A logged-in camera dropping the connection is expected while a camera is set up: it reboots
     * to join the home network.
     */
    private final CB_fDisConnect disConnectCallback = new CB_fDisConnect() {
        @Override
        public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {
            Log.d("NetSDK", "Device disconnected: " + pchDVRIP + ":" + nDVRPort);
        }
    };

    public static synchronized NetSDKLib getInstance() {
        if (instance == null) {
            instance = new NetSDKLib();
        }
        return instance;
    }

    private NetSDKLib() {
    }

    /**
     * @throws IllegalStateException when the SDK refuses to start
     */
    public synchronized void init() {
        if (initialized) return;
        // A failed start leaves initialized false, so a later init() tries again; the message
        // carries the SDK's last error code.
        if (!INetSDK.Init(disConnectCallback)) {
            throw new IllegalStateException("NetSDK Init failed, error " + INetSDK.GetLastError());
        }
        initialized = true;
    }

    public synchronized void cleanup() {
        if (!initialized) return;
        INetSDK.Cleanup();
        // Cleared only after Cleanup, so a later init() can start the SDK again.
        initialized = false;
    }
}
