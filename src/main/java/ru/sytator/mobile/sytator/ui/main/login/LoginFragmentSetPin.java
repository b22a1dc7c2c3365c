/*
 * Collects a four-character PIN twice and, once both entries match, encrypts the login response
 * with that PIN, stores it, puts the tokens on the shared Retrofit service and asks LoginActivity
 * to go on to the cameras. The first field's watcher records userPin when it holds four characters
 * and reveals the second field. The second field's watcher checks both entries, then calls
 * checkTokenExpired, which may refresh the token before onAuthDataReceived saves the data. The
 * skip button, and a missing PIN or response, instead wipe stored auth data and go on without a
 * PIN.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.Calendar;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.onboarding.TransferCompletedBottomSheet;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.helpers.Crypto;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class LoginFragmentSetPin extends Fragment {

    private final PreferencesController prefController = PreferencesController.getInstance();
    private TextView errorField;
    private ProgressBar progressBar;
    private TextView pinTitle02;
    private EditText pinField_01;
    private EditText pinField_02;
    private LoginResponse loginResponse;
    private String userPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Clears FLAG_LAYOUT_NO_LIMITS on the activity window, so this screen is laid out within
        // the normal window bounds again.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (getArguments() != null) {
            // Without arguments loginResponse stays null, and checkTokenExpired then takes the
            // no-PIN path.
            loginResponse = getArguments().getParcelable("loginResponse");
        }

        View fragmentView = inflater.inflate(R.layout.fragment_login_set_pin, container, false);

        viewInit(fragmentView);

        ((LoginActivity) requireActivity()).showToolbar();

        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pinField_01 != null) {
            pinField_01.requestFocus();

            // The keyboard is requested 200 ms after focus with SHOW_IMPLICIT, not in the same
            // call.
            pinField_01.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(pinField_01, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
    }

    private void viewInit(View fragmentView) {
        progressBar = fragmentView.findViewById(R.id.login_progress_bar);
        errorField = fragmentView.findViewById(R.id.error_field);

        pinField_01 = fragmentView.findViewById(R.id.enter_pin_field_01);
        pinField_01.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any earlier error is hidden as soon as the user edits either field.
                if (errorField != null) {
                    errorField.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // isFirstPinFieldComplete also stores the stripped PIN in userPin as a side
                // effect.
                if (isFirstPinFieldComplete()) {
                    showPinField_02();
                    pinField_02.requestFocus();
                }
            }
        });
        pinTitle02 = fragmentView.findViewById(R.id.enter_pin_title_same);
        pinField_02 = fragmentView.findViewById(R.id.enter_pin_field_02);
        pinField_02.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (errorField != null) {
                    errorField.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A full mismatch is handled inside isAllPinFieldsComplete, which clears both
                // fields and shows the error.
                if (isAllPinFieldsComplete()) {
                    checkTokenExpired();
                }
            }
        });

        TextView skipButton = fragmentView.findViewById(R.id.skip_set_pin_btn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeEncryptAuthAndGoToCameras();
            }
        });
    }

    /**
     * Decides whether the stored token is fresh enough to save directly or must be refreshed
     * first; both routes end in onAuthDataReceived with the PIN captured from the first field.
     */
    private void checkTokenExpired() {

        if (userPin == null || userPin.isEmpty() || loginResponse == null) {
            showError(safeString(R.string.error_encrypt_pin));
            removeEncryptAuthAndGoToCameras();
            return;
        }

        // Margin of 30 minutes in milliseconds (1000 × 60 × 30 = 1,800,000).
        long tokenExpiredLimit = 1000L * 60 * 30;
        // expire is multiplied by 1000, so it is treated as seconds; if it lies 20 minutes ahead,
        // now plus 30 minutes passes it and a refresh runs, while 2 hours ahead skips the refresh.
        boolean tokenNeedUpdate = (Calendar.getInstance(ClientBuildConfig.SERVICE_TIMEZONE)
                .getTimeInMillis() + tokenExpiredLimit) > (loginResponse.expire * 1000L);

        if (tokenNeedUpdate) {
            progressBar.setVisibility(View.VISIBLE);
            // refreshAuthToken takes no token argument, so the refresh token must be set on the
            // shared service first.
            MobileRetrofitService.getInstance().setRefreshToken(loginResponse.refreshToken);
            MobileRetrofitService.getInstance().refreshAuthToken(new MobileRetrofitService.OnMobileRestHandler.OnGetRefreshAuthTokenListener() {

                @Override
                public void onGetRefreshAuthTokenCallback(RestState restState, LoginResponse result) {
                    // The reply can arrive after the fragment is detached, when requireActivity
                    // would throw, so it is dropped.
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    if (restState == RestState.SUCCESS) {
                        onAuthDataReceived(result, userPin);
                    } else if (restState == RestState.ERROR) {
                        clearPinCodeFields();
                        showError(safeString(R.string.error_log_authorisation_error));
                    }
                }

                @Override
                public void onTransferCompleted(TransferStateResponse state, String message) {
                    if (!isAdded()) return;
                    // UI work is posted to the main thread, and isAdded is checked again because
                    // the fragment can detach before the runnable runs.
                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        // A null state gives an empty email for the bottom sheet.
                        String email = state != null ? state.getEmail() : "";
                        TransferCompletedBottomSheet bottomSheet =
                                TransferCompletedBottomSheet.newInstance(email, message);
                        bottomSheet.show(getParentFragmentManager(), "TransferCompletedBottomSheet");
                    });
                }
            });
        } else {
            LoginFragmentSetPin.this.onAuthDataReceived(loginResponse, userPin);
        }
    }

    /**
     * Serializes the whole response with Gson, encrypts the JSON with the PIN via Crypto and
     * stores it with auth type "pin". It then sets both tokens from this response, which may be
     * the refreshed one, before navigating and sending the metric event.
     */
    private void onAuthDataReceived(@NonNull LoginResponse result, @NonNull String userPin) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(result);
        String encryptedString = Crypto.encrypt(jsonString, userPin);
        this.prefController.saveAuthType("pin");
        this.prefController.saveEncryptedPinAuthData(encryptedString);
        MobileRetrofitService.getInstance().setAuthToken(result.accessToken);
        MobileRetrofitService.getInstance().setRefreshToken(result.refreshToken);
        ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
        MetricaManager.getInstance().sendEvent("Login.EnterWith.Pin");
    }

    /**
     * Spaces are stripped from both fields. A first field without 4 characters or an empty second
     * field means not complete. A mismatch clears
     * the fields and shows an error only when both hold 4 characters; a shorter mismatch just
     * returns false.
     */
    private boolean isAllPinFieldsComplete() {
        // Spaces are stripped before the length checks, so only the entered characters count.
        String pinField01Data = pinField_01.getText().toString().replace(" ", "");
        String pinField02Data = pinField_02.getText().toString().replace(" ", "");
        if (pinField01Data.length() != 4 || pinField02Data.isEmpty()) return false;
        if (!pinField01Data.equals(pinField02Data)) {
            if (pinField01Data.length() == 4 && pinField02Data.length() == 4) {
                // Both the clearing and the error depend on errorField having been found; without
                // it, a full mismatch just returns false.
                if (errorField != null) {
                    clearPinCodeFields();
                    showError(safeString(R.string.set_login_pin_code_same_error));
                }
            }
            return false;
        }
        return true;
    }

    private void showError(String errorText) {
        if (errorField != null) {
            errorField.setText(errorText);
            errorField.setVisibility(View.VISIBLE);
        }
    }

    private void clearPinCodeFields() {
        // Clearing fires both text watchers, but empty fields fail their completeness checks, so
        // no save is started; userPin keeps its old value until four characters are entered again.
        pinField_01.getText().clear();
        pinField_02.getText().clear();
        // Focus goes back to the first field so the PIN is entered from the start; the second
        // field stays visible.
        pinField_01.requestFocus();
    }

    /**
     * userPin is written only here and only for exactly four characters, so it stays null until
     * the first field is complete.
     */
    private boolean isFirstPinFieldComplete() {
        String pinData = pinField_01.getText().toString().replace(" ", "");
        boolean isComplete = pinData.length() == 4;
        if (isComplete) {
            this.userPin = pinData;
        }
        return isComplete;
    }

    private void showPinField_02() {
        if (pinTitle02 != null && pinField_02 != null) {
            pinTitle02.setVisibility(View.VISIBLE);
            pinField_02.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by the skip button and by the missing-data path: records the metric, removes all stored
     * auth data, then navigates as after a normal login.
     */
    private void removeEncryptAuthAndGoToCameras() {
        MetricaManager.getInstance().sendEvent("Login.Auth.Encrypt.Without");
        PreferencesController.getInstance().removeAllAuthData();
        ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
    }

    private String safeString(int resId) {
        // getString needs an attached fragment, so a detached one falls back to the application
        // context.
        if (isAdded()) return getString(resId);
        return SYTATORApplication.getAppContext().getString(resId);
    }
}
