/*
 * Shows the same completed-transfer layout as an ordinary child fragment instead of a dialog. It
 * fills in only the email from its arguments, defaulting to an empty string, and sets up the store
 * and new-account buttons. It does not append a description message and does not touch any dialog
 * or sheet behaviour.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;

public class TransferCompletedFragment extends Fragment {

    private static final String ARG_EMAIL = "email";

    private TextView emailForUser;

    private Button btnDownload;

    public TransferCompletedFragment() {
        super(R.layout.view_tricolor_transfer_completed);
    }

    public static TransferCompletedFragment newInstance(String email) {
        TransferCompletedFragment fragment = new TransferCompletedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailForUser = view.findViewById(R.id.email_for_user);

        btnDownload = view.findViewById(R.id.btn_download);

        String email = getArguments() != null
                ? getArguments().getString(ARG_EMAIL, "")
                : "";

        emailForUser.setText(email);

        // Открыть страницу в Google Play

        btnDownload.setOnClickListener(v -> openGooglePlay());

        // Tapping this button removes the stored user data first and then logs out, both through
        // the application context.
        Button btnOpenNewAccount = view.findViewById(R.id.btn_open_new_account);

        btnOpenNewAccount.setOnClickListener((it) -> {
            LoginActivity.removeUserData(SYTATORApplication.getAppContext());
            LoginActivity.logout(SYTATORApplication.getAppContext());

        });
    }

    /**
     * Opens the app's public store page through an ACTION_VIEW intent, which is handled by any app
     * that can open the link.
     */
    private void openGooglePlay() {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=ru.sytator.mobile.sytator")
        );
        startActivity(intent);
    }
}
