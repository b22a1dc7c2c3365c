/*
 * Draws a horizontally scrollable 24-hour ruler for one day of camera archive: a band of alert
 * spans, hourly record zones, a labelled time scale and a vertical selector marking the chosen
 * second of the day. Seconds and pixels are linked by one proportion, pixel = timeLineWidth *
 * seconds / SECONDS_IN_24_HOURS, and everything is drawn shifted left by fieldOffset, the scrolled
 * amount. Taps and selector drags go through a GestureDetector and end either in snapping to an
 * alert or in playing from a timestamp; either way they only set isNeedToSend, and the next onDraw
 * turns that flag into one TimeSeekerListener callback. A background TimeThread moves the selector
 * once a second at the playback speed, and setCurrentTime, setOnline and setScaleResolution
 * recompute the viewport so the selector stays in view. The timezone should be set before
 * timestamps are passed in, since every day boundary and time of day is computed in it.
 */
package ru.sytator.mobile.sytator.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.pref.PreferencesController;

public class TimeRuler extends View {

    /**
     * Delay in milliseconds between ACTION_DOWN and the long-press callback; lifting or cancelling
     * the touch earlier removes the pending callback.
     */
    private static final long LONG_PRESS_DURATION = 700;


    /**
     * Public and not final, so other code can reassign it; every pixel/second conversion in this
     * view divides by it.
     */
    public static int SECONDS_IN_24_HOURS = 86400;
    /**
     * 3600 seconds, used to turn an hour of day into seconds and as the length of one record zone.
     */
    public static int ONE_HOUR = SECONDS_IN_24_HOURS / 24;

    public static int HORIZONTAL_GRID_LINE_SIZE = 1;
    /**
     * drawGridTimeLine places a HORIZONTAL_GRID_LINE_SIZE-pixel line every
     * HORIZONTAL_GRID_LINE_STEP pixels down the grid block.
     */
    public static double HORIZONTAL_GRID_LINE_STEP = 6;

    /**
     * Bounds applied by setScaleResolution: one division of the scale covers between 900 seconds
     * (15 minutes) and 10800 seconds (3 hours).
     */
    public static final int MAX_SCALE_RESOLUTION = 10800;
    public static final int MIN_SCALE_RESOLUTION = 900;

    /** Сообщение для сброса флага прокрутки таймлайна */
    public static final int TIMELINE_SCROLL_ANIMATION_END = 0;

    /** Прямоугольник линии грида верхнего таймлайна */
    private final RectF gridTimeLineRect = new RectF();

    /** Прямоугольник ползунка */
    private final RectF selectorRect = new RectF();

    /** Прямоугольник для закраски происходивших тревог за запрашиваемый день */
    private final RectF alertRect = new RectF();

    /**
     * Reused for each hourly record zone and for today's partial current hour in drawRecordsZones.
     */
    private final RectF recordRect = new RectF();

    /** Границы текста подписи времени */
    private final Rect timeTextRect = new Rect();

    /** Прямоугольник делений нижней шкалы времени */
    private final RectF timeMarkingRect = new RectF();

    /** Количество секунд в одном делении шкалы */
    private int scaleResolution = MIN_SCALE_RESOLUTION;

    /** Флаг: нужно ли отправлять данные по нажатию */
    private boolean isNeedToSend;

    /**
     * Only forwarded to upSelectorTimeView on each draw; this class does not read it otherwise.
     */
    private boolean isClickByTime = false;

    /** Флаг: является ли просматриваемый день сегодняшним днем */
    private boolean isToday;

    /** Флаг: воспроизводить по метке времени, а не по тревоге */
    private boolean playForTimestamp = false;

    /**
     * When true, releasing a selector drag or tapping does not snap to the alert under the
     * selector; with record zones enabled it plays from the timestamp instead.
     */
    private boolean isSkips = false;

    /** Список тревог для камеры */
    private List<Alert> alerts;

    /** Флаг: есть ли записи */
    private boolean cameraHaveArchive;

    /** Календарь, по которому вычисляется метка выбранного времени */
    private Calendar calendar;

    /**
     * When true, gotoAlert reports onTimeSend to the listener at once instead of leaving the
     * report to the next draw.
     */
    private boolean isHorizontalMode = false;

    /**
     * Controls whether record zones are drawn and also what a tap or drag release does outside an
     * alert: play from the timestamp when true, snap to the nearest alert when false.
     */
    private boolean isRecordsZonesEnabled = true;

    /**
     * Local midnight, in milliseconds, of the day of the last timestamp passed to setCurrentTime;
     * drawRecordsZones positions recorded hours against it.
     */
    private long startDayTimestamp;

    /**
     * Holds the delayed long-press runnable; removeCallbacksAndMessages(null) on finger up or
     * cancel clears everything posted to it.
     */
    private final Handler longPressHandler = new Handler();

    /** Поток продвижения ползунка по времени */
    private final TimeThread timeThread;

    /** Полная ширина таймлайна в пикселях, получается исходя из {@link #scaleResolution} */
    private float timeLineWidth;

    /** Выбранное время в секундах от начала дня */
    private int currentTime;

    /** Флаг: перетаскивается ли ползунок */
    private boolean isSelectorScroll;

    /** Флаг: прокручивается ли таймлайн */
    private boolean isTimeLineScroll;

    /** Отступ между подписями времени в пикселях */
    public static final float TIME_SPACE = 45;

    /** Позиция маркера на таймлайне, строго в пикселях от начала Шкалы времени в нулевой точке */
    public float selectorPositionInPxFromStart;

    /** Смещение в пикселях объекта Таймлайн относительно границы экрана */
    private float fieldOffset;

    /** Индекс выбранной тревоги в списке тревог */
    private int selectedAlertIndex;

