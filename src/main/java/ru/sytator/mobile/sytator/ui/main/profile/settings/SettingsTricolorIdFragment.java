/*
 * Lets the user enter an ID and save it on the server through MobileRetrofitService. The confirm
 * button starts disabled, and a TextWatcher enables and restyles it whenever the field is
 * non-empty. On confirm, demo sessions are refused with a toast. Otherwise a progress bar shows
 * and the button is made unclickable until the server callback restores both and reports the
 * result in a toast. A separate link opens a help page about where to find the ID.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.RestState;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Экран ввода / редактирования идентификатора
 */
public class SettingsTricolorIdFragment extends Fragment {

    /**
     * These views are bound in viewInit and later used by the text watcher and the save callback.
     */
    private ProgressBar progressBar;
    private EditText tricolorField;
    private Button confirmBtn;

    public static SettingsTricolorIdFragment getInstance() { return new SettingsTricolorIdFragment(); }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_tricolor_id, container, false);
        viewInit(view);
        return view;
    }

    private void viewInit(View view) {
        progressBar = view.findViewById(R.id.tricolor_id_progress_bar);

        TextView tvWhereLink = view.findViewById(R.id.where_link_tricolor_id);
        tvWhereLink.setOnClickListener(this::onWhereFoundLinkClick);

        confirmBtn = view.findViewById(R.id.confirm_btn);
        // Starts disabled because the field is empty; afterTextChanged is the only place that
        // enables it.
        confirmBtn.setEnabled(false);
        confirmBtn.setOnClickListener(this::setTricolorId);

        tricolorField = view.findViewById(R.id.tricolor_id_edit_text);
        tricolorField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text counts, including spaces alone: typing a single space enables
                // the button and gives it the active style.
                boolean enable = !tricolorField.getText().toString().isEmpty();
                if (enable) {
                    confirmBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.ripple_effect_big_button));
                    confirmBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white));
                } else {
                    confirmBtn.setBackground(ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_round_stroke));
                    confirmBtn.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.light_gray));
                }
                confirmBtn.setEnabled(enable);
            }
        });

    }

    /**
     * Сохраняем идентификатор
     * @param view - нажатая кнопка
     */
    private void setTricolorId(View view) {
        // Rechecks the field even though an empty field keeps the button disabled, and does
        // nothing when the field is unbound or blank.
        if (tricolorField != null && !tricolorField.getText().toString().isEmpty()) {
            // The demo check runs before the progress bar appears, so a refused save leaves the
            // screen unchanged.
            if (MobileRetrofitService.getInstance().isDemo()) {
                Toast.makeText(SYTATORApplication.getAppContext(), safeString(R.string.error_demo_user_access), Toast.LENGTH_SHORT).show();
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            // The button is made unclickable rather than disabled, so it keeps its active style
            // while the request runs and a second tap cannot send a duplicate save.
            confirmBtn.setClickable(false);

            String id = tricolorField.getText().toString();
            MobileRetrofitService.getInstance().setTricolorId(id, new MobileRetrofitService.OnMobileRestHandler.OnStringCallback() {
                @Override
                public void onCallback(RestState restState, String s) {
                    // Restores the button and hides progress for both outcomes; any state other
                    // than SUCCESS is reported as a wrong ID, and the toasts use the application
                    // context.
                    confirmBtn.setClickable(true);
                    progressBar.setVisibility(View.GONE);
                    if (restState == RestState.SUCCESS) {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ваш ВидеоСервис ID был успешно сохранен!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка! Не верный ВидеоСервис ID", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void onWhereFoundLinkClick(View view) {
        // Opens the help page in whichever app handles ACTION_VIEW for that address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.provider.example/help/technical-issues/chto-takoe-id/"));
        startActivity(intent);
    }

    // Обертка для безопасного получения getString
    private String safeString(@StringRes int resId) {
        // Uses the fragment's resources while attached and application resources otherwise,
        // because getString on a detached fragment throws.
        if (isAdded()) {
            return getString(resId);
        }
        return SYTATORApplication.getAppContext().getString(resId);
    }
}
