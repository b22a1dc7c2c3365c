/*
 * Shows the top help menu and routes each entry to its sub-screen. A tap sends an analytics event,
 * sets the host activity's toolbar title, then replaces the fragment in the shared container and
 * adds that step to the back stack. Back then returns here, and HelpActivity restores the default
 * title. Because of the cast to HelpActivity, this fragment works only inside that activity.
 */
package ru.sytator.mobile.sytator.ui.camera.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.analytics.MetricaManager;

public class MainHelpFragment extends Fragment {

    public static MainHelpFragment getInstance() {
        return new MainHelpFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view to the container.
        View view = inflater.inflate(R.layout.fragment_help_main, container, false);
        viewInit(view);
        return view;
    }

    private void viewInit(View view) {
        TextView helpSettings = view.findViewById(R.id.help_settings);
        helpSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Settings");
                ((HelpActivity) requireActivity()).setToolBarTitle(getString(R.string.setting_help));

                // replace takes this menu out of the container, and the unnamed back stack entry
                // lets one Back press pop exactly this step.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.help_fragment_container_view, SettingsHelpFragment.class, null)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView helpQuestion = view.findViewById(R.id.help_question_answer);
        helpQuestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Question");
                ((HelpActivity) requireActivity()).setToolBarTitle(getString(R.string.question_answer));
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.help_fragment_container_view, QuestionAnswerHelpFragment.class, null)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView helpInstruction = view.findViewById(R.id.help_instruction);
        helpInstruction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Instruction");
                ((HelpActivity) requireActivity()).setToolBarTitle(getString(R.string.instruction));
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.help_fragment_container_view, InstructionHelpFragment.class, null)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView helpRules = view.findViewById(R.id.help_rules_tariffs);
        helpRules.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Rules");
                ((HelpActivity) requireActivity()).setToolBarTitle(getString(R.string.rules_tariffs));
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.help_fragment_container_view, RulesHelpFragment.class, null)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView helpContacts = view.findViewById(R.id.help_contacts);
        helpContacts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricaManager.getInstance().sendEvent("Help.Contacts");
                ((HelpActivity) requireActivity()).setToolBarTitle(getString(R.string.contacts));
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.help_fragment_container_view, ContactsHelpFragment.class, null)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }
}
