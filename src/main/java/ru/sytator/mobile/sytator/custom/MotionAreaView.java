package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Motion-detection zone grid drawn over the camera preview. The grid has rows x columns cells
 * (18 x 22 for the camera). Each row is kept as one bitmask, the format of the camera's
 * "MotionDetectWindow[0].Region[row]" values: bit c set means column c (counted from the left,
 * bit 0 = leftmost) is watched. A full 22-column row is therefore 4194303 (2^22 - 1).
 * Dragging a finger over the grid selects (mode 1) or clears (mode 0) the cells it passes.
 */
public class MotionAreaView extends View {
    private static final int MODE_UNSELECT = 0;
    private static final int MODE_SELECT = 1;

    private int rows;
    private int cols;
    /**
     * One bitmask per row, see the class comment. Null until setRowAndCol is called.
     */
    private long[] areas;
    private int mode = MODE_UNSELECT;

    private CustomScrollView scrollView;
    private CustomHScrollView hScrollView;

    private final Paint gridPaint = new Paint();
    private final Paint selectedPaint = new Paint();

    public MotionAreaView(Context context) {
        this(context, null);
    }

    public MotionAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MotionAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gridPaint.setColor(Color.argb(0x99, 0xff, 0xff, 0xff));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setAntiAlias(true);

        selectedPaint.setColor(Color.argb(0x66, 0xff, 0x3b, 0x30));
        selectedPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The scroll containers around the grid. While a finger draws on the grid they are asked not
     * to take the gesture over.
     */
    public void setScrollView(CustomScrollView scrollView, CustomHScrollView hScrollView) {
        this.scrollView = scrollView;
        this.hScrollView = hScrollView;
    }

    /**
     * Sets the grid size and clears every cell.
     */
    public void setRowAndCol(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.areas = rows > 0 ? new long[rows] : null;
        invalidate();
    }

    /**
     * 1 selects the cells the finger passes, 0 clears them.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A copy of the row bitmasks, or null while the grid has no size.
     */
    public long[] getAreas() {
        if (areas == null || cols <= 0) {
            return null;
        }
        return areas.clone();
    }

    /**
     * Takes one bitmask per row; extra values are ignored, missing rows keep their state, and bits
     * beyond the last column are dropped.
     */
    public void setAreas(long[] regions) {
        if (areas == null || regions == null) {
            return;
        }
        final long colsMask = colsMask();
        for (int row = 0; row < rows && row < regions.length; row++) {
            areas[row] = regions[row] & colsMask;
        }
        invalidate();
    }

    private long colsMask() {
        return cols >= 64 ? -1L : (1L << cols) - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (areas == null || cols <= 0) {
            return;
        }
        final float cellWidth = (float) getWidth() / cols;
        final float cellHeight = (float) getHeight() / rows;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if ((areas[row] & (1L << col)) != 0) {
                    canvas.drawRect(col * cellWidth, row * cellHeight,
                            (col + 1) * cellWidth, (row + 1) * cellHeight, selectedPaint);
                }
            }
        }
        for (int row = 0; row <= rows; row++) {
            canvas.drawLine(0, row * cellHeight, getWidth(), row * cellHeight, gridPaint);
        }
        for (int col = 0; col <= cols; col++) {
            canvas.drawLine(col * cellWidth, 0, col * cellWidth, getHeight(), gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (areas == null || cols <= 0 || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                disallowScroll(true);
                markCell(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    markCell(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                markCell(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                disallowScroll(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                disallowScroll(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void disallowScroll(boolean disallow) {
        if (scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(disallow);
        }
        if (hScrollView != null) {
            hScrollView.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void markCell(float x, float y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return;
        }
        final int col = (int) (x * cols / getWidth());
        final int row = (int) (y * rows / getHeight());
        final long bit = 1L << col;
        final long before = areas[row];
        if (mode == MODE_SELECT) {
            areas[row] |= bit;
        } else {
            areas[row] &= ~bit;
        }
        if (areas[row] != before) {
            invalidate();
        }
    }
}
