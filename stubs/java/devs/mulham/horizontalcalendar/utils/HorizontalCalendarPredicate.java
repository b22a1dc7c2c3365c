// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar, a day strip widget, not served;
// the app calls a modified copy's API): picks the disabled days and their look.
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

import devs.mulham.horizontalcalendar.model.CalendarItemStyle;

public interface HorizontalCalendarPredicate {
    /** true: the day is disabled (drawn with style(), not selectable). Must not change date. */
    boolean test(Calendar date);

    CalendarItemStyle style();
}
