/*
 * Entry screen of the login flow, shown with the window in no-limits mode and the toolbar hidden.
 * Before the view is set up, checkAuthExist either asks LoginActivity to go to the cameras when a
 * session exists, or opens LoginFragmentPinOrFinger when a stored PIN or fingerprint record and an
 * auth type are both present. Sign in first clears user data if a PIN is stored without an auth
 * type, then opens the phone step. Create account starts RegisterActivity and is hidden once
 * isTricolorClosed reports true. Watch demo sets a demo token, marks the previous user as not
 * logged out and starts MainActivity. These three buttons show a toast and stop when there is no
 * network.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.time.LocalDate;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.register.RegisterActivity;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class LoginFragmentMain extends Fragment {
    /**
     * Single preferences instance read by the sign-in check and checkAuthExist and written by the
     * demo button.
     */
    private final PreferencesController prefController = PreferencesController.getInstance();
    /**
     * Starts false for each new fragment instance, so the first long press always shows the build
     * label.
     */
    private boolean isShowingBuildTitle = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        View view = inflater.inflate(R.layout.fragment_login_main, container, false);

        // checkAuthExist can commit a replacement of this fragment, but the view is still built
        // and returned afterwards.
        checkAuthExist();
        viewInit(view);

        ((LoginActivity)requireActivity()).hideToolbar();

        return view;
    }

    private void viewInit(View view){
        TextView buildVersionTitle = view.findViewById(R.id.build_version_title);

        ImageView splashLogo = view.findViewById(R.id.splash_logo);
        // Each long press flips the flag: the first sets the text and shows the label, the next
        // hides it with GONE so it takes no space.
        splashLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (isShowingBuildTitle) {
                    isShowingBuildTitle = false;
                    if (buildVersionTitle != null)
                        buildVersionTitle.setVisibility(View.GONE);
                } else {
                    isShowingBuildTitle = true;
                    if (buildVersionTitle != null){
                        buildVersionTitle.setText("Build: 1.2.47, commit: 803ed3c0, date: [02.11.2026|16-16]");
                        buildVersionTitle.setVisibility(View.VISIBLE);
                    }
                }

                // Returning true consumes the long press.
                return true;
            }
        });

        Button loginBtn = view.findViewById(R.id.sign_in_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Utils.isNetworkConnected(requireActivity())){
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.no_internet_connect_text, Toast.LENGTH_SHORT).show();
                    return;
                }

                // isEmpty is called directly on the getter results, so they must not return null
                // here.
                boolean pinAuthDataIsEmpty = prefController.getEncryptedPinAuthData().isEmpty();
                String authData = prefController.getAuthType();

                if(!pinAuthDataIsEmpty && authData.isEmpty()){ //Если установлен PIN, но тип авторизации не записан - удаляем данные пользователя
                    LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                }

                FragmentManager fm = requireActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The phone step gets no arguments; adding to the back stack lets Back return
                // here.
                ft.replace(R.id.login_fragment_container_view, LoginFragmentEnterPhone.class, null)
                        .addToBackStack(null)
                        .commit();
            }
        });

        Button createAcc = view.findViewById(R.id.create_account_btn);
        // Hiding only removes the button from view; the listener below is still attached.
        if(isTricolorClosed())
            createAcc.setVisibility(View.GONE);

        createAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Utils.isNetworkConnected(requireActivity())){
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.no_internet_connect_text, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent registerActivity = new Intent(requireActivity(), RegisterActivity.class);
                startActivity(registerActivity);
            }
        });

        Button watchDemo = view.findViewById(R.id.watch_demo_btn);
        watchDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!Utils.isNetworkConnected(requireActivity())){
                    Toast.makeText(SYTATORApplication.getAppContext(), R.string.no_internet_connect_text, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The token and the logout flag are set before MainActivity starts, so both are in
                // place when it starts.
                MobileRetrofitService.getInstance().setAuthToken("DEMO_AUTH_TOKEN_PLACEHOLDER");
                prefController.setPrevUserIsNotLogout(true);

                Intent main = new Intent(requireActivity(), MainActivity.class);
                startActivity(main);
            }
        });
    }

    /**
     * True when Utils reports closed; otherwise true from the fixed cutoff day onward, since
     * isAfter alone would miss the cutoff day itself.
     */
    private Boolean isTricolorClosed() {
        if(Utils.isTricolorClosed())
            return true;

        // now() reads the device clock in the default time zone, so changing the device date
        // changes the result.
        LocalDate date = LocalDate.now();
        LocalDate dateLimit = LocalDate.of(2026, 12, 1);

        return date.isAfter(dateLimit) || date.isEqual(dateLimit);
    }

    private void checkAuthExist(){
        if(MobileRetrofitService.getInstance().isAuth()) { // Проверяем авторизовансть
            ((LoginActivity)requireActivity()).prepareToNavigateToCameras(); // Если авторизованы - переходим на камеры
            return;
        }

        // Если не авторизованы, проверяем нет ли сохраненных данных для входа (пин код)
        boolean isExistPinOrBiometric = !(prefController.getEncryptedPinAuthData().isEmpty() && prefController.getEncryptedFingerAuthData().isEmpty());
        String authData = prefController.getAuthType();

        // Both a stored PIN or fingerprint record and a recorded auth type are required; if either
        // is missing the user stays on this screen.
        if(!isExistPinOrBiometric || authData.isEmpty()) {
            return;
        }

        // Переходим на выбор пин или биометрии
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        // Added to the back stack like the other steps, so Back returns to this fragment.
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.login_fragment_container_view, LoginFragmentPinOrFinger.class, null)
                .addToBackStack(null)
                .commit();
    }
}
