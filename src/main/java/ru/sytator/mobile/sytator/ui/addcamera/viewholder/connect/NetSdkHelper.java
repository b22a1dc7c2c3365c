/*
 * Drives a camera through discovery and first setup in three calls made in order:
 * searchCameraForSetup, then startInit, then startSetup, the last two taking a DEVICE_NET_INFO_EX
 * such as the one delivered with FOUND. All three are queued on one single-thread executor, so a
 * later call waits until the work before it has ended. currentSearch is the only shared mutable
 * field and is guarded by the helper's own monitor. Every outcome reaches the listener through
 * mainHandler, which delivers messages and statuses in the order they were posted.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder.connect;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.company.NetSDK.CB_fSearchDevicesCB;
import com.company.NetSDK.DEVICE_NET_INFO_EX;
import com.company.NetSDK.INetSDK;

import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.sytator.mobile.sytator.utils.NetSDKLib;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Sets a new camera up over the camera maker's NetSDK, on the local network the phone shares with
 * it (the camera's own Wi-Fi, or the router for a cabled camera):
 * <ol>
 *   <li>searchCameraForSetup finds the camera by its serial number: FOUND;</li>
 *   <li>startInit gives a new (or reset) camera its device account: INITED;</li>
 *   <li>startSetup logs in (LOGGED_IN), sets the camera clock and time zone (TIME_SETUPED), writes
 *   the home router's Wi-Fi network when there is one (SSID_AND_PASSWORD_SETUPED) and reboots the
 *   camera so it joins that network (REBOOT, then SETUP_COMPLETED).</li>
 * </ol>
 * The SDK calls block, so each step runs on a worker thread. Statuses, messages and errors are
 * posted to the main thread, so the listener may touch views. A failed step reports
 * onErrorMessage with its error status instead of a status change; the helper cleans up by
 * itself (search stopped, camera logged out, idle worker thread ended), as it does after
 * SETUP_COMPLETED.
 */
public class NetSdkHelper {
    /**
     * Names both the log entries and the worker thread.
     */
    private static final String TAG = "NetSdkHelper";

    /**
     * How long the search waits for the camera. The connect step's progress bar runs 105–125 s in
     * all, for the search and the setup together.
     */
    private static final long SEARCH_TIMEOUT_SECONDS = 90;
    /**
     * Idle time after which the worker thread ends; the next queued step starts a new one.
     */
    private static final long WORKER_IDLE_SECONDS = 30;

    /**
     * Success statuses arrive through onStatusChanged in this order, SSID_AND_PASSWORD_SETUPED
     * being skipped when there is no router network.
     */
    public enum CameraStatus {
        FOUND,
        INITED,
        LOGGED_IN,
        TIME_SETUPED,
        SSID_AND_PASSWORD_SETUPED,
        REBOOT,
        SETUP_COMPLETED,
        // Error statuses, reported only through onErrorMessage.
        NOT_FOUND,
        INIT_ERROR,
        LOGIN_ERROR,
        SETUP_ERROR
    }

    /**
     * Every method is called on the main thread, posted through mainHandler.
     */
    public interface NetSdkListener {
        void onMessage(String message);

        void onErrorMessage(String message, CameraStatus status);

        /**
         * deviceInfo is the record passed to startInit or startSetup, or for FOUND the one the
         * search callback delivered; startInit changes its byInitStatus in place.
         */
        void onStatusChanged(CameraStatus status, DEVICE_NET_INFO_EX deviceInfo);
    }

