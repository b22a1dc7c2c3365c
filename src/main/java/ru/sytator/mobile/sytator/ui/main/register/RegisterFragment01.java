/*
 * First registration step: the user enters a phone number into a masked field and must tick a
 * license checkbox before the next button turns on. Typing and toggling the checkbox both run
 * checkPhoneField, which stores the digits-only number and decides the button state through
 * enableNextBtn. The license text contains a link that opens ConfirmLicenseActivity; its result
 * ticks or unticks the checkbox in onActivityResult. Pressing the button sends the number to
 * MobileRetrofitService for validation, and on success it replaces this screen with
 * RegisterFragment02, passing the phone in the arguments.
 */
package ru.sytator.mobile.sytator.ui.main.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.regex.Pattern;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.ConfirmLicenseActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.watchers.MaskFormatWatcher;

public class RegisterFragment01 extends Fragment {

    /**
     * Ten digits with a leading 9, checked after the mask's spaces are removed; "9123456789"
     * matches, "8123456789" and "912345678" do not.
     */
    private final static Pattern phonePattern = Pattern.compile("9[0-9]{9}");

    /**
     * Ties the license screen's result back to onActivityResult; a RESULT_OK under any other
     * request code unticks the box.
     */
    private static final int LICENSE_REQUEST_CODE = 5434;

    private ProgressBar progressBar;
    private EditText phoneField;
    private Button nextButton;
    private TextView errorField;
    private CheckBox licenseCheckBox;

