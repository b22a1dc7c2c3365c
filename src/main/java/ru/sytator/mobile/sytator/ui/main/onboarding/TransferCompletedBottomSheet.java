/*
 * Shows the final success screen as a bottom sheet dialog, filling in the user's email and an
 * optional extra message passed through arguments. One button clears the stored user data and logs
 * out, and the other opens the app's store page. onStart forces the sheet to full screen, fully
 * expanded and impossible to dismiss, so the user must choose one of the two buttons.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;

public class TransferCompletedBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_EMAIL = "email";
    private static final String ARG_MESSAGE = "message";

    private TextView descriptionSuccessField;
    private TextView emailForUser;

    private Button btnDownload;

    public static TransferCompletedBottomSheet newInstance(String email, String message) {
        TransferCompletedBottomSheet sheet = new TransferCompletedBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_MESSAGE, message);
        sheet.setArguments(args);
        return sheet;
    }

    public TransferCompletedBottomSheet() {
        super(R.layout.view_tricolor_transfer_completed);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        descriptionSuccessField = view.findViewById(R.id.description_success);
        emailForUser = view.findViewById(R.id.email_for_user);

        btnDownload = view.findViewById(R.id.btn_download);

        String email = "";
        String message = "";
        if (getArguments() != null){
            email = getArguments().getString(ARG_EMAIL, "");
        }
        if (getArguments() != null){
            message = getArguments().getString(ARG_MESSAGE, "");
        }
        // A non-blank message is appended on a new line after the standard final description. A
        // blank one leaves the layout's default text unchanged.
        if (message != null && !message.trim().isEmpty()) {
            String newLine = getString(R.string.final_descr);
            newLine = newLine + " \n" + message.trim();
            descriptionSuccessField.setText(newLine);
        }
        emailForUser.setText(email);

        Button btnOpenNewAccount = view.findViewById(R.id.btn_open_new_account);
        btnOpenNewAccount.setOnClickListener((it) -> {
            // User data is removed before logout is called, both through the application context
            // rather than this dialog's context.
            LoginActivity.removeUserData(SYTATORApplication.getAppContext());
            LoginActivity.logout(SYTATORApplication.getAppContext());

        });

        // Открыть страницу в Google Play
        btnDownload.setOnClickListener(it -> openGooglePlay());
    }

    private void openGooglePlay() {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=ru.sytator.mobile.sytator")
        );
        // Uses an ACTION_VIEW intent, so whichever installed app handles the store link opens it.
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog == null) return;

        // Neither a tap outside nor the back button can close the dialog, so only the buttons
        // leave this screen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );

            // A transparent window background lets the layout's own background and shape show
            // through.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
        // design_bottom_sheet is the container that BottomSheetDialog wraps around the content. If
        // it is not found, the size and behaviour settings below are skipped.
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                .findViewById(com.google.android.material.R.id.design_bottom_sheet);

        if (bottomSheet == null) return;

        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        // The container is set to match its parent's height so the sheet fills the screen rather
        // than wrapping its content.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        bottomSheet.setBackgroundColor(0);

        BottomSheetBehavior<FrameLayout> behavior =
                BottomSheetBehavior.from(bottomSheet);

        // Starting expanded with collapse skipped, dragging off and hiding off keeps the sheet
        // fixed at full height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(false);
        behavior.setHideable(false);
    }
}
