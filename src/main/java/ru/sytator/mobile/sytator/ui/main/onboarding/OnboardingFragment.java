/*
 * Shows one onboarding page with a title and an image. newInstance stores an integer in the
 * fragment arguments, onCreate reads it back, and init uses it to pick both the title from
 * onboarding_titles and the image. Although the value is named layoutResId, it is used as a page
 * index, and every page inflates the same item_onboarding layout.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;

public class OnboardingFragment extends Fragment {

    /**
     * Kept in the arguments Bundle, which the framework restores when it recreates the fragment,
     * so the page index survives recreation.
     */
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    /**
     * Defaults to 0, the first page, when no argument is present.
     */
    private int layoutResId;

    public static OnboardingFragment newInstance(int layoutResId) {
        OnboardingFragment onboardingFragment = new OnboardingFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        onboardingFragment.setArguments(args);

        return onboardingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Protects against a fragment created without newInstance, which leaves the index at 0.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_onboarding, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        ImageView iv_onboarding = view.findViewById(R.id.iv_onboarding);

        TextView tv_onboarding = view.findViewById(R.id.tv_onboarding);
        String[] labels = getResources().getStringArray(R.array.onboarding_titles);
        // The index must be below the length of onboarding_titles, or this throws
        // ArrayIndexOutOfBoundsException. For example, 2 selects the third title.
        tv_onboarding.setText(labels[layoutResId]);

        // Indexes 0 to 4 select onboarding_image_1 to onboarding_image_5. Any other index leaves
        // the image the layout defines.
        switch(layoutResId) {
            case 0:
                iv_onboarding.setImageResource(R.drawable.onboarding_image_1);
                break;
            case 1:
                iv_onboarding.setImageResource(R.drawable.onboarding_image_2);
                break;
            case 2:
                iv_onboarding.setImageResource(R.drawable.onboarding_image_3);
                break;
            case 3:
                iv_onboarding.setImageResource(R.drawable.onboarding_image_4);
                break;
            case 4:
                iv_onboarding.setImageResource(R.drawable.onboarding_image_5);
                break;
        }
    }
}