    /** Флаг: включена ли онлайн трансляция */
    private boolean isOnline;
    /** Часовой пояс */
    private TimeZone timezone;

    /**
     * Set by playNextAlertSection when stepping past the last alert; onDraw reports it once to the
     * listener and clears it.
     */
    private boolean lastAlertWasPlayed;

    /** Контроллер для работы с pref */
    private final PreferencesController prefController;


    /**
     * Handler to reset the timeline scroll flag
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        // Clears isTimeLineScroll when the delayed message arrives. onTouchEvent sends it 2000 ms
        // after each finger up and onScroll removes it on every scroll step, so the flag stays on
        // while the user scrolls and for two seconds after; during that time TimeThread ticks do
        // not move the selector.
        @Override
        public boolean handleMessage(Message msg) {
            isTimeLineScroll = false;
            return false;
        }
    });

    /**
     * Gesture detector object
     */
    private final GestureDetector gestureDetector;

    /**
     * Paint to draw grid
     */
    private final Paint gridHorizontalLinePaint;

    /**
     * Paint to draw main marks of bottom timeline
     */
    private final Paint gridVerticalLinePaint;

    /**
     * Paint to draw time marking
     */
    private final Paint timeMarkingPaint;

    /**
     * Paint to draw selector
     */
    private final Paint selectorPaint;

    /**
     * Paint to draw alert mark
     */
    private final Paint alertPaint;

    /**
     * Fill for the recorded-hour zones drawn over the lower scale.
     */
    private final Paint recordPaint;

    /**
     * Paint to draw current time mark text
     */
    private final Paint timeTextPaint;

    /**
     * Receives a snapshot of the selector state on each draw; drawing continues without it when
     * null.
     */
    private UpSelectorTimeView upSelectorTimeView;

    private TimeSeekerListener timeSeekerListener;

    /**
     * Hours of the day, as HOUR_OF_DAY values, that have recordings; each is painted as a block
     * one hour long.
     */
    private List<Integer> recordedHours;


    public void setUpSelectorTimeView(UpSelectorTimeView upSelectorTimeView) {
        this.upSelectorTimeView = upSelectorTimeView;
    }

    /**
     * Advances its own pixel position, mOffset, rather than currentTime directly; callers resync
     * it through setNewStartTime whenever the selector is moved by touch or by calculateViewport.
     */
    private class TimeThread extends Thread {
        /**
         * Flag: enabling Thread
         */
        private boolean isRun = true;

        /**
         * Selector position in timeline pixels as last seen by the thread, before fieldOffset is
         * subtracted.
         */
        private float mOffset;

        /**
         * Multiplier of timeline seconds advanced per real second.
         */
        private int speed = 1;

        /**
         * Change start offset
         *
         * @param offset
         */
        public void setNewStartTime(float offset) {
            this.mOffset = offset;
        }

        /**
         * Change playback speed
         *
         * @param speed
         */
        public void changeSpeed(int speed) {
            this.speed = speed;
        }

        /**
         * Enable or disable thread
         * @param run
         */
        public void enableThread(boolean run) {
            this.isRun = run;
        }

