/*
 * After login, offers to protect a freshly obtained LoginResponse with the fingerprint. The
 * response arrives in the arguments under "loginResponse". Apply hides the buttons and opens a
 * Goldfinger encrypt prompt, while skip forwards the same response to LoginFragmentSetPin. A
 * successful prompt stores the auth data encrypted with a new random key, plus the
 * fingerprint-encrypted form of that key, which LoginFragmentPinOrFinger later decrypts to unlock.
 * The negative button or a missing response instead continues to the cameras after
 * removeAllAuthData.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import co.infinum.goldfinger.Goldfinger;

import com.google.gson.Gson;

import java.security.SecureRandom;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.helpers.Crypto;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class LoginFragmentSetFinger extends Fragment {
    private Button applyFingerBtn;
    private TextView skipBtn;
    private Goldfinger goldFinger;

    private Goldfinger.PromptParams params;
    /**
     * Null when no arguments were passed; encryptFingerDialog then continues without saving
     * protected data.
     */
    private LoginResponse loginResponse;
    private TextView errorField;
    private final PreferencesController prefController = PreferencesController.getInstance();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (getArguments() != null) {
            loginResponse = getArguments().getParcelable("loginResponse");
        }

        View view = inflater.inflate(R.layout.fragment_login_set_finger, container, false);

        viewInit(view);
        initFingerPrint();

        ((LoginActivity) requireActivity()).showToolbar();

        return view;
    }

    private void viewInit(final View view) {
        errorField = view.findViewById(R.id.error_field);
        applyFingerBtn = view.findViewById(R.id.apply_finger_btn);
        applyFingerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The buttons stay hidden while the prompt is open and come back through
                // showApplyButtons on errors and retryable results.
                applyFingerBtn.setVisibility(View.GONE);
                skipBtn.setVisibility(View.GONE);
                hideErrorField();
                encryptFingerDialog();
            }
        });

        skipBtn = view.findViewById(R.id.skip_finger_btn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("loginResponse", loginResponse);
                // Added to the back stack, so Back from PIN setup returns here.
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.login_fragment_container_view
                                , LoginFragmentSetPin.class
                                , bundle)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    private void initFingerPrint() {
        goldFinger = new Goldfinger.Builder(requireActivity()).build();
        // Unlike the unlock screen, this prompt is built with the activity as its host.
        params = new Goldfinger.PromptParams.Builder(requireActivity())
                .title(R.string.used_touch_id)
                .negativeButtonText(R.string.negative_cancel)
                .description(R.string.for_video_view)
                .subtitle(R.string.tricolor_authorization)
                .build();
    }

    private void encryptFingerDialog() {
        if (loginResponse == null) {
            showError(safeString(R.string.error_encrypt_finger));
            removeEncryptAuthAndGoToCameras();
            return;
        }

        if (goldFinger.canAuthenticate()) {
            // A fresh 16-byte random key, Base64-encoded, encrypts the auth data. Goldfinger
            // encrypts that key under "authDataFingerKey", the name the unlock screen decrypts
            // with.
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String randomKey = Base64.encodeToString(bytes, Base64.DEFAULT);

            goldFinger.encrypt(params, "authDataFingerKey", randomKey, new Goldfinger.Callback() {
                @Override
                public void onResult(@NonNull Goldfinger.Result result) {
                    // Only the negative button continues without protection; informational
                    // results are ignored, other terminal results let the user retry or skip.
                    if (result.reason() == Goldfinger.Reason.NEGATIVE_BUTTON) {
                        removeEncryptAuthAndGoToCameras();
                    } else if (result.reason() == Goldfinger.Reason.AUTHENTICATION_SUCCESS
                            && result.value() != null
                            && !result.value().isEmpty()
                    ) {
                        // Stores the random key for the session and also its fingerprint-encrypted
                        // form; the unlock screen decrypts that form to get the key back.
                        String encryptAuthData = Crypto.encrypt(new Gson().toJson(loginResponse), randomKey);
                        String encryptedFingerAuthDataRandomKey = result.value();
                        // PIN data is removed before saving, so only fingerprint data is left as
                        // the auth type.
                        clearPinCodeAuth();

                        prefController.saveAuthType("finger");
                        prefController.saveRandomKeyForSession(randomKey);
                        prefController.saveEncryptedFingerAuthData(encryptAuthData);
                        prefController.saveEncryptedFingerAuthDataRandomKey(encryptedFingerAuthDataRandomKey);

                        MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
                        ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
                    } else if (result.type() != Goldfinger.Type.INFO) {
                        showApplyButtons();
                    }
                }

                @Override
                public void onError(@NonNull Exception e) {
                    // Errors keep the user on this screen, with the buttons shown again to retry
                    // or skip.
                    showError(safeString(R.string.fingerprint_broken));
                    showApplyButtons();
                }
            });
        } else {
            showError(safeString(R.string.fingerprint_broken));
            showApplyButtons();
        }
    }

    private void showApplyButtons() {
        applyFingerBtn.setVisibility(View.VISIBLE);
        skipBtn.setVisibility(View.VISIBLE);
    }

    private void clearPinCodeAuth() {
        prefController.removeAuthType();
        prefController.removeEncryptedPinAuthData();
        prefController.removePinForSession();
    }

    private void showError(final String msg) {
        if (errorField != null) {
            errorField.setText(msg);
            errorField.setVisibility(View.VISIBLE);
        }
    }

    private void hideErrorField() {
        if (errorField != null) {
            errorField.setVisibility(View.GONE);
        }
    }

    /**
     * Used both for the negative button and for a missing response. It logs the event, removes
     * stored auth data through removeAllAuthData, and navigates to the cameras.
     */
    private void removeEncryptAuthAndGoToCameras() {

        MetricaManager.getInstance().sendEvent("Login.Auth.Encrypt.Without");

        PreferencesController.getInstance().removeAllAuthData();
        ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
    }

    /**
     * Falls back to the application context when detached, because getString on a fragment that is
     * not attached throws.
     */
    private String safeString(final int id) {
        if (isAdded()) {
            return getString(id);
        }
        return SYTATORApplication.getAppContext().getString(id);
    }
}
