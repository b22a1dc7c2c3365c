/*
 * Sends one transfer request as soon as its view is created and routes the user to the next screen
 * from the reply. onViewCreated reads and shows the email argument, then calls startTransfer,
 * which shows the progress bar and sends a request with state 6 through the shared
 * MobileRetrofitService instance. A reply with state 7 makes the parent sheet open the completed
 * screen with this fragment's email; any other state opens the failed screen with the email and
 * response taken from the reply. A null reply or a network error only shows a toast and leaves the
 * user here.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.time.LocalDate;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.Utils;

public class TransferStartedFragment extends Fragment {

    private static final String ARG_EMAIL = "email";

    private ProgressBar progressBar;
    private String email;
    /**
     * Set before the request and cleared in both callbacks, after their detached-view check.
     */
    private boolean isSending = false;
    private ImageView close;

    public TransferStartedFragment() {
        super(R.layout.view_tricolor_transfer_started);
    }

    public static TransferStartedFragment newInstance(String email) {
        TransferStartedFragment transferStartedFragment = new TransferStartedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        transferStartedFragment.setArguments(args);
        return transferStartedFragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView emailValue = view.findViewById(R.id.email_value);
        close = view.findViewById(R.id.close);
        progressBar = view.findViewById(R.id.transfer_progress);

        close.setOnClickListener(v -> {
            TricolorTransferBottomSheet parent =
                    (TricolorTransferBottomSheet) getParentFragment();
            if (parent != null) {
                parent.closeSheet();
            }
        });

        // Reset to empty before reading arguments, so a missing Bundle still yields a non-null
        // email for the view and for openTransferSuccess.
        email = "";
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL, "");
        }
        emailValue.setText(email);

        // The request goes out on every view creation, so a recreated view sends it again unless
        // isSending is still true on this instance.
        startTransfer();
        updateTitleForTime();
    }

    private void startTransfer() {
        // Makes repeated calls a no-op while a request is pending.
        if (isSending) return;
        isSending = true;
        progressBar.setVisibility(View.VISIBLE);

        // Параметров нет, объект TransferStateRequest создаем с state = 6
        TransferStateRequest request = new TransferStateRequest(6);

        MobileRetrofitService.getInstance().setTransferState(request, 
                new MobileRetrofitService.OnMobileRestHandler.OnTransferStateCallback() {
            @Override
            public void onSuccess(TransferStateResponse response, String message) {
                // The reply can arrive after the sheet was closed or the view destroyed; touching
                // progressBar or the parent then would act on a stale view, so the reply is
                // dropped.
                if (!isAdded() || getView() == null) return;
                
                progressBar.setVisibility(View.GONE);
                isSending = false;

                // isSending is already cleared here, but nothing on this screen calls
                // startTransfer again, so the user can only leave through the close icon.
                if (response == null) {
                    Toast.makeText(SYTATORApplication.getAppContext(),
                            "Не удалось получить результат переноса. Попробуйте ещё раз", 
                            Toast.LENGTH_LONG).show();
                    return;
                }

                int state = response.getState();
                // Only 7 counts as success; every other value, including the 6 that was sent, goes
                // to the failed screen.
                if (state == 7) {
                    Log.d("Transfer", "startTransfer() - Перенос успешно завершён!");
                    openTransferSuccess();
                } else {
                    Log.e("Transfer", "Error verifyCode(): " +
                            "state= " + state + ", error= " + response.getError());
                    openTransferFailed(response);
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (!isAdded() || getView() == null) return;

                progressBar.setVisibility(View.GONE);
                isSending = false;
                Log.e("Transfer", "startTransfer() onError: " + errorMessage);
                
                // Falls back to a fixed message when the error text is null or empty, so the toast
                // is never blank; the application context keeps the toast independent of the
                // activity.
                String msg = (errorMessage != null && !errorMessage.isEmpty()) 
                        ? errorMessage 
                        : "Ошибка соединения. Попробуйте ещё раз";
                Toast.makeText(SYTATORApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openTransferSuccess() {
        TricolorTransferBottomSheet parent =
                (TricolorTransferBottomSheet) getParentFragment();
        if (parent != null) {
            parent.openTransferCompleted(email);
        }
    }

    /**
     * The email comes from the reply, not from this fragment's argument, so the failed screen
     * shows whatever address the reply carries.
     */
    private void openTransferFailed(TransferStateResponse response) {
        TricolorTransferBottomSheet parent =
                (TricolorTransferBottomSheet) getParentFragment();
        if (parent != null) {
            parent.openTransferFailed(response.getEmail(), response);
        }
    }
    /**
     * As on the failed screen, the Utils closed flag hides the close icon outright; otherwise the
     * icon is usable only before a fixed release date.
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
