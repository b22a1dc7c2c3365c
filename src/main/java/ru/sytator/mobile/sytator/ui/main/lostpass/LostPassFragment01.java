/*
 * First recovery step: the user types a phone number into a masked field, and the Recover button
 * is enabled only when the digits match the phone pattern. On press, connectivity is checked and
 * the number is sent as "codelogin" to getSmsForRecovery. Success replaces this fragment with
 * LostPassFragment02, passing the phone and the code length read from the reply; failure shows the
 * reply's "message" field.
 */
package ru.sytator.mobile.sytator.ui.main.lostpass;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class LostPassFragment01 extends Fragment {

    private EditText phoneNumberField;
    private Button recoverButton;
    private TextView errorField;
    private ProgressBar progressBar;

    /**
     * Holds the space-stripped digits from the last validation; passwordRecovery and
     * onSuccessRecovery send this value.
     */
    private String phoneNumber;
    /**
     * Ten digits starting with 9; the masked entry "912 345 67 89" becomes "9123456789" and
     * matches.
     */
    private static final Pattern phonePattern =  Pattern.compile("9[0-9]{9}");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_lost_pass_screen_01, container, false);

        viewInit(fragmentView);

        if (getArguments() != null) {
            this.phoneNumber = getArguments().getString("phone");
            // The mask watcher is already installed by viewInit, so the text set here is formatted
            // before it is checked.
            fillPhoneField();
        }

        return fragmentView;
    }

    private void fillPhoneField() {
        if (phoneNumberField == null || recoverButton == null) return;
        phoneNumberField.setText(this.phoneNumber);
        if (checkPhoneField()) {
            recoverButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
            recoverButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
            recoverButton.setEnabled(true);
        }
    }

    private void viewInit(View fragmentView) {
        progressBar = fragmentView.findViewById(R.id.lost_pass_screen_01_progress_bar);
        errorField = fragmentView.findViewById(R.id.lost_pass_screen_01_error_field);

        recoverButton = fragmentView.findViewById(R.id.lost_pass_screen_01_next_btn);
        // The button starts disabled and is enabled only by a passing checkPhoneField.
        recoverButton.setEnabled(false);

        phoneNumberField = fragmentView.findViewById(R.id.lost_pass_phone_field);
        phoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // checkPhoneField also refreshes this.phoneNumber on every edit, so a press sends
                // the latest digits.
                boolean isDataCorrect = checkPhoneField();
                if (isDataCorrect) {
                    recoverButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    recoverButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    recoverButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    recoverButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
                recoverButton.setEnabled(isDataCorrect);
            }
        });

        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utils.isNetworkConnected(requireActivity())) {
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.no_internet_connect_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                passwordRecovery();
            }
        });

        // Ten digit slots in groups of 3, 3, 2 and 2; the terminated mask accepts no more than ten
        // digits, and the spaces it inserts are stripped by checkPhoneField.
        final String PHONE_MASK = "___ ___ __ __";
        MaskImpl phoneMask = MaskImpl.createTerminated(new UnderscoreDigitSlotsParser().parseSlots(PHONE_MASK));
        phoneMask.setHideHardcodedHead(true);
        MaskFormatWatcher formatWatcher = new MaskFormatWatcher(phoneMask);
        formatWatcher.installOn(phoneNumberField);
    }

    private boolean checkPhoneField() {
        // Stores the stripped number as a side effect, even when it fails the pattern.
        this.phoneNumber = phoneNumberField.getText().toString().replace(" ", "");
        if (this.phoneNumber.isEmpty()) return false;
        Matcher matcher = phonePattern.matcher(this.phoneNumber);
        return matcher.matches();
    }

    private void passwordRecovery() {
        if (this.phoneNumber.isEmpty()) {
            errorField.setVisibility(View.VISIBLE);
            errorField.setText(R.string.register_error_phone_empty);
            return;
        }
        // The progress bar stays visible until the callback runs.
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("codelogin", this.phoneNumber);
        MobileRetrofitService.getInstance().getSmsForRecovery(params, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String result) {
                // Replies that arrive after the fragment is detached are ignored, so the views
                // below are not touched.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (restState == RestState.SUCCESS) {
                    onSuccessRecovery(result);
                    errorField.setVisibility(View.GONE);
                } else {
                    // The error body is read as JSON with a "message" field; if it does not parse,
                    // the failure is only logged and the error field is left as it was.
                    try {
                        JSONObject data = new JSONObject(result);
                        errorField.setVisibility(View.VISIBLE);
                        errorField.setText(data.getString("message"));
                    } catch (JSONException e) {
                        Log.e("LostPassFragment01", "Error passwordRecovery", e);
                    }
                }
            }
        });
    }

    private void onSuccessRecovery(String response) {
        Bundle arguments = new Bundle();
        arguments.putString("phone", this.phoneNumber);
        int codeLengths = this.getCodeLengths(response);
        arguments.putInt("code_len", codeLengths);

        // Added to the back stack so that Back returns to the phone screen.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.lost_pass_fragment_container_view, LostPassFragment02.class, arguments)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Parses "code_len" as a string; zero, negative, missing or unparseable values give 4, so
     * {"code_len":"6"} gives 6 and {"code_len":"0"} gives 4.
     */
    private int getCodeLengths(String result) {
        try {
            JSONObject data = new JSONObject(result);
            String strLength = data.getString("code_len");
            int length = Integer.parseInt(strLength);
            return (length > 0) ? length : 4;
        } catch (Exception e) {
            Log.e("LostPassFragment01", "Error getCodeLengths", e);
        }
        // По умолчанию используем 4
        return 4;
    }

}
