/*
 * Password step of login for the phone number passed in the "phone" argument. After each edit, a
 * text watcher removes spaces, checks the password against an 8 to 32 character pattern, stores it
 * in userPassword when valid and enables Next only then. Tapping the right eye drawable toggles
 * whether the password is visible. Next requests an auth token: on success it sets the token,
 * clears the old push token and moves to fingerprint or PIN setup with the LoginResponse; on error
 * it clears the field and shows a message. The host must be LoginActivity, because onCreateView
 * casts to it.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.infinum.goldfinger.Goldfinger;

import java.util.regex.Pattern;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.lostpass.LostPassActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.TransferCompletedBottomSheet;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class LoginFragmentEnterPassword extends Fragment {

    // индекс правого drawable в getCompoundDrawables()
    private static final int DRAWABLE_RIGHT = 2;

    private EditText passwordField;
    private TextView errorField;
    private Button nextBtn;
    private ProgressBar progressBar;
    /**
     * Stays null when the fragment has no arguments; it is sent as is to the token request and to
     * password recovery.
     */
    private String userPhoneNumber;
    /**
     * Holds the last value that matched the pattern and is not reset when the text later becomes
     * invalid; Next is disabled in that case instead.
     */
    private String userPassword;
    /**
     * Starts false, matching the masked default; the toggle stores the return value of
     * showPassword or hidePassword here.
     */
    private boolean isPasswordSeeable = false;
    // ^ - начало строки
    private static final Pattern passwordPattern = Pattern.compile("^[A-Zа-яА-Яa-z0-9!_-]{8,32}$");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // отключаем отрисовку окна за пределами системных панелей
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (getArguments() != null) {
            userPhoneNumber = getArguments().getString("phone");
        }

        View v = inflater.inflate(R.layout.fragment_login_enter_password, container, false);
        // Builds the views and listeners.
        viewInit(v);

        ((LoginActivity) requireActivity()).showToolbar();

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is requested now, but the keyboard is requested 200 ms later so that the view is
        // attached and focused first.
        if (passwordField != null){
            passwordField.requestFocus();
            passwordField.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager)requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            }, 200);
        }
    }

    private void viewInit(View v) {
        progressBar = v.findViewById(R.id.login_progress_bar);
        errorField = v.findViewById(R.id.error_field);

        passwordField = v.findViewById(R.id.enter_pass_field);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit hides an earlier error message.
                if (errorField != null) {
                    errorField.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, "abc 12345" loses its space to become "abc12345" (8 characters),
                // which matches: it is stored, and Next turns white on a ripple background and is
                // enabled. "abc1234" (7 characters) fails, and Next turns gray and is disabled.
                // nextBtn is assigned further down in viewInit, but the watcher only fires on
                // edits, which happen after viewInit returns.
                boolean isFillFieldsCorrect = checkPassField();
                if (isFillFieldsCorrect){
                    nextBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    nextBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    nextBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    nextBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
                nextBtn.setEnabled(isFillFieldsCorrect);
            }
        });
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The tap zone is twice the drawable's width, measured in from the field's
                    // right edge. For example, getRight()=1000 with a 48 px drawable toggles on
                    // rawX >= 904.
                    int rightEdge = passwordField.getRight() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width() * 2;
                    if(motionEvent.getRawX() >= rightEdge) {
                        if (isPasswordSeeable){
                            isPasswordSeeable = hidePassword(passwordField);
                        } else {
                            isPasswordSeeable = showPassword(passwordField);
                        }
                        // Returning true consumes the tap so the EditText does not also handle it;
                        // any other touch returns false and keeps normal editing behaviour.
                        return true;
                    }
                }
                return false;
            }
        });

        nextBtn = v.findViewById(R.id.login_enter_with_pass_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyPassword();
            }
        });

        TextView forgotPassword = v.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgotClick();
            }
        });
    }

    /**
     * The same phone number is passed to LostPassActivity so the user does not have to type it
     * again.
     */
    private void onForgotClick(){
        Intent intent = new Intent(requireActivity(), LostPassActivity.class);
        intent.putExtra("phone", userPhoneNumber);
        startActivity(intent);
        MetricaManager.getInstance().sendEvent("Login.ClickPasswordRecovery");
    }

    private void verifyPassword() {
        // A null or empty password shows an error without sending a request.
        if (userPassword == null || userPassword.isEmpty()) {
            showError(safeString(R.string.register_error_password_empty));
            return;
        }

        // Blocks repeat submissions while the request runs. The callback restores the button and
        // hides the progress bar for every state, although only SUCCESS and ERROR do anything
        // more.
        nextBtn.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        MobileRetrofitService.getInstance().getAuthToken(userPhoneNumber, userPassword, new MobileRetrofitService.OnMobileRestHandler.OnGetAuthTokenListener() {
            @Override
            public void onGetAuthTokenCallback(RestState state, LoginResponse loginResponse) {
                nextBtn.setClickable(true);
                progressBar.setVisibility(View.GONE);
                if (state == RestState.SUCCESS) {
                    MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Success");
                    // Clears the previous push token, both on the server and in preferences,
                    // before the new auth token is set.
                    LoginActivity.removePushNotificationToken(SYTATORApplication.getAppContext());
                    MobileRetrofitService.getInstance().setAuthToken(loginResponse.accessToken);
                    Bundle args = new Bundle();
                    args.putParcelable("loginResponse", loginResponse);
                    // Both paths are skipped silently when state is saved or the fragment is
                    // detached.
                    if (!isAdded()) return;
                    // Both transactions replace the activity's container and add a back stack
                    // entry; the fingerprint path uses the activity's fragment manager and the PIN
                    // path uses the parent fragment manager.
                    if (isFingerExist()) {
                        FragmentManager activityFragmentManager = requireActivity().getSupportFragmentManager();
                        if (!activityFragmentManager.isStateSaved()) {
                            activityFragmentManager
                                    .beginTransaction()
                                    .replace(R.id.login_fragment_container_view, LoginFragmentSetFinger.class, args)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    } else {
                        FragmentManager fragmentManager = getParentFragmentManager();
                        if (!fragmentManager.isStateSaved()) {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.login_fragment_container_view, LoginFragmentSetPin.class, args)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                } else if (state == RestState.ERROR) {
                    // Clearing the text fires the watcher with empty input, which grays out and
                    // disables Next.
                    passwordField.getText().clear();
                    showError(safeString(R.string.invalid_password));
                    MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Error");
                }
            }

            @Override
            public void onTransferCompleted(@Nullable TransferStateResponse state, String userPhone) {
                if (!isAdded()) return;

                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;

                    TransferCompletedBottomSheet.newInstance(
                            state != null ? state.getEmail() : "",
                            userPhone).show(getParentFragmentManager(), "TransferCompletedBottomSheet");
                });
            }
        });
    }

    /**
     * Checked after a successful login to choose between fingerprint and PIN setup.
     */
    private boolean isFingerExist() {
        Goldfinger goldfinger = new Goldfinger.Builder(requireActivity()).build();
        return goldfinger.canAuthenticate();
    }

    private boolean checkPassField(){
        // Only U+0020 spaces are removed. The pattern accepts Latin letters, Cyrillic а-я and А-Я
        // (ё and Ё lie outside those ranges), digits, "!", "_" and "-", with a length of 8 to 32.
        String pass = passwordField.getText().toString().replace(" ", "");

        if (pass.isEmpty()) return false;

        if(passwordPattern.matcher(pass).matches()){
            this.userPassword = pass;
            return true;
        }
        return false;
    }

    /**
     * Does nothing once the view fields are gone.
     */
    private void showError(String errorText){
        if (errorField != null){
            errorField.setText(errorText);
            errorField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to plain text with the "eye off" icon and puts the cursor back at the end after the
     * input type change. The return value becomes the new isPasswordSeeable; hidePassword does the
     * reverse and returns false.
     */
    private boolean showPassword(@Nullable EditText passField) {
        if (passField != null){
            passField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_off, 0);
            passField.setInputType(InputType.TYPE_CLASS_TEXT);
            passField.setSelection(passField.getText() != null ?
                    passField.getText().toString().length() : 0);
        }
        return true;
    }

    private boolean hidePassword(EditText passField) {
        if (passField != null){
            passField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_on, 0);
            passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);   // hide password
            passField.setSelection(passField.getText() != null ?
                    passField.getText().toString().length() : 0);
        }
        return false;
    }

    /**
     * Fragment.getString needs an attached context and throws when detached, so it falls back to
     * the application context to keep late callbacks working.
     */
    private String safeString(@StringRes int id) {
        return isAdded() ? getString(id) : SYTATORApplication.getAppContext().getString(id);
    }

}
