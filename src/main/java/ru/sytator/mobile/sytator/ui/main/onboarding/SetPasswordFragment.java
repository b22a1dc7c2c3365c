/*
 * Runs the screen where the user sets a new password and sends it to the server. Two password
 * fields are re-checked on every keystroke by validatePasswords, which both enables or disables
 * the save button and shows at most one error message. savePassword sends the password through
 * MobileRetrofitService and keeps the isSending flag set while the request is in flight. Its
 * callbacks hand the outcome to the parent bottom sheet, which opens either the started or the
 * failed screen with the email taken from the fragment arguments.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.time.LocalDate;
import java.util.regex.Pattern;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.Utils;

public class SetPasswordFragment extends Fragment {

    /**
     * Accepts 3 to 16 characters, each an ASCII letter, digit, underscore or hyphen. For example
     * "ab" is too short, "abc-1" passes, and any Cyrillic letter or space fails.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(
            "^[A-Za-z0-9_-]{3,16}$"
    );

    private static final String ARG_EMAIL = "email";

    /**
     * Each flag tracks whether its own field currently shows plain text, so the two eye icons
     * toggle independently.
     */
    private boolean isNewPasswordSeeable = false;
    private boolean isNewPasswordAgainSeeable = false;

    /**
     * True between the start of savePassword's request and either callback. While it is set,
     * validatePasswords keeps the save button disabled and savePassword returns at once.
     */
    private boolean isSending = false;

    private ImageView close;
    private EditText passwordEditText;
    private EditText repeatPasswordEditText;

    private TextView errorField;

    private Button btnSave;
    private ProgressBar progressBar;

    /** email из аргумента */
    private String email;

    public SetPasswordFragment() {
        super(R.layout.view_tricolor_set_password);
    }

    public static SetPasswordFragment newInstance(String email) {
        SetPasswordFragment fragment = new SetPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // A missing arguments bundle or a missing key both leave email as an empty string rather
        // than null.
        email = args != null ? args.getString(ARG_EMAIL, "") : "";

        close = view.findViewById(R.id.close);
        passwordEditText = view.findViewById(R.id.password);
        repeatPasswordEditText = view.findViewById(R.id.repeat_password);

        errorField = view.findViewById(R.id.error_field);
        btnSave = view.findViewById(R.id.btn_save);
        progressBar = view.findViewById(R.id.progress);

        // Закрыть bottom sheet

        close.setOnClickListener(v -> {
            // The cast assumes this fragment is hosted as a child of the transfer bottom sheet.
            // With no parent fragment, the tap does nothing.
            TricolorTransferBottomSheet parent = (TricolorTransferBottomSheet) getParentFragment();
            if (parent != null) {
                parent.closeSheet();
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Either field changing re-runs the full check, because validity depends on both
                // texts together.
                validatePasswords();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        passwordEditText.addTextChangedListener(watcher);
        repeatPasswordEditText.addTextChangedListener(watcher);


        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Only an ACTION_UP landing within twice the width of the right-hand compound
                    // drawable from the field's right edge toggles visibility. Returning true
                    // consumes that touch, and any other touch returns false so the EditText
                    // handles it normally.
                    if (motionEvent.getRawX() >= (passwordEditText.getRight() -
                            passwordEditText.getCompoundDrawables()[2].getBounds().width()*2)){
                        if(isNewPasswordSeeable){
                            // hidePassword always returns false and showPassword always returns
                            // true, so their result is stored straight into the flag.
                            isNewPasswordSeeable = hidePassword(passwordEditText);
                        } else {
                            isNewPasswordSeeable = showPassword(passwordEditText);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        repeatPasswordEditText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getRawX() >= (repeatPasswordEditText.getRight() -
                            repeatPasswordEditText.getCompoundDrawables()[2].getBounds().width()*2)){
                        if(isNewPasswordAgainSeeable){
                            isNewPasswordAgainSeeable = hidePassword(repeatPasswordEditText);
                        } else {
                            isNewPasswordAgainSeeable = showPassword(repeatPasswordEditText);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        btnSave.setOnClickListener(v -> savePassword());

        validatePasswords();
        updateTitleForTime();
    }

    private boolean showPassword(EditText editText) {
        if (editText != null) {
            // Swapping the icon signals that the next tap will hide the text again.
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_off, 0);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // current text.
            editText.setSelection(editText.getText() != null ? editText.getText().toString().length() : 0);
        }
        return true;
    }

    private boolean hidePassword(EditText editText) {
        if (editText != null) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_on, 0);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setSelection(editText.getText() != null ? editText.getText().toString().length() : 0);
        }
        return false;
    }

    private boolean isValidPassword(String password) {
        // проверка цифры, букв знаков
        return PASSWORD_PATTERN.matcher(password).matches();
    }

    /**
     * The save button is enabled only when both fields match the pattern, they are equal and no
     * request is in flight. The message shown follows a fixed order. Two empty fields show no
     * message. An invalid first field shows the format hint. A non-empty, different repeat shows
     * the mismatch message. Anything else clears it. For example, "abc" with "ab" disables the
     * button and shows the mismatch message, while "abc" with an empty repeat disables it
     * silently.
     */
    private void validatePasswords() {
        // Guards against a call made before onViewCreated has bound the views.
        if (passwordEditText == null || repeatPasswordEditText == null) {
            return;
        }

        String password = passwordEditText.getText().toString();
        String repeat = repeatPasswordEditText.getText().toString();

        boolean lengthOk = isValidPassword(password);
        boolean repeatLengthOk = isValidPassword(repeat);
        boolean match = password.equals(repeat);

        boolean error = isSending || !lengthOk || !repeatLengthOk || !match;

        btnSave.setEnabled(!error);
        if (!error){
            btnSave.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
            btnSave.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(),R.color.white));
        } else {
            btnSave.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
            btnSave.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
        }

        if (password.isEmpty() && repeat.isEmpty()){
            hideError();
        } else if (!lengthOk){
            showError(getString(R.string.pass_hint_for_sytator));
        } else if ((!repeat.isEmpty()) && (!match)) {
            showError(getString(R.string.set_login_pin_code_same_error));
        } else {
            hideError();
        }
    }

    private void showError(String message) {
        errorField.setText(message);
        errorField.setVisibility(View.VISIBLE);
        passwordEditText.setBackgroundResource(R.drawable.edit_text_error_borders);
        // The repeat field gets the error border only once it has text, so an untouched second
        // field stays neutral.
        if (!repeatPasswordEditText.getText().toString().isEmpty()){
            repeatPasswordEditText.setBackgroundResource(R.drawable.edit_text_error_borders);
        }
    }
    private void hideError(){
        errorField.setVisibility(View.GONE);
        passwordEditText.setBackgroundResource(R.drawable.edit_text_color_borders);
        repeatPasswordEditText.setBackgroundResource(R.drawable.edit_text_color_borders);
    }


    /**
     * Re-checks both fields itself instead of relying only on the button's enabled state. An
     * invalid state just refreshes the UI and sends nothing.
     */
    private void savePassword() {
        if (isSending) return;

        String password = passwordEditText.getText().toString();
        String repeat = repeatPasswordEditText.getText().toString();

        if (!isValidPassword(password) || !password.equals(repeat)) {
            validatePasswords();
            return;
        }

        // isSending must be set before validatePasswords runs, so that the call disables the
        // button for the whole request.
        isSending = true;
        validatePasswords();

        progressBar.setVisibility(View.VISIBLE);


        // The request carries the fixed state value 5, the password and a true flag. onSuccess
        // treats a response state equal to that same 5 as acceptance.
        TransferStateRequest request = new TransferStateRequest(
                5,
                password,
                true
        );

        MobileRetrofitService.getInstance().setTransferState(request, new MobileRetrofitService.OnMobileRestHandler.OnTransferStateCallback() {
            @Override
            public void onSuccess(@Nullable TransferStateResponse response, @Nullable String status) {
                // Callbacks can arrive after the fragment is detached or its view destroyed. In
                // that case they return without touching views or resetting isSending.
                if (!isAdded() || getView() == null) return;

                isSending = false;
                progressBar.setVisibility(View.GONE);
                // Re-running validation after clearing isSending re-enables the button, so the
                // user can retry.
                validatePasswords();

                if (response == null) {
                    Toast.makeText(
                            SYTATORApplication.getAppContext(),
                            "Не удалось проверить пароль. Попробуйте ещё раз",
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                String error = response.getError();
                int passedState = response.getState();
                // Any non-empty error in the response leads to the failure screen, whatever the
                // status code is.
                if (error != null && !error.isEmpty()) {
                    Log.e("Transfer", "savePassword(): " + error + ", code=" + status);
                    if ("428".equals(status)) {
                        onTransferFailed(response);
                    } else {
                        onTransferFailed(response);
                    }
                    return;
                }

                // An error-free response with any state other than 5 is also treated as a failure.
                if (passedState == 5) {
                    Log.d("Transfer", "Пароль принят, аккаунт SYTATOR создан");
                    onTransferStarted();
                } else {
                    Log.e("Transfer", "Error verifyCode(): state= " + passedState + ", error= " + error);
                    onTransferFailed(response);
                }
            }

            @Override
            public void onError(String error) {
                if (!isAdded() || getView() == null) return;

                isSending = false;
                progressBar.setVisibility(View.GONE);
                validatePasswords();

                Log.e("Transfer", "savePassword() onError: " + error);

                String msg;
                // Shows the server's text when there is one, otherwise a generic connection
                // message.
                if (error != null && !error.isEmpty()) {
                    msg = error;
                } else {
                    msg = "Ошибка соединения. Попробуйте ещё раз";
                }

                Toast.makeText(
                        SYTATORApplication.getAppContext(),
                        msg,
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Hands the raw response to the parent so the failure screen can use its details. Without a
     * parent fragment nothing happens.
     */
    private void onTransferFailed(@Nullable TransferStateResponse response) {
        TricolorTransferBottomSheet parent =
                (TricolorTransferBottomSheet) getParentFragment();
        if (parent != null) {
            parent.openTransferFailed(email, response);
        }
    }

    private void onTransferStarted() {
        TricolorTransferBottomSheet parent =
                (TricolorTransferBottomSheet) getParentFragment();
        if (parent != null) {
            parent.openTransferStarted(email);
        }
    }

    /**
     * When the Utils check returns true, the close button is hidden and disabled no matter what
     * the date is. Otherwise it stays usable only until a fixed cutoff date and is hidden from
     * that day on. INVISIBLE keeps the button's space in the layout, so nothing else shifts.
     */
    private void updateTitleForTime() {
        if (Utils.isTricolorClosed()) {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
            return;
        }

        LocalDate today = LocalDate.now();
        LocalDate promoEnd = LocalDate.of(2026, 12, 1);
        // isBefore is strict, so the close button is already hidden on the cutoff day itself.
        boolean promoActive = today.isBefore(promoEnd);

        // До этой даты крестик доступен, после — скрыт
        if (promoActive) {
            close.setEnabled(true);
            close.setVisibility(View.VISIBLE);
        } else {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
        }
    }
}
