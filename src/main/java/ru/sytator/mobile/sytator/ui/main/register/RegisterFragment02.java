/*
 * Second registration step: the user types a password twice, and each edit in either field runs
 * checkPassField, which shows the first problem found and sets the next button's look and enabled
 * state. A tap near the right-hand eye icon of either field toggles between masked and plain text
 * through showPassword and hidePassword. Pressing the button sends the password to
 * MobileRetrofitService for validation. On success the password is added to the Bundle received
 * from the phone step and RegisterFragment03 replaces this screen with it.
 */
package ru.sytator.mobile.sytator.ui.main.register;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class RegisterFragment02 extends Fragment {

    /**
     * Arguments from RegisterFragment01, holding "phone"; the password is added to the same
     * Bundle, which becomes RegisterFragment03's arguments.
     */
    private Bundle bundle;
    private EditText passwordField;
    private EditText passwordSameField;
    private Button nextButton;
    private ProgressBar progressBar;
    private TextView errorField;

    /**
     * Shared by both text watchers; holds the latest checkPassField result.
     */
    private boolean isEnable;

    /**
     * Written only when checkPassField passes every check; verifyPassword sends this value.
     */
    private String userPassword;
    /**
     * Whole string of 8 to 32 characters from Latin and Cyrillic letters, digits, "!", "_" and
     * "-"; "abc12345" passes, "abc 1234" fails on the space, "abc" fails on length.
     */
    private static final Pattern passwordPattern = Pattern.compile("^[A-ZА-Яa-zа-я0-9!_-]{8,32}$");
    /**
     * Per-field visibility state, set from the return values of showPassword and hidePassword.
     */
    private boolean isRegisterPasswordSeeable = false;
    private boolean isRegisterSamePasswordSeeable = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register_02, container, false);

        // Stays null when no arguments were passed.
        if (getArguments() != null) {
            bundle = getArguments();
        }

        viewInit(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (passwordField == null) {
            return;
        }

        // Focus is taken at once; the keyboard is requested 200 ms later, once the view is laid
        // out.
        passwordField.requestFocus();
        passwordField.postDelayed(() -> {
            // The screen may be left within those 200 ms.
            if (!isAdded()) return;
            InputMethodManager inputMethodManager =
                    (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager == null) {
                return;
            }

            inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    private void viewInit(View view) {
        progressBar = view.findViewById(R.id.register_screen_02_progress_bar);

        nextButton = view.findViewById(R.id.register_screen_02_next_btn);
        // Stays disabled until checkPassField succeeds.
        nextButton.setEnabled(false);

        errorField = view.findViewById(R.id.register_screen_02_error_field);

        passwordField = view.findViewById(R.id.register_password_field_up);

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields run this check, since a change in either one can make the pair match
                // or stop matching.
                isEnable = checkPassField();
                if (isEnable) {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                            R.drawable.ripple_effect_big_button));

                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                            R.drawable.button_gray_round_stroke));

                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }

                nextButton.setEnabled(isEnable);
            }
        });

        // A tap on the right drawable toggles password visibility
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // getCompoundDrawables()[2] is the right drawable; a release within twice its
                    // width of the field's right edge counts as an icon tap, e.g. right 1000 and
                    // icon width 48 gives rawX >= 904.
                    if (event.getRawX() >= passwordField.getRight()
                            - passwordField.getCompoundDrawables()[2]
                            .getBounds().width() * 2) {
                        if (isRegisterPasswordSeeable) {
                            isRegisterPasswordSeeable = hidePassword(passwordField);
                        } else {
                            isRegisterPasswordSeeable = showPassword(passwordField);
                        }

                        // Consuming the event keeps this tap from reaching the field's own text
                        // handling.
                        return true;
                    }
                }

                // Other touches fall through to normal EditText behaviour.
                return false;
            }
        });

        passwordSameField = view.findViewById(R.id.register_password_field_same);

        passwordSameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same logic as the first field's watcher.
                isEnable = checkPassField();
                if (isEnable) {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                            R.drawable.ripple_effect_big_button));

                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                            R.drawable.button_gray_round_stroke));

                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }

                nextButton.setEnabled(isEnable);
            }
        });

        // Same icon-tap toggle as the first field, with its own visibility flag.
        passwordSameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= passwordSameField.getRight()
                            - passwordSameField.getCompoundDrawables()[2]
                            .getBounds().width() * 2) {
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
            public void onClick(View view) {
                verifyPassword();
            }
        });
    }

    /**
     * Checks run in order: either field empty, fields differ, pattern mismatch. Each failure shows
     * its own message, so the error names the first problem found.
     */
    private boolean checkPassField() {
        // This local shadows the field of the same name; the field is written only when every
        // check passes.
        String userPassword = passwordField.getText().toString();
        String repeatedUserPassword = passwordSameField.getText().toString();

        Matcher passMatcher = passwordPattern.matcher(userPassword);
        Matcher passSameMatcher = passwordPattern.matcher(repeatedUserPassword);

        if (userPassword.isEmpty() || repeatedUserPassword.isEmpty()) {
            errorField.setVisibility(View.VISIBLE);
            errorField.setText(R.string.register_error_empty_password);

            return false;
        }

        if (!userPassword.equals(repeatedUserPassword)) {
            errorField.setVisibility(View.VISIBLE);
            errorField.setText(R.string.register_pass_repeat_error);

            return false;
        }

        // The pattern is anchored with ^ and $, so find() succeeds only when the whole text
        // matches.
        if (passMatcher.find() && passSameMatcher.find()) {
            this.userPassword = userPassword;
            errorField.setVisibility(View.GONE);

            return true;
        }

        errorField.setVisibility(View.VISIBLE);
        errorField.setText(R.string.register_pass_not_correct_error);

        return false;
    }

    private void verifyPassword() {
        // In the normal flow the button is enabled only after a valid pair, so this is a guard.
        if (userPassword.isEmpty()) {
            errorField.setVisibility(View.VISIBLE);
            errorField.setText(R.string.register_error_password_empty);

            return;
        }

        // Blocks repeat taps until the server answers; the callback restores clickability.
        nextButton.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);

        Gson gson = new Gson();
        HashMap<String, String> jsonParams = new HashMap<>();
        jsonParams.put("password", userPassword);
        // Same endpoint and check mode as the phone step, this time carrying the password.
        jsonParams.put("check", "phone_and_pass");

        String data = gson.toJson(jsonParams);
        MobileRetrofitService.getInstance().validateRegisteredData(data,
                new MobileRetrofitService
                        .OnMobileRestHandler
                        .OnStringCallback() {
                    @Override
                    public void onCallback(@NonNull RestState state,
                                           @Nullable String response) {
                        // The reply can arrive after the fragment is detached, when
                        // requireActivity would throw.
                        if (!isAdded()) return;

                        nextButton.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                        if (state == RestState.SUCCESS) {
                            MetricaManager.getInstance().sendEvent("CreateAcc.Password.Completed");
                            // Adds the password to the phone step's arguments, so
                            // RegisterFragment03 receives both values.
                            bundle.putString("password", userPassword);

                            requireActivity()
                                    .getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.register_fragment_container_view,
                                            RegisterFragment03.class,
                                            bundle)
                                    .addToBackStack(null)
                                    .commit();
                        } else if (state == RestState.ERROR) {
                            errorField.setVisibility(View.VISIBLE);
                            // The server's message is shown unchanged.
                            errorField.setText(response);
                        }
                    }
                });
    }

    /**
     * Switches to plain text input with the eye-off icon; returns true, the new visible state.
     */
    private boolean showPassword(EditText textView) {
        if (textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_eye_grey_off, 0);

            textView.setInputType(InputType.TYPE_CLASS_TEXT);
            // Puts the cursor back at the end of the text after the input type change, or at 0
            // when there is no text.
            textView.setSelection(textView.getText() != null ?
                    textView.getText().toString().length() : 0);
        }

        return true;
    }

    /**
     * Masks the text with the password variation and shows the eye-on icon; returns false, the new
     * visible state.
     */
    private boolean hidePassword(EditText textView) {
        if (textView != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_eye_grey_on, 0);

            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            textView.setSelection(textView.getText() != null ?
                    textView.getText().toString().length() : 0);
        }

        return false;
    }
}
