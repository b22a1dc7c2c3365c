/*
 * Presents a five-page welcome walkthrough in a bottom sheet stretched to the full display height.
 * ViewPagerAdapter supplies the pages, each a WelcomeOnboardingFragment for index 0 to 4. The prev
 * and next arrows move the ViewPager, and the page-change listener swaps the arrows and skip link
 * for the understand button on the last page. Every exit (close, skip, understand, or next on the
 * last page) goes through dismissAndSave, which clears two onboarding flags in
 * PreferencesController and then notifies the caller's OnCloseSheetListener. The optional starting
 * page is applied in the dialog's show listener.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.fajaragungpramana.dotsindicator.DotsIndicator;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class WelcomeOnboardingBottomSheet extends BottomSheetDialogFragment {

    /**
     * Page to open on; applied when the dialog is shown, not in init.
     */
    private final Integer initialPage;

    private ViewPager viewPager;
    private ImageView btnPrev;
    private ImageView btnNext;
    private TextView skipBtn;
    private TextView understandBtn;

    private final OnCloseSheetListener onCloseSheetListener;

    /**
     * initialPage may be null, which keeps the first page. closeListener is null only when the
     * system recreates the sheet through the no-argument constructor; dismissAndSave then skips it.
     */
    public WelcomeOnboardingBottomSheet() {
        this(null, null);
    }

    public WelcomeOnboardingBottomSheet(Integer initialPage, OnCloseSheetListener closeListener) {
        this.onCloseSheetListener = closeListener;
        this.initialPage = initialPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_welcome_onboarding_bottom_sheet, container, false);
        init(view);

        onCreateAnimation(0, false, 0);
        return view;
    }

    private void init(@NonNull View view) {
        ImageView close = view.findViewById(R.id.btn_close);
        close.setOnClickListener(v -> dismissAndSave());

        // Using the child fragment manager ties the page fragments to this sheet's lifecycle.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(viewPagerAdapter);

        DotsIndicator dotsIndicator = view.findViewById(R.id.indicator_onboarding);
        dotsIndicator.setViewPager(viewPager);

        // логика прелистывания страниц
        btnPrev = view.findViewById(R.id.btn_prev);
        btnPrev.setOnClickListener(v -> {
            int pos = viewPager.getCurrentItem();
            // This guard keeps the first page from stepping to -1.
            if (pos > 0) {
                viewPager.setCurrentItem(pos - 1);
            }
        });
        btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(v -> {
            int pos = viewPager.getCurrentItem();
            // 4 is the last index of the five pages that getCount reports; pressing next on it
            // closes the sheet instead of advancing.
            if (pos < 4) {
                viewPager.setCurrentItem(pos + 1);
            } else {
                dismissAndSave();
            }
        });

        skipBtn = view.findViewById(R.id.tv_skip);
        skipBtn.setOnClickListener(v -> dismissAndSave());

        understandBtn = view.findViewById(R.id.understand_btn);
        understandBtn.setOnClickListener(v -> dismissAndSave());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // On page 4 only the understand button is visible; prev, next and skip become
                // INVISIBLE, so they keep their layout space, rather than GONE.
                if (position < 4) {
                    btnPrev.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);
                    skipBtn.setVisibility(View.VISIBLE);
                    understandBtn.setVisibility(View.GONE);
                } else {
                    btnPrev.setVisibility(View.INVISIBLE);
                    btnNext.setVisibility(View.INVISIBLE);
                    skipBtn.setVisibility(View.INVISIBLE);
                    understandBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it is in place before onCreateDialog builds the dialog;
        // DialogFragment applies the style there.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The height and the initial page are set in onShow, when the sheet container and this
        // fragment's view pager are both in place.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                setupFullHeight((BottomSheetDialog) dialogInterface);

                // A null initialPage leaves the pager on page 0.
                if (initialPage != null && viewPager != null)
                    viewPager.setCurrentItem(initialPage);

            }
        });
        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        // design_bottom_sheet is the Material components id of the container that holds the sheet
        // content.
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            // Setting the container to the full display height, together with STATE_EXPANDED,
            // opens the sheet completely instead of at a peek height.
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    // получить максимальную высоту окна
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Height in pixels from the default display's metrics; the cast requires the fragment to
        // be attached to an Activity.
        return displayMetrics.heightPixels;
    }

    private void dismissAndSave() {
        // Both flags are cleared before the callback, so a listener that reads them already sees
        // the welcome onboarding as finished.
        PreferencesController.getInstance().setSomeOnboardingShowingNow(false);
        PreferencesController.getInstance().setReadyToShowWelcomeOnboarding(false);
        if (onCloseSheetListener != null) {
            onCloseSheetListener.onClose();
        }
        dismiss();
    }

    public interface OnCloseSheetListener {
        void onClose();
    }

    /**
     * The class is static, so it holds no reference to the sheet. Its count of 5 must match the
     * last-page index 4 used by the next button and by the page listener.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return WelcomeOnboardingFragment.newInstance(0);
                case 1:
                    return WelcomeOnboardingFragment.newInstance(1);
                case 2:
                    return WelcomeOnboardingFragment.newInstance(2);
                case 3:
                    return WelcomeOnboardingFragment.newInstance(3);
                // Any position above 3 maps to page 4; with getCount at 5, only position 4 reaches
                // this branch.
                default:
                    return WelcomeOnboardingFragment.newInstance(4);
            }
        }
    }
}
