/*
 * Unlocks a saved session on the login screen, either with a four-digit PIN or with a fingerprint
 * prompt, based on the stored auth type. onCreateView first wires the views, then builds the
 * fingerprint helper, and then calls showPinOrFinger to pick the mode; that last step reads
 * isFingerExist and the views set by the first two. Both paths decrypt a stored LoginResponse and
 * hand it to checkTokenExpired. The PIN path uses the typed PIN as the key; the fingerprint path
 * uses a key released by a Goldfinger decrypt prompt. checkTokenExpired either reuses the stored
 * tokens or refreshes them, then moves on to the cameras screen. Missing data, a cancel or a
 * failure falls back to backToLogin, which wipes user data and shows LoginFragmentMain.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.infinum.goldfinger.Goldfinger;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Objects;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.onboarding.TransferCompletedBottomSheet;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.helpers.Crypto;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

/**
 * No state survives recreation: every view field is set again in onCreateView, and all stored auth
 * data is read and written through the PreferencesController instance held in prefController.
 */
public class LoginFragmentPinOrFinger extends Fragment {
    private TextView lostPinCodeBtn;
    private EditText pinField;
    /**
     * Built in initFingerPrint; used for the canAuthenticate checks and for the decrypt prompt.
     */
    private Goldfinger goldFinger;
    private ConstraintLayout layout;
    private ProgressBar progressBar;
    private ImageView blueBg;
    private TextView pinTitle;
    private ImageView tricolorLogo;
    private final PreferencesController prefController = PreferencesController.getInstance();
    private Goldfinger.PromptParams params;
    /**
     * Value of canAuthenticate taken at setup. showPinOrFinger reads it, and clearFingerPrintAuth
     * sets it to false once PIN data replaces fingerprint data.
     */
    private boolean isFingerExist;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Clears the full-screen layout flag so the screen lays out below the status bar; the
        // fingerprint branch sets it again in hideToolbarAndStatusBar.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        View view = inflater.inflate(R.layout.fragment_login_pin_or_finger, container, false);
        viewInit(view);
        initFingerPrint();
        // Must run last: it reads isFingerExist from initFingerPrint, toggles views found in
        // viewInit, and may already replace this fragment or navigate away.
        showPinOrFinger();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pinField != null) {
            pinField.requestFocus();
            // Откладываем принудительное открытие клавиатуры на короткий интервал
            pinField.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
    }

    private void viewInit(View view) {

        layout = view.findViewById(R.id.fragment_login_pin_or_finger);
        blueBg = view.findViewById(R.id.finger_bg);
        tricolorLogo = view.findViewById(R.id.tricolor_logo);
        pinTitle = view.findViewById(R.id.enter_pin_title);
        progressBar = view.findViewById(R.id.login_progress_bar);


        lostPinCodeBtn = view.findViewById(R.id.lost_pin_code);
        lostPinCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideKeyboard();
                backToLogin();
            }
        });

        pinField = view.findViewById(R.id.pin_code_field);
        // Phone input type brings up a digit keypad for the PIN.
        pinField.setInputType(InputType.TYPE_CLASS_PHONE);

        // Four digit slots separated by spaces; a terminated mask accepts nothing after the fourth
        // digit, so the text is at most like "1 2 3 4".
        final MaskImpl mask = MaskImpl.createTerminated(
                new UnderscoreDigitSlotsParser().parseSlots("_ _ _ _"));
        mask.setHideHardcodedHead(true);

        final MaskFormatWatcher formatWatcher = new MaskFormatWatcher(mask);
        formatWatcher.installOn(pinField);
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1,
                                          final int i2) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1,
                                      final int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Spaces from the mask are stripped, so "1 2 3 4" becomes "1234". Only a complete
                // four-digit entry reaches auth.
                String pin = pinField.getText().toString().replace(" ", "");
                if (pin.length() == 4) {
                    // Offline, the entry is cleared before any decryption, so the PIN must be
                    // typed again once connected.
                    if (!Utils.isNetworkConnected(requireActivity())) {
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.no_internet_connect_text
                                , Toast.LENGTH_SHORT).show();
                        pinField.getText().clear();
                        return;
                    }
                    auth(pin);
                    hideKeyboard();
                    // Sent for every complete entry, whether or not the PIN later proves correct.
                    MetricaManager.getInstance().sendEvent("Login.EnterWith.Pin");
                }
            }
        });
    }

    private void initFingerPrint() {
        goldFinger = new Goldfinger.Builder(requireActivity()).build();
        // Prompt texts are resource ids; this fragment is passed as the host of the biometric
        // dialog.
        params = new Goldfinger.PromptParams.Builder(this)
                .title(R.string.used_touch_id)
                .negativeButtonText(R.string.negative_cancel)
                .description(R.string.for_video_view)
                .subtitle(R.string.tricolor_authorization)
                .build();
        // Evaluated once here; decryptFingerDialog checks canAuthenticate again right before
        // prompting.
        isFingerExist = goldFinger.canAuthenticate();
    }

    /**
     * Decrypts the PIN-protected LoginResponse using the typed PIN itself as the key. An empty
     * decryption result and JSON that Gson cannot parse both count as a wrong PIN: the field is
     * cleared for another try instead of leaving the screen.
     */
    private void auth(String pin) {
        // Stored for the session before the PIN is checked in any way.
        prefController.savePinForSession(pin);

        String encryptedPinAuthData = prefController.getEncryptedPinAuthData();
        String encryptedFingerAuthData = prefController.getEncryptedFingerAuthData();

        // With neither PIN nor fingerprint data there is nothing to decrypt, so the user returns
        // to credential login.
        if (encryptedPinAuthData.isEmpty() && encryptedFingerAuthData.isEmpty()) {
            backToLogin();
            return;
        }

        String authType = prefController.getAuthType();
        // Only the "pin" type is handled here. With any other stored type, a typed PIN is not
        // used; a toast asks for login and password and the user is sent back.
        if (authType.equals("pin")) {
            String decryptedPinAuthData = Crypto.decrypt(encryptedPinAuthData, pin);

            if (decryptedPinAuthData.isEmpty()) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_wrong_pin
                        , Toast.LENGTH_SHORT).show();
                pinField.getText().clear();
            } else {
                try {
                    // Any exception from parsing is reported as a wrong PIN. checkTokenExpired
                    // receives the PIN and a null fingerprint key, so a refresh re-encrypts the
                    // data with the PIN.
                    LoginResponse loginResponse = new Gson().fromJson(decryptedPinAuthData, LoginResponse.class);
                    checkTokenExpired(pin, loginResponse, null);
                } catch (Exception ex) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_wrong_pin
                            , Toast.LENGTH_SHORT).show();
                    pinField.getText().clear();
                    Log.e("auth pin", "error parse decryptedAuthData " + ex.getMessage());
                }
            }
        } else {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_try_with_login_and_pass
                    , Toast.LENGTH_SHORT).show();
            backToLogin();
        }
    }

    /**
     * Picks the unlock mode from stored data. If the service is already authenticated, it goes
     * straight to the cameras. "pin" shows the keypad, and "finger" shows the branded background
     * and opens the prompt. Anything else returns to credential login, as does "finger" on a
     * device that cannot authenticate.
     */
    private void showPinOrFinger() {

        if (MobileRetrofitService.getInstance().isAuth()) {
            ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
            return;
        }

        String encryptedPinAuthData = prefController.getEncryptedPinAuthData();
        String encryptedFingerAuthData = prefController.getEncryptedFingerAuthData();

        // Either kind of encrypted data is enough to continue. Which one is used then depends on
        // the auth type, not on which string is non-empty.
        boolean loginData = !encryptedPinAuthData.isEmpty() || !encryptedFingerAuthData.isEmpty();
        String authType = prefController.getAuthType();

        if (!loginData) {
            backToLogin();
            return;
        }

        if (authType.equals("pin")) {
            showToolbarAndStatusBar();
            showPinContainer();
            hideUiForFinger();
        } else if (authType.equals("finger")) {
            if (!isFingerExist) {
                backToLogin();
            } else {
                hideToolbarAndStatusBar();
                hidePinContainer();
                showUiForFinger();
                // Passes the Goldfinger-encrypted value saved at setup, not the key itself; the
                // prompt releases the real key.
                decryptFingerDialog(prefController.getEncryptedFingerAuthDataRandomKey());
            }
        } else {
            backToLogin();
        }
    }

    /**
     * Decrypts the stored value under the key name "authDataFingerKey", the same literal
     * LoginFragmentSetFinger uses when encrypting. The released value is the key for the stored
     * fingerprint auth data.
     */
    private void decryptFingerDialog(String fingerRandomKey) {
        // Returns without prompting when the device cannot authenticate or no encrypted key was
        // stored.
        if (!goldFinger.canAuthenticate()) {
            return;
        }

        if (fingerRandomKey.isEmpty()) {
            return;
        }

        goldFinger.decrypt(
                params,
                "authDataFingerKey",
                fingerRandomKey,
                new Goldfinger.Callback() {
                    @Override
                    public void onResult(@NonNull final Goldfinger.Result result) {
                        // Any kind of cancellation abandons the saved session and returns to
                        // credential login, which also wipes stored user data.
                        if (result.reason() == Goldfinger.Reason.NEGATIVE_BUTTON
                                || result.reason() == Goldfinger.Reason.CANCELED
                                || result.reason() == Goldfinger.Reason.USER_CANCELED
                        ) {
                            backToLogin();
                            return;
                        }

                        // Reasons other than the cancels and a success with a non-empty value are
                        // not acted on here.
                        if (result.reason() == Goldfinger.Reason.AUTHENTICATION_SUCCESS
                                && result.value() != null
                                && !Objects.requireNonNull(result.value()).isEmpty()
                        ) {
                            String fingerKey = result.value();
                            String decryptAuthData = Crypto.decrypt(
                                    prefController.getEncryptedFingerAuthData(),
                                    fingerKey
                            );

                            // Gson returns null for empty input, which is reported as a read
                            // error. The released key is passed on so a refresh can re-encrypt
                            // with it.
                            LoginResponse loginResponse = new Gson().fromJson(decryptAuthData, LoginResponse.class);
                            if (loginResponse != null) {
                                checkTokenExpired(null, loginResponse, fingerKey);
                                MetricaManager.getInstance().sendEvent("Login.EnterWith.Finger");
                            } else {
                                Toast.makeText(SYTATORApplication.getAppContext(),
                                        R.string.error_read_fingerprint,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull final Exception e) {
                        Toast.makeText(SYTATORApplication.getAppContext(),
                                R.string.fingerprint_broken,
                                Toast.LENGTH_SHORT).show();
                        backToLogin();
                    }
                });
    }

    /**
     * Decides whether the stored tokens are still usable: if the token expires within 30 minutes
     * it refreshes first, otherwise it installs the stored tokens and navigates. The callers pass
     * either a PIN or a fingerprint key, with the other null, and this choice decides how
     * refreshed data is saved.
     */
    private void checkTokenExpired(String pin, LoginResponse loginResponse, String encryptedFingerAuthDataRandomKey) {
        // expire is in seconds; for example, 1700000000 becomes 1700000000000 ms. Multiplying by
        // 1000L keeps the product in long arithmetic.
        long expireMillis = loginResponse.expire * 1000L;
        long now = Calendar.getInstance(ClientBuildConfig.SERVICE_TIMEZONE).getTimeInMillis();
        // refresh when the token expires within 30 minutes
        long ttlMillis = 1800000L;

        // Example: with the token expiring in 20 minutes, now plus 30 minutes exceeds
        // expireMillis, so a refresh is made; with 2 hours left, the stored tokens are used as
        // they are.
        if ((now + ttlMillis) > expireMillis) {
            progressBar.setVisibility(View.VISIBLE);

            // The refresh call needs the stored refresh token set on the service first.
            MobileRetrofitService.getInstance().setRefreshToken(loginResponse.refreshToken);
            MobileRetrofitService.getInstance().refreshAuthToken(new MobileRetrofitService.OnMobileRestHandler.OnGetRefreshAuthTokenListener() {
                @Override
                public void onGetRefreshAuthTokenCallback(RestState state, LoginResponse loginResponse) {
                    // On success the fresh LoginResponse replaces the stored one, encrypted with
                    // the same secret as before, so the next unlock decrypts it the same way.
                    if (state == RestState.SUCCESS) {
                        String authType = prefController.getAuthType();

                        // The PIN branch hands off to onAuthDataReceived, which re-encrypts the
                        // data with the PIN and stores "pin" as the auth type.
                        if (authType.equals("pin")
                                && pin != null
                                && pin.length() == 4
                        ) {

                            onAuthDataReceived(loginResponse, pin);
                            return;
                        }

                        if (authType.equals("finger")) {
                            // Encrypted with the key released by the fingerprint prompt, which is
                            // the random key created at setup.
                            String encryptAuthData = Crypto.encrypt(new Gson().toJson(loginResponse), encryptedFingerAuthDataRandomKey);
                            prefController.saveEncryptedFingerAuthData(encryptAuthData);
                            MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
                            // The callback can arrive after the fragment is detached; navigation
                            // is then skipped, but the new data is already saved.
                            if (isAdded()) {
                                ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
                            }
                        }
                    } else if (state == RestState.ERROR) {
                        // On error the spinner is hidden and the PIN field cleared so another PIN
                        // can be typed.
                        Toast.makeText(SYTATORApplication.getAppContext(), R.string.error_log_authorisation_error
                                , Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        pinField.getText().clear();
                    }
                }

                @Override
                public void onTransferCompleted(TransferStateResponse response, String transferData) {
                    if (!LoginFragmentPinOrFinger.this.isAdded()) {
                        return;
                    }

                    // Shown on the UI thread, and only while still added, because
                    // getParentFragmentManager needs an attached fragment. The email is empty when
                    // no response came.
                    LoginFragmentPinOrFinger.this.requireActivity().runOnUiThread(() -> {
                        if (!LoginFragmentPinOrFinger.this.isAdded()) {
                            return;
                        }

                        TransferCompletedBottomSheet.newInstance(response != null ? response.getEmail() : "", transferData)
                                .show(LoginFragmentPinOrFinger.this.getParentFragmentManager(), "TransferCompletedBottomSheet");
                    });
                }
            });
        } else {
            // Token valid for more than 30 more minutes: both tokens go to the service and no
            // network call is made.
            MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
            MobileRetrofitService.getInstance().setRefreshToken(loginResponse.refreshToken);
            ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
        }
    }

    /**
     * Re-encrypts the refreshed LoginResponse with the PIN, replaces any fingerprint setup with
     * PIN auth, and sets the access token. With a null PIN it only sets the token and navigates;
     * checkTokenExpired calls it only with a four-digit PIN.
     */
    private void onAuthDataReceived(LoginResponse loginResponse, String encryptPin) {
        if (encryptPin == null) {
            MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
            ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
            return;
        }

        String encryptAuthData = Crypto.encrypt(new Gson().toJson(loginResponse), encryptPin);

        // An empty result is treated as an encryption failure: nothing is saved and the screen
        // stays.
        if (encryptAuthData.isEmpty()) {
            Toast.makeText(SYTATORApplication.getAppContext(), R.string.incorrect_login_password
                    , Toast.LENGTH_SHORT).show();
        } else {
            // Fingerprint data and its key are removed first, so only PIN data remains for the
            // next unlock.
            clearFingerPrintAuth();

            prefController.saveAuthType("pin");
            prefController.saveEncryptedPinAuthData(encryptAuthData);

            MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
            if (isAdded()) {
                ((LoginActivity) requireActivity()).prepareToNavigateToCameras();
            }
        }
    }

    /**
     * Fingerprint mode shows the splash background colour with the background image and logo;
     * hideUiForFinger reverses each of these.
     */
    private void showUiForFinger() {
        layout.setBackgroundResource(R.color.splash_background);
        blueBg.setVisibility(View.VISIBLE);
        tricolorLogo.setVisibility(View.VISIBLE);
    }

    private void hideUiForFinger() {
        layout.setBackgroundResource(R.color.white);
        blueBg.setVisibility(View.GONE);
        tricolorLogo.setVisibility(View.GONE);
    }

    private void showPinContainer() {
        if (pinTitle != null && pinField != null && lostPinCodeBtn != null) {
            pinTitle.setVisibility(View.VISIBLE);
            lostPinCodeBtn.setVisibility(View.VISIBLE);
            pinField.setVisibility(View.VISIBLE);
            // Focus plus a forced keyboard toggle lets typing start at once; onViewCreated also
            // requests the keyboard after 200 ms.
            pinField.requestFocus();

            showKeyboard();
        }
    }

    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) SYTATORApplication.getAppContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state rather than only opening it. Any exception,
            // such as one from a null service, is only logged.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {
            Log.e("login with pin", "showKeyboard " + ex.getMessage());
        }
    }

    /**
     * Needs pinField's window token; without the field it returns without doing anything.
     */
    private void hideKeyboard() {
        if (pinField == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) SYTATORApplication.getAppContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
        } catch (Exception ex) {
            Log.e("login with pin", "hideKeyboard " + ex.getMessage());
        }
    }

    private void hidePinContainer() {
        if (pinTitle != null && pinField != null && lostPinCodeBtn != null) {
            // The title becomes INVISIBLE and keeps its space, while the field and the lost-PIN
            // link use GONE.
            pinTitle.setVisibility(View.INVISIBLE);
            pinField.setVisibility(View.GONE);
            lostPinCodeBtn.setVisibility(View.GONE);
        }
    }

    private void showToolbarAndStatusBar() {
        ((LoginActivity) requireActivity()).showToolbar();

        requireActivity().getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void hideToolbarAndStatusBar() {
        ((LoginActivity) requireActivity()).hideToolbar();

        // Full-screen layout lets the fingerprint background extend under the status bar;
        // onCreateView and showToolbarAndStatusBar clear the flag again.
        requireActivity().getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }


    /**
     * Drops every fingerprint-related preference, including the auth type, which
     * onAuthDataReceived then sets to "pin".
     */
    private void clearFingerPrintAuth() {
        prefController.removeAuthType();
        prefController.removeRandomKeyForSession();
        prefController.removeEncryptedFingerAuthData();
        prefController.removeEncryptedFingerAuthDataRandomKey();
        isFingerExist = false;
    }

    /**
     * Leaves saved-session login. It sends a cancel event named after the current auth type, wipes
     * stored user data, and puts LoginFragmentMain in the container.
     */
    private void backToLogin() {
        if (!isAdded()) {
            return;
        }

        FragmentManager fm = requireActivity().getSupportFragmentManager();

        // защита от IllegalStateException("Can not perform this action after onSaveInstanceState")
        if (fm.isStateSaved()) {
            // When state is already saved, the whole method does nothing, the data wipe included.
            return;
        }

        // Any type other than "pin", including an empty one, is reported as a fingerprint cancel.
        if (prefController.getAuthType().equals("pin")) {
            MetricaManager.getInstance().sendEvent("Login.Pin.Cancel");
        } else {
            MetricaManager.getInstance().sendEvent("Login.Finger.Cancel");
        }
        LoginActivity.removeUserData(SYTATORApplication.getAppContext());

        // Replaces the fragment without a back stack entry, so Back does not return to this unlock
        // screen.
        fm.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.login_fragment_container_view, LoginFragmentMain.class, null)
                .commit();
    }
}
