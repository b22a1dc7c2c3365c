/*
 * Shows a list of questions whose answers expand and collapse in place. viewInit pairs each of
 * seventeen question TextViews with its answer TextView by ID and gives the question a click
 * listener. showLongText switches the answer between GONE and VISIBLE and swaps the arrow drawable
 * on the question to match. The open or closed state lives only in each answer view's visibility,
 * so the starting state comes from the layout.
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

public class QuestionAnswerHelpFragment extends Fragment {

    public static QuestionAnswerHelpFragment getInstance() {
        return new QuestionAnswerHelpFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_qustion_answer, container, false);
        viewInit(view);
        return view;
    }

    /**
     * Each answer view is looked up before its listener is made so the anonymous class can capture
     * it; Java allows this only because the locals are never reassigned.
     */
    private void viewInit(View view) {
        TextView textOne = view.findViewById(R.id.text_one);
        TextView subTextOne = view.findViewById(R.id.sub_text_one);
        // Pairs are independent: opening one answer leaves the others as they are.
        textOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textOne, subTextOne);
            }
        });


        // If only sub_text_two were missing from the layout, the question would still get a
        // listener, but showLongText would return at once and the tap would do nothing; a missing
        // text_two would instead fail at setOnClickListener.
        TextView textTwo = view.findViewById(R.id.text_two);
        TextView subTextTwo = view.findViewById(R.id.sub_text_two);
        textTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textTwo, subTextTwo);
            }
        });

        TextView textThree = view.findViewById(R.id.text_three);
        TextView subTextThree = view.findViewById(R.id.sub_text_three);
        textThree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textThree, subTextThree);
            }
        });

        TextView textFour = view.findViewById(R.id.text_four);
        TextView subTextFour = view.findViewById(R.id.sub_text_four);
        textFour.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textFour, subTextFour);
            }
        });

        TextView textFive = view.findViewById(R.id.text_five);
        TextView subTextFive = view.findViewById(R.id.sub_text_five);
        textFive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textFive, subTextFive);
            }
        });

        // Each listener captures its pair when the view is built, so a tap always toggles the
        // answer found beside its own question.
        TextView textSix = view.findViewById(R.id.text_six);
        TextView subTextSix = view.findViewById(R.id.sub_text_six);
        textSix.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textSix, subTextSix);
            }
        });

        TextView textSeven = view.findViewById(R.id.text_seven);
        TextView subTextSeven = view.findViewById(R.id.sub_text_seven);
        textSeven.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textSeven, subTextSeven);
            }
        });

        TextView textEight = view.findViewById(R.id.text_eight);
        TextView subTextEight = view.findViewById(R.id.sub_text_eight);
        textEight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textEight, subTextEight);
            }
        });

        TextView textNine = view.findViewById(R.id.text_nine);
        TextView subTextNine = view.findViewById(R.id.sub_text_nine);
        textNine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textNine, subTextNine);
            }
        });

        // The IDs follow the spelled-out number of the pair, so the layout must use the same words
        // for both the question and its answer.
        TextView textTen = view.findViewById(R.id.text_ten);
        TextView subTextTen = view.findViewById(R.id.sub_text_ten);
        textTen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textTen, subTextTen);
            }
        });

        TextView textEleven = view.findViewById(R.id.text_eleven);
        TextView subTextEleven = view.findViewById(R.id.sub_text_eleven);
        textEleven.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textEleven, subTextEleven);
            }
        });

        TextView textTwelve = view.findViewById(R.id.text_twelve);
        TextView subTextTwelve = view.findViewById(R.id.sub_text_twelve);
        textTwelve.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textTwelve, subTextTwelve);
            }
        });

        TextView textThirteen = view.findViewById(R.id.text_thirteen);
        TextView subTextThirteen = view.findViewById(R.id.sub_text_thirteen);
        textThirteen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textThirteen, subTextThirteen);
            }
        });

        TextView textFourteen = view.findViewById(R.id.text_fourteen);
        TextView subTextFourteen = view.findViewById(R.id.sub_text_fourteen);
        textFourteen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textFourteen, subTextFourteen);
            }
        });

        TextView textFifteen = view.findViewById(R.id.text_fifteen);
        TextView subTextFifteen = view.findViewById(R.id.sub_text_fifteen);
        textFifteen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textFifteen, subTextFifteen);
            }
        });

        TextView textSixteen = view.findViewById(R.id.text_sixteen);
        TextView subTextSixteen = view.findViewById(R.id.sub_text_sixteen);
        textSixteen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textSixteen, subTextSixteen);
            }
        });

        // To add a question, put both IDs in the layout and add another block like this one;
        // nothing else in the fragment needs to change.
        TextView textSeventeen = view.findViewById(R.id.text_seventeen);
        TextView subTextSeventeen = view.findViewById(R.id.sub_text_seventeen);
        textSeventeen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongText(textSeventeen, subTextSeventeen);
            }
        });
    }

    /**
     * The toggle checks only for GONE: an answer that is VISIBLE or INVISIBLE counts as open, so a
     * tap sets it to GONE. For example, an answer that starts GONE with a down arrow becomes
     * VISIBLE with the up arrow on the first tap, and the second tap hides it again and restores
     * the down arrow.
     */
    private void showLongText(TextView textVie, TextView longTextView) {
        // A missing view in either role makes the tap do nothing instead of throwing.
        if (textVie == null || longTextView == null) return;
        if (longTextView.getVisibility() == View.GONE) {
            longTextView.setVisibility(View.VISIBLE);
            // The arrow goes in the end (right) slot; passing 0 for the other slots clears them,
            // so any left, top or bottom drawable from the layout is removed.
            textVie.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
        } else {
            longTextView.setVisibility(View.GONE);
            // The down arrow marks a collapsed answer, matching the up arrow set when it opens.
            textVie.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
        }
    }
}
