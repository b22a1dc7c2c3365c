/*
 * Finishes registration by logging in with the phone and password from the fragment arguments,
 * storing the returned access token on the shared MobileRetrofitService and showing a completion
 * image. The next button then opens LoginActivity with the LoginResponse attached, but before a
 * login has succeeded it shows the generic registration error instead. Missing arguments, empty
 * credentials or an ERROR reply hide the image and show an error message.
 */
package ru.sytator.mobile.sytator.ui.main.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class RegisterFragment04 extends Fragment {

    private ProgressBar progressBar;
    private ImageView completeImg;
    private TextView errorField;
    private Button nextButton;
    /**
     * Set only by a successful getAuthToken reply; while it is null the next button does not
     * proceed.
     */
    private LoginResponse loginResponse;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        final View view;

        view = layoutInflater.inflate(R.layout.fragment_register_04, viewGroup, false);
        // Views must be bound before auth, which disables nextButton and shows the progress bar.
        viewInit(view);

        if (getArguments() != null) {
            auth(getArguments());
        } else {
            showError(getString(R.string.base_registration_error));
        }

        return view;
    }

    private void viewInit(View view) {
        progressBar = view.findViewById(R.id.register_screen_04_progress_bar);
        completeImg = view.findViewById(R.id.acc_complete_img);
        errorField = view.findViewById(R.id.register_screen_04_error_field);
        nextButton = view.findViewById(R.id.register_screen_04_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Covers taps made before the login reply arrives or after a failed login.
                if (loginResponse == null) {
                    hideCompleteImg();
                    showError(getString(R.string.base_registration_error));
                    return;
                }

                Intent intent = new Intent(requireActivity(), LoginActivity.class);
                intent.putExtra("loginResponse", loginResponse);
                intent.putExtra("from_register_or_recover", "from_register_or_recover");
                startActivity(intent);
            }
        });
    }

    /**
     * Both phone and password must be non-empty; otherwise no request is made and the generic
     * error is shown.
     */
    private void auth(Bundle args) {
        if (args.getString("phone") != null
                && !args.getString("phone").isEmpty()
                && args.getString("password") != null
                && !args.getString("password").isEmpty()) {

            final String username;
            final String password;

            username = args.getString("phone");
            password = args.getString("password");

            // The button is made unclickable while the request runs and made clickable again in
            // the callback, whatever the outcome.
            nextButton.setClickable(false);
            progressBar.setVisibility(View.VISIBLE);

            MobileRetrofitService.getInstance().getAuthToken(username, password, new MobileRetrofitService.OnMobileRestHandler.OnGetAuthTokenListener() {
                @Override
                public void onGetAuthTokenCallback(RestState restState, LoginResponse loginResponseData) {
                    nextButton.setClickable(true);
                    progressBar.setVisibility(View.GONE);

                    // Only SUCCESS and ERROR are handled; any other state just hides the progress
                    // bar and leaves loginResponse null, so a later tap shows the generic error.
                    if(restState == RestState.SUCCESS) {
                        // The response is kept for the next button, and its access token becomes
                        // the one MobileRetrofitService uses for later calls.
                        loginResponse = loginResponseData;
                        LoginActivity.removePushNotificationToken(SYTATORApplication.getAppContext());
                        MobileRetrofitService.getInstance().setAuthToken(loginResponseData.accessToken);
                        showCompleteImg();
                        MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Success");
                    } else if (restState == RestState.ERROR) {
                        hideCompleteImg();
                        // The message is loaded through the application context rather than
                        // through this fragment.
                        showError(SYTATORApplication.getAppContext().getString(R.string.invalid_password));
                        MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Error");
                    }
                }
            });
        } else {
            hideCompleteImg();
            showError(getString(R.string.base_registration_error));
        }
    }

    /**
     * Both image helpers also hide the progress bar and do nothing if either view is missing.
     */
    private void showCompleteImg() {
        if (progressBar != null && completeImg != null) {
            completeImg.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void hideCompleteImg() {
        if (progressBar != null && completeImg != null) {
            completeImg.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when errorField was not found in the layout.
     */
    private void showError(String error) {
        if (errorField != null) {
            errorField.setText(error);
            errorField.setVisibility(View.VISIBLE);
        }
    }
}
