/*
 * Shows the failed-transfer screen inside a parent bottom sheet. newInstance packs the email,
 * error text and error log into arguments, and onViewCreated reads them back, fills the views and
 * wires the buttons. The error text replaces the layout's default description only when it is
 * non-blank, and the log area is shown only when a non-blank log exists. Retry and close both
 * delegate to the parent fragment, so clicks do nothing unless this screen is nested in that
 * sheet. The close icon's state depends on Utils and on the current date.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.time.LocalDate;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.Utils;

public class TransferFailedFragment extends Fragment {
    private static final String ARG_EMAIL = "email";
    private static final String ARG_ERROR = "error";
    private static final String ARG_ERROR_LOG = "error_log";

    /**
     * Defaults to empty so the email view still gets a string when no arguments are set; error and
     * errorLog stay null in that case.
     */
    private String email = "";
    private String error;
    private String errorLog;

    private ImageView close;
    private TextView title, description, emailTitle, emailValue,
            errorLogContent;
    private ScrollView errorLogScroll;
    private Button btnRetry;

    public TransferFailedFragment() {
        super(R.layout.view_tricolor_transfer_failed);
    }

    /**
     * The values travel in the arguments Bundle rather than in fields, so the framework restores
     * them when it recreates the fragment; null values are stored as given.
     */
    public static TransferFailedFragment newInstance(String email, String error, String errorLog) {
        TransferFailedFragment transferStartedFragment = new TransferFailedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_ERROR, error);
        args.putString(ARG_ERROR_LOG, errorLog);
        transferStartedFragment.setArguments(args);
        return transferStartedFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        close = view.findViewById(R.id.close);

        title = view.findViewById(R.id.title_failed);
        description = view.findViewById(R.id.description_failed);
        emailTitle = view.findViewById(R.id.email_title);
        emailValue = view.findViewById(R.id.email_value);
        errorLogContent = view.findViewById(R.id.error_log_content);
        errorLogScroll = view.findViewById(R.id.error_log_scroll);
        btnRetry = view.findViewById(R.id.btn_retry);

        // getParentFragment returns null when this fragment is not nested, and the click is then
        // ignored.
        close.setOnClickListener(v -> {
            TricolorTransferBottomSheet parent =
                    (TricolorTransferBottomSheet) getParentFragment();
            if (parent != null) {
                parent.closeSheet();
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            email = args.getString(ARG_EMAIL, "");
            error = args.getString(ARG_ERROR);
            errorLog = args.getString(ARG_ERROR_LOG);
        }

        emailValue.setText(email);
        updateErrorLog();

        btnRetry.setEnabled(true);
        btnRetry.setAlpha(1f);

        // Retry only passes the same email to the parent's openTransferStarted; no request is sent
        // from this screen.
        btnRetry.setOnClickListener(v -> {
            TricolorTransferBottomSheet parent =
                    (TricolorTransferBottomSheet) getParentFragment();
            if (parent != null) {
                parent.openTransferStarted(email);
            }
        });

        updateTitleForTime();
    }

    private void updateErrorLog() {
        // A null, empty or whitespace-only error keeps whatever description text the layout
        // already has.
        if (error != null && !error.trim().isEmpty()) {
            description.setText(error);
        }

        boolean hasLog = errorLog != null && !errorLog.trim().isEmpty();
        errorLogContent.setText(hasLog ? errorLog : "");
        errorLogScroll.setVisibility(hasLog ? View.VISIBLE : View.GONE);
    }

    /**
     * The Utils closed flag wins: when set, the close icon is hidden whatever the date. Otherwise
     * the icon is visible and clickable only before a fixed release date. INVISIBLE rather than
     * GONE keeps the icon's space in the layout.
     */
    private void updateTitleForTime() {
        if (Utils.isTricolorClosed()) {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
            return;
        }
        LocalDate ld = LocalDate.now();
        LocalDate newRelease = LocalDate.of(2026, 12, 1);

        boolean isBefore2026 = ld.isBefore(newRelease);

        if (isBefore2026) {
            close.setEnabled(true);
            close.setVisibility(View.VISIBLE);
        } else {
            close.setEnabled(false);
            close.setVisibility(View.INVISIBLE);
        }
    }
}
