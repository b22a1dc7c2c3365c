/*
 * Drives the SMS confirmation step of registration. It reads the phone and password from the
 * fragment arguments into a request map, asks the server to send a code as soon as the view is
 * built, and runs a two-minute countdown that keeps the resend link disabled. The code field
 * watches its own text and submits the account once the typed characters, spaces removed, reach
 * the expected length, which a successful SMS reply may change. A successful submission replaces
 * this screen with RegisterFragment04 and hands on the same argument bundle. A failure clears the
 * field and shows an error.
 */
package ru.sytator.mobile.sytator.ui.main.register;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class RegisterFragment03 extends Fragment {

    private ProgressBar progressBar;
    private TextView errorField;
    private String userPhoneNumber;
    private EditText smsCodeField;
    private TextView smsCodeSentHintText;
    private TextView moreSmsBtn;
    private TextView countdown;
    /**
     * Countdown span in milliseconds; with the one-second tick below, the display starts near
     * 02:00.
     */
    private final long TWO_MINUTES = 120000;
    /**
     * Request body shared by both server calls: readArguments fills phone and password, and
     * createAccount adds confirmationCode, so a resend after a failed attempt also carries the
     * last code entered.
     */
    private final Map<String, String> data = new HashMap<>();
    /**
     * Kept so the arguments can be passed unchanged to RegisterFragment04, which reads phone and
     * password from them.
     */
    private Bundle bundle;
    /**
     * Number of characters needed before submission; it stays 4 unless a successful SMS reply
     * carries a positive code_len.
     */
    private int codeLength = 4;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        final View view;

        view = layoutInflater.inflate(R.layout.fragment_register_03, viewGroup, false);

        // Arguments must be read before viewInit, because the hint text chosen there depends on
        // userPhoneNumber.
        if(getArguments() != null) {
            readArguments(getArguments());
        }

        viewInit(view);

        // The countdown starts at once and is started again when the SMS reply arrives.
        resetCountDown();

        // Must run after viewInit, because getSmsCode uses progressBar and the hint view, which
        // are null until then.
        getSmsCode();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (smsCodeField != null) {
            smsCodeField.requestFocus();
            // Focus is set now, but the keyboard request is deferred 200 ms through the field's
            // message queue.
            smsCodeField.postDelayed(() -> {
                // The screen may be left within those 200 ms.
                if (!isAdded()) return;
                InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(smsCodeField, InputMethodManager.SHOW_IMPLICIT);
                }
            },200);
        }
    }

    private void readArguments(Bundle args) {
        bundle = args;

        // Absent or empty values are left out of the map, so the request carries only the keys
        // that were supplied.
        if (args.getString("phone") != null && !args.getString("phone").isEmpty()) {
            data.put("phone", args.getString("phone"));
            userPhoneNumber = args.getString("phone");
        }

        if (args.getString("password") != null && !args.getString("password").isEmpty()) {
            data.put("password", args.getString("password"));
        }
    }

    private void viewInit(View view) {
        progressBar = view.findViewById(R.id.register_screen_03_progress_bar);
        errorField = view.findViewById(R.id.register_screen_03_error_field);
        smsCodeSentHintText = view.findViewById(R.id.register_sms_code_sent_text_view);
        countdown = view.findViewById(R.id.register_screen_03_countdown);
        moreSmsBtn = view.findViewById(R.id.register_screen_03_more_sms);

        // Resend starts inactive; only the countdown's onFinish makes it clickable.
        disableMoreSmsBtn();
        moreSmsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resending goes through getSmsCode, whose reply restarts the countdown and so
                // disables the link again.
                getSmsCode();
                errorField.setVisibility(View.GONE);
            }
        });

        if (userPhoneNumber != null && !userPhoneNumber.isEmpty()) {
            smsCodeSentHintText.setText(getString(R.string.we_are_send_sms_hint, userPhoneNumber));
        } else {
            smsCodeSentHintText.setText(getString(R.string.register_sms_code_sent));
        }

        smsCodeField = view.findViewById(R.id.register_sms_code_field);
        smsCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Spaces are stripped before counting, so with codeLength 4 the input "12 34"
                // triggers createAccount, while the submitted value keeps the spaces. Every edit
                // that lands on exactly codeLength characters sends a new request.
                if (smsCodeField.getText().toString().replace(" ", "").length() == codeLength) {
                    createAccount();
                }
            }
        });
    }

    private void resetCountDown() {
        disableMoreSmsBtn();

        if (countdown != null) {
            countdown.setVisibility(View.VISIBLE);
            new CountDownTimer(TWO_MINUTES, 1000) {
                public void onTick(long millisUntilFinished) {
                    int seconds;
                    int minutes;

                    // Worked example: 95000 ms left gives 95 s, so minutes 1 and seconds 35, shown
                    // as 01:35.
                    seconds = (int) (millisUntilFinished / 1000);

                    minutes = seconds / 60;
                    seconds = seconds % 60;

                    countdown.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                }

                public void onFinish() {
                    // The only place the resend link becomes clickable again.
                    enableMoreSmsBtn();
                    countdown.setVisibility(View.INVISIBLE);
                }
            }.start();
        }
    }

    private void disableMoreSmsBtn() {
        if (moreSmsBtn != null) {
            moreSmsBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
            moreSmsBtn.setClickable(false);
        }
    }

    private void enableMoreSmsBtn() {
        if (moreSmsBtn != null) {
            moreSmsBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.colorPrimary));
            moreSmsBtn.setClickable(true);
        }
    }

    private void getSmsCode() {
        // The hint stays hidden while the request is in flight and reappears only on success.
        smsCodeSentHintText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        MobileRetrofitService.getInstance().getSms(data, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String response) {
                // Every reply, success or failure, starts a fresh two-minute countdown and
                // disables resend.
                resetCountDown();
                progressBar.setVisibility(View.GONE);

                if (restState == RestState.SUCCESS) {
                    smsCodeSentHintText.setVisibility(View.VISIBLE);
                    // Only a successful reply can change the expected code length.
                    setCodeFieldLengths(response);
                } else {
                    smsCodeSentHintText.setVisibility(View.GONE);
                    errorField.setVisibility(View.VISIBLE);
                    errorField.setText(R.string.error_get_register_sms);
                }
            }
        });
    }

    /**
     * Expects a JSON object whose code_len parses as an int; for example {"code_len":"6"} sets
     * codeLength to 6. Zero, negative, missing or malformed values keep the previous length, and
     * parse errors are only logged.
     */
    private void setCodeFieldLengths(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            String codeLengthString = jsonResponse.getString("code_len");
            int receivedLength = Integer.parseInt(codeLengthString);

            if (receivedLength > 0) {
                codeLength = receivedLength;
            }
        } catch (Exception e) {
            Log.e("RegisterFragment03", "Error setCodeFieldLengths", e);
        }
    }

    private void createAccount() {
        // Stores the raw field contents, spaces included, and replaces the code from any earlier
        // attempt.
        data.put("confirmationCode", smsCodeField.getText().toString());
        progressBar.setVisibility(View.VISIBLE);

        MobileRetrofitService.getInstance().createAccount(data, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String response) {
                // The reply may arrive after the fragment is detached, when the views are gone and
                // requireActivity would throw.
                if (!isAdded()) return;
                smsCodeSentHintText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                // Success needs both a SUCCESS state and a body without the substring "danger";
                // any other reply is handled as a rejected code.
                if (restState == RestState.SUCCESS && !response.contains("danger")) {
                    MetricaManager.getInstance().sendEvent("CreateAcc.SMS.Verify.Completed");
                    // The transaction is added to the back stack, so pressing back returns to this
                    // screen.
                    requireActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.register_fragment_container_view, RegisterFragment04.class, bundle)
                            .addToBackStack(null)
                            .commit();
                } else {
                    // Clearing fires afterTextChanged again with zero length, which does not
                    // resubmit.
                    smsCodeField.getText().clear();
                    errorField.setVisibility(View.VISIBLE);
                    errorField.setText(R.string.error_finalise_register);
                }
            }
        });
    }
}