    /**
     * Digits-only phone from the last checkPhoneField run; verifyPhone sends it and passes it on
     * to the next screen.
     */
    private String userPhoneNumber;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // viewInit runs here so the view fields are set before onViewCreated uses phoneField.
        View view = inflater.inflate(R.layout.fragment_register_01, container, false);
        viewInit(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (phoneField == null) {
            return;
        }

        // Focus is taken at once, but the keyboard request is deferred by 200 ms until the view is
        // laid out.
        phoneField.requestFocus();
        phoneField.postDelayed(() -> {
            // The screen may be left within those 200 ms.
            if (!isAdded()) return;
            InputMethodManager inputMethodManager =
                    (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager == null) {
                return;
            }

            inputMethodManager.showSoftInput(phoneField, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    private void viewInit(View view) {
        // The checkbox listener set up here calls checkPhoneField, which reads phoneField; it only
        // fires on a later toggle, after phoneField has been found below.
        initLicenseField(view);

        progressBar = view.findViewById(R.id.register_screen_01_progress_bar);

        nextButton = view.findViewById(R.id.register_screen_01_next_btn);
        // Starts disabled; only the text watcher and the checkbox listener turn it on through
        // enableNextBtn.
        nextButton.setEnabled(false);

        errorField = view.findViewById(R.id.register_screen_01_error_field);

        phoneField = view.findViewById(R.id.register_phone_field);
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-evaluates the whole form, not only the phone.
                boolean isEnable = checkPhoneField();
                enableNextBtn(isEnable);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPhone();
            }
        });

        UnderscoreDigitSlotsParser parser = new UnderscoreDigitSlotsParser();
        // Ten digit slots grouped 3-3-2-2, so "9123456789" shows as "912 345 67 89";
        // checkPhoneField strips the spaces again.
        MaskImpl phoneMask = MaskImpl.createTerminated(parser.parseSlots("___ ___ __ __"));
        phoneMask.setHideHardcodedHead(true);
        MaskFormatWatcher phoneMaskWatcher = new MaskFormatWatcher(phoneMask);
        phoneMaskWatcher.installOn(phoneField);
    }

    /**
     * Switches look and enabled state together: ripple background with white text when enabled,
     * gray stroke with light gray text when not. Does nothing if the button has not been found
     * yet.
     */
    private void enableNextBtn(boolean isEnable) {
        if (nextButton == null) {
            return;
        }

        if (isEnable) {
            nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                    R.drawable.ripple_effect_big_button));

            nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
        } else {
            nextButton.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(),
                    R.drawable.button_gray_round_stroke));

            nextButton.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
        }

        nextButton.setEnabled(isEnable);
    }

    private boolean checkPhoneField() {
        // Side effect: stores the cleaned number that verifyPhone later sends.
        userPhoneNumber = phoneField.getText().toString().replace(" ", "");

        // Both conditions must hold: the number fits phonePattern and the license box is ticked.
        return !userPhoneNumber.isEmpty() && phonePattern.matcher(userPhoneNumber).matches()
                && licenseCheckBox.isChecked();
    }

    private void initLicenseField(View view) {
        licenseCheckBox = view.findViewById(R.id.register_license_checkbox);

        // Ticking or unticking re-runs the same check as typing, so the button follows either
        // input.
        licenseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isEnable = checkPhoneField();
                enableNextBtn(isEnable);
            }
        });

        TextView licenseTextView = view.findViewById(R.id.register_license_text);

        // "%l" in the license text is replaced by the clickable part
        String licenseText = requireActivity().getString(R.string.register_start_licence_text);
        String clickableLicenseText = requireActivity().getString(R.string.register_clickable_licence_text);
        // The clickable text is inserted into the template, then its position is looked up so the
        // span covers exactly those characters.
        licenseText = licenseText.replace("%l", clickableLicenseText);
        int beginSpannableIndex = licenseText.indexOf(clickableLicenseText);

        SpannableStringBuilder spannableContent = new SpannableStringBuilder(licenseText);
        // Tapping the link opens ConfirmLicenseActivity for a result; the answer arrives in
        // onActivityResult.
        spannableContent.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = new Intent(requireActivity(), ConfirmLicenseActivity.class);
                intent.putExtra("firstRefreshLicense", true);
                startActivityForResult(intent, LICENSE_REQUEST_CODE);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colouring but drops the underline.
                ds.setUnderlineText(false);
            }
        }, beginSpannableIndex,beginSpannableIndex + clickableLicenseText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        licenseTextView.setText(spannableContent);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for LICENSE_REQUEST_CODE ticks the box; every other result, including
        // cancel, unticks it. Either change fires the checkbox listener, so the button state is
        // recomputed.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                if (requestCode == LICENSE_REQUEST_CODE) {
                    licenseCheckBox.setChecked(true);
                } else {
                    licenseCheckBox.setChecked(false);
                }
                break;
            }
            case Activity.RESULT_CANCELED:
            default: {
                licenseCheckBox.setChecked(false);
            }
        }
    }

    private void verifyPhone() {
        // In the normal flow the button is only enabled after a full match, so this is a guard.
        if (userPhoneNumber.isEmpty()) {
            errorField.setVisibility(View.VISIBLE);
            errorField.setText(R.string.register_error_phone_empty);

            return;
        }

        // Blocks repeat taps while the request is pending; the callback makes the button clickable
        // again.
        nextButton.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);

        Gson gson = new Gson();
        HashMap<String, String> jsonParams = new HashMap<>();
        // Body example: {"phone":"9123456789","check":"phone_and_pass"}, with key order set by the
        // HashMap.
        jsonParams.put("phone", userPhoneNumber);
        jsonParams.put("check", "phone_and_pass");

        String data = gson.toJson(jsonParams);
        MobileRetrofitService.getInstance().validateRegisteredData(data,
                new MobileRetrofitService
                        .OnMobileRestHandler
                        .OnStringCallback() {
                    @Override
                    public void onCallback(@NonNull RestState state,
                                           @Nullable String response) {
                        // The reply can arrive after the fragment has been detached, when
                        // requireActivity would throw, so the callback stops here.
                        if (!isAdded()) return;

                        nextButton.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                        // States other than SUCCESS and ERROR only clear the busy indicators.
                        if (state == RestState.SUCCESS) {
                            MetricaManager.getInstance().sendEvent("CreateAcc.Phone.Completed");
                            errorField.setVisibility(View.GONE);

                            Bundle bundle = new Bundle();
                            bundle.putString("phone", userPhoneNumber);

                            // The phone travels in RegisterFragment02's arguments; the back stack
                            // entry lets Back return to this screen.
                            requireActivity()
                                    .getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.register_fragment_container_view,
                                            RegisterFragment02.class,
                                            bundle).addToBackStack(null).commit();
                        } else if (state == RestState.ERROR) {
                            errorField.setVisibility(View.VISIBLE);
                            // The server's message is shown unchanged.
                            errorField.setText(response);
                        }
                    }
                });
    }

}
