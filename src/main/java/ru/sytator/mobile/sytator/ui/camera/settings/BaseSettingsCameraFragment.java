/*
 * Checks whether a newer firmware exists for the camera passed in the fragment arguments and, if
 * the user agrees, asks a firmware server to flash it. onCreate reads the CameraInfo, and a
 * subclass then calls checkUpdateFirmware. That method fills the type and credential fields, reads
 * the camera's current firmware date through its control API and picks the newest later build from
 * the server's list, all on an io thread, then shows a dialog on the main thread. Confirming the
 * dialog runs updateFirmware, which sends the stored credentials and reports the outcome through
 * the subclass progress hook, dialogs and onFirmwareUpdated.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.CameraControlAPI;
import ru.sytator.mobile.sytator.api.CameraControlRetrofitService;
import ru.sytator.mobile.sytator.api.CameraFirmwareAPI;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.AvailableFirmwaresResponse;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.FlashFirmwareResponse;
import ru.sytator.mobile.sytator.api.pojo.FlashRequest;

public abstract class BaseSettingsCameraFragment extends Fragment {

    /**
     * Holds the firmware-check chain so that onDestroy can dispose it and no dialog is shown for a
     * destroyed fragment.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Starts as the camera's current firmware time in millis and is raised by getNewestFirmware to
     * each newer candidate, so it ends as the time of the chosen build.
     */
    private long timeFirmwareCurrentCamera;
    /**
     * Filled by prepareData during checkUpdateFirmware and read later by getNewestFirmware and
     * updateFirmware, so those must not run before a check has started.
     */
    protected String typeCamera, loginCurrentCamera, passwordCurrentCamera, serialCurrentCamera;
    protected CameraInfo cameraInfo;

    private void readArgs(Bundle args) {
        // Without arguments cameraInfo stays null, and checkUpdateFirmware would then throw on its
        // first access.
        if (args != null) {
            cameraInfo = args.getParcelable("camera_info");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArgs(getArguments());
    }

    void checkUpdateFirmware() {
        // The check is skipped entirely when the camera has no URL or the app runs in demo mode,
        // so no dialog can appear in those cases.
        if (cameraInfo.getUrl() != null && !cameraInfo.getUrl().isEmpty() && !MobileRetrofitService.getInstance().isDemo()) {
            String url = prepareData();

            // Requests made through this adapter are created on the io scheduler, matching the
            // subscribeOn below.
            RxJava2CallAdapterFactory rxAdapter =
                    RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

            CameraControlAPI cameraControlApi = CameraControlRetrofitService.getApi(url);

            CameraFirmwareAPI checkFirmwareApi = new Retrofit.Builder()
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(ru.sytator.mobile.sytator.ClientBuildConfig.getFirmwareBaseUrl())
                            .addCallAdapterFactory(rxAdapter)
                            .build()
                            .create(CameraFirmwareAPI.class);

            // The server list is requested only after the camera's own firmware date has been
            // parsed, because getNewestFirmware compares against that stored time; any parse or
            // network exception in the chain reaches the error consumer and is only logged.
            mCompositeDisposable.add(cameraControlApi.requestGetFirmwareRx()
                    .flatMap(fmResponse -> {
                        timeFirmwareCurrentCamera = getTimeFirmwareCurrentCamera(fmResponse);

                        return checkFirmwareApi.getAvailableFirmwaresResponseRx();
                    })
                    .flatMap(response -> Observable.just(getNewestFirmware(response.message)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showUpdateFirmwareDialogIfNeed, throwable -> Log.e("UpdateFirmware", "Error! Update Firmware!", throwable))
            );
        }
    }

    private String prepareData() {
        String url = cameraInfo.getUrl();
        serialCurrentCamera = cameraInfo.getSerial();
        // A radio value of "0" maps to "bullet" and any other value to "home"; this key selects
        // the list in the server response and matches the prefixes stripped in
        // getHumanReadableFirmware.
        typeCamera = cameraInfo.getRadio().equals("0") ? "bullet" : "home";
        CameraInfo.CameraUrlData data = cameraInfo.getCameraData();
        loginCurrentCamera = data.login;
        passwordCurrentCamera = data.pass;

        return url;
    }

    private void showUpdateFirmwareDialogIfNeed(String newestFirmware) {
        // Returns without a dialog when getNewestFirmware found no build later than the camera's
        // current one.
        if (!newestFirmware.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BaseDialogStyle);

            View availableFirmwareDialogView =
                    View.inflate(getContext(), R.layout.alert_dialog_available_new_firmware, null);
            builder.setCustomTitle(availableFirmwareDialogView);

            builder.setNeutralButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Only the positive button starts flashing, with the name captured from the check
            // result.
            builder.setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateFirmware(newestFirmware);
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Called with true before the flash request and with false when it finishes, but only if the
     * fragment is still added at that point.
     */
    abstract void showUpdateFirmwareProcess(boolean isShow);

    /**
     * Keeps a running maximum: a build is chosen only if its date is later than both the camera's
     * firmware and every build accepted before it, so the result is the latest build newer than
     * the installed one, or "" if there is none.
     */
    private String getNewestFirmware(HashMap<String, List<AvailableFirmwaresResponse.Message>> firmwaresByType) {
        String newestFirmware = "";

        // A response without a list for typeCamera throws here, and the chain logs the error
        // instead of showing a dialog.
        for (AvailableFirmwaresResponse.Message allFirmwareCurrentCamera : Objects.requireNonNull(firmwaresByType.get(typeCamera))) {
            String firmwareName = allFirmwareCurrentCamera.name;
            // Firmware date comes as yyMMdd
            String firmwareDate = allFirmwareCurrentCamera.date;
            // For example, a date of 230415 gives year 2023, month 4 and day 15; the month number
            // is passed to Calendar as it stands, the same way getTimeFirmwareCurrentCamera does
            // it, so both sides are compared alike.
            String year = "20" + firmwareDate.substring(0, 2);
            String month = firmwareDate.substring(2, 4);
            String day = firmwareDate.substring(4, 6);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(year));
            cal.set(Calendar.MONTH, Integer.parseInt(month));
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long thisFirmwareTime = cal.getTimeInMillis();
            // A strictly greater test means a build dated the same as the current firmware is not
            // offered.
            if (thisFirmwareTime > timeFirmwareCurrentCamera) {
                timeFirmwareCurrentCamera = thisFirmwareTime;
                newestFirmware = firmwareName;
            }
        }

        return newestFirmware;
    }

    /**
     * Turns the camera's firmware reply into millis with the same Calendar steps used for server
     * builds, so the two values can be compared directly.
     */
    private long getTimeFirmwareCurrentCamera(String response) {
        // The last ':'-separated part holds the date as year-month-day
        String[] responseParts = response.split(":");
        String timePart = responseParts[responseParts.length - 1];
        String[] timeData = timePart.split("-");

        int year = Integer.parseInt(timeData[0]);
        int month = Integer.parseInt(timeData[1]);
        // For example, a last part of "2023-4-15\r\n" splits into 2023, 4 and "15\r\n", and
        // removing CR, LF and commas leaves 15.
        int day = Integer.parseInt(timeData[2].replaceAll("[\\r,\\n]", "") );

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    private void updateFirmware(String name) {
        showUpdateFirmwareProcess(true);

        // The 10-minute connect, read and write timeouts let a long flash run finish before
        // onFailure is triggered.
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                                    .connectTimeout(10, TimeUnit.MINUTES)
                                    .readTimeout(10, TimeUnit.MINUTES)
                                    .writeTimeout(10, TimeUnit.MINUTES)
                                    .build();
        // A separate Retrofit instance without the Rx adapter is used because the flash request is
        // enqueued as a plain Call.
        Retrofit retrofit =
                new Retrofit.Builder()
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(ru.sytator.mobile.sytator.ClientBuildConfig.getFirmwareBaseUrl())
                        .client(httpClient)
                        .build();

        CameraFirmwareAPI api = retrofit.create(CameraFirmwareAPI.class);

        FlashRequest flashRequest = new FlashRequest();
        flashRequest.firmware = name;
        flashRequest.login = loginCurrentCamera;
        flashRequest.password = passwordCurrentCamera;
        flashRequest.serial = serialCurrentCamera;

        Call<FlashFirmwareResponse> call = api.flash(flashRequest);
        call.enqueue(new Callback<FlashFirmwareResponse>() {
            @Override
            public void onResponse(@NonNull Call<FlashFirmwareResponse> call, @NonNull Response<FlashFirmwareResponse> response) {
                // Retrofit delivers this callback on the main thread, possibly after the fragment
                // has been detached; without this guard, getString and getActivity in the dialogs
                // would fail.
                if (!isAdded()) return;
                showUpdateFirmwareProcess(false);

                // A non-success HTTP status has no body: the status line tells why.
                if (response.body() == null || response.body().status == 0) {
                    // A present body with status 0 counts as a failure and shows the server's
                    // message text.
                    String message = response.body() == null ? response.message() : response.body().message;

                    showErrorDialog(message);
                } else {
                    showSuccessUpdateFirmwareDialog();

                    // For example, a name such as "bullet_230415.bin" reaches onFirmwareUpdated as
                    // "230415".
                    if (name != null && !name.isEmpty()) {
                        String humanReadableFirmware = getHumanReadableFirmware(name);
                        onFirmwareUpdated(humanReadableFirmware);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<FlashFirmwareResponse> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                showUpdateFirmwareProcess(false);

                showErrorDialog(t.getMessage());
            }
        });
    }

    private String getHumanReadableFirmware(String name) {
        // The dot is escaped because replaceAll takes a regex, so only the literal ".bin" is
        // removed.
        String humanReadableName = name.replaceAll("\\.bin", "");
        humanReadableName = humanReadableName.replaceAll("bullet_", "");
        humanReadableName = humanReadableName.replaceAll("home_", "");

        return humanReadableName;
    }

    private void showSuccessUpdateFirmwareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BaseDialogStyle);

        View successUpdateFirmwareDialogView =
                View.inflate(getContext(), R.layout.alert_dialog_update_firmware_success, null);
        TextView successUpdateFirmwareTextView =
                successUpdateFirmwareDialogView.findViewById(R.id.alert_dialog_update_firmware_success_text_view);
        // The camera name fills the placeholder of the success text.
        successUpdateFirmwareTextView.setText(getString(R.string.success_update_firmware, cameraInfo.name));
        builder.setCustomTitle(successUpdateFirmwareDialogView);

        builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BaseDialogStyle);

        View errorDialogView =
                View.inflate(getContext(), R.layout.alert_dialog_update_firmware_error, null);
        TextView errorTextView =
                errorDialogView.findViewById(R.id.alert_dialog_update_firmware_error_text_view);
        // The error text takes the camera name and the reason, either the server message, the HTTP
        // status message or the exception message.
        errorTextView.setText(getString(R.string.cant_update_firmware, cameraInfo.name, message));
        builder.setCustomTitle(errorDialogView);

        builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hook for subclasses, empty by default; it runs only after a successful flash with a
     * non-empty firmware name.
     */
    protected void onFirmwareUpdated(String name) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes a pending check but leaves the container usable; the enqueued flash
        // call is not part of it and is handled by the isAdded guards.
        mCompositeDisposable.clear();
    }
}
