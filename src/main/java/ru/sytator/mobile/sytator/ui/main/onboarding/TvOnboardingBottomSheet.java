/*
 * Shows onboarding pages in a full-height bottom sheet; the ViewPager, dot indicator, next button
 * and skip link are wired up in onCreateView. The page to open first comes through the constructor
 * and is applied when the dialog is shown, once the pager exists. The next button moves through
 * the pages and, on the last one, ends onboarding in the same way as the close and skip controls.
 * A system cancel reaches the same preference update and listener through onCancel.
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
import android.widget.Button;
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

/**
 * Five-page onboarding pager. Closing by any route clears the onboarding flags and calls the close listener.
 */
public class TvOnboardingBottomSheet extends BottomSheetDialogFragment {

    /**
     * Null keeps the pager on its first page.
     */
    private final Integer initialPage;
    /**
     * Null when the default constructor is used, in which case closing only updates the
     * preferences.
     */
    private final OnCloseSheetListener onCloseSheetListener;
    private ViewPager viewPager;

    /**
     * Used when the system recreates the sheet; it then has no close listener.
     */
    public TvOnboardingBottomSheet() {
        this(null, null);
    }

    public TvOnboardingBottomSheet(Integer initialPage, OnCloseSheetListener onCloseSheetListener) {
        this.onCloseSheetListener = onCloseSheetListener;
        this.initialPage = initialPage;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_tv_onboarding_bottom_sheet, container, false);

        init(view);
        onCreateAnimation(0, false, 0);
        return view;
    }

    private void init(View view) {
        ImageView btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(viewBtn -> dismissAndSave());

        // The child fragment manager ties the page fragments to this sheet rather than to the host
        // activity.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        DotsIndicator dotsIndicator = view.findViewById(R.id.indicator_onboarding);
        dotsIndicator.setViewPager(viewPager);

        Button btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(viewBtn -> {
            int currentPosition = viewPager.getCurrentItem();
            // Index 4 is the last page because the adapter reports five pages. From page 2, next
            // goes to page 3; on page 4 it closes the sheet.
            if (currentPosition < 4) {
                viewPager.setCurrentItem(currentPosition + 1);
            } else {
                dismissAndSave();
            }
        });

        TextView tvSkip = view.findViewById(R.id.tv_skip);
        tvSkip.setOnClickListener(viewBtn -> dismissAndSave());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the last page the button shows the back-to-cameras label and skip is hidden.
                // INVISIBLE keeps the view's space, so the layout does not shift.
                if (position < 4) {
                    btnNext.setText(R.string.button_next);
                    tvSkip.setVisibility(View.VISIBLE);
                } else {
                    btnNext.setText(R.string.back_to_cameras);
                    tvSkip.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Reached by a back press or an outside tap. dismissAndSave closes through dismiss, which
        // does not call onCancel, so the listener runs once for each close.
        super.onCancel(dialog);
        saveAndNotify();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here so it is already in place when onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                setupFullHeight(bottomSheetDialog);
                // The page is set on show because viewPager is assigned in onCreateView, which
                // runs after onCreateDialog.
                if (initialPage != null && viewPager != null) {
                    viewPager.setCurrentItem(initialPage);
                }
            }
        });
        return dialog;
    }

    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        // The sheet's height is set to the display height and it is expanded, so it opens at full
        // size rather than peeking.
        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Returns the pixel height of the default display, which is used as the sheet height.
        return displayMetrics.heightPixels;
    }

    private void dismissAndSave() {
        saveAndNotify();
        dismiss();
    }

    /**
     * Both flags are cleared before the listener runs, so it sees the updated preferences.
     */
    private void saveAndNotify() {
        PreferencesController.getInstance().setSomeOnboardingShowingNow(false);
        PreferencesController.getInstance().setReadyToShowTvTranslationOnboarding(false);
        if (onCloseSheetListener != null) {
            onCloseSheetListener.onClose();
        }
    }

    public static class ViewPagerAdapter extends FragmentPagerAdapter {

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each position maps to the page with the same index, and the default branch covers 4
            // and any higher value.
            switch (position) {
                case 0:
                    return OnboardingFragment.newInstance(0);
                case 1:
                    return OnboardingFragment.newInstance(1);
                case 2:
                    return OnboardingFragment.newInstance(2);
                case 3:
                    return OnboardingFragment.newInstance(3);
                default:
                    return OnboardingFragment.newInstance(4);
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    public interface OnCloseSheetListener {
        void onClose();
    }
}
