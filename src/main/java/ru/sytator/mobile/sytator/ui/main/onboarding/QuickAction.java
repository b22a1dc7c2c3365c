/*
 * Inflates the bubble layout once, keeps it, sets its title and works out where it goes relative
 * to a highlight rectangle. The title has to be set before calcBubble, because the measured size
 * depends on the text. The caller adds getRootView() to the overlay, and dismiss removes it from
 * whatever parent holds it.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.sytator.mobile.sytator.R;

/**
 * The text bubble of the walk-through overlay. WalkThroughDialog adds getRootView() to its prompt
 * layer with the margins calcBubble returns, so the bubble sits under the highlight, or above it
 * when there is no room below.
 */
public class QuickAction {
    /** Gap between the highlight and the bubble, in px. */
    private static final int BUBBLE_GAP = 16;

    private final View rootView;
    private final TextView bubbleTitle;

    public QuickAction(Context context) {
        // Inflated with a null parent, so the layout root's own params are not applied; the view
        // gets its params when the caller adds it.
        rootView = LayoutInflater.from(context).inflate(R.layout.onboarding_bubble_view, null, false);
        bubbleTitle = rootView.findViewById(R.id.bubble_title);
    }

    public void addBubbleTitle(String title) {
        bubbleTitle.setText(title);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Returns the bubble's place in the overlay: left and top are the margins to use. The left
     * edge follows the highlight but is moved back so the bubble fits the overlay's width.
     * For a 1080x1920 overlay, a highlight (100,1700,300,1800) and a 400x200 bubble, there is no
     * room below, so the result is (100,1484,500,1684).
     */
    public Rect calcBubble(View overlay, Rect highlightRect) {
        DisplayMetrics metrics = overlay.getResources().getDisplayMetrics();
        // The overlay is usually not laid out yet; the display size stands in for it then.
        int overlayWidth = overlay.getWidth() > 0 ? overlay.getWidth() : metrics.widthPixels;
        int overlayHeight = overlay.getHeight() > 0 ? overlay.getHeight() : metrics.heightPixels;

        rootView.measure(
                View.MeasureSpec.makeMeasureSpec(overlayWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(overlayHeight, View.MeasureSpec.AT_MOST));
        int bubbleWidth = rootView.getMeasuredWidth();
        int bubbleHeight = rootView.getMeasuredHeight();

        // For a 1080 px wide overlay, a highlight whose left is 900 and a 400 px bubble give
        // min(900, 680) = 680. A bubble wider than the overlay gives a negative bound, which the
        // max turns into 0.
        int left = Math.max(0, Math.min(highlightRect.left, overlayWidth - bubbleWidth));
        int top = highlightRect.bottom + BUBBLE_GAP;
        // Below the highlight is the first choice, and above is used only when the bubble would
        // pass the bottom. When there is no room above either, the max clamps the top to 0 and the
        // bubble may then cover the highlight.
        if (top + bubbleHeight > overlayHeight) {
            top = Math.max(0, highlightRect.top - BUBBLE_GAP - bubbleHeight);
        }
        return new Rect(left, top, left + bubbleWidth, top + bubbleHeight);
    }

    /**
     * Takes the bubble off the overlay.
     */
    public void dismiss() {
        // Does nothing when the bubble has not been added, so it can be called more than once.
        if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }
}
