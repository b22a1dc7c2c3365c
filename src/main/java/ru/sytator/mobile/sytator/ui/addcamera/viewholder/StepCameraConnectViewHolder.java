/*
 * Walks the phone through putting a camera on the network and registering it in the cloud, as one
 * step of a multi-step add-camera flow. parseData reads the connection type and credentials from
 * the arguments, and startConnectCamera then takes one of three paths: automatic join to the
 * camera's Wi-Fi, manual join through system settings, or Ethernet with no phone Wi-Fi step. Each
 * path ends in netSdkHelper.searchCameraForSetup, whose status callbacks drive chooseNextStep
 * through init, setup and finally connectToCloud. The cloud stage refreshes the auth token, runs
 * an RxJava chain on the io scheduler and reports the resulting devcode to the step listener. All
 * view updates go through main-looper Handlers, so callbacks arriving on any thread can safely
 * post text and progress changes.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.company.NetSDK.DEVICE_NET_INFO_EX;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.SytatorRetrofitService;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.AddDeviceResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.connect.ImagePagerAdapter;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.connect.NetSdkHelper;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.connect.NetSdkHelper.CameraStatus;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class StepCameraConnectViewHolder extends Fragment {
    /**
     * Ids are not in declaration order: WIFI_AUTO is 0, ETHERNET is 1 and WIFI_MANUAL is 2; these
     * ids come in through the "connection_type" argument.
     */
    public enum ConnectionType {
        WIFI_AUTO(0), WIFI_MANUAL(2), ETHERNET(1);

        private final int id;
        ConnectionType(int id) { this.id = id; }
        public int getId() { return id; }

        /**
         * Linear scan over the constants; an unknown id falls back to ETHERNET, so find(2) gives
         * WIFI_MANUAL but find(7) gives ETHERNET.
         */
        public static ConnectionType find(int id) {
            for (ConnectionType type : ConnectionType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return ETHERNET;
        }
    }

    /**
     * Step totals shown in the step label; stepsCount is set to one of these when a connection
     * path starts.
     */
    private final int WIFI_MANUAL_CONNECT_STEPS = 4;
    private final int WIFI_AUTO_CONNECT_STEPS = 4;
    private final int ETHERNET_CONNECT_STEPS = 3;
    private String mDefLogin;
    private String mDefPass;
    private String mDefEmail;
    private ObjectAnimator progressAnimator;

    /**
     * Holds the cloud-registration subscription so that onDestroy can dispose it and stop a chain
     * still running.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Held only in this field and not stored in the arguments bundle, so it is set through
     * newInstance alone.
     */
    private OnAddCameraStepsListener connectStepsListener;
    private ImageView connectionImage;

    //serialNumber
    private String cameraSerialNumber;
    private String cameraWiFiNameSsid;
    private String cameraWiFiPass;
    //Router
    private String routerWifiNameSsid;
    private String routerWifiPass;
    //views
    private TextView stepText;
    private TextView connectionStepTitleTextView;
    private ConstraintLayout progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView progressNameTextView;
    private ConstraintLayout wifiPrefsLayout;
    private ConstraintLayout mWifiManualContainer;
    private TextView copyPassToWifiPrefsHintText;
    private Button copyPassToWifiPrefsButton;
    private TextView nextHintText;
    private Button nextButton;

    /**
     * Defaults to the Wi-Fi auto total until a connection path overwrites it.
     */
    private int stepsCount = WIFI_AUTO_CONNECT_STEPS;
    /**
     * Counts failed automatic Wi-Fi joins; it is reset by startConnectWifiAuto and on success, and
     * compared against 3 in connectViaWifiUtils.
     */
    private int connectWifiTries = 0;
    /**
     * Written only by stepHandler, from the value that setNextStepTitle posts.
     */
    private int currentStep = 0;
    private ConnectionType connectionType;
    /**
     * Set once a camera search has begun; onStart uses it to choose between starting the flow and
     * resuming the cloud step.
     */
    private boolean searchStarted;
    /**
     * Makes the first tap on the copy-password button show an explanatory alert and every later
     * tap go straight to Wi-Fi settings.
     */
    private boolean showedConnectWifiAlert;
    /**
     * True while the cloud RxJava chain is in flight, so onStart does not start a second
     * registration.
     */
    private boolean cloudConnectProcessing;

    /**
     * Set when the user is sent to Wi-Fi settings to join the home router; onStart then retries
     * connectToCloud.
     */
    private boolean cloudConnectNeedWifi;
    /**
     * Once set, chooseNextStep ignores camera statuses and checkUserStopException aborts the cloud
     * chain at its next checkpoint.
     */
    private boolean stopping;

    /**
     * Bridges camera SDK events to this fragment: plain messages become status text, errors open
     * the error dialog (the status is ignored), and status changes advance the state machine.
     */
    private final NetSdkHelper netSdkHelper = new NetSdkHelper(new NetSdkHelper.NetSdkListener() {
        @Override
        public void onMessage(String message) { setUserLogMessage(message); }
        @Override public void onErrorMessage(String message, CameraStatus status) { showErrorDialog(message); }
        @Override public void onStatusChanged(CameraStatus status, DEVICE_NET_INFO_EX deviceInfo) { chooseNextStep(status, deviceInfo); }
    });

    /**
     * Posts the step number through the main looper; the label is only rewritten while the number
     * is below stepsCount. For example, with ETHERNET (3 steps), steps 1 and 2 are shown, but step
     * 3 leaves the label at "2 of 3".
     */
    private final Handler stepHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            currentStep = (int) msg.obj;
            if (stepsCount > currentStep) {
                stepText.setText("Шаг "+ currentStep + " из " + stepsCount);
            }
            return true;
        }
    });

    /**
     * Replaces any running animation with one that moves the bar from its current value to 75 over
     * msg.obj seconds. For example, 125 becomes 125000 ms. The update listener mirrors the bar's
     * value as a percentage.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            int duration = (int) msg.obj;
            if (progressAnimator != null && (progressAnimator.isStarted() || progressAnimator.isRunning() )){
                progressAnimator.cancel();
            }
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 75).setDuration(duration * 1000);
            progressAnimator.addUpdateListener(animation -> {
                progressText.setText(progressBar.getProgress()+"%");
            });
            progressAnimator.start();
            return true;
        }
    });

    /**
     * Status-line updates; the null check covers messages that arrive before viewInit has bound
     * the view.
     */
    private final Handler connectionLogHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            String message = (String) msg.obj;
            if (progressNameTextView!=null) {
                progressNameTextView.setText(message);
            }
            return true;
        }
    });

    /**
     * Same pattern as connectionLogHandler, for the connection step title.
     */
    private final Handler connectionStepTitleHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            String message = (String) msg.obj;
            if (connectionStepTitleTextView!=null) {
                connectionStepTitleTextView.setText(message);
            }
            return true;
        }
    });

    /**
     * The listener is attached to the instance directly while the data goes through setArguments,
     * which parseData reads in onCreateView.
     */
    public static StepCameraConnectViewHolder newInstance(Bundle data, OnAddCameraStepsListener connectStepsListener){
        StepCameraConnectViewHolder holder = new StepCameraConnectViewHolder();
        holder.setOnAddStepsListener(connectStepsListener);
        holder.setArguments(data);
        return holder;
    }

    private void setOnAddStepsListener(OnAddCameraStepsListener connectStepsListener) {
        this.connectStepsListener = connectStepsListener;
    }

    private WifiManager wifiManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps flags such as searchStarted and the running chain across
        // configuration changes; it is released again after a successful cloud registration.
        setRetainInstance(true);
        wifiManager = (WifiManager) SYTATORApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (connectStepsListener != null) {
            // Tells the host which step is now showing before any view exists.
            connectStepsListener.setCurrentStep(AddCameraActivity.STEPS.CAMERA_CONNECT);
        }

        View rootView = LayoutInflater.from(SYTATORApplication.getAppContext()).inflate(R.layout.fragment_addcamera_router, container, false);
        // Arguments are read on every view creation, so the fields hold the latest bundle values
        // before viewInit and onStart use them.
        parseData(getArguments());

        viewInit(rootView);
        return rootView;
    }

    private void viewInit(View rootView){
        stepText = rootView.findViewById(R.id.stepText);
        connectionStepTitleTextView = rootView.findViewById(R.id.connectionStepTextView);
        connectionImage = rootView.findViewById(R.id.image);
        progressLayout = rootView.findViewById(R.id.progressLayout);
        progressText = rootView.findViewById(R.id.progressTextView);
        progressBar = rootView.findViewById(R.id.progress);
        progressNameTextView = rootView.findViewById(R.id.progressNameTextView);

        wifiPrefsLayout= rootView.findViewById(R.id.wifiPrefsLayout);
        mWifiManualContainer= rootView.findViewById(R.id.wifi_manual_container);
        copyPassToWifiPrefsHintText= rootView.findViewById(R.id.copyPassToWifiPrefsHintText);
        copyPassToWifiPrefsButton= rootView.findViewById(R.id.copyPassToWifiPrefsButton);
        nextHintText= rootView.findViewById(R.id.nextHintText);
        nextButton= rootView.findViewById(R.id.nextButton);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start launches the chosen path. Returning from settings in manual Wi-Fi mode
        // also lands here while searchStarted is still false, so the camera SSID is checked again.
        if (!searchStarted) {
            startConnectCamera();
        } else {
            // Resumes the cloud step after the router dialog sent the user to Wi-Fi settings,
            // continuing the bar from its current value.
            if (cloudConnectNeedWifi && !cloudConnectProcessing) {
                startProgress(progressBar.getProgress(), 90);
                connectToCloud();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the cloud chain so its callbacks no longer reach this fragment after
        // destruction.
        disposable.clear();
    }

    /**
     * Only raises the flag; work already in flight stops at the next chooseNextStep call or
     * checkUserStopException checkpoint.
     */
    public void stopAddCameraProcess() {
        this.stopping = true;
    }

    private void startConnectCamera() {
        // connectionType comes from parseData, which maps any unknown id to ETHERNET.
        switch (connectionType) {
            case WIFI_AUTO:
                startConnectWifiAuto();
                break;
            case WIFI_MANUAL:
                showConnectWifiManual();
                break;
            case ETHERNET:
                startConnectEthernet();
                break;
        }
    }

    /**
     * Ethernet skips joining the camera's Wi-Fi, so it searches for the camera at once with a
     * 105-second progress estimate.
     */
    private void startConnectEthernet() {
        stepsCount = ETHERNET_CONNECT_STEPS;
        setNextStepTitle("Подключение телефона к камере");
        setUserLogMessage("");
        progressLayout.setVisibility(View.GONE);
        wifiPrefsLayout.setVisibility(View.GONE);
        connectionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.connect_camera_to_cloud_img));
        startProgress(0, 105);
        searchStarted = true;
        netSdkHelper.searchCameraForSetup(cameraSerialNumber);
    }

    /**
     * Hides progress and shows the Wi-Fi instructions, then picks between the ready state and the
     * copy-password state by comparing the current SSID with the camera's.
     */
    private void showConnectWifiManual() {
        stepsCount = WIFI_MANUAL_CONNECT_STEPS;
        setNextStepTitle("Подключение телефона к камере");
        setUserLogMessage("");
        progressLayout.setVisibility(View.GONE);
        wifiPrefsLayout.setVisibility(View.VISIBLE);
        connectionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.connect_phone_to_camera_img));

        WifiInfo currWifiInfo = wifiManager.getConnectionInfo();
        // getSSID wraps UTF-8 names in double quotes, so the quotes are stripped before comparing;
        // for example, "\"CamNet\"" becomes CamNet.
        boolean hasCameraWifi = cameraWiFiNameSsid.equals(currWifiInfo.getSSID().replace("\"", ""));

        Log.d("DeviceSearch","CameraWiFiName = " + cameraWiFiNameSsid + " WifiInfo = " +currWifiInfo.getSSID().replace("\"", ""));


        if (hasCameraWifi) {
            showReadyForSetupCamera();
        } else {
            showCopyCameraPassword();
        }
    }

    private boolean isMobileOn(){
        return Settings.Secure.getInt(requireContext().getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * Resets the try counter so that each new automatic attempt gets the full retry budget.
     */
    private void startConnectWifiAuto() {
        stepsCount = WIFI_AUTO_CONNECT_STEPS;
        setNextStepTitle("Подключение телефона к камере");
        setUserLogMessage("");
        progressLayout.setVisibility(View.GONE);
        wifiPrefsLayout.setVisibility(View.GONE);
        connectionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.connect_phone_to_camera_img));
        connectWifiTries = 0;
        autoConnectToWifiRouter(cameraWiFiNameSsid, cameraWiFiPass);
    }

    /**
     * Called both for the first join and for every retry. startProgress returns early while an
     * animation runs, so retries do not restart the bar.
     */
    private void autoConnectToWifiRouter(String ssid, String pass) {
        startProgress(0, 125);
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            // WifiUtils needs location permissions to connect; without them the user is sent to
            // app settings instead.
            Dexter.withContext(activity).withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .withListener(new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                Log.d("DeviceSearch","Permissions is OK: ACCESS_FINE_LOCATION & ACCESS_COARSE_LOCATION");
                                connectViaWifiUtils(ssid, pass);
                            } else {
                                Log.e("Device Search","Not has Permissions!! Need ACCESS_FINE_LOCATION & ACCESS_COARSE_LOCATION");
                                showNeedPermissionDialog(activity);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                            Log.e("DeviceSearch","Permissions! onPermissionRationaleShouldBeShown");
                            // Continues the system request without showing an explanation first.
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * On success it moves on to the camera search; on failure it either retries or falls back to
     * manual mode.
     */
    private void connectViaWifiUtils(String ssid, String pass) {
        Log.d("DeviceSearch","connectViaWifiUtils, ssid ="  + ssid);
        setUserLogMessage("Подключаемся к Wi-Fi камеры…");
        WifiUtils.withContext(requireActivity())
                .connectWith(ssid, pass)
                .onConnectionResult(new ConnectionSuccessListener() {
                    @Override
                    public void success() {
                        connectWifiTries = 0;
                        onCameraConnected();
                    }
                    @Override
                    public void failed(@NonNull ConnectionErrorCode errorCode) {
                        // Gives up at once on the Android 10 immediate-drop error, or once the
                        // counter passes 3. The counter is checked before it grows, so failures at
                        // 0, 1, 2 and 3 each retry and the fifth failure switches to manual mode.
                        if(errorCode == ConnectionErrorCode.ANDROID_10_IMMEDIATELY_DROPPED_CONNECTION || connectWifiTries > 3) {
                            if (connectionType==ConnectionType.WIFI_AUTO) {
                                setUserLogMessage("Не удалось подключиться к Wi-Fi-камеры. Попробуйте в ручном режиме");
                            } else {
                                setUserLogMessage("Не удалось подключиться к Wi-Fi-камеры. Попробуйте еще раз");
                            }
                            // Manual mode checks the current SSID and shows either the ready or
                            // the copy-password state. The message above stays in the status line
                            // because showConnectWifiManual posts an empty one first, and the
                            // handler applies them in order.
                            showConnectWifiManual();
                        } else {
                            connectWifiTries++;
                            // Waits through the helper's countdown, passing 5 and the message, and
                            // then calls autoConnectToWifiRouter again, which rechecks
                            // permissions.
                            netSdkHelper.countDown("Ошибка подключения к Wi-Fi-камеры, повтор", 5, () -> autoConnectToWifiRouter(ssid, pass));
                        }
                    }
                })
                .start();
    }

    /**
     * The phone is now on the camera's Wi-Fi; searching hands control to the SDK status callbacks
     * in chooseNextStep.
     */
    private void onCameraConnected() {
        setNextStepTitle("Подключение камеры к домашней Wi-Fi-сети");
        setUserLogMessage("");
        searchStarted = true;
        netSdkHelper.searchCameraForSetup(cameraSerialNumber);
    }

    /**
     * Enables and restyles the next button. Its click starts the same SDK search as the automatic
     * path and disables the button so that the search cannot be started twice.
     */
    private void showReadyForSetupCamera() {
        setUserLogMessage("Успешно подключились к Wi-Fi-камеры");
        connectionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.connect_phone_to_camera_img));
        mWifiManualContainer.setVisibility(View.GONE);

        nextButton.setEnabled(true);
        nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_blue_round));
        nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));

        nextButton.setOnClickListener(view -> {
            searchStarted = true;
            startProgress(0, 125);
            setNextStepTitle("Подключение камеры к домашней Wi-Fi-сети");
            setUserLogMessage("");
            netSdkHelper.searchCameraForSetup(cameraSerialNumber);
            nextButton.setEnabled(false);
        });
    }

    /**
     * State machine over SDK statuses. FOUND starts init with the default email and credentials,
     * INITED starts setup with the router SSID and password, the middle statuses only update the
     * text, and SETUP_COMPLETED moves to the cloud step.
     */
    private void chooseNextStep(CameraStatus status, DEVICE_NET_INFO_EX deviceInfo) {
        if (stopping) {
            return;
        }
        switch (status) {
            case FOUND: //initialize
                setUserLogMessage("Инициализация камеры");
                netSdkHelper.startInit(mDefEmail, mDefLogin, mDefPass, deviceInfo);
                break;
            case INITED: //setup_login
                setUserLogMessage("Начинаем настройку камеры");
                netSdkHelper.startSetup(mDefLogin, mDefPass, deviceInfo, routerWifiNameSsid, routerWifiPass);
                break;
            case LOGGED_IN:
                setUserLogMessage("Логин и пароль камеры верны");
                break;
            case TIME_SETUPED:
                setUserLogMessage("Установлен часовой пояс");
                break;
            case SSID_AND_PASSWORD_SETUPED:
                setUserLogMessage("Установлены имя и пароль домашней Wi-Fi-сети");
                break;
            case REBOOT:
                setUserLogMessage("Подключаем камеру к Интернету…");
                connectionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.connect_camera_to_router_img));
                break;
            case SETUP_COMPLETED:
                connectToCloud();
                break;
        }
    }

    /**
     * Shows the camera SSID and password, and keeps the next button disabled and greyed out until
     * showConnectWifiManual finds the phone on the camera's network.
     */
    private void showCopyCameraPassword() {
        mWifiManualContainer.setVisibility(View.VISIBLE);
        copyPassToWifiPrefsHintText.setText(getString(R.string.add_camera_connect_wifi_connect_to_wifi, cameraWiFiNameSsid, cameraWiFiPass));
        copyPassToWifiPrefsButton.setOnClickListener(view -> {
            if (showedConnectWifiAlert) {
                ImagePagerAdapter.openWifiPrefsWithBufferedPassword(requireActivity(), cameraWiFiPass);
            } else {
                ImagePagerAdapter.showCameraConnectWifiAlert(requireActivity(), cameraWiFiPass);
                showedConnectWifiAlert = true;
            }
        });
        nextButton.setEnabled(false);
        nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.start_buttons_ripple_transparent_mini));
        nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.medium_gray));
    }

    private boolean isMobileConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileConnected = false;
        for (Network net : connectivityManager.getAllNetworks()) {
            NetworkInfo netInfo = connectivityManager.getNetworkInfo(net);
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                mobileConnected|=netInfo.isConnected();
            }
        }
        return mobileConnected;
    }

    /**
     * Logs and posts through connectionLogHandler, so it can be called from SDK or Rx threads.
     */
    private void setUserLogMessage(String message) {
        Log.d("StepCameraConnect", message);

        Message msg = connectionLogHandler.obtainMessage(0, message);
        connectionLogHandler.sendMessage(msg);
    }

    /**
     * Each call posts the title and currentStep + 1. Because currentStep is only updated when
     * stepHandler runs, two calls made before it runs would post the same number.
     */
    private void setNextStepTitle(String title) {
        Message msg = connectionStepTitleHandler.obtainMessage(0, title);
        connectionStepTitleHandler.sendMessage(msg);
        Message msg2 = stepHandler.obtainMessage(0, currentStep + 1);
        stepHandler.sendMessage(msg2);
    }

    @SuppressLint("SetTextI18n")
    private void showErrorDialog(String errorMessage) {
        // Sets a generic retry text in the status line first, then builds the dialog on the main
        // thread.
        setUserLogMessage(safeString(R.string.something_wrong_error) + "\n" + safeString(R.string.lets_try_again_text));

        new Handler(Looper.getMainLooper()).post(() -> {
            // The dialog needs a live activity, so a finishing or destroyed one skips it entirely.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }
            // Drops the phone off the camera's Wi-Fi before offering a restart.
            wifiDisconnect();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
            @SuppressLint("InflateParams") View view = View.inflate(requireActivity(), R.layout.end_with_error_alert_dialog, null);
            builder.setCustomTitle(view);
            if (errorMessage != null && !errorMessage.isEmpty()){
                TextView ms_tv = view.findViewById(R.id.mine_text);
                ms_tv.setText(errorMessage);
            }

            AlertDialog dialog = builder.create();

            TextView okBtn = view.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK sends the flow back to the power screen with OPEN_RESET set, restarting
                    // the add process from there.
                    if (connectStepsListener != null) {
                        Bundle resetData = new Bundle();
                        resetData.putBoolean(AddCameraActivity.OPEN_RESET, true);
                        connectStepsListener.onStepComplete(AddCameraActivity.STEPS.POWER_SCREEN, resetData);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        });
    }

    private void wifiDisconnect() {
        // Disconnects only when the phone is currently on the camera's SSID.
        if (WifiUtils.withContext(SYTATORApplication.getAppContext()).isWifiConnected(cameraWiFiNameSsid)) {
            WifiUtils.withContext(SYTATORApplication.getAppContext()).disconnect(new DisconnectionSuccessListener() {
                @Override
                public void success() {
                }

                @Override
                public void failed(@NonNull DisconnectionErrorCode errorCode) {
                }
            });
        }
    }

    /**
     * Resets the bar to startProgress and asks progressHandler to animate over totalSeconds. It
     * does nothing while an animation is active, and runs inline on the main thread or posts there
     * otherwise.
     */
    private void startProgress(int startProgress, int totalSeconds) {
        Runnable action = () -> {
            if (progressAnimator != null && (progressAnimator.isStarted() || progressAnimator.isRunning())){
                return;
            }
            progressLayout.setVisibility(View.VISIBLE);
            wifiPrefsLayout.setVisibility(View.GONE);
            progressBar.setProgress(startProgress);
            progressText.setText(startProgress + "%");

            Message msg = progressHandler.obtainMessage(0, totalSeconds);
            progressHandler.sendMessage(msg);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }

    }

    /**
     * Used before the router dialog so that the bar does not keep advancing while the user is in
     * settings.
     */
    private void stopProgress() {
        if (progressAnimator != null && (progressAnimator.isStarted() || progressAnimator.isRunning() )){
            progressAnimator.cancel();
        }
    }

    private void parseData(Bundle data) {
        if (data != null) {
            // A missing key defaults to ETHERNET's id.
            this.connectionType = ConnectionType.find(data.getInt("connection_type", ConnectionType.ETHERNET.getId()));
            // Router credentials are read only for Wi-Fi types. Each field below is assigned only
            // when its key holds a value, so absent keys leave the field as it was.
            if (connectionType!=ConnectionType.ETHERNET) {
                if (data.getString("wifi_name_ssId") != null)
                    this.routerWifiNameSsid = data.getString("wifi_name_ssId");
                if (data.getString("wifi_pass") != null)
                    this.routerWifiPass = data.getString("wifi_pass");
            }
            if (data.getString("def_login") != null)
                this.mDefLogin = data.getString("def_login");
            if (data.get("def_pass") != null)
                this.mDefPass = data.getString("def_pass");
            if (data.get("def_email") != null)
                this.mDefEmail = data.getString("def_email");

            if (data.get("serial_number") != null)
                this.cameraSerialNumber = data.getString("serial_number");

            if (data.getString("model_ssid") != null)
                this.cameraWiFiNameSsid = data.getString("model_ssid");
            if (data.getString("model_pass") != null)
                this.cameraWiFiPass = data.getString("model_pass");
        }
    }

    /**
     * Requires the phone to be on the home router's Wi-Fi; otherwise it shows a dialog that sends
     * the user to Wi-Fi settings and relies on onStart to call back in.
     */
    private void connectToCloud() {
        if (WifiUtils.withContext(SYTATORApplication.getAppContext()).isWifiConnected(routerWifiNameSsid)) {

            MetricaManager.getInstance().sendEvent("AddCam.Wi-Fi.Router.Connect.Complete");
            setNextStepTitle("Подключение к облачному хранилищу");
            setUserLogMessage("Ищем камеру в Интернете…");
            connectionImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.connect_camera_to_cloud_img));
            // The auth token is refreshed before any cloud call; only SUCCESS starts the chain and
            // ERROR shows the error dialog.
            MobileRetrofitService.getInstance().refreshAuthToken((state, result) -> {
                if (state == RestState.SUCCESS) {
                    cloudConnectProcessing = true;
                    // Chain: get cloud info by serial, require status 1, add the camera with the
                    // default login and password, reject error responses, then emit the devcode.
                    // The work runs on io and the result is delivered on the main thread.
                    disposable.add(SytatorRetrofitService.getInstance().getCloudInfo(cameraSerialNumber)
                            .flatMap(cloudInfo -> {
                                // Each checkpoint throws if stopAddCameraProcess was called, which
                                // routes into the error consumer and onObservableError.
                                checkUserStopException();
                                if (cloudInfo.status == 1) {
                                    setUserLogMessage("Камера найдена. Добавляем в облако…");
                                    return MobileRetrofitService.getInstance().addImouCam(cameraSerialNumber, mDefLogin, mDefPass);
                                } else {
                                    return Observable.error(new Exception("Error get_cloud_info status!=1L"));
                                }
                            })
                            .flatMap(response -> {
                                checkUserStopException();
                                if (response.isError()) {
                                    return Observable.error(new Exception(response.getErrorMessage()));
                                } else {
                                    setUserLogMessage("Камера добавлена. Готовим камеру к работе…");
                                    // When a trial is available, the devcode is stored both as the
                                    // trial to activate and as the last trial devcode.
                                    if (response.isTrialAvailable) {
                                        PreferencesController.getInstance().setActivateTrial(response.devcode);
                                        PreferencesController.getInstance().saveLastTrialDevcode(response.devcode);
                                        Log.e("CameraConnectViewHolder", "Camera has trialAvailable=true");
                                    }
                                    try {
                                        // Blocks the io thread for 50 seconds after the add
                                        // succeeds, before the devcode is emitted, so the camera
                                        // has time to get ready.
                                        Thread.sleep(50000);
                                    } catch (InterruptedException e) {
                                        Log.e("CameraConnectViewHolder", "Error connectToCloud", e);
                                    }
                                    checkUserStopException();
                                    return Observable.just(response.devcode);
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(devcode -> {
                                cloudConnectProcessing = false;
                                setUserLogMessage("Камера добавлена.");
                                // Success ends the retained state, so the fragment may be
                                // recreated normally from here on.
                                setRetainInstance(false);
                                MetricaManager.getInstance().sendEvent("AddCam.Cloud.Connect.Complete");
                                if (connectStepsListener != null) {
                                    Bundle data = new Bundle();
                                    data.putString("devcode", devcode);
                                    // The devcode goes to the host under the "devcode" key as the
                                    // CAMERA_CONNECT result.
                                    if (connectStepsListener != null)
                                        connectStepsListener.onStepComplete(AddCameraActivity.STEPS.CAMERA_CONNECT, data);
                                }

                            }, throwable -> {
                                cloudConnectProcessing = false;
                                onObservableError(throwable);

                            }));
                } else if (state == RestState.ERROR) {
                    cloudConnectProcessing = false;
                    Log.e("connectToCloud","refresh auth token problem");
                    String errorText = safeString(R.string.something_wrong_error) + "\nrefresh auth token problem";
                    showErrorDialog(errorText);
                }
            });

        } else {
            stopProgress();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
            @SuppressLint("InflateParams") View view = View.inflate(requireActivity(), R.layout.connect_home_router_alert_dialog, null);
            builder.setCustomTitle(view);

            AlertDialog dialog = builder.create();

            TextView okBtn = view.findViewById(R.id.ok_btn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flags the resume path so that onStart retries connectToCloud when the user
                    // returns from settings.
                    cloudConnectNeedWifi = true;
                    requireActivity().startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * For HTTP errors, the body is parsed as AddDeviceResponse JSON and, when its danger list is
     * non-empty, the first entry is shown. Other errors show the generic text plus the throwable's
     * message, or a fixed fallback when the message is null.
     */
    private void onObservableError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            ResponseBody errorBody = Objects.requireNonNull(((HttpException) throwable).response()).errorBody();
            String errorText = null;
            if (errorBody != null) {
                try {
                    errorText = errorBody.string();
                    AddDeviceResponse result = new Gson().fromJson(errorText, AddDeviceResponse.class);
                    if (result != null && result.danger != null && !result.danger.isEmpty()) {
                        errorText = result.danger.get(0);
                        Log.e("connectToCloud",errorText);
                        showErrorDialog(errorText);
                        return;
                    }
                } catch (Exception e) {
                    errorText = "error parse errorText "+ e.getMessage();
                    Log.e("onObservableError", errorText);
                    errorText = safeString(R.string.something_wrong_error) + "\n" + errorText;
                    showErrorDialog(errorText);
                }
            }
        }
        Log.e("connectToCloud", String.valueOf(throwable.getMessage()));
        String errorText = throwable.getMessage() != null ? throwable.getMessage() : "Error connectToCloud()";
        errorText =  safeString(R.string.something_wrong_error) + "\n" + errorText ;
        showErrorDialog(errorText);
    }

    /**
     * Throws a checked exception so that it propagates through the Rx flatMap lambdas as an
     * onError.
     */
    private void checkUserStopException() throws Exception {
        if (stopping) {
            throw new Exception("Вы остановили добавление камеры");
        }
    }

    /**
     * OK opens this app's system details page, where location permissions can be turned on.
     */
    private void showNeedPermissionDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.BaseDialogStyle);
        @SuppressLint("InflateParams") View view = View.inflate(requireActivity(), R.layout.ok_alert_dialog_view, null);
        builder.setCustomTitle(view);

        TextView ms_tv = view.findViewById(R.id.main_text);
        ms_tv.setText("Разрешения отключены. Включите их в настройках");

        AlertDialog dialog = builder.create();


        TextView okBtn = view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);

                activity.startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fragment.getString throws when the fragment is not attached, so it falls back to the
     * application context; this lets error text be built from late callbacks.
     */
    private String safeString(int id) {
        if (isAdded()){
            return getString(id);
        }
        return SYTATORApplication.getAppContext().getString(id);
    }
}
