/*
 * Base fragment for the wizard steps: subclasses name their step in getStep and build their view,
 * often with inflateSimpleStep, while this class does the reporting. onViewCreated announces the
 * step through setCurrentStep, and completeStep sends onStepComplete. Both find the listener
 * through getStepsListener, which uses the one set by newInstance or else the host activity.
 * getData and getCurrentWifiSsid give subclasses their arguments and the phone's current network
 * name.
 */
package ru.sytator.mobile.sytator.ui.addcamera.viewholder;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.addcamera.AddCameraActivity;
import ru.sytator.mobile.sytator.ui.addcamera.OnAddCameraStepsListener;

/**
 * Common part of the simple add-camera steps built by CameraAddStepFactory: the step tells the
 * host it is on screen as soon as its view exists, and reports completion through the same
 * listener. A step recreated by the fragment manager has lost the listener it was built with, so
 * the host activity stands in for it then.
 */
public abstract class BaseStepViewHolder extends Fragment {
    private OnAddCameraStepsListener stepsListener;

    /**
     * The wizard step this screen is.
     */
    protected abstract AddCameraActivity.STEPS getStep();

    /**
     * Package-private, so only the newInstance methods in this package set it, and they do so
     * before the fragment is attached.
     */
    void setOnAddStepsListener(OnAddCameraStepsListener stepsListener) {
        this.stepsListener = stepsListener;
    }

    @Nullable
    protected OnAddCameraStepsListener getStepsListener() {
        // getActivity() is null before attach and after detach, and instanceof is false for null,
        // so the result stays null at those times. Once found, the activity is kept in the field
        // for later calls.
        if (stepsListener == null && getActivity() instanceof OnAddCameraStepsListener) {
            stepsListener = (OnAddCameraStepsListener) getActivity();
        }
        return stepsListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs again whenever the view is rebuilt, for example when the step returns
        // from the back stack, so the host receives setCurrentStep each time.
        OnAddCameraStepsListener listener = getStepsListener();
        if (listener != null) {
            listener.setCurrentStep(getStep());
        }
    }

    /**
     * Hands the step's result to the host, which opens the next step.
     */
    protected void completeStep(@Nullable Bundle data) {
        OnAddCameraStepsListener listener = getStepsListener();
        // isAdded() is false once the fragment is removed. A callback that arrives later, such as
        // StepFinishViewHolder's rename reply, therefore does not advance the wizard.
        if (listener != null && isAdded()) {
            listener.onStepComplete(getStep(), data);
        }
    }

    /**
     * The arguments, or an empty bundle when the step got none.
     */
    @NonNull
    protected Bundle getData() {
        // A step without arguments gets a new empty bundle on every call, so anything put into
        // that bundle is lost.
        return getArguments() != null ? getArguments() : new Bundle();
    }

    /**
     * The plain step screen: a picture, a title, a text and "next", which completes the step
     * with nextData.
     */
    protected View inflateSimpleStep(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                     @DrawableRes int image, @StringRes int title,
                                     CharSequence description, @Nullable Bundle nextData) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_addcamera_simple_step, container, false);
        ImageView imageView = rootView.findViewById(R.id.step_image);
        imageView.setImageResource(image);
        TextView titleView = rootView.findViewById(R.id.step_title);
        titleView.setText(title);
        TextView descriptionView = rootView.findViewById(R.id.step_description);
        descriptionView.setText(description);
        // nextData is captured when the view is built, so every tap sends the same instance, or
        // null.
        rootView.findViewById(R.id.step_next_button).setOnClickListener(v -> completeStep(nextData));
        return rootView;
    }

    /**
     * The SSID WifiInfo reports is wrapped in double quotes, and "<unknown ssid>" when there is
     * none; both give "" here.
     */
    protected String getCurrentWifiSsid() {
        WifiManager wifiManager = (WifiManager) SYTATORApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return "";
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) return "";
        // Removes every double quote, not only the wrapping pair, so a reported Home in quotes
        // becomes Home.
        String ssid = info.getSSID().replace("\"", "");
        return ssid.equals("<unknown ssid>") ? "" : ssid;
    }
}
