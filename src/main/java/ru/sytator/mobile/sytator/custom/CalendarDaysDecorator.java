/*
 * Marks chosen days in a MaterialCalendarView. For each day the view calls shouldDecorate, and
 * every day found in the set gets decorate's bold text and a dot in the primary colour. The colour
 * is resolved once per decorator from the application context, not from the context passed to the
 * constructor.
 */
package ru.sytator.mobile.sytator.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;
import java.util.HashSet;

import ru.sytator.mobile.sytator.R;

public class CalendarDaysDecorator implements DayViewDecorator {
    /**
     * Evaluated at construction, before the constructor body runs, so the application context must
     * already be set in SYTATORApplication.onCreate.
     */
    private final int color = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.colorPrimary);
    private final HashSet<CalendarDay> days;
    private Context context;

    public CalendarDaysDecorator(Context context, ArrayList<CalendarDay> days) {
        this.context = context;
        // Copying into a HashSet gives constant-time lookups for each rendered day and drops
        // duplicates. Later changes to the caller's list do not affect this decorator.
        this.days = new HashSet<>(days);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return days.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new StyleSpan(Typeface.BOLD));
        // The first argument is the dot radius, drawn in the colour resolved at construction.
        view.addSpan(new DotSpan(5, color));
    }
}
