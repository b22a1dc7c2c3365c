/*
 * One page of the welcome walkthrough. newInstance stores a page index in the arguments bundle,
 * onCreate reads it back into layoutResId, and init uses it to choose the title, subtitle and
 * image for that page. Every page uses the same item layout; only its content varies with the
 * index.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;

public class WelcomeOnboardingFragment extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    /**
     * Holds the page index and is used as an array index in init; it stays 0 when no argument is
     * present, which gives the first page's content.
     */
    private int layoutResId;

    public static WelcomeOnboardingFragment newInstance(int layoutResId) {
        WelcomeOnboardingFragment walkThroughFragment = new WelcomeOnboardingFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        // The index travels in the arguments bundle because arguments survive when the system
        // recreates the fragment, and constructor parameters do not.
        walkThroughFragment.setArguments(args);
        return walkThroughFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_welcome_onboarding, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        ImageView iv_onboarding = view.findViewById(R.id.iv_onboarding);
        TextView mine_title = view.findViewById(R.id.mine_title);
        TextView sub_title = view.findViewById(R.id.sub_title);

        String[] titles = getResources().getStringArray(R.array.welcome_onboarding_titles);
        String[] subtitles = getResources().getStringArray(R.array.welcome_onboarding_subtitles);

        // Both string arrays need at least five entries to cover indexes 0 to 4; a shorter array
        // throws ArrayIndexOutOfBoundsException here.
        mine_title.setText(titles[layoutResId]);
        sub_title.setText(subtitles[layoutResId]);

        switch (layoutResId) {
            case 0:
                iv_onboarding.setImageResource(R.drawable.welcome_01);
                break;
            case 1:
                iv_onboarding.setImageResource(R.drawable.welcome_02);
                break;
            case 2:
                iv_onboarding.setImageResource(R.drawable.welcome_03);
                break;
            case 3:
                iv_onboarding.setImageResource(R.drawable.welcome_04);
                break;
            case 4:
                iv_onboarding.setImageResource(R.drawable.welcome_05);
                break;
            // For an index outside 0 to 4, the image stays as the layout defines it.
            default:
                break;
        }
    }
}
