/*
 * Draws the header of a 24-hour time selector and reports taps on its time label. A caller pushes
 * all state through setParametersForDrawUpSelectorTime, which stores it and requests a redraw.
 * onDraw then picks one of two layouts. While the selector is scrolling, the seconds-of-day value
 * is shown as HH:mm in a filled pill that follows the marker on the timeline. Otherwise the date
 * and time sit on either side of the centre, with the time in an outlined pill that onTouchEvent
 * hit-tests. Both layouts end with a weekday-and-date line in the bottom-right corner, taken from
 * the stored Calendar.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.utils.Utils;

public class UpSelectorTimeView extends View {
    /**
     * Marker position in pixels from the start of the timeline; recomputed on every draw in
     * scrolling mode, so a value passed in lasts only until then.
     */
    public float selectorPositionInPxFromStart;
    /**
     * Equals 86400; the divisor that maps a seconds-of-day value onto the timeline width.
     */
    public static int SECONDS_IN_24_HOURS = 60 * 60 * 24;
    /**
     * Horizontal padding in raw pixels, not sp, between the static time text and its pill edges;
     * it is also added to the text start so the pill begins just right of centre.
     */
    public static int LEFT_RIGHT_OVAL_PADDING = 22;

    private boolean isSelectorScroll;
    /**
     * Seconds since midnight: shown directly when scrolling, and split into hours, minutes and
     * seconds for the calendar otherwise.
     */
    private int currentTime;
    private final Paint scrollTimeTextUpPaint = new Paint();
    private final Paint scrollTimeOvalPaint;
    private final Rect scrollTimeTextRect = new Rect();
    private final RectF scrollTimeOvalBounds = new RectF();

    private float timeLineWidth;
    private float fieldOffset;

    private final Paint timeTextPaint;
    private final Rect timeTextRect = new Rect();
    private final Paint dateTextPaint;
    private final Paint dateBottomTextPaint;
    private final Paint dayTextPaint;
    private final Rect dateTextRect = new Rect();
    private final Paint timeOvalPaint;
    private TimeZone timezone;
    /**
     * The inline assignment also sets timezone, so the view can draw in the service timezone
     * before any parameters arrive.
     */
    private Calendar calendar = Calendar.getInstance(timezone = ClientBuildConfig.SERVICE_TIMEZONE);

    private boolean isOnline;
    /**
     * Switches the static pill between primary fill with white text and white fill with black
     * text; set on a tap and replaced on every parameter update.
     */
    private boolean isClickByTime = false;

    /**
     * Bounds of the static time pill as last drawn, without its outline; the only area where
     * onTouchEvent accepts a tap.
     */
    private final RectF timeOvalBounds = new RectF();

    private TimeSeekerListener listener;

    public UpSelectorTimeView(Context context) {
        this(context, null);
    }

    public UpSelectorTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpSelectorTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        scrollTimeTextUpPaint.setColor(ContextCompat.getColor(context, R.color.white));
        scrollTimeTextUpPaint.setAntiAlias(true);
        scrollTimeTextUpPaint.setStyle(Paint.Style.FILL);
        scrollTimeTextUpPaint.setTextSize(spToPx(36.0f));

        scrollTimeOvalPaint = new Paint();
        scrollTimeOvalPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        scrollTimeOvalPaint.setStyle(Paint.Style.FILL);
        scrollTimeOvalPaint.setAntiAlias(true);

        timeTextPaint = new Paint();
        timeTextPaint.setColor(ContextCompat.getColor(context, R.color.white));
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setTextSize(spToPx(14.0f));

        dateTextPaint = new Paint();
        dateTextPaint.setColor(ContextCompat.getColor(context, R.color.black));
        dateTextPaint.setAntiAlias(true);
        dateTextPaint.setStyle(Paint.Style.FILL);
        dateTextPaint.setTextSize(spToPx(14.0f));

        dateBottomTextPaint = new Paint();
        dateBottomTextPaint.setColor(ContextCompat.getColor(context, R.color.medium_gray));
        dateBottomTextPaint.setAntiAlias(true);
        dateBottomTextPaint.setStyle(Paint.Style.FILL);
        dateBottomTextPaint.setTextSize(spToPx(12.0f));

        dayTextPaint = new Paint();
        dayTextPaint.setColor(ContextCompat.getColor(context, R.color.black));
        dayTextPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        dayTextPaint.setAntiAlias(true);
        dayTextPaint.setStyle(Paint.Style.FILL);
        dayTextPaint.setTextSize(spToPx(21.0f));

        timeOvalPaint = new Paint();
        timeOvalPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        timeOvalPaint.setStyle(Paint.Style.FILL);
        timeOvalPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        drawUpSelectorTime(canvas, height); //отрисовка верхней части времени
    }

    private void drawUpSelectorTime(Canvas canvas, float height) {
        if (isSelectorScroll) {
            String humanReadableTime = getHumanReadableTime(currentTime);
            // Example: with timeLineWidth 2880 and currentTime 43200, the marker sits at 2880 *
            // 43200 / 86400 = 1440 px; the product is computed in float.
            selectorPositionInPxFromStart = timeLineWidth * currentTime / SECONDS_IN_24_HOURS; //позиция маркера в пикселях начиная от начала сетки
            // The bounds are kept because drawOvalForScrollTime reads their height for the pill
            // top.
            scrollTimeTextUpPaint.getTextBounds(humanReadableTime, 0, humanReadableTime.length(), scrollTimeTextRect);

            int timeTextWidth = (int) scrollTimeTextUpPaint.measureText(humanReadableTime);
            float y = (float) height / 3 * 2 - 50;
            // Centres the text on the marker, shifted left by fieldOffset; with the marker at
            // 1440, fieldOffset 400 and text 120 px wide, the text starts at 1440 - 400 - 60 =
            // 980.
            int textOffset = (int) (selectorPositionInPxFromStart - fieldOffset - timeTextWidth / 2);

            // The pill is drawn first so the text paints on top of it.
            drawOvalForScrollTime(canvas, textOffset, y, humanReadableTime);
            canvas.drawText(humanReadableTime, textOffset, y, scrollTimeTextUpPaint);
        } else {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

            // Runs online and offline alike, so the calendar always carries the selected time of
            // day for the today/yesterday test and for the bottom date, even when the shown clock
            // is live.
            setCurrentTime();
            timeFormat.setTimeZone(timezone);
            dateFormat.setTimeZone(timezone);
            String time;
            String date;
            // Online shows the device clock in the chosen timezone; offline shows the calendar's
            // date with the time of day taken from currentTime.
            if (isOnline) {
                time = timeFormat.format(System.currentTimeMillis());
                date = dateFormat.format(System.currentTimeMillis());
            } else {
                time = timeFormat.format(calendar.getTime());
                date = dateFormat.format(calendar.getTime());
            }

            timeTextPaint.getTextBounds(time, 0, time.length(), timeTextRect);
            dateTextPaint.getTextBounds(date, 0, time.length(), dateTextRect);

            // Baseline at two thirds of the height, raised by 14sp; for a 300 px view that is 200
            // px minus 14sp.
            float y = (float) height / 3 * 2 - spToPx(14);
            int paddingBetweenTimeAndDate = (int) spToPx(4);
            // The pill reaches 22 px left of the text, so it begins 4sp right of centre; the date
            // ends 4sp left of centre, which leaves an 8sp gap between them.
            int timeTextOffset = getMeasuredWidth() / 2 + LEFT_RIGHT_OVAL_PADDING + paddingBetweenTimeAndDate;
            int dateTextOffset = (int) (getMeasuredWidth() / 2 - dateTextPaint.measureText(date)) - paddingBetweenTimeAndDate;

            // Must run before the time text is drawn, because it sets timeTextPaint's colour for
            // the clicked state and records the bounds used for hit testing.
            drawOvalForStaticTime(canvas, timeTextOffset, y, time);
            canvas.drawText(time, timeTextOffset, y, timeTextPaint);
            canvas.drawText(date, dateTextOffset, y, dateTextPaint);
            // The day label is judged from the calendar, not the device clock, and ends 8sp left
            // of the date; other days get no label.
            if (Utils.isTodayInTimezone(calendar, timezone)) {
                String today = getResources().getString(R.string.today_text);
                canvas.drawText(today, dateTextOffset - dayTextPaint.measureText(today) - paddingBetweenTimeAndDate * 2, y, dayTextPaint);
            } else if (Utils.isYesterdayInTimezone(calendar, timezone)) {
                String yesterday = getResources().getString(R.string.yesterday_text);
                canvas.drawText(yesterday, dateTextOffset - dayTextPaint.measureText(yesterday) - paddingBetweenTimeAndDate * 2, y, dayTextPaint);
            }
        }

        // Drawn in both modes; in scrolling mode the calendar is not updated here, so it shows
        // whatever date the calendar last held.
        SimpleDateFormat dateBottomFormat = new SimpleDateFormat("E, d MMMM", Locale.getDefault());
        dateBottomFormat.setTimeZone(timezone);
        String dateBottom = dateBottomFormat.format(calendar.getTime());
        dateBottomTextPaint.getTextBounds(dateBottom, 0, dateBottom.length(), dateTextRect);
        // Right-aligned 40 px from the right edge, with the baseline half the text height plus 4
        // px above the bottom.
        canvas.drawText(dateBottom, (int) (getMeasuredWidth() - dateBottomTextPaint.measureText(dateBottom)) - 40, height - dateTextRect.height() / 2.0f - 4, dateBottomTextPaint);
    }

    private float spToPx(float sp) {
        // Uses the display's scaled density, so sizes follow the user's font-size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Surrounds the scrolling time with a filled rounded rectangle padded 10sp on each side, with
     * a corner radius of 12sp; the top uses the text height measured earlier in
     * drawUpSelectorTime.
     */
    private void drawOvalForScrollTime(Canvas canvas, int textOffset, float y, String humanReadableTime) {
        float timeLeft = (float) textOffset - spToPx(10);
        float timeTop = y - scrollTimeTextRect.height() - spToPx(10);
        float timeRight = (float) textOffset + scrollTimeTextUpPaint.measureText(humanReadableTime) + spToPx(10);
        float timeBottom = y + spToPx(10);
        float rx = spToPx(12);
        float ry = spToPx(12);

        scrollTimeOvalBounds.set(timeLeft, timeTop, timeRight, timeBottom);
        canvas.drawRoundRect(
                timeLeft,
                timeTop,
                timeRight,
                timeBottom,
                rx,
                ry,
                scrollTimeOvalPaint
        );
    }

    /**
     * Draws in two passes: first a primary outline on a rectangle grown by half the stroke width,
     * so the stroke lies just outside the label bounds, then the fill over exactly those bounds.
     */
    private void drawOvalForStaticTime(Canvas canvas, int textOffset, float y, String time) {
        float labelLeft = textOffset - LEFT_RIGHT_OVAL_PADDING;
        float labelTop = y - timeTextRect.height() - spToPx(6);
        float labelRight = textOffset + timeTextPaint.measureText(time) + LEFT_RIGHT_OVAL_PADDING;
        float labelBottom = y + spToPx(6);
        if (isSelectorScroll) labelBottom = y + 8;
        float rx = spToPx(12);
        float ry = spToPx(12);
        float strokeWidth = spToPx(2);

        Paint outerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        outerStrokePaint.setStyle(Paint.Style.STROKE);
        outerStrokePaint.setStrokeWidth(strokeWidth);
        outerStrokePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        timeOvalPaint.setStyle(Paint.Style.FILL);
        if (isClickByTime) {
            timeOvalPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));

            timeOvalBounds.set(labelLeft, labelTop, labelRight, labelBottom);
            // In the clicked state the outline's sides move 5 px inward, so 5 px of its left and
            // right strokes fall under the fill.
            canvas.drawRoundRect(
                    labelLeft - strokeWidth / 2 + 5,
                    labelTop - strokeWidth / 2,
                    labelRight + strokeWidth / 2 - 5,
                    labelBottom + strokeWidth / 2,
                    rx,
                    ry,
                    outerStrokePaint
            );
        } else {
            timeOvalPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
            timeTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.black));

            timeOvalBounds.set(labelLeft, labelTop, labelRight, labelBottom);
            canvas.drawRoundRect(
                    labelLeft - strokeWidth / 2,
                    labelTop - strokeWidth / 2,
                    labelRight + strokeWidth / 2,
                    labelBottom + strokeWidth / 2,
                    rx,
                    ry,
                    outerStrokePaint
            );
        }

        canvas.drawRoundRect(
                labelLeft,
                labelTop,
                labelRight,
                labelBottom,
                rx,
                ry,
                timeOvalPaint
        );

    }

    /**
     * Treats the seconds as milliseconds after the epoch in GMT, where the day starts at 00:00;
     * 45900 gives 12:45, and 86400 wraps to 00:00. The long cast makes the multiplication long
     * arithmetic.
     */
    private String getHumanReadableTime(int currentTime) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return (timeFormat.format(new Date((long) currentTime * 1000)));
    }

    /**
     * Replaces the whole drawing state at once; the Calendar is stored as given, so setCurrentTime
     * later changes the caller's object.
     */
    public void setParametersForDrawUpSelectorTime(TimeSeekerListener listener, Calendar calendar, TimeZone timezone, boolean isOnline, boolean isSelectorScroll, boolean isClickByTime, int currentTime, float selectorPositionInPxFromStart, float fieldOffset, float timeLineWidth) {
        this.listener = listener;
        this.calendar = calendar;
        this.timezone = timezone;
        this.isOnline = isOnline;
        this.isSelectorScroll = isSelectorScroll;
        this.isClickByTime = isClickByTime;
        this.currentTime = currentTime;
        this.selectorPositionInPxFromStart = selectorPositionInPxFromStart;
        this.fieldOffset = fieldOffset;
        this.timeLineWidth = timeLineWidth;
        invalidate();
    }

    /**
     * Only an ACTION_DOWN inside the static pill is consumed; any other press returns false, so
     * the view gets no further events of that gesture. Without a listener the tap is still
     * consumed, but the clicked look is not set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (hitTheTimeOval(event)) {
                if (listener != null) {
                    listener.onClickByTime();
                    isClickByTime = true;
                }
                invalidate();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean hitTheTimeOval(MotionEvent event) {
        return timeOvalBounds.contains(event.getX(), event.getY());
    }

    /**
     * Sets the time of day on the calendar's current date in the stored timezone and leaves the
     * date fields untouched; 45930 gives 12:45:30. With the default lenient calendar, values of
     * 86400 or more carry into the next day.
     */
    private void setCurrentTime() {
        calendar.setTimeZone(timezone);
        int hours = currentTime / 3600;
        int minutes = (currentTime % 3600) / 60;
        int seconds = currentTime % 60;

        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
    }
}
