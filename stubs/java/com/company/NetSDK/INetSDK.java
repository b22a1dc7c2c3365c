// Stand-in for the camera maker's NetSDK (com.company.NetSDK, a vendor jar over native libraries
// that can't run on the JVM). The cameras are devices: this is a plain stand-in whose LAN holds
// the cameras a test adds, and every call succeeds for a camera in that list.
package com.company.NetSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The whole NetSDK API of this stand-in (all static; ui.addcamera.viewholder.connect.NetSdkHelper
 * and utils.NetSDKLib use only these):
 * <pre>
 *   boolean Init(CB_fDisConnect cbDisConnect)   start the SDK (cbDisConnect may be null). Every call
 *                                               below fails with NET_SDK_UNINIT before Init.
 *   void    Cleanup()                           stop the SDK: ends every search and login.
 *   long    StartSearchDevices(CB_fSearchDevicesCB cb)
 *                                               search the LAN; returns a search handle (0 = failed).
 *                                               Each camera on the LAN is reported to cb (a copy of its
 *                                               DEVICE_NET_INFO_EX: szSerialNo, szIP, szMac, nPort,
 *                                               byInitStatus, ...) on the calling thread before this
 *                                               returns; a camera a test adds while the search runs is
 *                                               reported from addDevice. Match szSerialNo yourself.
 *   boolean StopSearchDevices(long lSearchHandle)
 *   boolean InitDevAccount(String szMac, String szUser, String szPwd, String szMail)
 *                                               set the admin account of the uninitialised camera with
 *                                               that MAC; its byInitStatus becomes INIT_STATUS_INITIALIZED.
 *                                               Fails (NET_ERROR_ALREADY_INITIALIZED) if it has one.
 *   long    LoginEx2(String szIp, int nPort, String szUser, String szPwd)
 *                                               log in to the camera at szIp:nPort; returns a login
 *                                               handle, 0 = failed (NET_NO_DEVICE, NET_ERROR_DEVICE_UNINITIALIZED,
 *                                               NET_LOGIN_ERROR_PASSWORD).
 *   boolean Logout(long lLoginID)
 *   boolean SetupDeviceTime(long lLoginID, long timeMillis, String timeZoneId)
 *                                               set the camera clock (epoch ms) and time zone (java id).
 *   boolean SetWlanConfig(long lLoginID, String szSSID, String szPassword)
 *                                               set the Wi-Fi network the camera joins after reboot.
 *   boolean RebootDev(long lLoginID)            reboot the camera: all its logins end, and cbDisConnect
 *                                               is called for each (on the calling thread).
 *   int     GetLastError()                      why the last failed call failed (NET_* codes below).
 * </pre>
 * Test hooks: {@link #addDevice}, {@link #getDevice}, {@link #clearDevices}; the {@link DeviceState}
 * a hook returns tells what the app wrote to the camera (account, time, Wi-Fi, reboots).
 */
public final class INetSDK {
    public static final int NET_NOERROR = 0;
    public static final int NET_SDK_UNINIT = 1;
    /** No camera with that MAC/address on the LAN. */
    public static final int NET_NO_DEVICE = 2;
    public static final int NET_ERROR_ALREADY_INITIALIZED = 3;
    /** Wrong user name or password. */
    public static final int NET_LOGIN_ERROR_PASSWORD = 4;
    /** The camera has no admin account yet (InitDevAccount first). */
    public static final int NET_ERROR_DEVICE_UNINITIALIZED = 5;
    /** Unknown or closed search/login handle. */
    public static final int NET_INVALID_HANDLE = 6;
    public static final int NET_ILLEGAL_PARAM = 7;

    /** One camera on the stand-in LAN and what the app has written to it. */
    public static final class DeviceState {
        /** What a search reports (byInitStatus follows the account). */
        public final DEVICE_NET_INFO_EX info;
        /** The admin account; null while the camera is uninitialised. */
        public String user;
        public String password;
        public String mail;
        public long timeMillis;
        public String timeZoneId;
        public String wifiSsid;
        public String wifiPassword;
        public int reboots;

        DeviceState(DEVICE_NET_INFO_EX info) {
            this.info = info;
        }
    }

    private static final List<DeviceState> devices = new ArrayList<>();
    private static final Map<Long, CB_fSearchDevicesCB> searches = new HashMap<>();
    private static final Map<Long, DeviceState> logins = new HashMap<>();
    private static boolean initialized;
    /**
     * Only RebootDev calls this here. It is never called for a lost network link, though the
     * vendor SDK calls its disconnect callback whenever a connection drops.
     */
    private static CB_fDisConnect disConnectCallback;
    private static long nextHandle = 1;
    private static int lastError = NET_NOERROR;

    private INetSDK() {
    }

    // ---- test hooks ----

    /**
     * Puts a camera on the LAN (an already set-up camera: set the returned state's user and
     * password and info.byInitStatus). Running searches report it at once.
     */
    public static DeviceState addDevice(DEVICE_NET_INFO_EX info) {
        DeviceState state = new DeviceState(info);
        List<Map.Entry<Long, CB_fSearchDevicesCB>> running;
        synchronized (INetSDK.class) {
            devices.add(state);
            running = new ArrayList<>(searches.entrySet());
        }
        for (Map.Entry<Long, CB_fSearchDevicesCB> search : running) {
            search.getValue().invoke(search.getKey(), info.copy());
        }
        return state;
    }

    /** The camera with that serial number, or null. */
    public static synchronized DeviceState getDevice(String serialNo) {
        for (DeviceState device : devices) {
            if (device.info.szSerialNo.equals(serialNo)) return device;
        }
        return null;
    }

    /** Empties the LAN and ends every search and login. */
    public static synchronized void clearDevices() {
        devices.clear();
        searches.clear();
        logins.clear();
    }

    // ---- SDK ----

    public static synchronized boolean Init(CB_fDisConnect cbDisConnect) {
        initialized = true;
        disConnectCallback = cbDisConnect;
        return ok();
    }

    public static synchronized void Cleanup() {
        initialized = false;
        disConnectCallback = null;
        searches.clear();
        logins.clear();
    }

    public static long StartSearchDevices(CB_fSearchDevicesCB cb) {
        long handle;
        List<DEVICE_NET_INFO_EX> found = new ArrayList<>();
        synchronized (INetSDK.class) {
            if (!initialized) return failHandle(NET_SDK_UNINIT);
            if (cb == null) return failHandle(NET_ILLEGAL_PARAM);
            handle = nextHandle++;
            searches.put(handle, cb);
            for (DeviceState device : devices) found.add(device.info.copy());
            ok();
        }
        for (DEVICE_NET_INFO_EX info : found) {
            cb.invoke(handle, info);
        }
        return handle;
    }

    public static synchronized boolean StopSearchDevices(long lSearchHandle) {
        if (!initialized) return fail(NET_SDK_UNINIT);
        if (searches.remove(lSearchHandle) == null) return fail(NET_INVALID_HANDLE);
        return ok();
    }

    public static synchronized boolean InitDevAccount(String szMac, String szUser, String szPwd, String szMail) {
        if (!initialized) return fail(NET_SDK_UNINIT);
        if (szUser == null || szUser.isEmpty() || szPwd == null || szPwd.isEmpty()) return fail(NET_ILLEGAL_PARAM);
        DeviceState device = null;
        for (DeviceState d : devices) {
            if (d.info.szMac.equalsIgnoreCase(szMac)) device = d;
        }
        if (device == null) return fail(NET_NO_DEVICE);
        if (device.info.byInitStatus == DEVICE_NET_INFO_EX.INIT_STATUS_INITIALIZED) {
            return fail(NET_ERROR_ALREADY_INITIALIZED);
        }
        device.user = szUser;
        device.password = szPwd;
        device.mail = szMail;
        device.info.byInitStatus = DEVICE_NET_INFO_EX.INIT_STATUS_INITIALIZED;
        return ok();
    }

    public static synchronized long LoginEx2(String szIp, int nPort, String szUser, String szPwd) {
        if (!initialized) return failHandle(NET_SDK_UNINIT);
        DeviceState device = null;
        for (DeviceState d : devices) {
            if (d.info.szIP.equals(szIp) && d.info.nPort == nPort) device = d;
        }
        if (device == null) return failHandle(NET_NO_DEVICE);
        if (device.info.byInitStatus != DEVICE_NET_INFO_EX.INIT_STATUS_INITIALIZED) {
            return failHandle(NET_ERROR_DEVICE_UNINITIALIZED);
        }
        if (device.user == null || !device.user.equals(szUser)
                || device.password == null || !device.password.equals(szPwd)) {
            return failHandle(NET_LOGIN_ERROR_PASSWORD);
        }
        long handle = nextHandle++;
        logins.put(handle, device);
        ok();
        return handle;
    }

    public static synchronized boolean Logout(long lLoginID) {
        if (!initialized) return fail(NET_SDK_UNINIT);
        if (logins.remove(lLoginID) == null) return fail(NET_INVALID_HANDLE);
        return ok();
    }

    public static synchronized boolean SetupDeviceTime(long lLoginID, long timeMillis, String timeZoneId) {
        DeviceState device = loggedIn(lLoginID);
        if (device == null) return false;
        if (timeZoneId == null) return fail(NET_ILLEGAL_PARAM);
        device.timeMillis = timeMillis;
        device.timeZoneId = timeZoneId;
        return ok();
    }

    public static synchronized boolean SetWlanConfig(long lLoginID, String szSSID, String szPassword) {
        DeviceState device = loggedIn(lLoginID);
        if (device == null) return false;
        if (szSSID == null || szSSID.isEmpty()) return fail(NET_ILLEGAL_PARAM);
        device.wifiSsid = szSSID;
        device.wifiPassword = szPassword;
        return ok();
    }

    public static boolean RebootDev(long lLoginID) {
        List<Long> dropped = new ArrayList<>();
        CB_fDisConnect callback;
        DeviceState device;
        synchronized (INetSDK.class) {
            device = loggedIn(lLoginID);
            if (device == null) return false;
            // The camera stays on the LAN at the same szIP and takes a new login at once, and
            // nothing set by SetWlanConfig changes its address. A real camera goes offline while
            // it restarts.
            device.reboots++;
            for (Iterator<Map.Entry<Long, DeviceState>> it = logins.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, DeviceState> login = it.next();
                if (login.getValue() == device) {
                    dropped.add(login.getKey());
                    it.remove();
                }
            }
            callback = disConnectCallback;
            ok();
        }
        if (callback != null) {
            for (Long id : dropped) callback.invoke(id, device.info.szIP, device.info.nPort);
        }
        return true;
    }

    public static synchronized int GetLastError() {
        return lastError;
    }

    private static DeviceState loggedIn(long lLoginID) {
        if (!initialized) {
            fail(NET_SDK_UNINIT);
            return null;
        }
        DeviceState device = logins.get(lLoginID);
        if (device == null) fail(NET_INVALID_HANDLE);
        return device;
    }

    private static boolean ok() {
        lastError = NET_NOERROR;
        return true;
    }

    private static boolean fail(int error) {
        lastError = error;
        return false;
    }

    private static long failHandle(int error) {
        lastError = error;
        return 0;
    }
}
