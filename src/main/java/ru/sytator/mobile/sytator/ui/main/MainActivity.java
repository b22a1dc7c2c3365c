/*
 * Hosts the main screen: a toolbar, a bottom navigation bar and a container that shows one of
 * three tab fragments (cameras, events, profile). onCreate defers all setup to startMain, which
 * runs only when the welcome onboarding sheet reports it closed. startMain sends unauthenticated
 * users to login, asks the server for the transfer state to pick a sheet to show, registers an
 * alerts Realm listener that drives the events badge, wires the onboarding callbacks, and then
 * opens the cameras tab. Each tab switch adds a back-stack entry named after the tab index, and
 * back handling reads those names to set the selected tab and the title again. The events
 * fragment's multi-select mode swaps the bottom bar for a row of select, delete and read actions.
 */
package ru.sytator.mobile.sytator.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.google.android.material.appbar.AppBarLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.TransferStateRequest;
import ru.sytator.mobile.sytator.api.pojo.TransferStateResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.OnboardingManager;
import ru.sytator.mobile.sytator.ui.main.onboarding.TricolorCloseBottomSheet;
import ru.sytator.mobile.sytator.ui.main.onboarding.TricolorTransferBottomSheet;
import ru.sytator.mobile.sytator.ui.main.onboarding.WalkThroughDialog;
import ru.sytator.mobile.sytator.ui.main.profile.MainProfileFragment;
import ru.sytator.mobile.sytator.ui.web.WebActivity;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;
import ru.sytator.mobile.sytator.utils.db.AlertsDB;
import ru.sytator.mobile.sytator.utils.db.Db;
import ru.sytator.mobile.sytator.utils.events.MultiActionFragmentCallback;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class MainActivity extends AppCompatActivity {

    /**
     * Both singletons are fetched when the activity object is built; alertsDB may be null, which
     * updateEventsBadgeCount checks.
     */
    private final PreferencesController prefController = PreferencesController.getInstance();
    private final AlertsDB alertsDB = Db.getAlertsDB();

    /**
     * Parallel lists: title i belongs to fragment i, and both are filled once in index-constant
     * order by createBottomNavigationItemsFragments.
     */
    private final List<String> bottomNavigationBarTitles = new ArrayList<>();
    private final List<Fragment> bottomNavigationBarFragments = new ArrayList<>();

    /**
     * These indices must match the order of items added to the bar and to the two lists;
     * String.valueOf(index) is also the back-stack entry name that setBackStackFragmentElements
     * matches on.
     */
    public static final int BOTTOM_NAV_CAMERAS_INDEX = 0;
    public static final int BOTTOM_NAV_EVENTS_INDEX = 1;
    public static final int BOTTOM_NAV_PROFILE_INDEX = 2;

    /**
     * Set by setBackStackFragmentElements before it calls bottomNav.setCurrentItem, so the tab
     * listener skips the selection callback that call produces instead of running doAction and
     * pushing a new back-stack entry.
     */
    private boolean backStackProcess = false;

    private AHBottomNavigation bottomNav;

    private ImageView backArrow;
    private TextView toolBarTitle;
    private LinearLayout multiActionContainer;

    private ProgressBar progressBar;

    /**
     * Set when the close sheet could not be shown because fragment state was already saved;
     * onResume retries the sheet while it is true.
     */
    private boolean shouldShowFirstTricolorCloseSheet = false;

    /**
     * Assigned only in doAction; the back handler, the back arrow and onActivityResult read it.
     */
    private Fragment currentFragment;

    /**
     * Kept so onDestroy can remove the same listener instance; it stays null when startMain
     * returns before registering it.
     */
    private RealmChangeListener<Realm> alertsRealmListener;

    /**
     * Checked in onActivityResult, where any result other than RESULT_OK shows a cancellation
     * toast.
     */
    public static final int REQUEST_CODE_NEW_APP_VERSION = 354222;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView and all view setup happen inside startMain, so the layout stays unset
        // until this close callback fires.
        OnboardingManager.getInstance().checkReadyToShowWelcomeOnboarding(getSupportFragmentManager(), new OnboardingManager.OnCloseWelcomeSheetListener() {
            @Override
            public void onClose() {
                startMain(savedInstanceState);
            }
        });

        // The callback is enabled and tied to this activity's lifecycle, so it consumes every back
        // press; with one non-demo back-stack entry nothing happens and the activity stays open.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Any back press marks the app-feedback prompt as "show later".
                prefController.setUserClickedShowLaterAppFeedback(true);

                // Leaving multi-select mode takes priority over navigation and uses up the whole
                // back press.
                if(currentFragment instanceof MainEventsFragment) {
                    if(((MainEventsFragment) currentFragment).isInMultiAction()) {
                        ((MainEventsFragment) currentFragment).switchMultiAction();
                        return;
                    }
                }
                // With fewer than 3 entries, at most one entry remains after the pop below, which
                // is the root tab, so the arrow is hidden outside demo mode. Example: entries
                // "0","1" give count 2, so the arrow is hidden and "1" is popped.
                if(getSupportFragmentManager().getBackStackEntryCount() < 3) {
                    if(backArrow != null && !MobileRetrofitService.getInstance().isDemo()) {
                        backArrow.setVisibility(View.GONE);
                    }
                }

                // In demo mode, back at the root entry clears the user data and logs out instead
                // of popping.
                if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    if(backArrow != null && MobileRetrofitService.getInstance().isDemo()) {
                        MetricaManager.getInstance().sendEvent("BackArrowFromDemo.RemoveUserData&Logout");
                        LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                        LoginActivity.logout(SYTATORApplication.getAppContext());
                        return;
                    }
                }
                // popBackStack is asynchronous, so setBackStackFragmentElements still sees the old
                // count and reads the entry just below the top.
                if(getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack();
                    setBackStackFragmentElements();
                }
            }
        });
    }

    private void startMain(Bundle savedInstanceState) {
        // Without auth, login is opened as a fresh task and this activity finishes before any
        // layout is set.
        if(!MobileRetrofitService.getInstance().isAuth()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progress);

        // Outside demo mode the transfer-state request starts before the closed check, so its
        // sheets can appear even when startMain returns just after.
        if(!MobileRetrofitService.getInstance().isDemo()) {
            tricolorClosedOpenFirstScreen();
        }

        if(!MobileRetrofitService.getInstance().isDemo()) {
            // When service is closed, startMain stops here: no tabs, no toolbar and no alerts
            // listener are set up.
            if (isTricolorClosed()) {
                return;
            }
        }

        alertsRealmListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                updateEventsBadgeCount();
            }
        };
        // Every change to the alerts Realm recounts the unread alerts for the events badge.
        Db.getAlertsRealm().addChangeListener(alertsRealmListener);
        // Cached camera and event data and the saved events filter are reset on each start of the
        // main screen.
        CamerasRepository.getInstance().resetCashTime();
        EventsManager.getInstance().resetCacheTime();
        prefController.setEventsFilterProperties(null);

        //INIT Onboarding
        OnboardingManager.getInstance().setOnboardingDefaultPrefs();
        // The listeners are set before the checkReady calls below, so those checks can already
        // reach them.
        OnboardingManager.getInstance().setContext(MainActivity.this);
        OnboardingManager.getInstance().setOnStartOnboardingListener(new OnboardingManager.OnStartOnboardingListener() {
            @Override
            public void openOnboardingSaveEvents() {
                showSaveVideoEventOnboarding();
            }

            @Override
            public void openOnboardingNotificationScheduler() {
                Bundle data = new Bundle();
                // The onboardingType values are passed as they stand in the cameras fragment's
                // arguments.
                data.putInt("onboardingType", 6871);
                startCamerasFragmentWithoutBackStack(data);
            }

            @Override
            public void openOnboardingMotionDetection() {
                Bundle data = new Bundle();
                data.putInt("onboardingType", 6872);
                startCamerasFragmentWithoutBackStack(data);
            }
        });
        OnboardingManager.getInstance().checkReadyToShowAppFeedback();

        OnboardingManager.getInstance().setPackShotOnboardingListener(new OnboardingManager.PackShotOnboardingListener() {
            @Override
            public void openPackShotOnboarding() {
                startMainCamerasFragmentForOnboarding();
            }
        });

        OnboardingManager.getInstance().checkReadyToShowPackShotOnboarding();

        // Order matters: the toolbar sets backArrow and toolBarTitle, which doAction uses, and the
        // lists must be filled before doAction reads index 0, which also adds the first back-stack
        // entry, "0".
        toolbarInit();
        createBottomNavigationItemsFragments();
        bottomNavigationBarInit();
        doAction(BOTTOM_NAV_CAMERAS_INDEX);
        multiActionContainerInit();

        // A promo push opens a web page from the "tricolorPromoUrl" extra, with a fixed title, on
        // top of the main screen.
        if(getIntent().getExtras() != null) {
            boolean openFormIntent = getIntent().getExtras().getBoolean("isFromPromoPush", false);
            if(openFormIntent) {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("TITLE_KEY", "Акция");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("LINK_KEY", getIntent().getExtras().getString("tricolorPromoUrl"));
                startActivity(intent);
            }
        }
    }

    // запрашиваем состояние переноса и показываем соответствующую шторку
    public void tricolorClosedOpenFirstScreen() {
        // The "onboarding showing" flag is raised for the request; paths that show nothing clear
        // it directly, and sheet paths clear it from the sheet's listener.
        showProgressBar();
        prefController.setSomeOnboardingShowingNow(true);
        MobileRetrofitService.getInstance().getTransferState(new MobileRetrofitService.OnMobileRestHandler.OnTransferStateCallback() {
            @Override
            public void onSuccess(TransferStateResponse response, String mainNumber) {

                hideProgressBar();

                // A null response leaves the screen as it is and only logs.
                if (response == null) {
                    Log.e("Transfer", "OpenFirstScreen Не удалось получить состояние переноса");
                    prefController.setSomeOnboardingShowingNow(false);
                    return;
                }

                // Closed == 1 stores the closed state and shows no sheet.
                if(response.getClosed() == 1) {
                    prefController.setTricolorServiceState(response.getClosed());
                    Log.e("Transfer", "OpenFirstScreen response.getClosed() == 1 Перенос не доступен");
                    prefController.setSomeOnboardingShowingNow(false);
                    return;
                }

                int transferState = response.getState();
                Log.e("Transfer", "Main getTransferState state: " + transferState);
                // State 0 or 1 shows the close sheet; any other state, for example 2, shows the
                // transfer sheet filled with the response and the main number.
                if (transferState == 0 || transferState == 1) {
                    prefController.setTricolorServiceState(response.getClosed());
                    showFirstTricolorCloseSheet();
                } else {
                    // Showing a DialogFragment after state is saved throws IllegalStateException,
                    // so in that case and when finishing the sheet is skipped and the flag is
                    // cleared.
                    if (!isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved()) {
                        TricolorTransferBottomSheet transferBottomSheet = new TricolorTransferBottomSheet();
                        transferBottomSheet.setOnSheetListener(() -> prefController.setSomeOnboardingShowingNow(false));
                        transferBottomSheet.setTransferData(response, mainNumber);
                        transferBottomSheet.show(getSupportFragmentManager(), "TricolorTransferBottomSheet");
                    } else {
                        prefController.setSomeOnboardingShowingNow(false);
                    }
                }
            }

            @Override
            public void onError(String error) {
                hideProgressBar();
                Log.e("Transfer", "onError: " + error);
                // The raw error text from the service is shown to the user.
                Toast.makeText(SYTATORApplication.getAppContext(), "onError: " + error, Toast.LENGTH_LONG).show();
                prefController.setSomeOnboardingShowingNow(false);
            }
        });
    }

    private void showProgressBar() {
        // progressBar is null until startMain has set the layout.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showFirstTricolorCloseSheet() {
        // When state is saved the sheet is deferred to onResume rather than dropped; a sheet
        // already present under the tag is not shown twice.
        if (isFinishing() || isDestroyed()) return;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            shouldShowFirstTricolorCloseSheet = true;
            return;
        }
        shouldShowFirstTricolorCloseSheet = false;
        Fragment existing = fm.findFragmentByTag("TricolorCloseBottomSheet");
        if (existing != null) {
            return; // уже открыт — не дублируем
        }
        TricolorCloseBottomSheet tricolorCloseBottomSheet = new TricolorCloseBottomSheet(new TricolorCloseBottomSheet.OnSheetListener() {
            @Override
            public void onAgree() {
                startTransfer();
            }

            @Override
            public void onClose() {
                prefController.setSomeOnboardingShowingNow(false);
            }
        });
        tricolorCloseBottomSheet.show(fm, "TricolorCloseBottomSheet");
    }

    private void startTransfer() {
        // Only a server reply with state 2 and no error text moves on to the email sheet; error
        // text is shown as a toast.
        TransferStateRequest request = new TransferStateRequest(2); // Отправляем всегда статус state = 2
        MobileRetrofitService.getInstance().setTransferState(request, new MobileRetrofitService.OnMobileRestHandler.OnTransferStateCallback() {
            @Override
            public void onSuccess(TransferStateResponse response, String mainNumber) {
                if (response == null) {
                    Log.e("Transfer", "startTransfer(): empty response");
                    return;
                }
                if (response.getError() != null && !response.getError().isEmpty()) {
                    Log.e("Transfer", "startTransfer(): " + response.getError());
                    Toast.makeText(SYTATORApplication.getAppContext(), response.getError(), Toast.LENGTH_LONG).show();
                    return;
                }
                if (response.getState() == 2) {
                    Log.e("Transfer", "startTransfer() Успех, идём на экран ввода email" + response.getError());
                    openTricolorEmailSheet();
                } else {
                    Log.e("Transfer", "startTransfer() else: " + response.getError());
                }
            }

            @Override
            public void onError(String error) {
                Log.e("Transfer", "startTransfer() onError(): " + error);
                Toast.makeText(SYTATORApplication.getAppContext(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // открываем шторку сразу на email (state=2)
    private void openTricolorEmailSheet() {
        // Both guards show a retry toast instead of the sheet, since showing it then is not
        // allowed.
        if (isFinishing() || isDestroyed()) {
            Toast.makeText(SYTATORApplication.getAppContext(), "Ошибка соединения. Попробуйте ещё раз", Toast.LENGTH_SHORT).show();
            return;
        }
        if (getSupportFragmentManager().isStateSaved()) {
            Toast.makeText(SYTATORApplication.getAppContext(), "Попробуйте ещё раз. Ошибка соединения", Toast.LENGTH_SHORT).show();
            return;
        }
        TricolorTransferBottomSheet sheet = new TricolorTransferBottomSheet();
        sheet.setOnSheetListener(() -> prefController.setSomeOnboardingShowingNow(false));
        // Must be called before show so the sheet opens on the email step.
        sheet.openEmailScreenDirectly();
        sheet.show(getSupportFragmentManager(), "TricolorTransferBottomSheet");
    }

    private Boolean isTricolorClosed() {
        // True when Utils reports closed or when today is on or after a fixed cutoff date.
        // Example: before the cutoff with Utils false, the result is false and startMain goes on.
        if(Utils.isTricolorClosed()) return true;
        if(LocalDate.now().isBefore(LocalDate.of(2026, 12, 1))) {
            return false;
        } else {
            return true;
        }
    }

    private void toolbarInit() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolBarTitle = findViewById(R.id.toolbar_title);

        AppBarLayout appBar = findViewById(R.id.main_activity_toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            // Прижимаем AppBar под status bar
            v.setPadding(0, statusInsets.top, 0, 0);
            // Возвращаем пустые insets, чтобы они не дублировались ниже
            return WindowInsetsCompat.CONSUMED;
        });

        // backArrow and its click handling exist only when the layout has a toolbar.
        if(toolbar != null) {
            setSupportActionBar(toolbar);

            backArrow = findViewById(R.id.toolbar_back_arrow);

            // The arrow starts visible only in demo mode, where it is the way back out to login.
            if(MobileRetrofitService.getInstance().isDemo()) {
                backArrow.setVisibility(View.VISIBLE);
            } else {
                backArrow.setVisibility(View.GONE);
            }

            // Mirrors the back handler: at the root in demo mode it logs out, in multi-select it
            // leaves that mode, and otherwise onBackPressed sends the press through the dispatcher
            // to the callback registered in onCreate.
            backArrow.setOnClickListener(v -> {
                if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    if(backArrow != null && MobileRetrofitService.getInstance().isDemo()) {
                        MetricaManager.getInstance().sendEvent("BackArrowFromDemo.RemoveUserData&Logout");
                        LoginActivity.removeUserData(SYTATORApplication.getAppContext());
                        LoginActivity.logout(SYTATORApplication.getAppContext());
                        return;
                    }
                }
                if(currentFragment instanceof MainEventsFragment) {
                    if(((MainEventsFragment) currentFragment).isInMultiAction()) {
                        ((MainEventsFragment) currentFragment).switchMultiAction();
                    } else {
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
            });
        }

        // The built-in title is emptied because the title is shown in the custom toolbar TextView.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
    }

    /**
     * Does nothing before toolbarInit has found the title view.
     */
    public void setToolBarTitle(String title) {
        if(toolBarTitle != null) {
            toolBarTitle.setText(title);
        }
    }

    /**
     * Each fragment is created once and reused, so going back to a tab through doAction shows the
     * same instance again.
     */
    private void createBottomNavigationItemsFragments() {
        bottomNavigationBarTitles.add(getString(R.string.nav_cameras_title));
        bottomNavigationBarFragments.add(MainCamerasFragment.newInstance());

        bottomNavigationBarTitles.add(getString(R.string.nav_events_title));
        bottomNavigationBarFragments.add(MainEventsFragment.newInstance());

        bottomNavigationBarTitles.add(getString(R.string.nav_profile_title));
        bottomNavigationBarFragments.add(MainProfileFragment.newInstance());
    }

    private void bottomNavigationBarInit() {
        AHBottomNavigation bottomNavigation = findViewById(R.id.bottom_navigation_bar);
        // The bar gets a bottom margin equal to the navigation-bar inset; insets are passed on
        // unconsumed, unlike the app bar. The cast expects the parent layout to use margin layout
        // params.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavigation, (v, insets) -> {
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // Добавляем отступ (margin) снизу под навигационные кнопки
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.bottomMargin = navBars.bottom;
            v.setLayoutParams(params);

            return insets;
        });
        this.bottomNav = bottomNavigation;

        AHBottomNavigationItem camerasTab = new AHBottomNavigationItem(getString(R.string.nav_cameras_title), R.drawable.ic_camera_bottom);
        AHBottomNavigationItem eventsTab = new AHBottomNavigationItem(getString(R.string.nav_events_title), R.drawable.ic_events_bottom);
        AHBottomNavigationItem profileTab = new AHBottomNavigationItem(getString(R.string.nav_profile_title), R.drawable.ic_profile_bottom);

        bottomNavigation.addItem(camerasTab);
        bottomNavigation.addItem(eventsTab);
        bottomNavigation.addItem(profileTab);

        // The selected tab is tinted with the primary color.
        bottomNavigation.setAccentColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.colorPrimary));
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Swallows one selection that setCurrentItem reports during back navigation, so no
                // entry is pushed.
                if(backStackProcess) {
                    backStackProcess = false;
                    return true;
                }
                hideProgressBar();
                // wasSelected is ignored, so tapping the current tab again runs doAction again and
                // pushes another entry with the same name.
                doAction(position);
                if(position == BOTTOM_NAV_CAMERAS_INDEX) {
                    // The bar is refreshed one second after the cameras tab is selected.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomNav.refresh();
                        }
                    }, 1000);
                }
                return true;
            }
        });
    }

    /**
     * The count is shown as text; nothing happens before bottomNav is set.
     */
    private void setEventsBadge(int count) {
        if(bottomNav == null) {
            return;
        }
        AHNotification notification = new AHNotification.Builder()
                .setText(count + "")
                .setBackgroundColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow))
                .setTextColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white))
                .build();
        bottomNav.setNotification(notification, BOTTOM_NAV_EVENTS_INDEX);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldShowFirstTricolorCloseSheet) {
            showFirstTricolorCloseSheet();
        }

        // The profile badge is recomputed on every resume, since its preference can change on
        // other screens.
        updateProfileBadgeCount();
    }

    @Override
    protected void onDestroy() {
        // Removal comes before super.onDestroy and uses the listener instance added in startMain.
        if (alertsRealmListener != null) {
            Db.getAlertsRealm().removeChangeListener(alertsRealmListener);
            alertsRealmListener = null;
        }
        super.onDestroy();
    }

    private void doAction(int pageNumber) {
        // Indices outside the list are ignored.
        if(pageNumber >= bottomNavigationBarFragments.size()) {
            return;
        }
        if(bottomNavigationBarFragments.get(pageNumber) == null) {
            return;
        }

        if(toolBarTitle != null) {
            toolBarTitle.setText(bottomNavigationBarTitles.get(pageNumber));
        }

        // The arrow is shown for non-camera tabs; hiding it again is left to the back handler.
        if(pageNumber != BOTTOM_NAV_CAMERAS_INDEX) {
            backArrow.setVisibility(View.VISIBLE);
        }

        currentFragment = bottomNavigationBarFragments.get(pageNumber);

        // The entry name is the tab index for setBackStackFragmentElements;
        // commitAllowingStateLoss avoids a crash when called after state is saved, at the cost of
        // the change possibly not being restored.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_container, currentFragment)
                .addToBackStack(String.valueOf(pageNumber))
                .commitAllowingStateLoss();
    }

    /**
     * Replaces the whole back stack with a fresh cameras fragment that carries the given
     * arguments; currentFragment and the selected tab are left unchanged.
     */
    private void startCamerasFragmentWithoutBackStack(Bundle data) {
        if(toolBarTitle != null) {
            toolBarTitle.setText(bottomNavigationBarTitles.get(BOTTOM_NAV_CAMERAS_INDEX));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count stays the same during the loop and one pop is
        // queued per existing entry.
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        Fragment fragment = MainCamerasFragment.newInstance();

        if(data != null) {
            fragment.setArguments(data);
        }

        // This replace is not added to the back stack, and plain commit throws if state is already
        // saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_container, fragment)
                .commit();
    }

    /**
     * The entry is named as the cameras index so back navigation treats it as the cameras tab; the
     * argument value is passed as it stands.
     */
    private void startMainCamerasFragmentForOnboarding() {
        Bundle data = new Bundle();
        data.putInt("onboardingType", 3388);

        Fragment fragment = MainCamerasFragment.newInstance();
        fragment.setArguments(data);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_container, fragment)
                .addToBackStack(String.valueOf(BOTTOM_NAV_CAMERAS_INDEX))
                .commitAllowingStateLoss();
    }

    /**
     * Same steps as startCamerasFragmentWithoutBackStack, but for a fresh events fragment.
     */
    private void startEventListFragmentWithoutBackStack(Bundle data) {
        if(toolBarTitle != null) {
            toolBarTitle.setText(bottomNavigationBarTitles.get(BOTTOM_NAV_EVENTS_INDEX));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        Fragment fragment = MainEventsFragment.newInstance();

        if(data != null) {
            fragment.setArguments(data);
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_activity_container, fragment)
                .commit();
    }

    /**
     * The three buttons forward to the events fragment held in the tab list, only when it
     * implements MultiActionFragmentCallback.
     */
    private void multiActionContainerInit() {
        multiActionContainer = findViewById(R.id.events_multi_action_container);
        TextView selectAll = findViewById(R.id.events_action_select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSelectAllViewInEvents();
            }
        });
        TextView deleteAll = findViewById(R.id.events_action_delete);
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDeleteActionInEvents();
            }
        });
        TextView readAll = findViewById(R.id.events_action_read);
        readAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReadActionInEvents();
            }
        });
    }

    private void doSelectAllViewInEvents() {
        // Uses the instance from the tab list, which is the one doAction shows, not a fresh one
        // made by startEventListFragmentWithoutBackStack.
        Fragment fragment = bottomNavigationBarFragments.get(BOTTOM_NAV_EVENTS_INDEX);
        if(fragment instanceof MultiActionFragmentCallback) {
            ((MultiActionFragmentCallback) fragment).onSelectAllAction();
        }
    }

    private void doDeleteActionInEvents() {
        Fragment fragment = bottomNavigationBarFragments.get(BOTTOM_NAV_EVENTS_INDEX);
        if(fragment instanceof MultiActionFragmentCallback) {
            ((MultiActionFragmentCallback) fragment).onDeleteAction();
        }
    }

    private void doReadActionInEvents() {
        Fragment fragment = bottomNavigationBarFragments.get(BOTTOM_NAV_EVENTS_INDEX);
        if(fragment instanceof MultiActionFragmentCallback) {
            ((MultiActionFragmentCallback) fragment).onReadAction();
        }
    }

    public void showMultiActionView() {
        if(multiActionContainer != null) {
            multiActionContainer.setVisibility(View.VISIBLE);
        }
        if(bottomNav != null) {
            // INVISIBLE keeps the bar's space so the layout does not shift while the action row is
            // shown; hideMultiActionView restores it.
            bottomNav.setVisibility(View.INVISIBLE);
        }
    }

    public void hideMultiActionView() {
        if(multiActionContainer != null) {
            multiActionContainer.setVisibility(View.GONE);
        }
        if(bottomNav != null) {
            bottomNav.setVisibility(View.VISIBLE);
        }
    }

    private void updateEventsBadgeCount() {
        if(alertsDB == null) return;
        // The badge shows the size of the returned list; null or empty clears it with an empty
        // string.
        List<?> allAlerts = alertsDB.findAllUnreadAlertsInWeekRange();
        if(allAlerts != null && !allAlerts.isEmpty()) {
            setEventsBadge(allAlerts.size());
        } else {
            bottomNav.setNotification("", BOTTOM_NAV_EVENTS_INDEX);
        }
    }

    public void updateProfileBadgeCount() {
        // The badge is 1 while the preference says that onboarding has never been shown, and 0
        // otherwise, which clears it.
        boolean needShowTag = prefController.tvTranslationOnboardingNeverShowed();
        setProfileBadge(needShowTag ? 1 : 0);
    }

    private void setProfileBadge(int count) {
        if(bottomNav == null) return;

        if(count > 0) {
            // Unlike the events badge, no text color is set here.
            AHNotification notification = new AHNotification.Builder()
                    .setText(count + "")
                    .setBackgroundColor(ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow))
                    .build();
            bottomNav.setNotification(notification, BOTTOM_NAV_PROFILE_INDEX);
        } else {
            bottomNav.setNotification("", BOTTOM_NAV_PROFILE_INDEX);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result goes to the fragment last shown through doAction before the activity's own
        // request code check.
        if(currentFragment != null){
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }

        if(requestCode ==  REQUEST_CODE_NEW_APP_VERSION) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(SYTATORApplication.getAppContext(), R.string.app_update_cancel, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Переключает bottomNavigationBar и заголовок тулбара на вкладку предыдущей записи back stack.
     * Вызывается только при нажатии кнопки Back.
     */
    private void setBackStackFragmentElements() {
        // The flag is set first, even on the early return below.
        backStackProcess = true;

        FragmentManager fragmentManager = getSupportFragmentManager();
        int backEntityCount = fragmentManager.getBackStackEntryCount();
        if(backEntityCount < 2) {
            return;
        }

        // The pop is still pending, so index count - 2 is the entry that becomes the top. Example:
        // names "0","1","2" give count 3, so index 1 is read, "1" matches, and the events tab and
        // title are selected.
        String stackName = fragmentManager.getBackStackEntryAt(backEntityCount - 2).getName();

        // Names that match no tab index, or null names, leave the bar and title unchanged;
        // setCurrentItem runs only when toolBarTitle exists.
        if(stackName != null && stackName.equals(String.valueOf(BOTTOM_NAV_CAMERAS_INDEX))) {
            if(toolBarTitle != null) {
                toolBarTitle.setText(bottomNavigationBarTitles.get(BOTTOM_NAV_CAMERAS_INDEX));
                bottomNav.setCurrentItem(BOTTOM_NAV_CAMERAS_INDEX);
            }
            return;
        } else if(stackName != null && stackName.equals(String.valueOf(BOTTOM_NAV_EVENTS_INDEX))) {
            if(toolBarTitle != null) {
                toolBarTitle.setText(bottomNavigationBarTitles.get(BOTTOM_NAV_EVENTS_INDEX));
                bottomNav.setCurrentItem(BOTTOM_NAV_EVENTS_INDEX);
            }
            return;
        } else if(stackName != null && stackName.equals(String.valueOf(BOTTOM_NAV_PROFILE_INDEX))) {
            if(toolBarTitle != null) {
                toolBarTitle.setText(bottomNavigationBarTitles.get(BOTTOM_NAV_PROFILE_INDEX));
                bottomNav.setCurrentItem(BOTTOM_NAV_PROFILE_INDEX);
            }
            return;
        }
    }

    private void showSaveVideoEventOnboarding() {
        // The walk-through is anchored on the events tab view; the numeric arguments are passed as
        // they stand.
        WalkThroughDialog walkThroughDialog = new WalkThroughDialog(this, bottomNav.getViewAtPosition(BOTTOM_NAV_EVENTS_INDEX), 6873, 0, SYTATORApplication.getAppContext().getString(R.string.onboarding_save_camera_events_step_1), false);
        walkThroughDialog.setListener(new WalkThroughDialog.BubbleShowCaseListener() {
            @Override
            public void onClickNextStep() {
                // "Next" opens a fresh events list that replaces the back stack and carries the
                // onboarding argument.
                Bundle data = new Bundle();
                data.putInt("onboardingType", 6873);
                startEventListFragmentWithoutBackStack(data);
            }
        });
        walkThroughDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling clears the onboarding flag, records "show later" and resets the back
                // stack to a fresh cameras fragment.
                prefController.setSomeOnboardingShowingNow(false);
                prefController.setUserClickedShowLaterSaveEventVideoOnboarding(true);
                startCamerasFragmentWithoutBackStack(null);
            }
        });
        walkThroughDialog.show();
    }
}
