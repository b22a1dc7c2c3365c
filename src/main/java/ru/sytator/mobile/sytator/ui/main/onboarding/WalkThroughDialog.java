/*
 * Shows a dialog with a transparent background that highlights one anchor view and puts a text
 * bubble next to it, as one step of an onboarding walkthrough. onCreate picks a circular or
 * rectangular highlight by bubbleType, then places the bubble using that highlight's rectangle.
 * Both highlight paths store the last touch-down point in lastTouchDownXY, so the click handler
 * can test whether the tap landed inside the highlight. A tap inside notifies the listener and
 * dismisses the dialog; the rectangle path first replays the click or long click on the anchor.
 * The close button instead marks the onboarding as finished in preferences before dismissing.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class WalkThroughDialog extends AlertDialog {

    /**
     * Preferences accessor obtained when the dialog is constructed; only setOnboardingClosed
     * writes through it.
     */
    private final PreferencesController prefController = PreferencesController.getInstance();

    private CircleInRectangleView circleRectView;
    private HighlightedRectangleView rectangleRectView;
    private QuickAction quickActionCircle;
    private QuickAction quickActionRectangle;

    private final Activity activity;
    private final View anchorView;
    /**
     * Code that setOnboardingClosed compares to choose which completion flag to write; codes it
     * does not list write nothing.
     */
    private final int onboardingType;
    /**
     * 0 selects the circular highlight and 1 the rectangular one; any other value shows neither a
     * highlight nor a bubble.
     */
    private final int bubbleType;
    private final String bubbleText;
    /**
     * Read only on the rectangle path: true makes the highlight respond to a long press instead of
     * a tap, and the value is also passed to HighlightedRectangleView.
     */
    private final boolean longTap;

    // The margin of side
    private final int BUBBLE_MARGIN = 8;

    private BubbleShowCaseListener listener;

    private FrameLayout promptLay;
    private FrameLayout highLighterLay;

    /**
     * X and Y of the most recent ACTION_DOWN on the highlight view, in that view's coordinates;
     * the click listeners read it because an OnClickListener receives no coordinates.
     */
    private final float[] lastTouchDownXY = new float[2];

    public interface BubbleShowCaseListener {
        void onClickNextStep();
    }

    public WalkThroughDialog(Activity context,
                             View anchorView,
                             int onboardingType,
                             int bubbleType,
                             String viewText,
                             boolean longTap) {

        // style id passed in super constructor will be the default style of the dialog
        super(context, R.style.Theme_AppCompat_DayNight_NoActionBar);
        this.activity = context;
        this.anchorView = anchorView;
        this.onboardingType = onboardingType;
        this.bubbleType = bubbleType;
        this.bubbleText = viewText;
        this.longTap = longTap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_walktrough_guide_layout);
        // The transparent window background means only the views added below are drawn over the
        // activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.highLighterLay = findViewById(R.id.highLighterLay);
        this.promptLay = findViewById(R.id.promptLay);
        ImageView closeBtn = findViewById(R.id.walk_through_close_btn);
        // Because of this null check, a layout without a close button still works; the walkthrough
        // can then only be left by tapping inside the highlight.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(v -> {
            setOnboardingClosed();
            dismiss();
        });
        }
        // The highlight must be built before the prompt, because the prompt methods read
        // circleRectView or rectangleRectView to place the bubble.
        if (bubbleType == 0) {
            highlightCircleView(anchorView);
            promptCircleView();
        } else if (bubbleType == 1) {
            highlightRectangleView(anchorView);
            promptRectangleView();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void highlightCircleView(View anchorView) {
        circleRectView = new CircleInRectangleView(activity, anchorView);
        if (highLighterLay != null) highLighterLay.addView(circleRectView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the touch-down point is stored.
        circleRectView.setOnTouchListener((v, event) -> {
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                lastTouchDownXY[0] = event.getX();
                lastTouchDownXY[1] = event.getY();
            }
            return false;
        });

        circleRectView.setOnClickListener(v -> {
            int x = (int) lastTouchDownXY[0];
            int y = (int) lastTouchDownXY[1];

            // Every tap on the full-size overlay reaches this listener; only taps inside the
            // highlighted area advance, and any other tap leaves the dialog open.
            if (circleRectView.checkClickInView(x, y)) {
                callbackAndDismissDialogElements();
            }
        });
        circleRectView.animateEnlarge(circleRectView);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void highlightRectangleView(View anchorView) {
        rectangleRectView = new HighlightedRectangleView(activity, anchorView, longTap);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        if (highLighterLay != null) highLighterLay.addView(rectangleRectView, layoutParams);

        rectangleRectView.setOnTouchListener((v, event) -> {
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                lastTouchDownXY[0] = event.getX();
                lastTouchDownXY[1] = event.getY();
            }
            return false;
        });

        // With longTap set, the overlay responds only to a long press, and a short tap does
        // nothing.
        if (longTap) {
            rectangleRectView.setOnLongClickListener(v -> {
                int x = (int) lastTouchDownXY[0];
                int y = (int) lastTouchDownXY[1];

                if (rectangleRectView.checkClickInView(x, y)) {
                    // The long click is replayed on the real anchor so its own long-click action
                    // runs, and then the walkthrough step ends.
                    anchorView.performLongClick();
                    callbackAndDismissDialogElements();
                }
                // Returning true consumes the long click in both branches, so no ordinary click
                // follows, even when the press was outside the highlight.
                return true;
            });
        } else {
            rectangleRectView.setOnClickListener(v -> {
                int x = (int) lastTouchDownXY[0];
                int y = (int) lastTouchDownXY[1];

                if (rectangleRectView.checkClickInView(x, y)) {
                    anchorView.performClick();
                    callbackAndDismissDialogElements();
                }
            });
        }

        rectangleRectView.animateEnlarge(rectangleRectView);
    }

    private void promptCircleView() {
        Rect clipRect = circleRectView.getViewRect();
        quickActionCircle = new QuickAction(getContext());
        quickActionCircle.addBubbleTitle(bubbleText);

        View layout = quickActionCircle.getRootView();

        // calcBubble computes the bubble position from the highlight view and its rectangle; only
        // the resulting left and top are used here.
        Rect tempHighLighterRect = quickActionCircle.calcBubble(circleRectView, clipRect);
        // we decide how to align the bubble
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        // The left margin is clamped to at least BUBBLE_MARGIN, so a computed left of 3 becomes 8
        // while 40 stays 40; top is taken unchanged, and right and bottom are fixed at 8.
        layoutParams.setMargins(Math.max(tempHighLighterRect.left, BUBBLE_MARGIN),
                tempHighLighterRect.top, BUBBLE_MARGIN, BUBBLE_MARGIN);
        if (promptLay != null) promptLay.addView(layout, layoutParams);
    }

    private void promptRectangleView() {
        Rect clipRect = rectangleRectView.getViewRect();
        quickActionRectangle = new QuickAction(getContext());
        quickActionRectangle.addBubbleTitle(bubbleText);

        View layout = quickActionRectangle.getRootView();

        Rect tempHighLighterRect = quickActionRectangle.calcBubble(rectangleRectView, clipRect);
        // Unlike the circle prompt, this bubble wraps its content instead of filling the layout,
        // so the margins only position it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(Math.max(tempHighLighterRect.left, BUBBLE_MARGIN),
                tempHighLighterRect.top, BUBBLE_MARGIN, BUBBLE_MARGIN);

        if (promptLay != null) promptLay.addView(layout, layoutParams);
    }


    private void callbackAndDismissDialogElements() {
        // The listener runs before the dismiss calls. Both QuickActions are null-checked because
        // only the one for the chosen bubbleType exists. Unlike the close button, this path writes
        // no preferences.
        if (listener != null) listener.onClickNextStep();
        if (quickActionCircle != null) quickActionCircle.dismiss();
        if (quickActionRectangle != null) quickActionRectangle.dismiss();
        dismiss();
    }

    // Marks the current onboarding as finished when the dialog is closed
    private void setOnboardingClosed() {
        // Each of the first three codes clears the showing-now flag and sets its own done flag;
        // 3388 only clears the pack-shot ready flag; any other code changes nothing.
        if (onboardingType == 6873) {
            this.prefController.setSomeOnboardingShowingNow(false);
            this.prefController.setSaveEventVideoOnboardingDone(true);
        } else if (onboardingType == 6871) {
            this.prefController.setSomeOnboardingShowingNow(false);
            this.prefController.setNotificationScheduleOnboardingDone(true);
        } else if (onboardingType == 6872) {
            this.prefController.setSomeOnboardingShowingNow(false);
            this.prefController.setDetectionZonesOnboardingDone(true);
        } else if (onboardingType == 3388) {
            this.prefController.setReadyToShowPackShotOnboarding(false);
        }
    }

    /**
     * Optional; with no listener, a tap inside the highlight still dismisses the dialog.
     */
    public void setListener(BubbleShowCaseListener listener) {
        this.listener = listener;
    }
}
