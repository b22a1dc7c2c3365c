/*
 * Robolectric tests of the demo entry from the login screen. watchDemo taps the demo button,
 * checks the demo flag, takes the started MainActivity and closes its welcome sheet. From there
 * one test walks the three tabs and logs out from the profile, while the other leaves with Back at
 * the root. Both expect SplashActivity and then the main login screen, as
 * assertBackAtTheLoginScreen checks.
 */
package ru.sytator.mobile.sytator.ui.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DemoTest extends LoginJobTest {

    @Test
    public void watchDemoOpensTheThreeTabsAndTheProfileTabLogsOut() {
        MainActivity main = watchDemo();
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation_bar);
        assertEquals(3, tabs.getItemsCount());
        assertTrue(describe(main).contains("MainCamerasFragment"));
        // the demo token opens the demo account: its cameras are listed
        String demoCamera = server.cameraName(server.demoDevcodes().get(0));
        // The camera list loads asynchronously, so the test waits for the first demo camera's name
        // to appear in the described view tree.
        await(() -> describe(main).contains(demoCamera));
        assertTrue(describe(main).contains(demoCamera));
        tabs.setCurrentItem(1);
        idle();
        assertTrue(describe(main).contains("MainEventsFragment"));
        tabs.setCurrentItem(2);
        idle();
        assertTrue(describe(main).contains("MainProfileFragment"));

        click(main, R.id.user_profile_logout);

        assertFalse(MobileRetrofitService.getInstance().isAuth());
        assertBackAtTheLoginScreen();
    }

    @Test
    public void backAtTheRootOfTheDemoLogsOut() {
        MainActivity main = watchDemo();

        main.getOnBackPressedDispatcher().onBackPressed();
        idle();

        // Back at the root clears the demo flag as well as closing the main screen.
        assertFalse(MobileRetrofitService.getInstance().isDemo());
        assertBackAtTheLoginScreen();
    }

    private static MainActivity watchDemo() {
        LoginActivity login = launch();
        click(login, R.id.watch_demo_btn);
        assertTrue(MobileRetrofitService.getInstance().isDemo());
        // The demo flag is already set right after the tap, and the activity started next must be
        // MainActivity.
        MainActivity main = (MainActivity) next();
        closeWelcomeSheet(main);
        return main;
    }
}
