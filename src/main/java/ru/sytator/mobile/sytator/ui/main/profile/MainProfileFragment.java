/*
 * Builds the profile tab, where each tappable row logs an analytics event and then pushes a
 * settings screen into the main activity container, opens another activity, or logs the user out.
 * Settings screens are pushed with addToBackStack, so Back returns here and this fragment's view
 * is rebuilt, which runs viewInit again. The TV broadcast row is yellow while the TV onboarding
 * flag in PreferencesController is still set. The TV screen clears that flag when it opens, so the
 * row turns gray once this view is rebuilt. The host activity must be MainActivity, because the
 * row handlers cast to it.
 */
package ru.sytator.mobile.sytator.ui.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.camera.help.HelpActivity;
import ru.sytator.mobile.sytator.ui.main.EventsManager;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.OnboardingManager;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsAppVersionFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsTricolorIdFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsTvTranslationFragment;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsUserDataFragment;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Вкладка "Профиль" основной активити
 */
public class MainProfileFragment extends Fragment {
    /**
     * Taken once from the PreferencesController singleton at construction and read in onResume for
     * the camera count.
     */
    private final PreferencesController prefController;

    public MainProfileFragment() {
        this.prefController = PreferencesController.getInstance();
    }

    public static MainProfileFragment newInstance() { return new MainProfileFragment(); }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        MetricaManager.getInstance().sendEvent("Tab.Profile");
        setHasOptionsMenu(true);
        // Asks the onboarding manager, on every view creation, whether its onboarding can be shown
        // now.
        OnboardingManager.getInstance().checkReadyToShowOnboarding();
        viewInit(view);
        return view;
    }


    private void viewInit(@NonNull View view) {
        /*
        Идентификатор пользователя
         */
        TextView tvId = view.findViewById(R.id.user_profile_tricolor_id);
        // The toolbar title is set before the replace is committed, so it matches the ID screen
        // that takes over main_activity_container; addToBackStack makes Back restore this tab.
        tvId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricaManager.getInstance().sendEvent("Profile.TricolorId");
                ((MainActivity) requireActivity()).setToolBarTitle(safeString(R.string.tricolor_id_title));
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_activity_container, SettingsTricolorIdFragment.getInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        /*
        Переезд
         */
        TextView tvMoveToSytator = view.findViewById(R.id.user_move_to_sytator);
        // In demo mode the row is hidden and gets no listener; otherwise a tap hands control to
        // MainActivity.tricolorClosedOpenFirstScreen.
        if (MobileRetrofitService.getInstance().isDemo()) tvMoveToSytator.setVisibility(View.GONE);
        else
            tvMoveToSytator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) requireActivity()).tricolorClosedOpenFirstScreen();
            }
        });

        /*
        Данные пользователя
         */
        TextView tvUserData = view.findViewById(R.id.user_profile_user_data);
        // Uses the same push pattern as the ID row, with its own analytics event and title, to
        // open the user data screen.
        tvUserData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricaManager.getInstance().sendEvent("Profile.Show");
                ((MainActivity) requireActivity()).setToolBarTitle(safeString(R.string.user_data_title));
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_activity_container, SettingsUserDataFragment.getInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        /*
        версия приложения
         */
        TextView tvAppVersion = view.findViewById(R.id.user_profile_application_data);
        tvAppVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricaManager.getInstance().sendEvent("Profile.App");
                ((MainActivity) requireActivity()).setToolBarTitle(safeString(R.string.app_version_title));
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_activity_container, SettingsAppVersionFragment.getInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        /*
        трансляция на тв
         */
        TextView tvTvTranslation = view.findViewById(R.id.user_profile_tv_translation);
        // Unlike the other rows, this one adds the TV screen by class with null arguments, so that
        // fragment finds no camera_info and lists every camera in reversed order.
        tvTvTranslation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricaManager.getInstance().sendEvent("Profile.TV");
                ((MainActivity) requireActivity()).setToolBarTitle(safeString(R.string.broadcast_on_tv_title));
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_activity_container, SettingsTvTranslationFragment.class, null)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The color reflects the flag only when the view is created: yellow while it is still set,
        // dark gray after the TV screen has cleared it.
        if (PreferencesController.getInstance().tvTranslationOnboardingNeverShowed()) {
            tvTvTranslation.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow));
        } else {
            tvTvTranslation.setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.dark_gray));
        }

        /*
        тариф
         */
        TextView tvTariffs = view.findViewById(R.id.user_profile_tariffs);
        // WebActivity receives the localized page title and a fixed payment page address as the
        // extras TITLE_KEY and LINK_KEY.
        tvTariffs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricaManager.getInstance().sendEvent("Profile.CloudArchive");
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("TITLE_KEY", safeString(R.string.connected_tariff_text));
                intent.putExtra("LINK_KEY", "https://video.provider.example/page_payment");
                startActivity(intent);
            }
        });

        /*
        помощь
         */
        TextView tvHelp = view.findViewById(R.id.user_profile_help);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricaManager.getInstance().sendEvent("Profile.Help");
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        /*
        выход из аккаунта
         */
        TextView tvLogout = view.findViewById(R.id.user_profile_logout);
        // User data is removed before logout is called, and both calls get the application context
        // rather than the activity.
        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricaManager.getInstance().sendEvent("Profile.RemoveUserData&Logout");
                LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                LoginActivity.logout(SYTATORApplication.getAppContext());
            }
        });
    }

    // Обертка для безопасного получения getString
    private String safeString(@StringRes int resId) {
        // A detached fragment's getString throws, so this uses the fragment's resources while
        // attached and falls back to the application context otherwise, which lets late callbacks
        // still build text.
        if (isAdded()) {
            return getString(resId);
        }
        return SYTATORApplication.getAppContext().getString(resId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unread alert count is refreshed only for 1 to 99 saved cameras: a count of 5
        // triggers it, while 0 or 100 skip it.
        int cameraCount = prefController.getCamerasCount();
        if (cameraCount > 0 && cameraCount < 100) EventsManager.getInstance().refreshUnreadAlertsCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // EventsManager.killAll runs when the fragment itself is destroyed, not when its view is
        // torn down by a settings push.
        EventsManager.getInstance().killAll();
    }
}
