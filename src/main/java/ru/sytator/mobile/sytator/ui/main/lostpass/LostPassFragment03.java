/*
 * Final password-recovery step: it takes a new password twice and keeps the next button enabled
 * only while both entries pass checkPassField, which also caches the accepted value in
 * userPassword. On click, verifyPassword either opens ConfirmLicenseActivity, when the user has
 * the default license, or sends the password to editUserData. That request also carries the uid
 * from the LoginResponse that LostPassFragment03 received in its arguments. On success it shows a
 * toast and starts LoginActivity with that LoginResponse. onResume re-runs validation and clicks
 * next by itself when the form is valid, so a valid form is submitted again whenever the fragment
 * resumes, for example after the license screen closes.
 */
package ru.sytator.mobile.sytator.ui.main.lostpass;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.ConfirmLicenseActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class LostPassFragment03 extends Fragment {
    /**
     * Anchored at both ends, so find() here means the whole string must be 8 to 32 characters of
     * Latin or Cyrillic letters, digits, '!', '_' or '-'. For example "abc12345" passes, while
     * "abc123" (too short) and "abc 1234" (space) fail.
     */
    private static final Pattern passwordPattern = Pattern.compile("^[A-ZА-Яа-яa-z0-9!_\\-]{8,32}$");
    private EditText passwordField;
    private EditText passwordSameField;
    private boolean isRegisterPasswordSeeable = false;
    private boolean isRegisterSamePasswordSeeable = false;
    /**
     * The fragment's arguments; verifyPassword reads "loginResponse" from it. It stays null when
     * there are no arguments.
     */
    private Bundle bundle;
    private Button nextButton;
    private ProgressBar progressBar;
    private boolean isEnable;
    private TextView errorField;
    /**
     * Set only when checkPassField succeeds and never reset on a later failure, so it holds the
     * last valid password.
     */
    private String userPassword;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lost_pass_screen_03, container, false);
        if (getArguments() != null) {
            bundle = getArguments();
        }
        viewInit(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display both fields are empty, so this call already shows the empty-password
        // error.
        isEnable = checkPassField();
        if (isEnable && nextButton != null) {
            nextButton.performClick();
        }
    }

    private void viewInit(View v) {
        progressBar = v.findViewById(R.id.register_screen_02_progress_bar);
        nextButton = v.findViewById(R.id.register_screen_02_next_btn);
        // Starts disabled until a text watcher sees a valid pair.
        nextButton.setEnabled(false);
        errorField = v.findViewById(R.id.register_screen_02_error_field);
        passwordField = v.findViewById(R.id.register_password_field_up);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                isEnable = checkPassField();
                if (isEnable) {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
                nextButton.setEnabled(isEnable);
            }
        });
        // Same icon hit test as the repeat field below; each field keeps its own visibility flag,
        // so they toggle independently.
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[2].getBounds().width() * 2)) {
                        if (isRegisterPasswordSeeable) {
                            isRegisterPasswordSeeable = hidePassword(passwordField);
                        } else {
                            isRegisterPasswordSeeable = showPassword(passwordField);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        passwordSameField = v.findViewById(R.id.register_password_field_same);
        passwordSameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                isEnable = checkPassField();
                if (isEnable) {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
                nextButton.setEnabled(isEnable);
            }
        });
        passwordSameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (passwordSameField.getRight() -
                            passwordSameField.getCompoundDrawables()[2].getBounds().width() * 2)) {
                        if (isRegisterSamePasswordSeeable) {
                            isRegisterSamePasswordSeeable = hidePassword(passwordSameField);
                        } else {
                            isRegisterSamePasswordSeeable = showPassword(passwordSameField);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword();
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure picks the message: empty, then mismatch,
     * then pattern. For "abc" in both fields, the empty and equality checks pass and the pattern
     * fails, so the "not correct" error shows. It returns false without showing anything while any
     * view is still null.
     */
    private boolean checkPassField() {
        if (passwordField != null && passwordSameField != null && errorField != null) {
            String userPass = passwordField.getText().toString();
            String userPassSame = passwordSameField.getText().toString();
            Matcher passwordMatcher = passwordPattern.matcher(userPass);
            Matcher passwordMatcherSame = passwordPattern.matcher(userPassSame);

            if (userPass.isEmpty() || userPassSame.isEmpty()) {
                errorField.setVisibility(View.VISIBLE);
                errorField.setText(R.string.register_error_empty_password);
                return false;
            } else if (!userPass.equals(userPassSame)) {
                errorField.setVisibility(View.VISIBLE);
                errorField.setText(R.string.register_pass_repeat_error);
                return false;
            } else if (!passwordMatcher.find() || !passwordMatcherSame.find()) {
                errorField.setVisibility(View.VISIBLE);
                errorField.setText(R.string.register_pass_not_correct_error);
                return false;
            } else {
                userPassword = userPass;
                errorField.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    /**
     * The license check comes before any password check. With the default license the password is
     * not sent; ConfirmLicenseActivity opens with request code 5434 and the "firstRefreshLicense"
     * flag.
     */
    private void verifyPassword() { // verify license
        if (PreferencesController.getInstance().userHaveDefaultLicense()) {
            Intent intent = new Intent(requireActivity(), ConfirmLicenseActivity.class);
            intent.putExtra("firstRefreshLicense", true);
            startActivityForResult(intent, 5434);
            return;
        }

        if (userPassword.isEmpty()) {
            errorField.setVisibility(View.VISIBLE);
            errorField.setText(R.string.register_error_password_empty);
            return;
        }
        nextButton.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        Map<String, Object> queryBody = new HashMap<>();
        LoginResponse loginResponse = bundle.getParcelable("loginResponse");
        // "uid" is sent only when the arguments carry a LoginResponse; "pass" is always sent.
        if (loginResponse != null) queryBody.put("uid", loginResponse.uid);
        queryBody.put("pass", userPassword);
        MobileRetrofitService.getInstance().editUserData(queryBody, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String errorBody) {
                // A reply that arrives after the fragment has left its activity is dropped,
                // because the views and requireActivity would no longer be usable.
                if (!isAdded()) return;
                nextButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                // Any state other than RestState.SUCCESS shows the fixed failure text in the error
                // field.
                if (restState == RestState.SUCCESS) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Пароль успешно изменен!", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(requireActivity(), LoginActivity.class);
                    // LoginActivity gets the same LoginResponse plus a marker extra naming the
                    // register/recover path.
                    i.putExtra("loginResponse", loginResponse);
                    i.putExtra("from_register_or_recover", "from_register_or_recover");
                    startActivity(i);
                } else {
                    errorField.setVisibility(View.VISIBLE);
                    errorField.setText("Ошибка, не удалось изменить пароль");
                }
            }
        });
    }

    /**
     * Works on whichever field is passed in. It returns true so the caller's own flag records that
     * field as visible.
     */
    private boolean showPassword(EditText editText) {
        if (editText != null) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_off, 0);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSelection((editText.getText() != null) ? editText.getText().toString().length() : 0);
        }
        return true;
    }

    /**
     * Re-masks the given field and returns false, which becomes that field's hidden state.
     */
    private boolean hidePassword(EditText editText) {
        if (editText != null) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_on, 0);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setSelection((editText.getText() != null) ? editText.getText().toString().length() : 0);
        }
        return false;
    }
}
