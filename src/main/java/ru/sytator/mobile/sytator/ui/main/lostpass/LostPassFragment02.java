/*
 * Second password-recovery step: it shows the phone number from the arguments in a hint and takes
 * the SMS code, enabling the next button only when the code is exactly codeLength characters long.
 * Pressing next sends the phone and code to MobileRetrofitService.getAuthTokenBySms. On success it
 * installs the returned access token and replaces this screen with LostPassFragment03, passing the
 * phone and the LoginResponse along. On error it clears the code and shows the server's message or
 * a fallback text. A tap on the field's right icon toggles whether the code is visible.
 */
package ru.sytator.mobile.sytator.ui.main.lostpass;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class LostPassFragment02 extends Fragment {
    private String userPhoneNumber;
    private EditText smsPasswordField;
    private boolean isPasswordSeeable = false;
    private Button nextButton;
    private TextView errorField;
    private ProgressBar progressBar;
    /**
     * Stays 4 only when the fragment has no arguments; once arguments exist, it is overwritten by
     * "code_len", which Bundle.getInt reads as 0 if that key is absent.
     */
    private int codeLength = 4;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lost_pass_screen_02, container, false);
        if (this.getArguments() != null) {
            userPhoneNumber = getArguments().getString("phone");
            codeLength = getArguments().getInt("code_len");
        }
        viewInit(v);
        return v;
    }

    private void viewInit(View v) {
        progressBar = v.findViewById(R.id.lost_pass_progress_bar);
        errorField = v.findViewById(R.id.lost_pass_screen_02_error_field);
        TextView w02Hint = v.findViewById(R.id.lost_pass_screen_02_hint);
        w02Hint.setText(getString(R.string.we_are_send_sms_hint, userPhoneNumber));
        smsPasswordField = v.findViewById(R.id.lost_pass_screen_02_sms_field);
        // Every edit hides the error and sets the button's look and enabled state from an exact
        // length match; with codeLength 4, "123" leaves it gray and disabled and "1234" makes it
        // white and enabled.
        smsPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (errorField != null) errorField.setVisibility(View.GONE);
                boolean isActive = s.length() == codeLength;
                if (isActive) {
                    // nextButton is only assigned further down in viewInit; this works because the
                    // watcher fires on later user edits, after viewInit has finished.
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
                nextButton.setEnabled(isActive);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // A release counts as a tap on the eye icon when its raw X lies within twice the right
        // compound drawable's width of the field's right edge. The layout must give the field a
        // right drawable, or index 2 is null.
        smsPasswordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (smsPasswordField.getRight() - smsPasswordField.getCompoundDrawables()[2].getBounds().width() * 2)) {
                        if (isPasswordSeeable) {
                            isPasswordSeeable = hidePassword();
                        } else {
                            isPasswordSeeable = showPassword();
                        }
                        // Consuming the event keeps the field from also handling the icon tap as
                        // an ordinary touch.
                        return true;
                    }
                }
                return false;
            }
        });

        nextButton = v.findViewById(R.id.lost_pass_screen_02_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authBySms();
            }
        });
    }

    private void authBySms() {
        String verificationCode = smsPasswordField.getText().toString();
        // Blocks the request when either value is empty; since the button enables only at exact
        // length, this mainly matters for an empty phone number.
        if (verificationCode.isEmpty() || userPhoneNumber.isEmpty()) {
            showError(getString(R.string.error_read_data));
            return;
        }
        // Clicks stay off while the request runs, so it cannot be sent twice; both callbacks turn
        // them back on.
        nextButton.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> data = new HashMap<>();
        data.put("codelogin", userPhoneNumber);
        data.put("confirmationCode", verificationCode);
        MobileRetrofitService.getInstance().getAuthTokenBySms(data, new MobileRetrofitService.OnMobileRestHandler.OnGetAuthTokenBySmsListener() {
            @Override
            public void onSuccess(LoginResponse data) {
                // The reply can arrive after the fragment has left its activity, and touching
                // views or calling requireActivity then would fail, so late replies are dropped.
                if (!isAdded()) return;
                nextButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Success");
                LoginActivity.removePushNotificationToken(SYTATORApplication.getAppContext());
                // The token is set on the shared singleton service after the stored push token has
                // been removed.
                MobileRetrofitService.getInstance().setAuthToken(data.accessToken);
                Bundle bundle = new Bundle();
                bundle.putString("phone", userPhoneNumber);
                bundle.putParcelable("loginResponse", data);
                // Added to the back stack, so Back returns to code entry.
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.lost_pass_fragment_container_view, LostPassFragment03.class, bundle)
                        .addToBackStack(null).commit();
            }

            @Override
            public void onError(String errorBody) {
                if (!isAdded()) return;
                nextButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                // Clearing the code runs the TextWatcher, which hides the error field and disables
                // the button. showError must therefore come after this line, or its message would
                // be hidden at once.
                smsPasswordField.getText().clear();
                try {
                    // Expects a JSON object with a "message" string; a non-JSON body or a missing
                    // key throws JSONException and falls back to the generic text.
                    JSONObject json = new JSONObject(errorBody);
                    String message = json.getString("message");
                    showError(message);
                } catch (JSONException e) {
                    showError(getString(R.string.invalid_auth_by_sms));
                    Log.e("LostPassFragment02", "Error authBySms", e);
                }
                MetricaManager.getInstance().sendEvent("Login.Auth.GetToken.Error");
            }
        });
    }

    private void showError(String message) {
        if (errorField != null) {
            errorField.setText(message);
            errorField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to plain text with the "eye off" icon and keeps the cursor at the end. It returns
     * true so the caller's assignment records the field as visible.
     */
    private boolean showPassword() {
        if (smsPasswordField != null) {
            smsPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_off, 0);
            smsPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
            smsPasswordField.setSelection((smsPasswordField.getText() != null) ? smsPasswordField.getText().toString().length() : 0);
        }
        return true;
    }

    /**
     * Restores masked password input and the "eye on" icon, returning false to record the hidden
     * state.
     */
    private boolean hidePassword() {
        if (smsPasswordField != null) {
            smsPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_grey_on, 0);
            smsPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            smsPasswordField.setSelection((smsPasswordField.getText() != null) ? smsPasswordField.getText().toString().length() : 0);
        }
        return false;
    }
}
