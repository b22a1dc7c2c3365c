/*
 * Runs a multi-step transfer flow inside a full-screen bottom sheet. It swaps step fragments in
 * fragment_container through the child fragment manager. The caller sets the transfer data, or
 * asks for the email step directly, before the view is created, and onViewCreated then picks the
 * first step from the server state. Child steps move the flow on by calling the public open*,
 * sendEmailRequest, goBack and closeSheet methods. The code and password steps go on the back
 * stack, while the started, completed and failed steps clear it first; only closeSheet notifies
 * the listener.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.TransferCameraLog;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class TricolorTransferBottomSheet extends BottomSheetDialogFragment {

    public interface OnSheetListener {
        void onClose();
    }

    public interface EmailRequestCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

    private OnSheetListener onSheetListener;
    /**
     * Read only in onViewCreated and only when the email step is not forced; if it is still null
     * then, the sheet logs and dismisses itself.
     */
    private TransferStateResponse transferResponse;
    /**
     * Appears only in log and toast text; it never changes which step is chosen.
     */
    private String transferErrorCode;
    /**
     * When set, onViewCreated shows the email step without looking at transferResponse, so it may
     * be null in that case.
     */
    private boolean openEmailScreenDirectly = false;

    public void setTransferData(TransferStateResponse transferResponse, String transferErrorCode) {
        this.transferResponse = transferResponse;
        this.transferErrorCode = transferErrorCode;
    }

    public void openEmailScreenDirectly() {
        openEmailScreenDirectly = true;
    }

    public void setOnSheetListener(OnSheetListener onSheetListener) {
        this.onSheetListener = onSheetListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_tricolor_transfer, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the child fragment manager restores the visible step and its back
        // stack, so the step is not chosen again.
        if (savedInstanceState != null)
            return;

        if (openEmailScreenDirectly) {
            openAddEmail("");
            return;
        }

        if (transferResponse == null) {
            Log.e("Transfer", "TransferStateResponse == null");
            dismiss();
            return;
        }

        int state = transferResponse.getState();
        String email = transferResponse.getEmail();
        String error = transferResponse.getError();
        Log.d("Transfer", "BottomSheet state: " + state + ", transferErrorCode: " + transferErrorCode);

        // For example, state 3 opens code entry with resendCode true, and states 5 and 6 both show
        // the started step. A value outside 2 to 8, such as 1, shows a long toast with the state,
        // the server error and the error code, then dismisses.
        switch (state) {
            case 2:
                openAddEmail("");
                break;

            case 3:
                openEnterCode(email, true);
                break;

            case 4:
                openSetPassword(email);
                break;

            case 5:
                openTransferStarted(email);
                break;

            case 6:
                openTransferStarted(email);
                break;

            case 7:
                openTransferCompleted(email);
                break;

            case 8:
                openTransferFailed(email, transferResponse);
                break;

            default:
                String msg = "default: " + state + ", " + error + ", " + transferErrorCode;
                Log.e("Transfer", msg);
                Toast.makeText(SYTATORApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                dismiss();
                break;
        }
    }

    /**
     * This step is never put on the back stack, so it is the root that goBack cannot pop. The
     * server's reply may come after the app went to the background: the step is still shown.
     */
    public void openAddEmail(String error) {
        getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, AddEmailFragment.newInstance(error))
                .commitAllowingStateLoss();
    }

    /**
     * resendCode is true when resuming from server state 3. It is false right after
     * sendEmailRequest, which has just requested a code; its reply may come after the app went
     * to the background, and the step is still shown.
     */
    public void openEnterCode(String email, Boolean resendCode) {
        // The "enter_code" entry lets goBack return to the step shown before it, which is the
        // email step when coming from sendEmailRequest.
        getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, EnterCodeFragment.newInstance(email, resendCode))
                .addToBackStack("enter_code")
                .commitAllowingStateLoss();
    }

    /**
     * This step uses plain commit, unlike the two steps above, so it has to be called before the
     * sheet's state is saved.
     */
    public void openSetPassword(String email) {
        getChildFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, SetPasswordFragment.newInstance(email))
                .addToBackStack("set_password")
                .commit();
    }

    public void openTransferStarted(String email) {
        FragmentManager manager = getChildFragmentManager();
        // Once state is saved the call does nothing and the current step stays on screen, because
        // the back stack pop below cannot run then.
        if (manager.isStateSaved())
            return;

        // Pops every entry, so goBack afterwards finds an empty stack. The new step is not added
        // to the back stack either, so back navigation cannot leave it.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        manager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, TransferStartedFragment.newInstance(email))
                .commit();
    }

    public void openTransferCompleted(String email) {
        FragmentManager fragmentManager = getChildFragmentManager();

        if (fragmentManager.isStateSaved())
            return;

        // Pops entries one at a time until none are left, which ends the same way as the inclusive
        // pop in openTransferStarted.
        while (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStackImmediate();

        fragmentManager
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, TransferCompletedFragment.newInstance(email))
                .commit();
    }

    public void openTransferFailed(String email, TransferStateResponse transferStateResponse) {
        // A null response gives a null message and an empty details string.
        openTransferFailed(
                email,
                transferStateResponse != null ? transferStateResponse.getError() : null,
                formatTransferLog(transferStateResponse)
        );
    }

    public void openTransferFailed(String email, String errorMessage, String errorDetails) {
        FragmentManager manager = getChildFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, TransferFailedFragment.newInstance(email, errorMessage, errorDetails))
                .commit();
    }

    public void sendEmailRequest(String email, EmailRequestCallback emailRequestCallback) {
        // Asks the server to move to state 3 with the entered email; the reply decides the next
        // step.
        TransferStateRequest transferStateRequest = new TransferStateRequest(3, email);
        MobileRetrofitService.getInstance().setTransferState(transferStateRequest, new MobileRetrofitService.OnMobileRestHandler.OnTransferStateCallback() {
            @Override
            public void onSuccess(TransferStateResponse response, String emailReq) {
                // The sheet may have been closed while the request was pending.
                if (!isAdded()) return;
                // With a null reply only a toast appears and neither callback method runs.
                if (response == null) {
                    Toast.makeText(SYTATORApplication.getAppContext(), "Не удалось проверить почту. Попробуйте ещё раз", Toast.LENGTH_LONG).show();
                    return;
                }

                // State 4 is checked before the general error branch, so its error is shown as an
                // inline message on a fresh email step rather than as a toast. No callback method
                // runs on this path.
                if (response.getState() == 4) {
                    String error = response.getError();

                    Log.e("Transfer", "sendEmailRequest(): " + error);

                    openAddEmail(error);
                } else if (response.getError() != null && !response.getError().isEmpty()) {
                    Log.e("Transfer", "sendEmailEditRequest(): " + response.getError());

                    Toast.makeText(SYTATORApplication.getAppContext(), response.getError(), Toast.LENGTH_LONG).show();

                } else if (response.getState() == 3) {
                    Log.d("Transfer", "sendEmailEditRequest() Успех, переходим к вводу кода");

                    // The code step is requested before the callback is told of success, and it
                    // gets resendCode false.
                    openEnterCode(email, false);
                    emailRequestCallback.onSuccess();
                } else {
                    String msg = "sendEmailEditRequest(): неожиданный state=" + response.getState();

                    emailRequestCallback.onError(msg);
                    Log.e("Transfer", msg);
                }
            }

            @Override
            public void onError(String error) {
                // Unlike onSuccess, this path has no isAdded check and always reports to the
                // callback.
                String msg = "sendEmailEditRequest() onError(): " + error;

                emailRequestCallback.onError(msg);
                Log.e("Transfer", msg);
            }
        });
    }

    /**
     * popBackStack runs asynchronously. With an empty stack, as on the email root or after the
     * started, completed or failed steps, the call does nothing.
     */
    public void goBack() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        }
    }

    /**
     * The listener runs before dismiss. The dismiss calls in onViewCreated bypass it, so those
     * closes are not reported.
     */
    public void closeSheet() {
        if (onSheetListener != null)
            onSheetListener.onClose();

        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog == null)
            return;

        // Back presses and outside taps no longer close the sheet, so it closes only through
        // closeSheet or the code's own dismiss calls.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // The window fills the screen and gets a transparent background, so only the inflated
            // layout is drawn.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The cast relies on BottomSheetDialogFragment building a BottomSheetDialog by default.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;

        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null)
            return;

        // The sheet takes the full height, opens expanded and cannot be dragged, collapsed or
        // hidden.
        bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);

        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(false);
        behavior.setHideable(false);
    }

    /**
     * With two logs the result is two blocks numbered 1 and 2, separated by one empty line. Each
     * block lists the name, status, an optional date and the id, plus a message for failed entries
     * whose error is not blank. No logs, or a null response, gives an empty string.
     */
    private String formatTransferLog(TransferStateResponse transferStateResponse) {
        if (transferStateResponse == null || transferStateResponse.getLogs() == null || transferStateResponse.getLogs().isEmpty()) {
            return "";
        }

        StringBuilder output = new StringBuilder();

        for (int i = 0; i < transferStateResponse.getLogs().size(); i++) {
            TransferCameraLog log = transferStateResponse.getLogs().get(i);
            // Only status 1 counts as success; any other value is shown as failed.
            boolean isSuccess = log.getTransferStatus() == 1;

            output.append(getString(R.string.device_title)).append(i + 1).append('\n');
            output.append(getString(R.string.name_title)).append(valueOrDash(log.getName())).append('\n');
            output.append(getString(R.string.status_title)).append(isSuccess ? getString(R.string.transfer_success_title) : getString(R.string.transfer_failed_log_title)).append('\n');

            String transferDate = formatTransferDate(log.getTransferDate());
            if (!transferDate.isEmpty()) {
                output.append(getString(R.string.data_title)).append(transferDate).append('\n');
            }

            output.append(getString(R.string.id_title)).append(valueOrDash(log.getDevcode())).append('\n');

            String error = log.getError();
            if (!isSuccess && error != null && !error.trim().isEmpty()) {
                output.append(getString(R.string.message_title)).append(error.trim()).append('\n');
            }

            if (i < transferStateResponse.getLogs().size() - 1) {
                output.append('\n');
            }
        }
        return output.toString();
    }

    private String valueOrDash(String value) {
        // "  " gives the dash, while " x " is returned as is, without trimming.
        return value == null || value.trim().isEmpty() ? "—" : value;
    }

    /**
     * ISO-8601 timestamps with an offset are rewritten as day.month.year and 24-hour time. A
     * string that fails to parse is returned unchanged, and a blank value gives an empty string,
     * which makes the caller leave out the date line.
     */
    private String formatTransferDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy 'в' HH:mm:ss");
            return OffsetDateTime.parse(value).format(formatter);
        } catch (DateTimeParseException e) {
            return value;
        }
    }
}
