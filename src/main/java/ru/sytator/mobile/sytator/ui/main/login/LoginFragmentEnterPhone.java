/*
 * Lets the user enter a phone number and continue to the password step or to password recovery. A
 * digit mask formats the field as "___ ___ __ __". After every edit, checkFields strips the
 * spaces, stores the result in phoneNumber and matches it against phonePattern, and the result
 * enables or disables and restyles the continue button. On click, this fragment is replaced in the
 * login container by LoginFragmentEnterPassword, which gets the number under "phone". The forgot
 * link passes the same stored phoneNumber to LostPassActivity and sends an analytics event.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.regex.Pattern;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.lostpass.LostPassActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class LoginFragmentEnterPhone extends Fragment {
    private EditText phoneNumberField;
    private Button loginWithPassBtn;
    private TextView forgotPassword;
    private String phoneNumber;
    /**
     * Whole-string match of a 9 followed by nine digits: "9123456789" passes, while "8123456789"
     * or the nine-digit "912345678" fail.
     */
    private final static Pattern phonePattern = Pattern.compile("9[0-9]{9}");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // Clears the no-limits flag that LoginFragmentMain sets, so this screen lays out inside
        // the system bars again.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        View view = inflater.inflate(R.layout.fragment_login_enter_phone, container, false);
        viewInit(view);

        ((LoginActivity)requireActivity()).showToolbar();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (phoneNumberField != null) {
            phoneNumberField.requestFocus();
            // The 200 ms delay gives the field time to attach before the keyboard is requested; by
            // then the fragment may be detached, hence the isAdded and null context checks.
            phoneNumberField.postDelayed(() -> {
                if (!isAdded()) return;
                Context ctx = getContext();
                if (ctx == null) return;
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(phoneNumberField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
    }

    private void viewInit(View view){
        loginWithPassBtn = view.findViewById(R.id.login_enter_with_pass_btn);
        loginWithPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkFields also refreshes phoneNumber, so the bundle gets the number just
                // validated.
                if(checkFields()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", phoneNumber);
                    FragmentManager fm = requireActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.login_fragment_container_view, LoginFragmentEnterPassword.class, bundle)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        phoneNumberField = view.findViewById(R.id.login_phone_field);
        phoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, including those the mask watcher makes, so the button
                // state always follows the current text.
                boolean isButtonEnabled = checkFields();

                if(isButtonEnabled){
                    loginWithPassBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    loginWithPassBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                }
                else{
                    loginWithPassBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    loginWithPassBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }

                loginWithPassBtn.setEnabled(isButtonEnabled);
            }
        });

        forgotPassword = view.findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onForgotClick();
            }
        });

        // Ten digit slots, the same count phonePattern needs; a terminated mask accepts no digits
        // beyond those slots.
        UnderscoreDigitSlotsParser parser = new UnderscoreDigitSlotsParser();
        MaskImpl phoneNumberMask = MaskImpl.createTerminated(parser.parseSlots("___ ___ __ __"));
        phoneNumberMask.setHideHardcodedHead(true);
        MaskFormatWatcher formatWatcher = new MaskFormatWatcher(phoneNumberMask);
        formatWatcher.installOn(phoneNumberField);
    }

    private void onForgotClick(){
        Intent lostPassActivity = new Intent(requireActivity(), LostPassActivity.class);
        // phoneNumber holds whatever checkFields last stored: it may be partial or invalid, and it
        // is null if the field was never edited and continue never clicked.
        lostPassActivity.putExtra("phone", this.phoneNumber);
        startActivity(lostPassActivity);

        MetricaManager.getInstance().sendEvent("Login.ClickPasswordRecovery");
    }

    private boolean checkFields(){
        // Only spaces are removed, and they are the mask's only separators: "912 345 67 89"
        // becomes "9123456789". The value is stored even when it then fails the match.
        phoneNumber = phoneNumberField.getText().toString().replace(" ", "");

        return phonePattern.matcher(phoneNumber).matches();
    }
}
