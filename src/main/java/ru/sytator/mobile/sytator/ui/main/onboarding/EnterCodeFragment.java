/*
 * Handles the code-entry step of an email transfer flow inside a parent bottom sheet, which
 * supplies navigation and the email resend request. It reads the email and a first-screen flag
 * from arguments, shows the email in bold, and enables saving only while exactly CODE_LENGTH
 * characters are typed and no request is running. Saving sends the code through
 * MobileRetrofitService and, on an accepted state, asks the parent to open the password step.
 * Resending goes through the parent and then restarts a countdown before the next resend. The
 * shared isSending flag blocks overlapping verify or resend requests and keeps the save button
 * disabled while one runs.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.time.LocalDate;
import java.util.Locale;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.Utils;

public class EnterCodeFragment extends Fragment  {
    private static final String ARG_EMAIL = "email";
    private static final String ARG_IS_FIRST_SCREEN = "is_first_screen";
    /**
     * The resend cooldown is 60 000 ms, which the timer shows as 1:00 counting down.
     */
    private static final long RESEND_DELAY = 60_000L;
    /**
     * The save button is active only at exactly this length. The watcher counts raw characters,
     * while the click handler checks the trimmed text again.
     */
    private static final int CODE_LENGTH = 6;

    /**
     * This flag is set before a verify or resend call and cleared first in each callback, even
     * when the view is gone, so a later attempt is not blocked.
     */
    private boolean isSending = false;
    private ImageView backArrow, close;
    private TextView title, description, resendCode;
    private EditText codeEditText;
    private TextView errorField;
    private ProgressBar progressBar;
    private Button btnChangeEmail, btnSave;
    private CountDownTimer countDownTimer;
    private String email;
    private boolean isFirstScreen;

    /**
     * Passing the layout to the Fragment constructor lets the default onCreateView inflate it, so
     * onViewCreated can look up the views directly.
     */
    public EnterCodeFragment() {
        super(R.layout.view_tricolor_code);
    }

    /**
     * Arguments survive recreation, unlike constructor fields, so the email and flag are stored in
     * the Bundle.
     */
    public static EnterCodeFragment newInstance(String email, boolean isFirstScreen) {
        EnterCodeFragment fragment = new EnterCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putBoolean(ARG_IS_FIRST_SCREEN, isFirstScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backArrow = view.findViewById(R.id.back_arrow);
        close = view.findViewById(R.id.close);
        title = view.findViewById(R.id.title);
        description = view.findViewById(R.id.description);
        resendCode = view.findViewById(R.id.resend_code);
        codeEditText = view.findViewById(R.id.code_edit_text);
        errorField = view.findViewById(R.id.error_field);
        progressBar = view.findViewById(R.id.progress);
        btnChangeEmail = view.findViewById(R.id.btn_change_email);
        btnSave = view.findViewById(R.id.btn_save);

        Bundle args = getArguments();
        // Without arguments, the email defaults to an empty string and the flag to false. An empty
        // email makes resendCode stop with a logged error.
        email = args != null ? args.getString(ARG_EMAIL, "") : "";
        isFirstScreen = args != null && args.getBoolean(ARG_IS_FIRST_SCREEN, false);

        String prefix = getString(R.string.sent_to_email_prefix) + " ";
        String fullText = prefix + email;
        SpannableString spannable = new SpannableString(fullText);
        // Only the email is bold. For a 10-character prefix including the space and a 12-character
        // email, the span covers 10 to 22.
        spannable.setSpan(
                new StyleSpan(android.graphics.Typeface.BOLD),
                prefix.length(),
                fullText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        description.setText(spannable);

        backArrow.setOnClickListener(v -> onBackClick());

        close.setOnClickListener(v -> {
            // The cast assumes the fragment is a child of the transfer bottom sheet; a null parent
            // skips the call.
            TricolorTransferBottomSheet bottomSheet = (TricolorTransferBottomSheet) getParentFragment();
            if (bottomSheet != null) {
                bottomSheet.closeSheet();
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the previous error, and the save button is re-evaluated on every
                // change.
                clearCodeError();
                updateSaveButton(s.length() == CODE_LENGTH);
            }

            @Override public void afterTextChanged(Editable s) {}
        });

        btnChangeEmail.setOnClickListener(v -> {
            TricolorTransferBottomSheet bottomSheet = (TricolorTransferBottomSheet) getParentFragment();
            if (bottomSheet != null) {
                // An empty string is passed to the email step, so it opens without a prefilled
                // address.
                bottomSheet.openAddEmail("");
            }
        });

        btnSave.setOnClickListener(v -> {
            String code = codeEditText.getText().toString().trim();
            // Checking isSending here as well stops a second tap from sending while a verify is
            // already in flight.
            if (code.length() == CODE_LENGTH && !isSending) {
                verifyCode(code);
            }
        });

        resendCode.setOnClickListener(v -> {
            if (resendCode.isEnabled() && !isSending) {
                resendCode();
            }
        });

        // On the first screen there is no back step and resending is allowed at once, so any timer
        // is dropped. Otherwise the email was just sent, so the cooldown starts immediately.
        if (isFirstScreen) {
            backArrow.setVisibility(View.GONE);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            if (btnChangeEmail != null) {
                btnChangeEmail.setVisibility(View.VISIBLE);
            }
            resendCode.setEnabled(true);
            resendCode.setText(R.string.resend_code_available);
            resendCode.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        } else {
            backArrow.setVisibility(View.VISIBLE);
            startResendTimer(RESEND_DELAY);
            if (btnChangeEmail != null) {
                btnChangeEmail.setVisibility(View.GONE);
            }
        }

        // Save starts disabled whatever the field holds; the watcher enables it on the next edit.
        updateSaveButton(false);
        updateTitleForTime();
    }

    private void onBackClick() {
        TricolorTransferBottomSheet bottomSheet = (TricolorTransferBottomSheet) getParentFragment();
        if (bottomSheet != null) {
            bottomSheet.goBack();
        }
    }

    private void updateSaveButton(boolean codeFilled) {
        if (btnSave == null) return;

        // Even a complete code leaves the button disabled while isSending is true. The background
        // and text colour follow the enabled state.
        boolean isActive = codeFilled && !isSending;
        btnSave.setEnabled(isActive);

        if (isActive) {
            btnSave.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.ripple_effect_big_button));
            btnSave.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        } else {
            btnSave.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_gray_round_stroke));
            btnSave.setTextColor(ContextCompat.getColor(requireContext(), R.color.light_gray));
        }
    }

    private void showCodeError(String message) {
        codeEditText.setBackgroundResource(R.drawable.edit_text_error_borders);
        errorField.setText(message);
        errorField.setVisibility(View.VISIBLE);
    }

    private void clearCodeError() {
        codeEditText.setBackgroundResource(R.drawable.edit_text_color_borders);
        errorField.setText("");
        errorField.setVisibility(View.GONE);
    }

    private void startResendTimer(long millis) {
        // Cancelling the previous timer prevents two countdowns from both writing to resendCode.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        resendCode.setEnabled(false);
        resendCode.setTextColor(ContextCompat.getColor(requireContext(), R.color.medium_gray));

        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is rounded up to whole seconds. For example, 59 001 ms
                // becomes 60 s and shows "1:00", while 59 000 ms shows "0:59".
                long totalSeconds = (millisUntilFinished + 999) / 1000;
                long minutes = totalSeconds / 60;
                long seconds = totalSeconds % 60;
                String formatted = String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
                resendCode.setText(getString(R.string.resend_code_timer, formatted));
            }

            @Override
            public void onFinish() {
                // When the timer finishes after the fragment is detached, requireContext would
                // throw, so it returns early.
                if (!isAdded()) return;
                resendCode.setEnabled(true);
                resendCode.setText(R.string.resend_code_available);
                resendCode.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
            }
        }.start();
    }

    private void resendCode() {
        // A missing email is logged and shown in a toast, and no request is made.
        if (email == null || email.isEmpty()) {
            final String error = "resendCode(): email is empty";
            Log.e("Transfer", error);
            Toast.makeText(SYTATORApplication.getAppContext(), error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isSending) return;

        isSending = true;
        // The save button is re-evaluated now that isSending is true, which disables it during the
        // resend.
        updateSaveButton(codeEditText.getText().length() == CODE_LENGTH);
        progressBar.setVisibility(View.VISIBLE);
        clearCodeError();

        TricolorTransferBottomSheet bottomSheet = (TricolorTransferBottomSheet) getParentFragment();
        if (bottomSheet != null) {
            bottomSheet.sendEmailRequest(email, new TricolorTransferBottomSheet.EmailRequestCallback() {
                @Override
                public void onSuccess() {
                    isSending = false;
                    if (!isAdded() || getView() == null) return;

                    progressBar.setVisibility(View.GONE);
                    updateSaveButton(codeEditText.getText().length() == CODE_LENGTH);
                    // Only a successful resend restarts the cooldown; an error leaves resend
                    // available and shows the message under the field.
                    startResendTimer(RESEND_DELAY);
                }

                @Override
                public void onError(String message) {
                    isSending = false;
                    if (!isAdded() || getView() == null) return;

                    progressBar.setVisibility(View.GONE);
                    updateSaveButton(codeEditText.getText().length() == CODE_LENGTH);

                    showCodeError(message);
                }
            });
        }
    }

    private void verifyCode(String code) {
        if (isSending) return;
        isSending = true;
        updateSaveButton(codeEditText.getText().length() == CODE_LENGTH);
        progressBar.setVisibility(View.VISIBLE);
        clearCodeError();

        // The request carries state 4 together with the email and code, and a reply with state 4
        // counts as accepted.
        TransferStateRequest request = new TransferStateRequest(4, email, code);
        MobileRetrofitService.getInstance().setTransferState(
                request,
                new MobileRetrofitService.OnMobileRestHandler.OnTransferStateCallback() {
                    @Override
                    public void onSuccess(TransferStateResponse response, String code) {
                        isSending = false;
                        if (!isAdded() || getView() == null) return;
                        progressBar.setVisibility(View.GONE);
                        updateSaveButton(codeEditText.getText().length() == CODE_LENGTH);

                        // A null response gets a generic retry message in Russian.
                        if (response == null) {
                            showCodeError("Не удалось проверить код. Попробуйте ещё раз");
                            return;
                        }

                        String errMsg = response.getError();
                        int state = response.getState();
                        // A non-empty error text takes priority over the state and is shown as is.
                        // Only an empty error with state 4 moves on to the password step.
                        if (errMsg != null && !errMsg.isEmpty()) {
                            Log.e("Transfer", "verifyCode(): " + errMsg + ", code=" + code);
                            showCodeError(errMsg);
                        } else if (state == 4) {
                            TricolorTransferBottomSheet bottomSheet = (TricolorTransferBottomSheet) getParentFragment();
                            if (bottomSheet != null) {
                                bottomSheet.openSetPassword(email);
                            }
                        } else {
                            final String stateMessage = "Error verifyCode(): state= " + state + ", error= " + errMsg;
                            Log.e("Transfer", stateMessage);
                            showCodeError(stateMessage);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        isSending = false;
                        if (!isAdded() || getView() == null) return;
                        progressBar.setVisibility(View.GONE);
                        updateSaveButton(codeEditText.getText().length() == CODE_LENGTH);

                        final String errorText = "verifyCode() onError: " + msg;
                        Log.e("Transfer", errorText);
                        // An empty or null message falls back to a generic connection-error text
                        // in Russian.
                        showCodeError(msg == null || msg.isEmpty() ? "Ошибка соединения. Попробуйте ещё раз" : msg);
                    }
                }
        );
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops ticks from writing into views that are being destroyed; the next
        // onViewCreated starts a new timer if needed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Despite the name, only the close button is changed. It is hidden and disabled when the Utils
     * closed check returns true, or once the device's local date reaches a fixed cutoff, and shown
     * otherwise.
     */
    private void updateTitleForTime() {
        if (Utils.isTricolorClosed()) {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
            return;
        }
        if (LocalDate.now().isBefore(LocalDate.of(2026, 12, 1)))  {
            close.setEnabled(true);
            close.setVisibility(View.VISIBLE);
        } else {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
        }
    }
}
