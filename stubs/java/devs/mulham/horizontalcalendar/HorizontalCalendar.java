// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar, a day strip widget, not served;
// the app calls a modified copy's API, and this offers exactly that). A horizontal strip of day
// cells over the HorizontalCalendarView (a RecyclerView) found by id: one cell per day of the
// range, datesNumberOnScreen cells per screen width, disabled days drawn with the predicate's
// style and not selectable. Tapping a day selects it and calls the listener with that day's
// midnight (in the range's time zone) and its position.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import devs.mulham.horizontalcalendar.model.CalendarItemStyle;
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarPredicate;

public class HorizontalCalendar {

    public interface HorizontalCalendarListener {
        void onDateSelected(Calendar date, int position);
    }

    private static final int SELECTED_COLOR = Color.rgb(0xDD, 0xE8, 0xF5);

    private final HorizontalCalendarView calendarView;
    private final LinearLayoutManager layoutManager;
    private final Calendar startDate;
    private final ZoneId zone;
    private final int count;
    private final int datesOnScreen;
    @Nullable
    private final HorizontalCalendarPredicate disablePredicate;
    @Nullable
    private HorizontalCalendarListener listener;
    private boolean smoothScroll = true;
    private int selectedPosition;

    private HorizontalCalendar(Builder builder) {
        TimeZone timeZone = builder.startDate.getTimeZone();
        zone = timeZone.toZoneId();
        startDate = midnight(builder.startDate);
        count = (int) Math.max(1, daysFromStart(builder.endDate) + 1);
        datesOnScreen = Math.max(1, builder.datesOnScreen);
        disablePredicate = builder.disablePredicate;

        calendarView = builder.rootView.findViewById(builder.viewId);
        layoutManager = new LinearLayoutManager(calendarView.getContext(), RecyclerView.HORIZONTAL, false);
        calendarView.setLayoutManager(layoutManager);
        calendarView.setAdapter(new DaysAdapter());

        selectedPosition = clamp(daysFromStart(Calendar.getInstance(timeZone)));
        scrollToCenter(selectedPosition, false);
    }

    public void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    public void setCalendarListener(@Nullable HorizontalCalendarListener listener) {
        this.listener = listener;
    }

    /** Scrolls so that the day at position is in the middle of the strip. */
    public void setPosition(int position) {
        scrollToCenter(clamp(position), smoothScroll);
    }

    /** Selects today (the last day if the range ends earlier), centres it and tells the listener. */
    public void goToday() {
        int position = clamp(daysFromStart(Calendar.getInstance(startDate.getTimeZone())));
        scrollToCenter(position, smoothScroll);
        select(position);
    }

    private void select(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        RecyclerView.Adapter<?> adapter = calendarView.getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(old);
            adapter.notifyItemChanged(position);
        }
        if (listener != null) listener.onDateSelected(dateAt(position), position);
    }

    private void scrollToCenter(int position, boolean smooth) {
        int first = Math.max(0, position - datesOnScreen / 2);
        if (smooth) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(calendarView.getContext()) {
                @Override
                protected int getHorizontalSnapPreference() {
                    return SNAP_TO_START;
                }
            };
            scroller.setTargetPosition(first);
            layoutManager.startSmoothScroll(scroller);
        } else {
            layoutManager.scrollToPositionWithOffset(first, 0);
        }
    }

    private Calendar dateAt(int position) {
        Calendar date = (Calendar) startDate.clone();
        date.add(Calendar.DAY_OF_YEAR, position);
        return date;
    }

    private long daysFromStart(Calendar date) {
        LocalDate start = Instant.ofEpochMilli(startDate.getTimeInMillis()).atZone(zone).toLocalDate();
        LocalDate day = Instant.ofEpochMilli(date.getTimeInMillis()).atZone(zone).toLocalDate();
        return ChronoUnit.DAYS.between(start, day);
    }

    private int clamp(long position) {
        return (int) Math.max(0, Math.min(count - 1, position));
    }

    private static Calendar midnight(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private class DaysAdapter extends RecyclerView.Adapter<DayHolder> {
        @NonNull
        @Override
        public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            int width = parent.getWidth() > 0 ? parent.getWidth() / datesOnScreen : Math.round(48 * density);
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            int padding = Math.round(8 * density);
            cell.setPadding(0, padding, 0, padding);
            cell.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView dayName = new TextView(context);
            dayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            dayName.setGravity(Gravity.CENTER);
            TextView dayNumber = new TextView(context);
            dayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dayNumber.setGravity(Gravity.CENTER);
            cell.addView(dayName);
            cell.addView(dayNumber);
            return new DayHolder(cell, dayName, dayNumber);
        }

        @Override
        public void onBindViewHolder(@NonNull DayHolder holder, int position) {
            Calendar date = dateAt(position);
            SimpleDateFormat nameFormat = new SimpleDateFormat("EE", Locale.getDefault());
            nameFormat.setTimeZone(date.getTimeZone());
            holder.dayName.setText(nameFormat.format(date.getTime()));
            holder.dayNumber.setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));

            boolean disabled = disablePredicate != null && disablePredicate.test(date);
            boolean selected = position == selectedPosition && !disabled;
            holder.itemView.setSelected(selected);
            holder.itemView.setEnabled(!disabled);
            holder.dayNumber.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

            Drawable background = null;
            if (disabled) {
                CalendarItemStyle style = disablePredicate.style();
                holder.dayName.setTextColor(style.getTextColor());
                holder.dayNumber.setTextColor(style.getTextColor());
                Drawable styleBackground = style.getBackground();
                if (styleBackground != null && styleBackground.getConstantState() != null) {
                    background = styleBackground.getConstantState().newDrawable().mutate();
                }
            } else {
                holder.dayName.setTextColor(Color.GRAY);
                holder.dayNumber.setTextColor(Color.BLACK);
                if (selected) {
                    GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(8 * holder.itemView.getResources().getDisplayMetrics().density);
                    shape.setColor(SELECTED_COLOR);
                    background = shape;
                }
            }
            holder.itemView.setBackground(background);
            holder.itemView.setOnClickListener(disabled ? null : v -> {
                int clicked = holder.getBindingAdapterPosition();
                if (clicked != RecyclerView.NO_POSITION) select(clicked);
            });
            holder.itemView.setClickable(!disabled);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private static class DayHolder extends RecyclerView.ViewHolder {
        final TextView dayName;
        final TextView dayNumber;

        DayHolder(View itemView, TextView dayName, TextView dayNumber) {
            super(itemView);
            this.dayName = dayName;
            this.dayNumber = dayNumber;
        }
    }

    public static class Builder {
        private final View rootView;
        private final int viewId;
        private Calendar startDate;
        private Calendar endDate;
        private int datesOnScreen = 5;
        @Nullable
        private HorizontalCalendarPredicate disablePredicate;

        /** rootView holds a HorizontalCalendarView with id viewId. */
        public Builder(View rootView, int viewId) {
            this.rootView = rootView;
            this.viewId = viewId;
        }

        /** First and last day shown (both included); the days are those of startDate's time zone. */
        public Builder range(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int count) {
            this.datesOnScreen = count;
            return this;
        }

        public Builder disableDates(HorizontalCalendarPredicate predicate) {
            this.disablePredicate = predicate;
            return this;
        }

        /** Selects today (or the nearest end of the range) without calling a listener. */
        public HorizontalCalendar build() {
            if (startDate == null || endDate == null) {
                throw new IllegalStateException("range(startDate, endDate) is required");
            }
            return new HorizontalCalendar(this);
        }
    }
}