    private final NetSdkListener listener;
    /**
     * Bound to the main looper, so listener calls land on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One worker thread runs the steps in order. It ends by itself after WORKER_IDLE_SECONDS with
     * nothing to do, so a wizard closed midway leaves no thread behind.
     */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, WORKER_IDLE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
                // Named after TAG so it can be told apart in thread dumps; as a daemon thread it
                // does not keep the JVM from exiting.
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            });
    /**
     * The search now running, if any. A new search ends the one before it without a report.
     */
    private SearchTask currentSearch;

    public NetSdkHelper(NetSdkListener listener) {
        this.listener = listener;
        // By default keep-alive applies only to threads beyond the core size, so without this the
        // single core thread would never time out.
        worker.allowCoreThreadTimeOut(true);
    }

    /**
     * Searches the local network for the camera with that serial number. Reports FOUND with the
     * camera's record, or NOT_FOUND after SEARCH_TIMEOUT_SECONDS.
     */
    public void searchCameraForSetup(String serialNumber) {
        SearchTask task;
        // The swap uses the same lock as finish and endSearch, so an ending search cannot clear
        // currentSearch after the new task is stored.
        synchronized (this) {
            // Cancelling releases the old task's latch, so it stops and frees the worker soon
            // instead of holding the queue for up to 90 s; the new task runs after it.
            if (currentSearch != null) currentSearch.cancel();
            task = new SearchTask(serialNumber);
            currentSearch = task;
        }
        runOnWorker(task);
    }

    /**
     * Gives the camera its device account (user name, password, recovery e-mail). A camera that
     * already has one is reported INITED straight away; its account is then checked by the login.
     */
    public void startInit(String email, String login, String password, DEVICE_NET_INFO_EX device) {
        runOnWorker(() -> {
            if (!ensureSdk()) return;
            // Only a camera not yet initialised gets InitDevAccount; an SDK error saying it is
            // already initialised counts as success.
            if (device.byInitStatus != DEVICE_NET_INFO_EX.INIT_STATUS_INITIALIZED) {
                // A null email is sent as an empty string.
                boolean inited = INetSDK.InitDevAccount(device.szMac, login, password, email != null ? email : "");
                if (!inited && INetSDK.GetLastError() != INetSDK.NET_ERROR_ALREADY_INITIALIZED) {
                    fail("Не удалось инициализировать камеру (ошибка " + INetSDK.GetLastError() + ")", CameraStatus.INIT_ERROR);
                    return;
                }
                // Marks the record itself, so a repeated startInit with the same record skips the
                // SDK call.
                device.byInitStatus = DEVICE_NET_INFO_EX.INIT_STATUS_INITIALIZED;
            }
            postStatus(CameraStatus.INITED, device);
        });
    }

    /**
     * Logs in to the camera, sets its clock, writes the router network (skipped when routerSsid is
     * null or empty, i.e. a cabled camera) and reboots it.
     */
    public void startSetup(String login, String password, DEVICE_NET_INFO_EX device, String routerSsid, String routerPassword) {
        runOnWorker(() -> {
            if (!ensureSdk()) return;

            // A handle of 0 means the login failed; nothing is logged in then, so fail is used
            // without Logout.
            long loginId = INetSDK.LoginEx2(device.szIP, device.nPort, login, password);
            if (loginId == 0) {
                int error = INetSDK.GetLastError();
                // A wrong-password error gets its own message asking for a camera reset; any other
                // code is shown with its number.
                String message = error == INetSDK.NET_LOGIN_ERROR_PASSWORD
                        ? "Неверный логин или пароль камеры. Сбросьте камеру и попробуйте еще раз"
                        : "Не удалось подключиться к камере (ошибка " + error + ")";
                fail(message, CameraStatus.LOGIN_ERROR);
                return;
            }
            postStatus(CameraStatus.LOGGED_IN, device);

            String timeZoneId = PreferencesController.getInstance().getUserTimeZoneId();
            // A stored user time zone wins; with none, the phone's default zone ID is sent.
            if (timeZoneId == null || timeZoneId.isEmpty()) timeZoneId = TimeZone.getDefault().getID();
            // The camera clock is set to the phone's current time in milliseconds.
            if (!INetSDK.SetupDeviceTime(loginId, System.currentTimeMillis(), timeZoneId)) {
                failAndLogout(loginId, "Не удалось установить время на камере (ошибка " + INetSDK.GetLastError() + ")");
                return;
            }
            postStatus(CameraStatus.TIME_SETUPED, device);

            // A cabled camera has no router network, so the write and its status are skipped and
            // the reboot follows the clock setup.
            if (routerSsid != null && !routerSsid.isEmpty()) {
                if (!INetSDK.SetWlanConfig(loginId, routerSsid, routerPassword != null ? routerPassword : "")) {
                    failAndLogout(loginId, "Не удалось передать камере имя и пароль Wi-Fi-сети (ошибка " + INetSDK.GetLastError() + ")");
                    return;
                }
                postStatus(CameraStatus.SSID_AND_PASSWORD_SETUPED, device);
            }

            // The reboot ends every login to the camera, so there is nothing to log out of after it.
            if (!INetSDK.RebootDev(loginId)) {
                failAndLogout(loginId, "Не удалось перезагрузить камеру (ошибка " + INetSDK.GetLastError() + ")");
                return;
            }
            // Both are posted together; the listener gets REBOOT and then SETUP_COMPLETED without
            // waiting for the camera to come back up.
            postStatus(CameraStatus.REBOOT, device);
            postStatus(CameraStatus.SETUP_COMPLETED, device);
            // Ends any search still registered; the worker thread then idles out.
            finish();
        });
    }

    /**
     * Shows "message N" through onMessage once a second, from seconds down to 1, then runs
     * onFinish; all on the main thread. countDown("Повтор", 3, r) shows "Повтор 3", "Повтор 2",
     * "Повтор 1" and runs r 3 s after the call.
     */
    public void countDown(String message, int seconds, Runnable onFinish) {
        // Message i is posted after (seconds - i) s, so the first shows at once and "message 1"
        // after seconds - 1; with seconds 0 or less no message is posted.
        for (int i = seconds; i > 0; i--) {
            final String text = message + " " + i;
            mainHandler.postDelayed(() -> listener.onMessage(text), (long) (seconds - i) * 1000);
        }
        // onFinish runs one second after the last message, or at once when seconds is 0 or less.
        mainHandler.postDelayed(onFinish, Math.max(seconds, 0) * 1000L);
    }

    // ---- internals ----

    private class SearchTask implements Runnable {
        private final String serialNumber;
        /**
         * Released either by the first matching device or by cancel; run tells the two apart
         * through cancelled.
         */
        private final CountDownLatch foundLatch = new CountDownLatch(1);
        /**
         * Written in the SDK callback and read on the worker, hence volatile.
         */
        private volatile DEVICE_NET_INFO_EX found;
        /**
         * Set by whichever thread cancels and read on the worker, hence volatile.
         */
        private volatile boolean cancelled;

        SearchTask(String serialNumber) {
            // Trimmed so spaces around the entered serial do not stop the match.
            this.serialNumber = serialNumber != null ? serialNumber.trim() : "";
        }

        void cancel() {
            cancelled = true;
            foundLatch.countDown();
        }

        @Override
        public void run() {
            // A task cancelled while still queued does nothing and reports nothing.
            if (cancelled || !ensureSdk()) return;
            postMessage("Ищем камеру в сети…");

            long handle = INetSDK.StartSearchDevices(new CB_fSearchDevicesCB() {
                @Override
                public void invoke(long lSearchHandle, DEVICE_NET_INFO_EX devNetInfo) {
                    // Serials match ignoring case and surrounding spaces; only the first match is
                    // kept and later callbacks are ignored.
                    if (found == null && devNetInfo != null && serialNumber.equalsIgnoreCase(devNetInfo.szSerialNo.trim())) {
                        found = devNetInfo;
                        foundLatch.countDown();
                    }
                }
            });
            // A zero handle means the search never started, so there is nothing to stop; only
            // currentSearch is cleared before the error.
            if (handle == 0) {
                endSearch();
                fail("Не удалось начать поиск камеры (ошибка " + INetSDK.GetLastError() + ")", CameraStatus.NOT_FOUND);
                return;
            }

            boolean inTime = false;
            try {
                // true once the latch is released, false after 90 s with no match.
                inTime = foundLatch.await(SEARCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; inTime stays false, so an interrupted wait reports
                // NOT_FOUND unless the task was cancelled.
                Thread.currentThread().interrupt();
            }
            // The search is stopped in every case, found or not, before anything is reported.
            INetSDK.StopSearchDevices(handle);
            endSearch();

            // A cancelled search ends silently, whether a newer search or finish cancelled it.
            if (cancelled) return;
            if (inTime && found != null) {
                Log.d(TAG, "Camera found: " + found.szSerialNo + " " + found.szIP);
                postStatus(CameraStatus.FOUND, found);
            } else {
                fail("Камера не найдена в сети. Проверьте, что телефон подключен к той же сети, что и камера", CameraStatus.NOT_FOUND);
            }
        }

        private void endSearch() {
            synchronized (NetSdkHelper.this) {
                // Cleared only while this task is still current; a newer search stored meanwhile
                // is left alone.
                if (currentSearch == this) currentSearch = null;
            }
        }
    }

    /**
     * Starts the SDK if it is not running. On failure the error is reported and false returned.
     */
    private boolean ensureSdk() {
        try {
            // Throwable rather than Exception is caught, so Errors such as UnsatisfiedLinkError
            // are reported too instead of ending the worker thread.
            NetSDKLib.getInstance().init();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "NetSDK is not available", e);
            fail("Модуль настройки камеры недоступен на этом устройстве", CameraStatus.SETUP_ERROR);
            return false;
        }
    }

    private void runOnWorker(Runnable task) {
        // Tasks queue without bound and run one at a time in submission order.
        worker.execute(task);
    }

    private void failAndLogout(long loginId, String message) {
        // Called only after a successful login, with the handle LoginEx2 returned.
        INetSDK.Logout(loginId);
        fail(message, CameraStatus.SETUP_ERROR);
    }

    private void fail(String message, CameraStatus status) {
        Log.e(TAG, status + ": " + message);
        // Posted through the same handler as statuses, so the error arrives after any status the
        // step posted earlier.
        mainHandler.post(() -> listener.onErrorMessage(message, status));
        finish();
    }

    /**
     * Ends a search still running, once the setup is over or has failed. Logins end with the
     * reboot or in failAndLogout, and the worker thread ends when idle.
     */
    private synchronized void finish() {
        if (currentSearch != null) {
            currentSearch.cancel();
            currentSearch = null;
        }
    }

    private void postStatus(CameraStatus status, DEVICE_NET_INFO_EX device) {
        // The listener gets the same record object, not a copy.
        mainHandler.post(() -> listener.onStatusChanged(status, device));
    }

    private void postMessage(String message) {
        mainHandler.post(() -> listener.onMessage(message));
    }
}
