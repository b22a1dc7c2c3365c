/*
 * Shows one row per timestamp with the short weekday name and day of month in the device locale,
 * highlighting the row at selectedIndex. setTimestamps must be called before the RecyclerView asks
 * for items, since getItemCount and onBindViewHolder read the list directly. setSelected and
 * setSelectedToday move the highlight and redraw all rows, and tapping a row reports its adapter
 * position and timestamp to the OnEventsHeaderListener.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class EventsCalendarHeaderAdapter extends RecyclerView.Adapter<EventsCalendarHeaderAdapter.ViewHolder>{
    private List<Long> timestamps;
    /**
     * Defaults to 0, so the first row is highlighted until setSelected or setSelectedToday runs.
     */
    private int selectedIndex;
    private final OnEventsHeaderListener listener;

    public EventsCalendarHeaderAdapter(OnEventsHeaderListener listener){
        this.listener = listener;
    }

    public void setTimestamps(List<Long> timestamps){
        this.timestamps = timestamps;
        notifyDataSetChanged();
    }

    public void setSelected(int index){
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Selects the last entry, so a 7-item list gets index 6; an empty list gives -1, which matches
     * no position and highlights nothing.
     */
    public void setSelectedToday(){
        selectedIndex = timestamps.size() - 1;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout container;
        TextView week, number;
        /**
         * Colours are resolved once per holder from the application context and reused on every
         * bind.
         */
        int selectedBgColor, selectedTextColor, unselectedBgColor, unselectedTextColor;
        OnEventsHeaderListener listener;

        public ViewHolder(View view, OnEventsHeaderListener listener){
            super(view);
            container = view.findViewById(R.id.one_item_events_top_calendar);
            week = view.findViewById(R.id.events_day_name);
            number = view.findViewById(R.id.events_day_number);
            unselectedTextColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.medium_gray);
            selectedTextColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);
            unselectedBgColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);
            selectedBgColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow);
            if(listener != null)
                this.listener = listener;
        }

        /**
         * The timestamp is in epoch milliseconds, as java.util.Date expects; the pattern EE gives
         * the abbreviated weekday, so a Monday in an English locale shows Mon.
         */
        public void bind(long timestamp, boolean selected){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(timestamp));

            SimpleDateFormat format1 = new SimpleDateFormat("EE", Locale.getDefault());
            String dayName = format1.format(calendar.getTime());
            String dayNumber = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

            week.setText(dayName);
            number.setText(dayNumber);

            container.setBackgroundColor(selected ? selectedBgColor : unselectedBgColor);
            week.setTextColor(selected ? selectedTextColor : unselectedTextColor);
            number.setTextColor(selected ? selectedTextColor : unselectedTextColor);

            // The position is read at click time with getBindingAdapterPosition, so it follows
            // item moves after binding; it is NO_POSITION (-1) if the holder is no longer bound.
            container.setOnClickListener(v -> listener.onClick(getBindingAdapterPosition(), timestamp));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_item_events_top_calendar, parent, false);
        return new ViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        long timestamp = timestamps.get(position);
        holder.bind(timestamp, position == selectedIndex);
    }

    @Override
    public int getItemCount(){
        return timestamps.size();
    }

    public interface OnEventsHeaderListener{
        void onClick(int position, long timestamp);
    }
}
