/*
 * Draws a dimmed full-screen overlay with a rectangle over an anchor view that grows from nothing
 * to the anchor's size, plus an optional finger image for long taps. The constructor fixes the
 * anchor's centre, size and screen rectangle once. animateEnlarge drives a 0→1 animator whose
 * ticks go through updateAnimation, which scales the shared
 * highlightedWidthAnimated/highlightedHeightAnimated fields that onDraw reads. Callers can read
 * the anchor rectangle or hit-test a touch against it with checkClickInView.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import ru.sytator.mobile.sytator.R;

public class HighlightedRectangleView extends View {

    private final int REVEAL_MODIFIER = 1;

    /**
     * Current highlight size. updateAnimation writes it and onDraw reads it. Both start at 0, so
     * until an animation runs the highlight has no area.
     */
    private float highlightedWidthAnimated;
    private float highlightedHeightAnimated;

    /**
     * Fixed at construction from the anchor's centre and size. If the anchor later moves or
     * resizes, this view does not follow.
     */
    private final float viewCentreX;
    private final float viewCentreY;
    private final float highlightedWidthFinal;
    private final float highlightedHeightFinal;

    private final Paint viewPaint;
    private final Paint canvasPaint;
    private final Rect viewRect;
    private final Rect fingerRect;

    private Bitmap fingerImage;
    private final boolean longTap;

    public HighlightedRectangleView(Activity activity, View anchorView, boolean longTap) {
        super(activity);
        // A software layer gives the view its own offscreen buffer, so the XOR paint below
        // combines with the overlay drawn by this view rather than with the window behind it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.longTap = longTap;
        viewPaint = new Paint();
        canvasPaint = new Paint();
        // The finger bitmap is loaded whether or not longTap is set. The cast throws if the
        // resource is not a BitmapDrawable, and fingerImage stays null if the lookup returns null.
        BitmapDrawable image = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_long_tap_finger, activity.getTheme());
        if (image != null) {
            fingerImage = image.getBitmap();
        }

        viewPaint.setColor(ContextCompat.getColor(activity, R.color.white));
        // With Porter-Duff XOR, the rectangle keeps only the parts of itself and the dim fill that
        // do not overlap. This is why it is not simply painted white over the overlay.
        viewPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

        canvasPaint.setColor(ContextCompat.getColor(activity, R.color.black_80_transparent));

        highlightedWidthFinal = anchorView.getWidth();
        highlightedHeightFinal = anchorView.getHeight();

        float[] coordinates = CustomViewUtils.getAnchorViewLocationCoordinatesCenter(anchorView, activity);
        viewCentreX = coordinates[0];
        viewCentreY = coordinates[1];
        viewRect = CustomViewUtils.getAnchorViewLocationCoordinatesRect(anchorView, activity);

        // The finger box is placed from the anchor's right coordinate, not its width. For example,
        // viewRect (…,100,400,200) gives height 100, top 150, left 300 and side 40, so the box is
        // Rect(300,150,340,190).
        int height = viewRect.bottom - viewRect.top;

        int top = viewRect.bottom - (height / 2);
        int left = viewRect.right - (viewRect.right / 4);
        int right = viewRect.right / 10;
        int bottom = viewRect.right / 10;

        this.fingerRect = new Rect(left, top, left + right, top + bottom);

    }

    /**
     * Each animation frame invalidates, focuses and announces the passed view rather than this
     * one. Pass the view whose redraw should show the growing highlight.
     */
    public void animateEnlarge(View view) {

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        if (valueAnimator != null) {
            valueAnimator.setInterpolator(accelerateDecelerateInterpolator);
            valueAnimator.setDuration(OnboardingConstants.HIGHLIGHTING_ANIMATION_TIME);
            valueAnimator.addUpdateListener(animation -> updateAnimation(view, (Float) animation.getAnimatedValue()));

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.removeAllListeners();
                    // Listeners are removed first so this end handler cannot run twice. Forcing
                    // progress 1 makes the final size exact whatever the last tick delivered.
                    updateAnimation(view, 1f);
                    view.requestFocus();
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
                @Override
                public void onAnimationCancel(Animator animator) {}
                @Override
                public void onAnimationRepeat(Animator animator) {}
                @Override
                public void onAnimationStart(Animator animator) {}
            });

            valueAnimator.start();
        }
    }

    /**
     * Scales both sides linearly by progress, 0 to 1. For example, a 200×80 anchor at progress
     * 0.25 gives 50×20.
     */
    void updateAnimation(View view, float progress){
        highlightedWidthAnimated = highlightedWidthFinal * progress;
        highlightedHeightAnimated = highlightedHeightFinal * progress;
        view.invalidate();
    }

    public Rect getViewRect () {
        return viewRect;
    }

    /**
     * x and y must be in the same coordinate space as viewRect, which comes from CustomViewUtils.
     */
    public boolean checkClickInView (int x, int y) {
        return viewRect.contains(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int viewHeight = getHeight();
        int viewWidth = getWidth();

        // The rectangle stays centred on the anchor while it grows. With centre X 300 and animated
        // width 100, viewLeft is 250 and the right edge is 350.
        int viewLeft = (int)(viewCentreX - highlightedWidthAnimated /2);
        int viewTop = (int) (viewCentreY - highlightedHeightAnimated /2);

        canvas.drawRect(0, 0, viewWidth, viewHeight, canvasPaint);
        canvas.drawRect(viewLeft,
                viewTop,
                viewLeft+ highlightedWidthAnimated,
                viewTop+ highlightedHeightAnimated
                , viewPaint);

        if (longTap) {
            canvas.drawBitmap(fingerImage, null, fingerRect, null);
        }

        // Invalidating from onDraw requests another frame each time, so the view keeps redrawing
        // for as long as it is shown.
        invalidate();
    }


}
