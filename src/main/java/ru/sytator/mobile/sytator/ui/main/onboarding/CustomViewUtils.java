/*
 * Turns an anchor view's place on screen into a rectangle, a centre and a radius in the
 * walk-through overlay's coordinates. getAnchorViewLocationCoordinatesRect does the conversion,
 * the centre method builds on it, and getRadius needs only the anchor's size.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Geometry of the walk-through highlight. The overlay dialog fills the window below the status
 * bar, so an anchor's place on screen is moved up by the top of the activity's visible frame to get
 * it in the overlay's own coordinates, the ones its touch events use.
 */
public class CustomViewUtils {

    private CustomViewUtils() {
    }

    /**
     * Centre of the anchor in overlay coordinates. A 100x40 anchor at screen (20,300) under a 60 px
     * status bar gives {70, 260}.
     */
    public static float[] getAnchorViewLocationCoordinatesCenter(View anchorView, Activity activity) {
        Rect rect = getAnchorViewLocationCoordinatesRect(anchorView, activity);
        return new float[]{rect.exactCenterX(), rect.exactCenterY()};
    }

    /**
     * Radius of a circle around the anchor: half its larger side.
     */
    public static float getRadius(View anchorView) {
        // A 100x40 anchor gives a radius of 50, so the circle reaches the ends of the longer side
        // but leaves the corners, about 54 px out, outside.
        return Math.max(anchorView.getWidth(), anchorView.getHeight()) / 2f;
    }

    /**
     * The anchor's bounds in overlay coordinates.
     */
    public static Rect getAnchorViewLocationCoordinatesRect(View anchorView, Activity activity) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int offsetTop = getOverlayTop(activity);
        int left = location[0];
        // Only the vertical position is shifted; the left coordinate is used unchanged, so no
        // horizontal offset is applied.
        int top = location[1] - offsetTop;
        return new Rect(left, top, left + anchorView.getWidth(), top + anchorView.getHeight());
    }

    private static int getOverlayTop(Activity activity) {
        // With no activity or window the offset is 0 and screen coordinates are used as they are;
        // the max also stops a negative frame top from pushing the anchor down.
        if (activity == null || activity.getWindow() == null) return 0;
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        return Math.max(visibleFrame.top, 0);
    }
}