        @Override
        public void run() {
            // Sleeps off the UI thread and posts each tick to it, where the selector, the time and
            // the listener are also changed by touch and drawing. Once isRun turns false the loop
            // ends, and the thread is started only once in the constructor, so setting it true
            // again does not resume it.
            while (isRun) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                    post(() -> {
                        // Pixels per timeline second times the speed. Example: with timeLineWidth
                        // 9120 and speed 2 each tick moves 9120 / 86400 * 2 ≈ 0.21 px, which is
                        // two seconds of timeline.
                        float speedSteep = (timeLineWidth / SECONDS_IN_24_HOURS) * speed;
                        mOffset += speedSteep;
                        // mOffset keeps advancing while the timeline is being scrolled, so when
                        // the flag clears the selector jumps to where playback has reached.
                        if(!isTimeLineScroll) {
                            selectorPositionInPxFromStart = mOffset;
                            setSelectorTime();
                            updateCurrentTimeInActivity();
                            postInvalidate();
                        }
                    });

                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged; the loop goes on while isRun holds.
                    Log.e("TimeRuler", "Error TimeThread", e);
                }
            }
        }
    }

    public void setOnTimeSeekerListener(TimeSeekerListener callback){
        this.timeSeekerListener = callback;
    }

    /**
     * When false, the next pending send reports onArchiveEmpty instead of a time or alert, and
     * record zones are not drawn.
     */
    public void setHasArchive(boolean haveArchive) {
        this.cameraHaveArchive = haveArchive;
    }

    /**
     * Read by checkOnline, which can report live only for today, and by drawRecordsZones, which
     * then adds the partial current hour.
     */
    public void setTodayStatus(boolean isToday) {
        this.isToday = isToday;
    }

    /******************************************* CTOR ******************************************/
    /*******************************************************************************************/

    public TimeRuler(Context context) {
        this(context, null);
    }

    public TimeRuler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRuler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes come from the TimeRuler styleable; only index 1 is read, as the label text
        // size with a 36 px default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeRuler, defStyleAttr, 0);

        int textSize = typedArray.getDimensionPixelSize(1, 36);

        // Shared preferences controller; setScaleResolution stores the clamped scale through it.
        prefController = PreferencesController.getInstance();

        gestureDetector = new GestureDetector(context, new MyGestureListener());

        // Default timezone until setTimezone; this calendar supplies the date part in
        // getSelectCurrentTimeStamp until setCurrentCalendar replaces it.
        timezone = ClientBuildConfig.SERVICE_TIMEZONE;
        calendar = Calendar.getInstance(timezone);

        gridHorizontalLinePaint = new Paint();
        gridHorizontalLinePaint.setColor(ContextCompat.getColor(context, R.color.transparent));
        gridHorizontalLinePaint.setAntiAlias(true);
        gridHorizontalLinePaint.setStyle(Paint.Style.FILL);

        gridVerticalLinePaint = new Paint();
        gridVerticalLinePaint.setColor(ContextCompat.getColor(context, R.color.medium_gray));
        gridVerticalLinePaint.setAntiAlias(true);
        gridVerticalLinePaint.setStyle(Paint.Style.FILL);

        timeMarkingPaint = new Paint();
        timeMarkingPaint.setColor(ContextCompat.getColor(context, R.color.light_gray));
        timeMarkingPaint.setAntiAlias(true);
        timeMarkingPaint.setStyle(Paint.Style.FILL);

        selectorPaint = new Paint();
        selectorPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        selectorPaint.setAntiAlias(true);
        selectorPaint.setStyle(Paint.Style.FILL);

        alertPaint = new Paint();
        alertPaint.setColor(ContextCompat.getColor(context, R.color.red));
        alertPaint.setAntiAlias(true);
        alertPaint.setStyle(Paint.Style.FILL);

        recordPaint = new Paint();
        recordPaint.setColor(ContextCompat.getColor(context, R.color.light_gray_transparent));
        recordPaint.setAntiAlias(true);
        recordPaint.setStyle(Paint.Style.FILL);

        timeTextPaint = new Paint();
        timeTextPaint.setColor(ContextCompat.getColor(context, R.color.black));
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setTextSize(textSize);

        // Must follow the text size setup, because the width is the sum of measured label widths
        // plus TIME_SPACE for each scale division.
        calculateTimeLineWidth();

        // The thread is started once here and keeps ticking for the life of the view unless
        // setTimeThreadEnable(false) ends its loop.
        timeThread = new TimeThread();
        timeThread.start();

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Layout in fractions of the view height h: alert band from 0 to h/8, grid from h/4 down
        // over h/4, scale labels with their baseline at h/2 - 10, record zones from 0 to h/2 and
        // the selector bar from 12 px to h - 6.
        int canvasHeight = getMeasuredHeight();
        int canvasWidth = getMeasuredWidth();

        // Later drawing covers earlier drawing: record zones are painted over the alert band and
        // the scale labels, and the selector goes last, on top of everything.
        float timeLineBlockGridHeight = (float) canvasHeight / 2;
        float timelineBlockHeight = timeLineBlockGridHeight / 2;

        /** Создаем грид для верхнего таймлайна */
        drawGridTimeLine(canvas, canvasWidth, timelineBlockHeight,
                canvasHeight / 4f);

        /** Рисоване графика на основе записей по алертам */
        drawAlertsZones(canvas, 0 , timelineBlockHeight / 2);

        // Pushed before the selector is drawn, so the companion view receives the pixel position
        // left by the previous draw or by touch handling.
        setParamsForDrawUpSelectorTime();

        /** Рисоване нижнего таймлайна */
        drawBottomTimeline(canvas, (float) canvasHeight / 2, 0);

        /** Создаем записи */
        if(isRecordsZonesEnabled) drawRecordsZones(canvas, 0, (float) canvasHeight / 2);

        /** Создаем указатель, данный объект находится в одном месте отностиельно времени */
        drawSelector(canvas, 0, canvasHeight);

        /** Установка времени для маркера*/
        setSelectorTime();

        // Without a listener any pending send stays flagged and goes out on a later draw once a
        // listener is set.
        if(timeSeekerListener == null) {
            return;
        }

        // The send happens here rather than in the touch handlers, after the draw that shows the
        // new selector; it fires once per request because every path below clears the flag.
        if(isNeedToSend) {
            if(!cameraHaveArchive) {
                timeSeekerListener.onArchiveEmpty();
                isNeedToSend = false;
                return;
            }

            // Timestamp mode: the flag is reset first, then the listener gets the selected second
            // of day, whether that moment is later than now on today's ruler, and the index of the
            // nearest alert by detect time.
            if(playForTimestamp) {
                setPlayForTimestamp(false);
                boolean status = checkOnline();
                selectedAlertIndex = getNearestLeftAlertPosition();
                timeSeekerListener.onTimeSend(currentTime, status, selectedAlertIndex);

            } else if (alerts != null && !alerts.isEmpty() && alerts.size() > selectedAlertIndex &&
                    selectedAlertIndex > -1) {
                // Alert mode reports only when selectedAlertIndex is inside the list; otherwise
                // nothing is sent and the flag is still cleared.
                Alert alert = alerts.get(selectedAlertIndex);
                timeSeekerListener.onAlertSelect(alert, selectedAlertIndex);
            }

            isNeedToSend = false;
        }

        // Reported after any send, once per overrun in playNextAlertSection.
        if (lastAlertWasPlayed) {
            timeSeekerListener.lastAlertWasPlayed();
            lastAlertWasPlayed = false;
        }
    }

    /******************************************* PRIVATE METHODS ******************************************/

    private void drawGridTimeLine(Canvas canvas, int canvasWidth, float timeLineBlockHeight,
                                  float linePosition) {

        // Number of grid lines as a fraction; the loop runs while i is below it. Example: a 50 px
        // block with a 6 px step gives 8.33, so 9 lines at offsets 0, 6, ..., 48 below
        // linePosition.
        double countGridLine = timeLineBlockHeight / HORIZONTAL_GRID_LINE_STEP;

        /** Создаем грид для верхнего таймлайна */
        for(int i = 0; i < countGridLine; i++) {
            int startHeigth = (int) (i * HORIZONTAL_GRID_LINE_STEP);
            gridTimeLineRect.set(0,
                    startHeigth + linePosition,
                    canvasWidth,
                    startHeigth + linePosition + HORIZONTAL_GRID_LINE_SIZE);
            canvas.drawRect(gridTimeLineRect, gridHorizontalLinePaint);
        }

    }

    /**
     * Hands the companion view what it needs to place its own time label over the selector,
     * including the current listener and calendar objects themselves.
     */
    private void setParamsForDrawUpSelectorTime() {
        if(upSelectorTimeView == null) {
            return;
        }

        upSelectorTimeView.setParametersForDrawUpSelectorTime(
                timeSeekerListener,
                calendar,
                timezone,
                isOnline,
                isSelectorScroll,
                isClickByTime,
                currentTime,
                selectorPositionInPxFromStart,
                fieldOffset,
                timeLineWidth);

    }

    private void drawSelector(Canvas canvas, float top, float left) {
        // The pixel position is overwritten from currentTime on every draw, so a position set by
        // touch survives only if currentTime was updated from it before this point.
        selectorPositionInPxFromStart = timeLineWidth * currentTime / SECONDS_IN_24_HOURS;

        int selectorRectWidth = 4;
        // Converts timeline pixels to screen pixels: a position of 4800 with fieldOffset 4500
        // draws the 4 px bar at x 300.
        float rectLeftCorner = selectorPositionInPxFromStart - fieldOffset;
        // The third argument, named left, is the canvas height here: with 120 the bar spans y 12
        // to 114 and the circle below is centred at y 66 with radius 16.
        selectorRect.set(rectLeftCorner, top + 12, rectLeftCorner + selectorRectWidth, left - 6);
        canvas.drawRect(selectorRect, selectorPaint);

        float circleCenterX = rectLeftCorner + (selectorRectWidth / 2.f);
        float circleCenterY = ((left / 2) + 6);
        float circleRadius = ((left / 6) - 4);
        canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, selectorPaint);

    }

    private void drawBottomTimeline(Canvas canvas, float left, float top) {
        // Draws enough labels to cover the width at one per 120 px, plus two spare.
        int countOfLine = (getMeasuredWidth() / 120) + 2;
        // Estimates how many divisions have scrolled off the left edge by mapping fieldOffset to
        // seconds against timeLineWidth - 120 and rounding up. Example: fieldOffset 1000,
        // timeLineWidth 9120, scale 900: 1000 * 86400 / 9000 = 9600 s, / 900 = 10.67, rounded up
        // to 11.
        int fixedScaleResolution = (int) Math.ceil((double) ((fieldOffset * SECONDS_IN_24_HOURS) / (timeLineWidth - 120)) / scaleResolution);
        int beginNumberString = scaleResolution * fixedScaleResolution;
        int counterForLastNumber = 0;
        // One division is taken back so the partly hidden label at the left is drawn too; in the
        // example 9900 becomes 9000 (02:30) and drawing starts at division 10. At zero offset no
        // step back is taken and drawing starts at 00:00, division 0.
        if (beginNumberString != 0) {
            beginNumberString -= scaleResolution;
            counterForLastNumber = beginNumberString / scaleResolution;
        }
        int lastLine = countOfLine + counterForLastNumber;
        for (int i = counterForLastNumber; i < lastLine; i++) {
            String time = getHumanReadableTime(beginNumberString);
            timeTextPaint.getTextBounds(time, 0, time.length(), timeTextRect);
            float textWidth = timeTextPaint.measureText(time);
            // Positions assume every label is as wide as the current one; in the example a 50 px
            // label at division 10 starts at 95 * 10 - 1000 = -50, just off the left edge.
            float textStart = (textWidth + TIME_SPACE) * i - fieldOffset;
            // Рисуем число на нижней оси времени
            canvas.drawText(time, textStart - (textWidth / 2), left - 10, timeTextPaint);
            beginNumberString += scaleResolution;
            // Рисуем вертикалку на нижней оси времени
            timeMarkingRect.set(textStart, top, textStart + 4, left - timeTextRect.height() - 10);
            // The major mark runs from the top down to 10 px above the label's text bounds.
            canvas.drawRect(timeMarkingRect, gridVerticalLinePaint);
            // Рисуем 3 черточки для получения 4 секций на нижней оси времени
            timeMarkingRect.set(((((textWidth + TIME_SPACE) * (i + 1) - fieldOffset) - textStart) / 4) + textStart, top,
                    ((((textWidth + TIME_SPACE) * (i + 1) - fieldOffset) - textStart) / 4) + 4 + textStart, left - timeTextRect.height() - 20);
            // The three minor marks stop 10 px higher than the major one and sit at one, two and
            // three quarters of the way to the next label's position.
            canvas.drawRect(timeMarkingRect, timeMarkingPaint);
            timeMarkingRect.set(((((textWidth + TIME_SPACE) * (i + 1) - fieldOffset)  - textStart) / 4) * 2 + textStart, top,
                    ((((textWidth + TIME_SPACE) * (i + 1) - fieldOffset)  - textStart) / 4) * 2 + 4 + textStart, left - timeTextRect.height() - 20);
            canvas.drawRect(timeMarkingRect, timeMarkingPaint);
            timeMarkingRect.set(((((textWidth + TIME_SPACE) * (i + 1) - fieldOffset)  - textStart) / 4) * 3 + textStart, top,
                    ((((textWidth + TIME_SPACE) * (i + 1) - fieldOffset) - textStart) / 4) * 3 + 4 + textStart, left - timeTextRect.height() - 20);
            canvas.drawRect(timeMarkingRect, timeMarkingPaint);
        }
    }

    /**
     * Alerts are positioned against the local midnight of the first alert's end time; spans on
     * other days map to positions before 0 or past timeLineWidth and are drawn off the band.
     */
    private void drawAlertsZones(Canvas canvas, float top, float bottom) {
        if (alerts == null || alerts.isEmpty()) {
            return;
        }

        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(alerts.get(0).getEndTime());

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Seconds of that midnight; the millisecond remainder drops in the integer division.
        long startDayInMillis = calendar.getTimeInMillis() / 1000;


        for (Alert alert : alerts) {
            // Offsets in seconds from midnight, each truncated to whole seconds before conversion
            // to pixels.
            long startTime = (alert.getStartTime() / 1000) - startDayInMillis;
            long endTime = (alert.getEndTime() / 1000) - startDayInMillis;

            float startPrx = startTime * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
            float endPrx = endTime * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;

            alertRect.set(startPrx, top, endPrx, top + bottom);
            canvas.drawRect(alertRect, alertPaint);
        }
    }

    private void drawRecordsZones(Canvas canvas, float top, float bottom) {
        // Nothing is drawn for a camera without archive, even when hours are set.
        if (recordedHours == null || !cameraHaveArchive) {
            return;
        }

        for (Integer hour: recordedHours) {
            // Each hour is placed on the day of startDayTimestamp in the view's timezone, so
            // setCurrentTime must have run for the zones to land on the shown day. Example: hour
            // 14 spans 50400 to 54000 seconds after midnight.
            Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(startDayTimestamp);

            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            long startTime = calendar.getTimeInMillis();
            long start = startTime / 1000;
            long end = (startTime / 1000) + ONE_HOUR;

            start = start - startDayTimestamp / 1000;
            end = end - startDayTimestamp / 1000;

            float startPrx = start * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
            float endPrx = end * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;

            recordRect.set(startPrx, top, endPrx, bottom);
            canvas.drawRect(recordRect, recordPaint);
        }

        // For today the current hour is also filled from its start to the current minute. Example:
        // at 14:25 the block covers 50400 to 51900 seconds.
        if (isToday) {
            Calendar calendar = Calendar.getInstance(timezone);
            calendar.setTimeInMillis(System.currentTimeMillis());

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            float startPrx = hour * ONE_HOUR * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;
            float endPrx = (hour * ONE_HOUR + minutes * 60) * timeLineWidth / SECONDS_IN_24_HOURS - fieldOffset;

            recordRect.set(startPrx, top, endPrx, bottom);
            canvas.drawRect(recordRect, recordPaint);
        }


    }

    /**
     * Sums, for each division of the day, the measured width of its HH:mm label plus TIME_SPACE.
     * Example: scale 900 gives 96 divisions, so 50 px labels make 96 * 95 = 9120 px; scale 10800
     * gives 8 divisions. The result depends on timeTextPaint, so a change of text size needs this
     * recomputed.
     */
    private void calculateTimeLineWidth() {
        int steps = SECONDS_IN_24_HOURS / scaleResolution;
        int startStepTime = 0;
        float lastTextWidth;
        timeLineWidth = 0;
        for(int i = 0; i < steps; i++) {
            String time = getHumanReadableTime(startStepTime);
            lastTextWidth = timeTextPaint.measureText(time);
            timeLineWidth += lastTextWidth + TIME_SPACE;
            startStepTime += scaleResolution;
        }
    }

    private void calculateViewport() {
        // Largest offset that keeps the view filled: total width minus view width. Before
        // measurement the view width is 0, so this equals the whole timeline width.
        double maxOffset = Math.floor(Math.abs(timeLineWidth)) - getMeasuredWidth();

        selectorPositionInPxFromStart = (timeLineWidth * currentTime) / SECONDS_IN_24_HOURS;
        if(timeThread != null) timeThread.setNewStartTime(selectorPositionInPxFromStart);

        float space = (getMeasuredWidth() * 90f) / 100;

        // Live view keeps the selector 90% across, near the right edge, once it is past the first
        // half screen; archive view centres it; both clamp to 0 and maxOffset. Example: view 1000
        // px, selector at 5000 px, maxOffset 8120: archive gives fieldOffset 4500 (selector at x
        // 500), live gives 4100 (selector at x 900).
        if (isOnline) {
            if (selectorPositionInPxFromStart - (getMeasuredWidth() / 2f) < 0) {
                fieldOffset = 0;
            } else if (selectorPositionInPxFromStart - (getMeasuredWidth() / 2f) >= maxOffset) {
                fieldOffset = (float) maxOffset;
            } else if (selectorPositionInPxFromStart - space > 0) {
                fieldOffset = selectorPositionInPxFromStart - space;
            } else {
                fieldOffset = 0;
            }
        } else {
            if (selectorPositionInPxFromStart - (getMeasuredWidth() / 2f) < 0) {
                fieldOffset = 0;
            } else if (selectorPositionInPxFromStart - (getMeasuredWidth() / 2f) >= maxOffset) {
                fieldOffset = (float) maxOffset;
            } else {
                fieldOffset = selectorPositionInPxFromStart - (getMeasuredWidth() / 2f);
            }
        }
    }

    /**
     * Picks the alert containing the selector or, failing that, the best by a running comparison
     * in which an alert replaces the current choice only if both its start and end distances are
     * no larger, ties going to the later alert; then jumps to it through gotoAlert.
     * playForTimestamp is cleared first so the pending send takes the alert branch in onDraw.
     */
    private void setSelectorToAlert() {
        setPlayForTimestamp(false);
        if(alerts == null || alerts.isEmpty()) {
            return;
        }

        Calendar calendar = Calendar.getInstance(timezone);
        // Same day anchor as drawAlertsZones: midnight of the first alert's end time.
        calendar.setTimeInMillis(alerts.get(0).getEndTime());

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int i = 0;
        int indexOfAlert = -1;
        float minLeft = Float.MAX_VALUE;
        float minRight = Float.MAX_VALUE;
        for (Alert alert : alerts) {
            long startTime = (alert.getStartTime() / 1000) - (calendar.getTimeInMillis() / 1000);
            long endTime = (alert.getEndTime() / 1000) - (calendar.getTimeInMillis() / 1000);

            // Timeline pixels without fieldOffset, the same space as
            // selectorPositionInPxFromStart.
            float startPrx = startTime * timeLineWidth / SECONDS_IN_24_HOURS;
            float endPrx = endTime * timeLineWidth / SECONDS_IN_24_HOURS;

            if(Math.abs(selectorPositionInPxFromStart - startPrx) <= minLeft &&
                    Math.abs(selectorPositionInPxFromStart  - endPrx) <= minRight) {
                minLeft = Math.abs(selectorPositionInPxFromStart - startPrx);
                minRight = Math.abs(selectorPositionInPxFromStart  - endPrx);
                indexOfAlert = i;
            }

            if (selectorPositionInPxFromStart >= startPrx && selectorPositionInPxFromStart <= endPrx) {
                indexOfAlert = i;
                Log.e("ALERTS", "size: " + alerts.size() + ", index: " + i);
                break;
            }
            i++;
        }

        // -1 remains only if no alert passed either test.
        if(indexOfAlert != -1) {
            gotoAlert(indexOfAlert);
        }
    }

    /**
     * Formats a count of seconds as HH:mm in GMT so no zone offset is applied: 5400 gives 01:30
     * and 86400 wraps to 00:00. A new formatter is built on each call.
     */
    private String getHumanReadableTime(int seconds) {
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String dateString = simpleDateFormat.format(new Date((long) seconds * 1000));
        return dateString;
    }

    /**
     * Set alert's list to mark on them current time ruler
     *
     * @param alerts List<Alert>
     */
    public void setAlerts(List<Alert> alerts) {
        // A null list is ignored and the previous alerts stay; no redraw is requested here.
        if (alerts == null) {
            return;
        }

        this.alerts = alerts;
    }

    /**
     * Set speed of playback stream
     *
     * @param speed int
     */
    public void setPlaybackSpeed(int speed) {
        // Takes effect on the thread's next tick.
        timeThread.changeSpeed(speed);
    }

    /**
     * Enable or disable time thread
     *
     * @param timeThreadEnable - true / false
     */
    public void setTimeThreadEnable(boolean timeThreadEnable) {
        timeThread.enableThread(timeThreadEnable);
    }

    /**
     * Sets Current Time Zone
     *
     * @param tz Timezone object
     */
    public void setTimezone(TimeZone tz) {
        // Only later computations use it; currentTime and startDayTimestamp are not recalculated.
        this.timezone = tz;
        invalidate();
    }

    /**
     * Steps back one alert, stopping at -1; gotoAlert ignores -1, so stepping back from the first
     * alert leaves the selector where it is. In live mode the index is replaced by the last alert
     * in the list.
     */
    public void playPrevAlertSection() {
        if (selectedAlertIndex >= 0) {
            --selectedAlertIndex;
        }

        if (isOnline) {
            if (alerts != null && !alerts.isEmpty()) {
                selectedAlertIndex = alerts.size() - 1;
            }
        }

        gotoAlert(selectedAlertIndex);
    }

    /**
     * Steps forward up to alerts.size(). Example: with 3 alerts and index 2 the index becomes 3,
     * gotoAlert ignores it, and lastAlertWasPlayed makes the next draw call the listener's
     * lastAlertWasPlayed.
     */
    public void playNextAlertSection() {
        if(alerts == null) {
            return;
        }

        if (selectedAlertIndex < alerts.size()) {
            ++selectedAlertIndex;
        }

        if (selectedAlertIndex >= alerts.size()) {
            lastAlertWasPlayed = true;
        }

        gotoAlert(selectedAlertIndex);
    }

    /**
     * Out-of-range indices are ignored. A valid one leaves live mode, moves currentTime to the
     * moment Utils.calculateResultTimestamp computes from the alert's start and end, and flags a
     * send.
     */
    public void gotoAlert(int index) {
        if(alerts != null
                && index >= 0
                && index < alerts.size()) {
            selectedAlertIndex = index;
            isOnline = false;
            Alert alert = alerts.get(index);
            setCurrentTime(Utils.calculateResultTimestamp(alert.getStartTime(), alert.getEndTime(), timezone));
            isNeedToSend = true;

            // In horizontal mode the listener is told at once and must be set; isNeedToSend stays
            // true, so the next draw also reports through the alert branch with the index computed
            // here.
            if(isHorizontalMode) {
                setPlayForTimestamp(false);
                boolean status = checkOnline();
                selectedAlertIndex = getNearestLeftAlertPosition();
                timeSeekerListener.onTimeSend(currentTime, status, selectedAlertIndex);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport depends on the measured width, so it is recomputed on every size change.
        calculateViewport();
    }

    private void setSelectorTime() {
        // Inverse of the pixel mapping, truncated to whole seconds. Example: 4800 px on a 9120 px
        // timeline gives 4800 * 86400 / 9120 ≈ 45473 s.
        currentTime = (int) ((selectorPositionInPxFromStart * SECONDS_IN_24_HOURS) / timeLineWidth);
    }

    private void updateCurrentTimeInActivity() {
        if(timeSeekerListener != null) {
            // The listener gets an absolute timestamp in milliseconds built from the stored
            // calendar's date and currentTime.
            timeSeekerListener.onUpdateTimeStamp(getSelectCurrentTimeStamp());
        }
    }

    public void setOnline(boolean isOnline) {
        // Switches between the right-anchored live viewport and the centred archive viewport.
        this.isOnline = isOnline;
        calculateViewport();
        invalidate();
    }

    public void setScaleResolution(int scaleRes) {
        // Example: 600 becomes 900 and 20000 becomes 10800.
        if (scaleRes > MAX_SCALE_RESOLUTION) {
            this.scaleResolution = MAX_SCALE_RESOLUTION;
        } else if (scaleRes < MIN_SCALE_RESOLUTION) {
            this.scaleResolution = MIN_SCALE_RESOLUTION;
        } else {
            this.scaleResolution = scaleRes;
        }

        prefController.setTimeRulerScale(this.scaleResolution);

        // Width first, because calculateViewport reads it to place the selector and bound the
        // offset.
        calculateTimeLineWidth();
        calculateViewport();

        invalidate();
    }

    public void setCurrentCalendar(Calendar calendar) {
        // The object is kept and getSelectCurrentTimeStamp later sets its timezone and time of
        // day, so its date is what carries into reported timestamps.
        this.calendar = calendar;
        invalidate();
    }

    public void setCurrentTime(long timestamp) {
        // Reduces an absolute timestamp in milliseconds to seconds since midnight in the view's
        // timezone. Example: 14:05:30 gives 14 * 3600 + 5 * 60 + 30 = 50730. No redraw is
        // requested here.
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTime(new Date(timestamp));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        currentTime = (hour * ONE_HOUR) + (minute * 60) + second;

        setStartDayTimestamp(timestamp);

        calculateViewport();
    }

    private void setStartDayTimestamp(long timestamp) {
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(timestamp);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        startDayTimestamp = calendar.getTimeInMillis();
    }

    /**
     * Read on the next draw and on the next tap or drag release; no redraw is requested.
     */
    public void enableRecordsZones(boolean isEnabled) {
        this.isRecordsZonesEnabled = isEnabled;
    }

    /**
     * Replaces the hours and redraws.
     */
    public void setHoursOfRecord(List<Integer> hours) {
        this.recordedHours = hours;
        invalidate();
    }

    public void enableClickByTime(boolean status) {
        this.isClickByTime = status;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first so that onDown has already set isSelectorScroll when the action
        // switch and the release handling below read it.
        boolean result = gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The long press fires only if, 700 ms later, neither a selector drag nor a
                // timeline scroll has started; it requires timeSeekerListener to be set.
                longPressHandler.postDelayed(
                        () -> {
                            if(!isSelectorScroll && !isTimeLineScroll)
                                timeSeekerListener.onLongPress(scaleResolution);
                                }, LONG_PRESS_DURATION);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                longPressHandler.removeCallbacksAndMessages(null);
                break;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Ending a selector drag flags a send and decides its kind: inside an alert, unless
            // skips are on, it snaps to that alert; otherwise it plays from the timestamp when
            // record zones are shown, or snaps to the nearest alert when they are not.
            if (isSelectorScroll) {
                isSelectorScroll = false;
                isNeedToSend = true;

                if(hitTheAlert() && !isSkips) {
                    setSelectorToAlert();
                } else {
                    if (isRecordsZonesEnabled) {
                        setPlayForTimestamp(true);
                    } else {
                        setSelectorToAlert();
                    }
                }
            }
            // Sent after every finger up, taps and selector drags included, so isTimeLineScroll is
            // cleared two seconds later unless another scroll step removes the message first.
            handler.sendEmptyMessageDelayed(TIMELINE_SCROLL_ANIMATION_END, 2000);
        }

        return result || super.onTouchEvent(event);
    }

    /**
     * True only when the selector, in timeline pixels, lies within an alert's start-to-end span,
     * ends included; false for a null or empty list.
     */
    private boolean hitTheAlert() {
        if(alerts == null || alerts.isEmpty()) {
            return false;
        }

        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(alerts.get(0).getEndTime());

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        float minLeft = Float.MAX_VALUE;
        float minRight = Float.MAX_VALUE;
        for (Alert alert : alerts) {
            long startTime = (alert.getStartTime() / 1000) - (calendar.getTimeInMillis() / 1000);
            long endTime = (alert.getEndTime() / 1000) - (calendar.getTimeInMillis() / 1000);

            float startPrx = startTime * timeLineWidth / SECONDS_IN_24_HOURS;
            float endPrx = endTime * timeLineWidth / SECONDS_IN_24_HOURS;

            if(Math.abs(selectorPositionInPxFromStart - startPrx) <= minLeft &&
                    Math.abs(selectorPositionInPxFromStart  - endPrx) <= minRight) {
                minLeft = Math.abs(selectorPositionInPxFromStart - startPrx);
                minRight = Math.abs(selectorPositionInPxFromStart  - endPrx);
            }

            if (selectorPositionInPxFromStart >= startPrx && selectorPositionInPxFromStart <= endPrx) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same search as setSelectorToAlert but with each alert's detect time as its left edge,
     * returning the index instead of jumping; -1 for a null or empty list.
     */
    private int getNearestLeftAlertPosition() {
        if(alerts == null || alerts.isEmpty()) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance(timezone);
        calendar.setTimeInMillis(alerts.get(0).getEndTime());

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        float min = Float.MAX_VALUE;
        float minRight = Float.MAX_VALUE;

        int i = 0;
        int indexOfAlert = -1;

        for (Alert alert : alerts) {
            long startTime = (alert.getDetectTime() / 1000) - (calendar.getTimeInMillis() / 1000);
            long endTime = (alert.getEndTime() / 1000) - (calendar.getTimeInMillis() / 1000);

            float startPrx = startTime * timeLineWidth / SECONDS_IN_24_HOURS;
            float endPrx = endTime * timeLineWidth / SECONDS_IN_24_HOURS;

            if(Math.abs(selectorPositionInPxFromStart - startPrx) <= min &&
                    Math.abs(selectorPositionInPxFromStart  - endPrx) <= minRight) {
                min = Math.abs(selectorPositionInPxFromStart - startPrx);
                minRight = Math.abs(selectorPositionInPxFromStart  - endPrx);
                indexOfAlert = i;
            }

            if (selectorPositionInPxFromStart >= startPrx && selectorPositionInPxFromStart <= endPrx) {
                return i;
            }

            i++;
        }

        return indexOfAlert;
    }

    /**
     * Syncs the playback thread to the selector's pixel position, flags a send and chooses between
     * snapping to an alert and playing from the timestamp by the same rules as a drag release. No
     * redraw is requested, so the send goes out on the next draw.
     */
    public void performClickToSelectedTime() {
        if(timeThread != null) timeThread.setNewStartTime(selectorPositionInPxFromStart);
        isNeedToSend = true;

        if(hitTheAlert() && !isSkips) {
            setSelectorToAlert();
        } else {
            if (isRecordsZonesEnabled) {
                setPlayForTimestamp(true);
            } else {
                setSelectorToAlert();
            }
        }
    }

    public void setSkips(boolean isSkips) {
        this.isSkips = isSkips;
    }

    public void setPlayForTimestamp(boolean set) {
        this.playForTimestamp = set;
    }

    public void setHorizontalMode(boolean mode) {
        this.isHorizontalMode = mode;
    }

    private RectF getExtendedSelectorRect() {
        // Widens the last drawn selector bar by 40 px on each side; onDown tests touches against
        // this wider area. A new rectangle is built on each call.
        return new RectF(selectorRect.left - 40, selectorRect.top, selectorRect.right + 40, selectorRect.bottom);
    }

    /**
     * Reports live only on today's ruler and only when the selected moment lies later than the
     * current time.
     */
    private boolean checkOnline() {
        if(!isToday) {
            return false;
        }

        long timestamp = Calendar.getInstance(timezone).getTimeInMillis();
        return ((getSelectCurrentTimeStamp() > timestamp) ? true : false);
    }

    private long getSelectCurrentTimeStamp() {
        // Applies the current timezone to the shared calendar before its fields are set.
        calendar.setTimeZone(timezone);

        // A second of day at or past 86400 is pulled back: to 0 with a viewport recompute when the
        // first alert is selected, otherwise to 86399, the last second of the day.
        if(currentTime >= SECONDS_IN_24_HOURS) {
            if(selectedAlertIndex == 0) {
                currentTime = 0;
                calculateViewport();
            } else {
                currentTime = SECONDS_IN_24_HOURS - 1;
            }
        }

        // Splits seconds of day into fields. Example: 50730 gives 14, 5 and 30.
        int hour    = currentTime / 3600;
        int minute  = (currentTime % 3600) / 60;
        int second  = (currentTime % 60);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        return calendar.getTimeInMillis();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A selector drag starts only when the touch begins within the widened selector rectangle;
         * returning true keeps the detector receiving the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            RectF extendedSelectorRect = getExtendedSelectorRect();
            if(extendedSelectorRect.contains(e.getX(), e.getY())) {
                isSelectorScroll = true;
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Any tap within the view's height moves the selector to the tapped point in timeline
            // pixels. Example: a tap at x 300 with fieldOffset 4500 gives 4800.
            float height = getMeasuredHeight();

            if(e.getY() >= 0 && e.getY() <= height) {
                selectorPositionInPxFromStart = e.getX() + fieldOffset;
                performClickToSelectedTime();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so moving the finger right gives a
            // negative value: subtracting it moves the selector with the finger, and adding it to
            // fieldOffset moves the content with the finger.
            if(isSelectorScroll) {
                selectorPositionInPxFromStart -= distanceX;

                setSelectorTime();

                if(timeThread != null)
                    timeThread.setNewStartTime(selectorPositionInPxFromStart);

            } else {
                // Marks a timeline scroll and drops any pending clear, so the flag holds until
                // 2000 ms after finger up.
                isTimeLineScroll = true;

                handler.removeMessages(TIMELINE_SCROLL_ANIMATION_END);

                double maxScroll = Math.floor(Math.abs(timeLineWidth)) - getMeasuredWidth();

                // The offset changes only while it stays within 0 to maxScroll; a step that would
                // go below 0 pins it to 0, and a step past maxScroll leaves it unchanged.
                if ((fieldOffset + distanceX > 0) && (fieldOffset + distanceX <= maxScroll)) {
                    fieldOffset += distanceX;

                } else if (fieldOffset + distanceX < 0) {
                    fieldOffset = 0;

                }
            }
            invalidate();

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling during a selector drag is ignored.
            if(isSelectorScroll) return true;

            // The target comes from the finger's travel distance, not from velocity: a leftward
            // fling moves the offset forward by that distance. Example: from x 800 to 500 with
            // fieldOffset 1000 the target is 1300, then clamped to 0..maxScroll.
            float beginStart = e1.getX();
            float finishStartlocal = e2.getX();
            boolean isTrend = beginStart > finishStartlocal;
            double moveValue = Math.floor(Math.abs(beginStart - finishStartlocal));

            double maxScroll = Math.floor(Math.abs(timeLineWidth)) - getMeasuredWidth();
            float finishStart = isTrend ? (float) (fieldOffset + moveValue) : (float) (fieldOffset - moveValue);

            if (finishStart < 0) {
                finishStart = 0;
            } else if (finishStart >= maxScroll) {
                finishStart = (float) maxScroll;
            }

            // Animates fieldOffset to the target over 666 ms with a DecelerateInterpolator of
            // factor 4, redrawing on each frame.
            ValueAnimator anim = ValueAnimator.ofFloat(fieldOffset, finishStart);
            anim.setDuration(666);
            DecelerateInterpolator interpolator = new DecelerateInterpolator(4.f);
            anim.setInterpolator(interpolator);
            anim.start();

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fieldOffset = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });

            return true;
        }
    }
}
