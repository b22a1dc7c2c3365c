/*
 * Draws an arc inset by its stroke width and driven by the pull library's callbacks. While the
 * user drags, pullProgress sets the sweep, up to 270 degrees. refreshing fixes the sweep at 270
 * and runs an endless animator that turns the start angle. refreshComplete and reset both stop
 * that animator, and reset also clears the arc.
 */
package ru.sytator.mobile.sytator.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.dinuscxj.refresh.IRefreshStatus;

import ru.sytator.mobile.sytator.R;

/**
 * The pull-to-refresh indicator of the cameras and events lists: an arc that grows with the pull
 * and spins while the list refreshes.
 */
public class RefreshView extends View implements IRefreshStatus {
    private static final float STROKE_WIDTH_DP = 2.5f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private ValueAnimator rotation;
    private float sweep;
    private float start;

    public RefreshView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // The width is given in dp and converted to pixels with the screen density, e.g. 2.5 dp on
        // a density-3 screen is 7.5 px.
        paint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.main_yellow));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the full stroke width keeps the outer half of the stroke from being clipped
        // at the view's edges.
        float inset = paint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, start, sweep, false, paint);
    }

    @Override
    public void reset() {
        stopRotation();
        sweep = 0;
        start = 0;
        invalidate();
    }

    @Override
    public void refreshing() {
        sweep = 270;
        // Any earlier animator is cancelled first, so two never update start at once.
        stopRotation();
        rotation = ValueAnimator.ofFloat(0, 360);
        // Going from 0 to 360 in 1000 ms with a linear interpolator gives one full turn per second
        // at a constant speed.
        rotation.setDuration(1000);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(animation -> {
            start = (float) animation.getAnimatedValue();
            invalidate();
        });
        rotation.start();
    }

    @Override
    public void refreshComplete() {
        // This only stops the spinning; the arc keeps its last start and sweep until reset.
        stopRotation();
    }

    @Override
    public void pullToRefresh() {
    }

    @Override
    public void releaseToRefresh() {
    }

    @Override
    public void pullProgress(float pullDistance, float pullProgress) {
        // Progress past 1, from pulling beyond the trigger distance, is capped so the arc never
        // exceeds 270 degrees; e.g. 0.5 gives 135.
        sweep = Math.min(1f, pullProgress) * 270;
        invalidate();
    }

    private void stopRotation() {
        if (rotation != null) {
            rotation.cancel();
            rotation = null;
        }
    }
}
