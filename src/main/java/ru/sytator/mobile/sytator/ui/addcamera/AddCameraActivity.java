/*
 * Runs the whole add-camera wizard inside one activity. Each step is a fragment built by
 * CameraAddStepFactory and placed in a single container. When a step finishes, it reports through
 * onStepComplete. That method copies values from the step's Bundle into fields, opens the next
 * step and pushes the finished step onto mBackStack. goToStep turns those fields into the next
 * step's arguments through prepareDataForStep. The camera data comes from intent extras, with the
 * details parsed from JSON by Gson. Finishing the last step returns RESULT_OK, and every cancel
 * path returns RESULT_CANCELED.
 */
package ru.sytator.mobile.sytator.ui.addcamera;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiDisconnect.DisconnectionSuccessListener;

import java.util.ArrayList;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.NewlyAddedCamera;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.viewholder.StepCameraConnectViewHolder;
import ru.sytator.mobile.sytator.ui.main.CamerasRepository;
import ru.sytator.mobile.sytator.utils.NetSDKLib;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class AddCameraActivity extends AppCompatActivity implements OnAddCameraStepsListener {
    /**
     * Bundle key for the connection type id passed to GREEN_LAMP_SCREEN; the CAMERA_CONNECT step
     * gets the same value under the literal "connection_type" instead.
     */
    public static String CONNECTION_TYPE = "connectionType";
    /**
     * Used both as the key read from the POWER_SCREEN result and as the key written into the
     * GREEN_LAMP_SCREEN arguments.
     */
    public static String OPEN_RESET = "openReset";
    /**
     * Kept as a field so onStepComplete can hide it once the flow reaches the connect step.
     */
    private ImageView backArrow;

    /**
     * Ids are what goToStep and mCurrentStepIndex work with, but their order is not the flow
     * order: onStepComplete routes Ethernet through 2, 3, 4, 6 and Wi-Fi through 2, 5, 6.
     */
    public enum STEPS {
        MODEL_INFO(0),
        POWER_SCREEN(1),
        GREEN_LAMP_SCREEN(2),
        ETHERNET_CONNECT(3),
        SAME_ROUTER(4),
        WIFI_SCREEN(5),
        CAMERA_CONNECT(6),
        FINISH_SCREEN(7);

        private int id;

        STEPS(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear search over values(); an unknown id falls back to MODEL_INFO instead of throwing,
         * so getStep(9) shows the first screen.
         */
        public static STEPS getStep(int id) {
            STEPS[] steps = STEPS.values();
            for (STEPS step : steps) {
                if (step.getId() == id) return step;
            }
            return MODEL_INFO;
        }
    }

    public static final int REQUEST_CODE_ADD_CAMERA = 102;

    /**
     * Both stay null when the intent has no extras; prepareDataForStep checks them, so steps then
     * receive empty or partial bundles.
     */
    private NewlyAddedCameraDetails newlyAddedCameraDetails;
    private NewlyAddedCamera newlyAddedCamera;
    private FrameLayout mContainer;
    /**
     * Starts at MODEL_INFO; after that only setCurrentStep changes it, because goToStep does not,
     * so back handling relies on each step reporting itself.
     */
    private int mCurrentStepIndex = 0;
    private Fragment currentFragment;
    /**
     * Completed steps in the order they were finished, without duplicates; the last entry is the
     * screen that back returns to.
     */
    private final ArrayList<STEPS> mBackStack = new ArrayList<>();
    /**
     * One-shot flag taken from the POWER_SCREEN result and cleared once it has been passed to
     * GREEN_LAMP_SCREEN.
     */
    private boolean openCameraReset;
    private String mWifiSsid;
    private String mWifiPass;
    private String mDevcode;
    private boolean isWifiConnectSelected = false;
    private boolean isManualModeEnabled = false;
    /**
     * Recomputed from isWifiConnectSelected and isManualModeEnabled each time CAMERA_CONNECT
     * arguments are prepared, so this initial value matters only for GREEN_LAMP_SCREEN.
     */
    private int mConnectionType = StepCameraConnectViewHolder.ConnectionType.ETHERNET.getId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String dataForStartAddNewCamera = bundle.getString("data_start_add_new_camera");
            String cameraModel = bundle.getString("camera_model_name");
            boolean hasEthernetParam = bundle.getBoolean("camera_has_ethernet");

            // Gson maps the JSON extra straight onto NewlyAddedCameraDetails, so field names in
            // that JSON must match the class.
            newlyAddedCameraDetails = new Gson().fromJson(dataForStartAddNewCamera, NewlyAddedCameraDetails.class);
            newlyAddedCamera = new NewlyAddedCamera(cameraModel, hasEthernetParam);
        }

        viewInit();
        // mCurrentStepIndex is 0 here, so the wizard always opens on MODEL_INFO.
        goToStep(mCurrentStepIndex);

        //Инициализация SDK
        try {
            // Initialisation runs only when the application flag says the SDK is not yet
            // available; any exception is swallowed so the wizard still opens.
            if (!((SYTATORApplication)getApplication()).netSdkAvailable) NetSDKLib.getInstance().init();
        } catch (Exception ignore) {}
    }

    private void viewInit() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        TextView textView = findViewById(R.id.toolbar_title);
        textView.setSelected(true);
        textView.setText(R.string.add_camera_title);

        AppBarLayout appBarLayout = findViewById(R.id.toolbar_layout);
        // Pads the app bar by the status bar height and consumes the insets so child views do not
        // apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });


        backArrow = findViewById(R.id.toolbar_back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView done = findViewById(R.id.toolbar_done);
        done.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_white_24));
        done.setVisibility(View.VISIBLE);
        // The close icon does not exit directly; it goes through the same confirmation as back on
        // the connect step.
        done.setOnClickListener(view -> showCancelAddCameraDialog());

        setSupportActionBar(toolbar);

        mContainer = findViewById(R.id.add_camera_container);
    }

    /**
     * Builds the exit confirmation with a custom view as the title. "Cancel" only dismisses it.
     * "Yes" first drops the phone's connection to the camera's own Wi-Fi when needed and then
     * closes the wizard.
     */
    private void showCancelAddCameraDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddCameraActivity.this, R.style.BaseDialogStyle);
        View view = View.inflate(AddCameraActivity.this, R.layout.before_close_add_camera_alert_dialog, null);
        builder.setCustomTitle(view);
        final AlertDialog dialog = builder.create();

        TextView cancel = view.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView yesExit = view.findViewById(R.id.yes_exit_btn);
        yesExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnects only when the camera details are known, the serial number is
                // non-empty and the phone is currently on the camera's SSID.
                if (newlyAddedCameraDetails != null && !newlyAddedCameraDetails.getSerialNumber().isEmpty() && WifiUtils.withContext(SYTATORApplication.getAppContext()).isWifiConnected(newlyAddedCameraDetails.getSSID())) {
                    WifiUtils.withContext(SYTATORApplication.getAppContext()).disconnect(new DisconnectionSuccessListener() {
                        @Override
                        public void success() {
                            // Both callbacks close the wizard, so a failed disconnect never blocks
                            // exiting.
                            closeCancel();
                        }

                        @Override
                        public void failed(DisconnectionErrorCode errorCode) {
                            closeCancel();
                        }

                    });
                } else {
                    closeCancel();
                }
                // The dialog is dismissed at once, while the disconnect and closeCancel may still
                // finish later in a callback.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Stops the running add process when the connect step is on screen before returning
     * RESULT_CANCELED, so cancelling does not leave that step's work going after finish.
     */
    private void closeCancel() {
        if (currentFragment instanceof StepCameraConnectViewHolder) {
            ((StepCameraConnectViewHolder) currentFragment).stopAddCameraProcess();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Creates the step fragment with freshly prepared arguments and swaps it into the container.
     * If the factory returns null, currentFragment becomes null and the old fragment stays
     * visible.
     */
    private void goToStep(int index) {
        STEPS step = STEPS.getStep(index);

        Bundle stepData = new Bundle();

        prepareDataForStep(step, stepData);

        currentFragment = CameraAddStepFactory.createCameraAddStepView(step, stepData, this, mContainer);
        if (currentFragment != null) {
            // commitAllowingStateLoss lets the swap run even after the activity state was saved,
            // for example from a late callback, at the risk of the change being lost on restore.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.add_camera_container, currentFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * POWER_SCREEN, ETHERNET_CONNECT, SAME_ROUTER and WIFI_SCREEN have no case and receive an
     * empty Bundle.
     */
    private void prepareDataForStep(STEPS step, Bundle data) {
        switch (step) {
            case MODEL_INFO:
                if (newlyAddedCamera != null && newlyAddedCameraDetails != null) {
                    data.putString("model_name", newlyAddedCamera.getCameraModelName());
                    data.putString("serial_name", newlyAddedCameraDetails.getSerialNumber());
                    data.putBoolean("has_ethernet", newlyAddedCamera.isCameraHasEthernetPort());
                    data.putInt("camera_image", newlyAddedCamera.getImage());
                }
                break;
            case GREEN_LAMP_SCREEN:
                if (newlyAddedCamera != null) {
                    data.putBoolean("hasEthernet", newlyAddedCamera.isCameraHasEthernetPort());
                    if (openCameraReset) {
                        data.putBoolean(OPEN_RESET, true);
                        // Cleared after use, so returning to this step with back does not open the
                        // reset view again.
                        openCameraReset = false;
                    }
                    data.putInt(CONNECTION_TYPE, mConnectionType);
                }
                break;
            case CAMERA_CONNECT:
                // For example, Wi-Fi chosen with manual mode gives WIFI_MANUAL, Wi-Fi without it
                // gives WIFI_AUTO, and Ethernet gives ETHERNET whatever manual mode says.
                if (isWifiConnectSelected) {
                    if (isManualModeEnabled) {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_MANUAL.getId();
                    } else {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_AUTO.getId();
                    }
                } else {
                    mConnectionType = StepCameraConnectViewHolder.ConnectionType.ETHERNET.getId();
                }
                // The router SSID and password may still be null here on the Ethernet path,
                // because only WIFI_SCREEN sets them.
                data.putString("wifi_name_ssId", mWifiSsid);
                data.putString("wifi_pass", mWifiPass);
                data.putBoolean("is_wifi", isWifiConnectSelected);
                data.putInt("connection_type", mConnectionType);

                if (newlyAddedCamera != null && newlyAddedCameraDetails != null) {
                    data.putString("model_ssid", newlyAddedCameraDetails.getSSID());
                    // The same getSc() value is passed under both "model_pass" and "def_pass".
                    data.putString("model_pass", newlyAddedCameraDetails.getSc());
                    data.putString("def_login" ,newlyAddedCamera.getDefaultLogin());
                    data.putString("def_pass", newlyAddedCameraDetails.getSc());
                    data.putString("def_email", newlyAddedCamera.getDefaultEmail());
                    data.putString("serial_number", newlyAddedCameraDetails.getSerialNumber());
                    data.putBoolean("has_ethernet", newlyAddedCamera.isCameraHasEthernetPort());
                }

                break;
            case FINISH_SCREEN:
                // The finish screen receives arguments only after CAMERA_CONNECT has reported a
                // devcode.
                if (newlyAddedCamera != null && mDevcode != null) {
                    data.putInt("camera_image", newlyAddedCamera.getImage());
                    data.putString("devcode", mDevcode);
                }
                break;
        }
    }

    /**
     * On the connect step, back always asks for confirmation. Elsewhere it shows the last
     * completed step, or cancels when nothing was completed. Example: on SAME_ROUTER the stack
     * holds MODEL_INFO, POWER_SCREEN, GREEN_LAMP_SCREEN and ETHERNET_CONNECT, so back pops and
     * shows ETHERNET_CONNECT.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentStepIndex == STEPS.CAMERA_CONNECT.id) {
            showCancelAddCameraDialog();
        } else {
            if (mBackStack.isEmpty()) {
                closeCancel();
            } else {
                STEPS prevStep = popStep();
                if (prevStep != null) goToStep(prevStep.getId());
            }
        }
    }

    @Override
    public void setCurrentStep(STEPS step) {
        // Called by the shown step through OnAddCameraStepsListener; this is what onBackPressed
        // compares against.
        mCurrentStepIndex = step.getId();
    }

    @Override
    public void onStepComplete(STEPS stepId, Bundle data) {
        // Each case opens the next step first and only then records the finished one, so the back
        // stack never contains the screen now on display.
        switch (stepId) {
            case MODEL_INFO:
                if (data != null) {
                    // A missing "isWifi" key counts as Wi-Fi.
                    isWifiConnectSelected = data.getBoolean("isWifi", true);
                }
                goToStep(STEPS.POWER_SCREEN.getId());
                addToBackStack(STEPS.MODEL_INFO);
                break;
            case POWER_SCREEN:
                MetricaManager.getInstance().sendEvent("AddCam.PowerCheck.Complete");
                if (data != null) {
                    openCameraReset = data.getBoolean(OPEN_RESET, false);
                }
                goToStep(STEPS.GREEN_LAMP_SCREEN.getId());
                addToBackStack(STEPS.POWER_SCREEN);
                break;
            case GREEN_LAMP_SCREEN:
                MetricaManager.getInstance().sendEvent("AddCam.GreenLampCheck.Complete");
                if (isWifiConnectSelected) {
                    goToStep(STEPS.WIFI_SCREEN.getId());
                } else {
                    goToStep(STEPS.ETHERNET_CONNECT.getId());
                }
                addToBackStack(STEPS.GREEN_LAMP_SCREEN);
                break;
            case ETHERNET_CONNECT:
                goToStep(STEPS.SAME_ROUTER.getId());
                addToBackStack(STEPS.ETHERNET_CONNECT);
                break;
            case SAME_ROUTER:
                goToStep(STEPS.CAMERA_CONNECT.getId());
                addToBackStack(STEPS.SAME_ROUTER);
                break;
            case WIFI_SCREEN:
                MetricaManager.getInstance().sendEvent("AddCam.Wi-Fi.Router.Auth.Complete");
                // Values overwrite only when present, so an SSID or password from an earlier pass
                // is kept.
                if (data.getString("wifi_name_ssId") != null) {
                    mWifiSsid = data.getString("wifi_name_ssId");
                }
                if (data.getString("wifi_pass") != null) {
                    mWifiPass = data.getString("wifi_pass");
                }
                isManualModeEnabled = data.getBoolean("manual_mode", false);
                if (isManualModeEnabled) {
                    MetricaManager.getInstance().sendEvent("AddCam.Wi-Fi.Router.Auth.Manual.Checked");
                }

                goToStep(STEPS.CAMERA_CONNECT.getId());
                addToBackStack(STEPS.WIFI_SCREEN);
                // From here the toolbar arrow stays hidden, and the system back button on the
                // connect step leads to the confirmation dialog.
                backArrow.setVisibility(View.INVISIBLE);
                break;
            case CAMERA_CONNECT:

                // "change_connection" switches the flow to Wi-Fi and rebuilds the connect step.
                // The mConnectionType set here is recomputed identically in prepareDataForStep.
                // WIFI_SCREEN is pushed so that it is on the stack.
                if (data != null && data.getBoolean("change_connection")) {
                    isWifiConnectSelected = true;
                    isManualModeEnabled = data.getBoolean("change_manual", false);
                    if (isManualModeEnabled) {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_MANUAL.getId();
                    } else {
                        mConnectionType = StepCameraConnectViewHolder.ConnectionType.WIFI_AUTO.getId();
                    }

                    goToStep(STEPS.CAMERA_CONNECT.getId());
                    addToBackStack(STEPS.WIFI_SCREEN);
                } else {
                    if (data != null && data.getString("devcode") != null) {
                        mDevcode = data.getString("devcode");
                    }
                    // FINISH_SCREEN is never pushed onto the back stack.
                    goToStep(STEPS.FINISH_SCREEN.getId());
                }
                break;
            case FINISH_SCREEN:
                // The wizard ends here: it resets the repository's cache time, sets the two
                // feedback preferences and returns RESULT_OK.
                CamerasRepository.getInstance().resetCashTime();
                PreferencesController.getInstance().setAppFeedbackReadyToShow(true);
                PreferencesController.getInstance().setUserClickedShowLaterAppFeedback(true);
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Ignores duplicates, so finishing WIFI_SCREEN again after a connection change still leaves
     * one entry.
     */
    private void addToBackStack(STEPS step) {
        if (!mBackStack.contains(step)) {
            mBackStack.add(step);
        }
    }

    /**
     * Returns and removes the last entry, or returns null when the stack is empty. remove(Object)
     * drops the first equal element, which here is the last one because entries are unique.
     */
    private STEPS popStep() {
        if (mBackStack.isEmpty()) return null;
        int lastStep = mBackStack.size();
        STEPS lastPoppedStep = mBackStack.get(lastStep - 1);
        mBackStack.remove(lastPoppedStep);
        return lastPoppedStep;
    }
}
