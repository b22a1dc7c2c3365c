/*
 * Checks in one test that the welcome sheet appears only on the first start of MainActivity. It
 * also checks that the TV sheet, opened from the TV broadcast settings page, starts on its second
 * page. The state left by skipping the welcome sheet is still there when a second MainActivity is
 * built, so the second start goes straight to the tabs. The helper visible reads the fragment in
 * the main container.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.sytator.mobile.sytator.AppTest;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.MainCamerasFragment;
import ru.sytator.mobile.sytator.ui.main.login.LoginActivity;
import ru.sytator.mobile.sytator.ui.main.profile.settings.SettingsTvTranslationFragment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppTest {

    @Test
    public void welcomeSheetOnFirstStartOnlyThenTheTvSheetFromTheTvPage() {
        // first start, in demo (the way past the service cut-off): the welcome sheet comes before the tabs
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.watch_demo_btn).performClick();
        MainActivity main = (MainActivity) next();
        // Both sheets are added under the tag "TAG", so a lookup finds whichever one is there; the
        // cast fails if it is some other fragment.
        WelcomeOnboardingBottomSheet welcome = (WelcomeOnboardingBottomSheet) main.getSupportFragmentManager().findFragmentByTag("TAG");
        assertTrue(welcome.isVisible());
        // While the welcome sheet is up, the bottom bar is not in the view tree yet.
        assertNull(main.findViewById(R.id.bottom_navigation_bar));
        welcome.requireView().findViewById(R.id.tv_skip).performClick();
        idle();
        assertTrue(visible(main) instanceof MainCamerasFragment);

        // the next start goes straight to the tabs
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null here shows that the sheet was not added again.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TAG"));
        assertTrue(visible(main) instanceof MainCamerasFragment);

        // profile -> TV broadcast page -> its info opens the TV sheet on its second page
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation_bar)).setCurrentItem(2);
        // Item 2 is the profile tab. idle lets its page transaction run before the page is read.
        idle();
        visible(main).requireView().findViewById(R.id.user_profile_tv_translation).performClick();
        idle();
        Fragment tvPage = visible(main);
        assertTrue(tvPage instanceof SettingsTvTranslationFragment);
        tvPage.requireView().findViewById(R.id.layout_info).performClick();
        idle();
        // The TV sheet belongs to the TV page rather than the activity, so it is found in the
        // page's child fragment manager.
        TvOnboardingBottomSheet tv = (TvOnboardingBottomSheet) tvPage.getChildFragmentManager().findFragmentByTag("TAG");
        // Index 1 is the second page.
        assertEquals(1, ((ViewPager) tv.requireView().findViewById(R.id.viewpager)).getCurrentItem());
    }

    /**
     * The cast assumes the activity hosts fragments. The result is null when nothing is in the
     * main container.
     */
    private static Fragment visible(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }
}
