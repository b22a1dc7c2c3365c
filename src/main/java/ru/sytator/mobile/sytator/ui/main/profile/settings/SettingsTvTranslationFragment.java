/*
 * Lists the cameras that can be broadcast to a TV, fetched from MobileRetrofitService.getTvVisible
 * and shown in a RecyclerView through TvTranslationSettingsAdapter. An optional camera_info
 * argument narrows the list to that one camera; without it the whole list is shown in reversed
 * order. Opening the screen clears the TV onboarding flag and asks MainActivity to update the
 * profile badge. Tapping the info block shows the TV onboarding sheet.
 */
package ru.sytator.mobile.sytator.ui.main.profile.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevGetTvVisibleResponse;
import ru.sytator.mobile.sytator.ui.main.MainActivity;
import ru.sytator.mobile.sytator.ui.main.onboarding.TvOnboardingBottomSheet;
import ru.sytator.mobile.sytator.utils.adapters.TvTranslationSettingsAdapter;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

/**
 * Трансляция на ТВ
 */
public class SettingsTvTranslationFragment extends Fragment {
    private RecyclerView recycler;
    /**
     * Null when the fragment is added without arguments, as it is from the profile tab, in which
     * case setupRecycler shows all cameras.
     */
    private CameraInfo cameraInfo;
    private LinearLayout layoutInfo;
    private TextView tvTitle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_tv_translation, container, false);
        if (getArguments() != null) {
            cameraInfo = getArguments().getParcelable("camera_info");
        }
        viewInit(view);
        return view;
    }


    private void viewInit(View view) {
        tvTitle = view.findViewById(R.id.tv_title);
        // The demo title is set first, and setupRecycler may later replace it with the one-camera
        // title when a camera was given.
        if (MobileRetrofitService.getInstance().isDemo()) tvTitle.setText(R.string.tv_translation_up_text);

        recycler = view.findViewById(R.id.recycler_tv_translation_radio_buttons);
        layoutInfo = view.findViewById(R.id.layout_info);

        // The list arrives asynchronously, and setupRecycler runs in the callback after viewInit
        // has returned.
        getTvCameras();
        setupListener();

        // при переходе сюда мы увидели новое, считаем что онборда больше нет
        hideProfileBadgeCount();
    }

    /**
     * A null or empty list leaves the recycler without an adapter. Matching compares each item's
     * id with the camera's devcode and keeps the first hit; with no hit an empty list is shown.
     * Without a camera the list is reversed in place, so [A, B, C] is displayed as C, B, A.
     */
    private void setupRecycler(List<DevGetTvVisibleResponse.FinalMessageItem> list) {
        if (list != null && !list.isEmpty()) {
            if (cameraInfo != null) {
                tvTitle.setText(R.string.tv_translation_up_text_one_cam);
                List<DevGetTvVisibleResponse.FinalMessageItem> newList = new ArrayList<>();
                for (DevGetTvVisibleResponse.FinalMessageItem finalMessageItem : list) {
                    if (finalMessageItem.id.equals(cameraInfo.getDevcode())) {
                        newList.add(finalMessageItem);
                        break;
                    }
                }
                list = newList;
            } else Collections.reverse(list);
            recycler.setLayoutManager(new LinearLayoutManager(getContext()));
            TvTranslationSettingsAdapter adapter = new TvTranslationSettingsAdapter(getContext(), list);
            recycler.setAdapter(adapter);
        }
    }

    private void setupListener() {
        layoutInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOnBoardingDialog();
            }
        });
    }

    private void getTvCameras() {
        MobileRetrofitService.getInstance().getTvVisible(new MobileRetrofitService.OnMobileRestHandler.OnTvVisibleResponseCallback() {
            @Override
            public void onSuccess(List<DevGetTvVisibleResponse.FinalMessageItem> cameras) {
                setupRecycler(cameras);
            }

            @Override
            public void onError(String s) {

            }
        });
    }

    private void showOnBoardingDialog() {
        TvOnboardingBottomSheet dialog = new TvOnboardingBottomSheet(1, new TvOnboardingBottomSheet.OnCloseSheetListener() {
            @Override
            public void onClose() {

            }
        });
        // Not cancelable, so back presses and outside taps do not close the sheet; the child
        // fragment manager ties the sheet to this fragment.
        dialog.setCancelable(false);
        dialog.show(getChildFragmentManager(), "TAG");
    }

    private void hideProfileBadgeCount() {
        // Clears the flag first, then refreshes the badge only when hosted by MainActivity; the
        // profile tab's TV row also turns gray the next time its view is built.
        PreferencesController.getInstance().setTvTranslationOnboardingNeverShowed(false);
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).updateProfileBadgeCount();
        }
    }
}
