/*
 * Shows the settings help screen, picking a separate layout when the shared service reports demo
 * mode.
 */
package ru.sytator.mobile.sytator.ui.camera.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;

public class SettingsHelpFragment extends Fragment {

    public static SettingsHelpFragment getInstance() {
        return new SettingsHelpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Demo state is read at each view creation, so a recreated view reflects the current mode.
        if (MobileRetrofitService.getInstance().isDemo()) {
            return layoutInflater.inflate(R.layout.fragment_help_settings_demo, viewGroup, false);
        }

        return layoutInflater.inflate(R.layout.fragment_help_settings, viewGroup, false);
    }
}
