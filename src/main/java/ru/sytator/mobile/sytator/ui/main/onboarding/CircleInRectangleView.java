/*
 * Draws a translucent dark overlay across the whole view and cuts a transparent circle over an
 * anchor view, so the anchor shows through. The circle's centre, final radius and hit rectangle
 * are taken once from the anchor via CustomViewUtils in the constructor and never change
 * afterwards. animateEnlarge grows the drawn radius from zero to the final radius through
 * updateAnimation, and onDraw paints the rectangle and then the XOR circle on every frame. Callers
 * can read the centre and rectangles for placing other elements, and can test whether a touch
 * falls inside the anchor area.
 */
package ru.sytator.mobile.sytator.ui.main.onboarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import ru.sytator.mobile.sytator.R;

public class CircleInRectangleView extends View {
    private final Rect viewRect;
    private final Paint circlePaint;
    private final Paint rectPaint;

    private final float circleCentreX;
    private final float circleCentreY;
    private final float radiusFinal;
    private float radiusAnimated;
    /**
     * This is the animator's end value: a fraction of 1 means the circle is drawn at the full
     * radiusFinal.
     */
    private final int REVEAL_MODIFIER = 1;

    public CircleInRectangleView(Activity activity, View anchorView) {
        super(activity);
        // A software layer gives the view its own bitmap, so the XOR circle combines with the
        // rectangle drawn just before it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        circlePaint = new Paint();
        rectPaint = new Paint();
        circlePaint.setColor(ContextCompat.getColor(activity, R.color.white));
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        circlePaint.setAntiAlias(true);
        rectPaint.setColor(ContextCompat.getColor(activity, R.color.black_80_transparent));
        rectPaint.setAntiAlias(true);

        float[] circleCentreCoordinates = CustomViewUtils.getAnchorViewLocationCoordinatesCenter(anchorView, activity);

        this.circleCentreX = circleCentreCoordinates[0];
        this.circleCentreY = circleCentreCoordinates[1];
        this.radiusFinal = CustomViewUtils.getRadius(anchorView);
        this.viewRect = CustomViewUtils.getAnchorViewLocationCoordinatesRect(anchorView, activity);
    }

    public void animateEnlarge(View anchorView) {
        // The animated value runs from 0 to REVEAL_MODIFIER over 500 ms with ease-in and ease-out.
        final ValueAnimator anim = ValueAnimator.ofFloat(0.0f, REVEAL_MODIFIER);//circle fully visible
        final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        if (anim != null) {
            anim.setInterpolator(interpolator);
            anim.setDuration(500);
            anim.addUpdateListener(animation -> {
                final float currentValue = (float) animation.getAnimatedValue();
                updateAnimation(anchorView, currentValue);
            });

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.removeAllListeners();
                    updateAnimation(anchorView, REVEAL_MODIFIER);
                    anchorView.requestFocus();
                    anchorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            anim.start();
        }
    }

    /**
     * The drawn radius scales linearly, for example radiusFinal 40 at value 0.5 gives
     * radiusAnimated 20. The call invalidates the anchor view; this view keeps repainting on its
     * own through onDraw.
     */
    void updateAnimation(View anchorView, float currentValue) {
        radiusAnimated = radiusFinal * (currentValue);
        anchorView.invalidate();
    }

    public float[] getCentre() {
        return new float[]{circleCentreX, circleCentreY};
    }

    /**
     * The square is built around the circle and extended downward by 14 px. For a centre at (100,
     * 200) and radius 30, that gives Rect(70, 170, 130, 244). It can differ from viewRect, which
     * comes from CustomViewUtils.
     */
    public Rect getViewRect() {
        int cameraAddImageHeight = 14;
        return new Rect((int) (circleCentreX - radiusFinal), (int) (circleCentreY - radiusFinal), (int) (circleCentreX + radiusFinal), (int) (circleCentreY + radiusFinal + cameraAddImageHeight));
    }

    /**
     * The hit test uses viewRect from the constructor, not the rectangle returned by getViewRect.
     */
    public boolean checkClickInView(int x, int y) {
        return viewRect.contains(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = this.getHeight();
        //Rectangle
        canvas.drawRect(0, 0, this.getWidth(), height, rectPaint);
        //CIRCLE
        //XOR will make this clear/see through.
        canvas.drawCircle(circleCentreX, circleCentreY, radiusAnimated, circlePaint);
        //Force a redraw
        this.invalidate();
    }
}
