/*
 * Collects and checks an e-mail address in one step of the transfer sheet and passes it to the
 * parent TricolorTransferBottomSheet. The text watcher checks the address again on each edit and
 * resets the pending flag and the error, which drives how the send button looks. The send click
 * passes the address to sendEmailRequest with a callback. That callback hides the progress bar
 * and, on error, shows the message under the field. An error given to newInstance is shown once
 * the view is created, and the close button asks the parent to close the sheet, subject to
 * updateTitleForTime.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.time.LocalDate;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.Utils;

/**
 * First step of the transfer sheet: the e-mail of the new account. A valid address goes to the
 * parent's sendEmailRequest, which moves the server to state 3 and opens the code step itself. An
 * error from the server (the parent reopens this step with it) is shown under the field. The
 * parent fragment is cast to TricolorTransferBottomSheet, as in the sibling steps.
 */
public class AddEmailFragment extends Fragment {
    private static final String ARG_ERROR = "error";

    private ImageView close;
    private EditText emailEditText;
    private TextView errorField;
    private ProgressBar progressBar;
    private Button btnSend;
    /**
     * Set while a request is pending. The parent does not call back on every path (a toast-only
     * failure), so any edit of the address clears it as well.
     */
    private boolean isSending = false;

    /**
     * The layout is passed to the Fragment constructor, so the default onCreateView inflates it
     * and no override is needed.
     */
    public AddEmailFragment() {
        super(R.layout.view_tricolor_email);
    }

    /**
     * A null or empty error shows nothing; onViewCreated shows only a non-empty message.
     */
    public static AddEmailFragment newInstance(String error) {
        AddEmailFragment fragment = new AddEmailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ERROR, error);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        close = view.findViewById(R.id.close);
        emailEditText = view.findViewById(R.id.email_edit_text);
        errorField = view.findViewById(R.id.error_field);
        progressBar = view.findViewById(R.id.progress);
        btnSend = view.findViewById(R.id.btn_save);

        close.setOnClickListener(v -> {
            // The click does nothing when this fragment has no parent fragment.
            TricolorTransferBottomSheet bottomSheet = (TricolorTransferBottomSheet) getParentFragment();
            if (bottomSheet != null) {
                bottomSheet.closeSheet();
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is cleared before updateSendButton because the button's state is
                // computed from it, so an edited valid address can be sent again at once.
                isSending = false;
                progressBar.setVisibility(View.GONE);
                clearEmailError();
                updateSendButton(isEmailValid(s.toString().trim()));
            }

            @Override public void afterTextChanged(Editable s) {}
        });

        btnSend.setOnClickListener(v -> {
            String email = emailEditText.getText().toString().trim();
            if (isEmailValid(email) && !isSending) {
                sendEmail(email);
            }
        });

        String error = getArguments() != null ? getArguments().getString(ARG_ERROR, "") : "";
        // The button starts inactive whatever the field holds; the watcher makes it active on the
        // first edit that gives a valid address.
        updateSendButton(false);
        if (error != null && !error.isEmpty()) {
            showEmailError(error);
        }
        updateTitleForTime();
    }

    private boolean isEmailValid(String email) {
        // Empty input is rejected before the pattern runs; callers trim first, so input made only
        // of spaces counts as empty.
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void sendEmail(String email) {
        TricolorTransferBottomSheet bottomSheet = (TricolorTransferBottomSheet) getParentFragment();
        // Without a parent nothing changes: the flag stays false and no progress is shown.
        if (bottomSheet == null) return;

        // The flag is set before updateSendButton so the button is drawn inactive; the progress
        // bar then shows and any earlier error is cleared.
        isSending = true;
        updateSendButton(false);
        progressBar.setVisibility(View.VISIBLE);
        clearEmailError();

        bottomSheet.sendEmailRequest(email, new TricolorTransferBottomSheet.EmailRequestCallback() {
            @Override
            public void onSuccess() {
                // The parent has already replaced this step with the code step.
                if (!isAdded() || getView() == null) return;
                isSending = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorMsg) {
                // The reply can arrive after the view is gone, and touching the views or
                // requireContext then would fail, so the callback returns early.
                if (!isAdded() || getView() == null) return;
                isSending = false;
                progressBar.setVisibility(View.GONE);
                // The button state is worked out from the current text, not the sent address,
                // since the user may have edited it while waiting.
                updateSendButton(isEmailValid(emailEditText.getText().toString().trim()));
                showEmailError(errorMsg);
            }
        });
    }

    /**
     * Active only with a valid address and no request pending.
     */
    private void updateSendButton(boolean emailValid) {
        // Needs the fragment attached, because requireContext throws otherwise; this is why both
        // callbacks check isAdded before calling it.
        boolean isActive = emailValid && !isSending;
        btnSend.setEnabled(isActive);
        if (isActive) {
            btnSend.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.ripple_effect_big_button));
            btnSend.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        } else {
            btnSend.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_gray_round_stroke));
            btnSend.setTextColor(ContextCompat.getColor(requireContext(), R.color.light_gray));
        }
    }

    private void showEmailError(String message) {
        emailEditText.setBackgroundResource(R.drawable.edit_text_error_borders);
        errorField.setText(message);
        errorField.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on each edit and before each send, so an old error never stays next to changed input.
     */
    private void clearEmailError() {
        emailEditText.setBackgroundResource(R.drawable.edit_text_color_borders);
        errorField.setText("");
        errorField.setVisibility(View.GONE);
    }

    /**
     * As in the other transfer steps: close is hidden when Utils.isTricolorClosed() is true or from
     * the fixed cut-off date on. INVISIBLE keeps its layout space.
     */
    private void updateTitleForTime() {
        // The closed check comes before the date check and wins over it.
        if (Utils.isTricolorClosed()) {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
            return;
        }
        if (LocalDate.now().isBefore(LocalDate.of(2026, 12, 1))) {
            close.setEnabled(true);
            close.setVisibility(View.VISIBLE);
        } else {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
        }
    }
}
