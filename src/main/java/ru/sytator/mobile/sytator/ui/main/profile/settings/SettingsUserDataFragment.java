/*
 * Checks the name, e-mail and new-password fields on a save tap and sends the filled ones to
 * MobileRetrofitService.editUserData. The checks run in a fixed order and stop at the first
 * failure, whose message goes into errorField. A form that passes hides that field, makes the
 * button unclickable and shows the progress bar until the callback restores them. Strings come
 * through safeString so they can still be read once the fragment is detached.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Экран данных пользователя: имя, e-mail и новый пароль. Заполненные поля сохраняются одним
 * запросом profile_edit (MobileRetrofitService.editUserData) вместе с uid пользователя; пустые
 * поля не отправляются и остаются прежними на сервере.
 */
public class SettingsUserDataFragment extends Fragment {

    /**
     * The same rule as the registration and password-recovery screens use.
     */
    private static final Pattern passwordPattern = Pattern.compile("^[A-ZА-Яа-яa-z0-9!_\\-]{8,32}$");

    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private TextView errorField;
    private ProgressBar progressBar;
    private Button saveBtn;

    public static SettingsUserDataFragment getInstance() { return new SettingsUserDataFragment(); }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_data, container, false);
        viewInit(view);
        return view;
    }

    private void viewInit(View view) {
        nameField = view.findViewById(R.id.user_data_name_edit_text);
        emailField = view.findViewById(R.id.user_data_email_edit_text);
        passwordField = view.findViewById(R.id.user_data_password_edit_text);
        repeatPasswordField = view.findViewById(R.id.user_data_repeat_password_edit_text);
        errorField = view.findViewById(R.id.user_data_error_field);
        progressBar = view.findViewById(R.id.user_data_progress_bar);

        saveBtn = view.findViewById(R.id.user_data_save_btn);
        saveBtn.setOnClickListener(v -> saveUserData());
    }

    /**
     * Сохраняем данные пользователя
     */
    private void saveUserData() {
        // Demo sessions stop here, before any check or request.
        if (MobileRetrofitService.getInstance().isDemo()) {
            Toast.makeText(SYTATORApplication.getAppContext(), safeString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
            return;
        }

        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        // Passwords are not trimmed, so leading or trailing spaces stay part of them; the pattern
        // allows no spaces, so such a password fails.
        String password = passwordField.getText().toString();
        String repeatPassword = repeatPasswordField.getText().toString();

        // The repeat field alone does not count: with only it filled, there is nothing to save.
        if (name.isEmpty() && email.isEmpty() && password.isEmpty()) {
            showError(safeString(R.string.user_data_nothing_to_save));
            return;
        }
        // An empty e-mail skips the format check, since it is not sent.
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(safeString(R.string.user_data_email_error));
            return;
        }
        if (!password.isEmpty()) {
            // Allows 8 to 32 characters from A-Z, a-z, А-Я, а-я, digits, '!', '_' and '-'. "abc"
            // fails on length and "password 1" fails on the space.
            if (!passwordPattern.matcher(password).matches()) {
                showError(safeString(R.string.register_pass_not_correct_error));
                return;
            }
            // The repeat is compared only when a password is given; a filled repeat with an empty
            // password is ignored.
            if (!password.equals(repeatPassword)) {
                showError(safeString(R.string.register_pass_repeat_error));
                return;
            }
        }
        // Hides any error from an earlier attempt once all checks pass.
        errorField.setVisibility(View.GONE);

        Map<String, Object> queryBody = new HashMap<>();
        // With name "Ann" and an empty e-mail and password, the body is just uid and name "Ann".
        queryBody.put("uid", MobileRetrofitService.getInstance().getUid());
        if (!name.isEmpty()) queryBody.put("name", name);
        if (!email.isEmpty()) queryBody.put("email", email);
        if (!password.isEmpty()) queryBody.put("pass", password);

        // Blocks repeat taps while the request is in flight. The callback restores it on both
        // outcomes.
        saveBtn.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        MobileRetrofitService.getInstance().editUserData(queryBody, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
            @Override
            public void onCallback(RestState restState, String response) {
                // Runs on both outcomes, so the button is usable again after a failure.
                saveBtn.setClickable(true);
                progressBar.setVisibility(View.GONE);
                if (restState == RestState.SUCCESS) {
                    // Only the password fields are cleared on success; name and e-mail keep their
                    // text.
                    passwordField.setText("");
                    repeatPasswordField.setText("");
                    Toast.makeText(SYTATORApplication.getAppContext(), safeString(R.string.user_data_saved), Toast.LENGTH_SHORT).show();
                } else {
                    // The server's response text is not shown; any state other than SUCCESS gives
                    // the same message.
                    showError(safeString(R.string.user_data_save_error));
                }
            }
        });
    }

    private void showError(String text) {
        // One field shows every error, so a new message replaces the old one.
        errorField.setVisibility(View.VISIBLE);
        errorField.setText(text);
    }

    // Обертка для безопасного получения getString
    private String safeString(@StringRes int resId) {
        // getString on a detached fragment throws, so the application context is used then; the
        // save callback can run after the fragment has left the screen.
        if (isAdded()) {
            return getString(resId);
        }
        return SYTATORApplication.getAppContext().getString(resId);
    }
}
