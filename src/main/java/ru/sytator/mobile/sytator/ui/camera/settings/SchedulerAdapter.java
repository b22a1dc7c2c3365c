/*
 * Backs a RecyclerView of recording schedule entries and shows either all entries or only those
 * for one weekday. The caller's full list is kept in mFullItems. setSelected copies the matching
 * entries into the separate mItems list that the adapter counts and binds, so filtering never
 * modifies the caller's list. updateItems swaps in a new full list and reapplies the current day.
 * Each ViewHolder formats an entry's start and end seconds as clock times in the configured
 * service time zone, shows weekday names only in all-days mode, and passes clicks with the current
 * position to the OnClick listener.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.sytator.mobile.sytator.ClientBuildConfig;
import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Адаптер списка пунктов графика записи.
 */

public class SchedulerAdapter extends RecyclerView.Adapter<SchedulerAdapter.ViewHolder> {

    private List<SchedulerItem> mFullItems; // полный список пунктов
    private List<SchedulerItem> mItems;  // пункты для показа
    private OnClick mListener;
    private int mSelectedIndex; // выбранный день недели

    public interface OnClick {
        void onClickListener(int position, SchedulerItem item);
    }

    SchedulerAdapter(OnClick listener, List<SchedulerItem> items) {
        mFullItems = items;
        // Nothing is listed until setSelected or updateItems copies entries into this list.
        mItems = new ArrayList<>();
        mListener = listener;
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_item_scheduler, parent, false);
        return new SchedulerAdapter.ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SchedulerAdapter.ViewHolder holder, int position) {
        // Day names are shown only in all-days mode (8); in a single-day view the day is already
        // fixed by the selection.
        holder.bind(mItems.get(position), mSelectedIndex == 8);
    }

    void updateItems(List<SchedulerItem> items) {
        mFullItems = items;
        // Reapplies the current day filter to the new list and refreshes the view.
        setSelected(mSelectedIndex);
    }

    /**
     * Выбор дня для отображения пунктов на этот день.
     *
     * @param index, 1-7 выбор определенного дня, 8 - все дни
     */
    void setSelected(int index) {
        // Example: with index 3, only entries whose contains(3) returns true are copied; with 8,
        // every entry is copied in its original order.
        if (index == 8) {
            // показать все
            mSelectedIndex = index;
            mItems.clear();
            mItems.addAll(mFullItems);
            // A full refresh is used because any part of the visible list may have changed.
            notifyDataSetChanged();
        } else {
            // показать пункты выбранного дня
            mSelectedIndex = index;
            mItems.clear();
            for (SchedulerItem item : mFullItems) {
                if (item.contains(index)) {
                    mItems.add(item);
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Times are computed in this zone rather than the device's zone.
         */
        TimeZone timezone = ClientBuildConfig.SERVICE_TIMEZONE; // часовой пояс из конфигов приложения

        RelativeLayout mContainer;
        TextView timeField;
        TextView daysField;

        OnClick mListener;

        public ViewHolder(@NonNull View itemView, OnClick listener) {
            super(itemView);

            mContainer = itemView.findViewById(R.id.scheduler_container_one_item);
            timeField = itemView.findViewById(R.id.scheduler_time);
            daysField = itemView.findViewById(R.id.scheduler_days);
            daysField.setSelected(true); // запускка анимация скрола при нехватке места
            if (listener != null) {
                mListener = listener;
            }
        }

        /**
         * Установка данных в элемент графика работы.
         *
         * @param item        данные
         * @param showAllDays признак отображения дней недели для пункта
         */
        public void bind(SchedulerItem item, boolean showAllDays) {
            // Определение начального и конечного времени работы график
            Calendar startDate = Calendar.getInstance(timezone);
            // Clearing the time fields gives today's midnight in the service zone; both times are
            // offsets in seconds from that point.
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);
            long date = startDate.getTimeInMillis();
            // The long literal makes the multiplication run in long. Example: a start of 30600 s
            // adds 30,600,000 ms to midnight, which gives 08:30.
            startDate.setTimeInMillis(date + (item.getStartTime() * 1000L));

            Calendar endDate = Calendar.getInstance(timezone);
            // The end time uses the same midnight; for example, 64800 s gives 18:00.
            endDate.setTimeInMillis(date + (item.getEndTime() * 1000L));
            String time = String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d",
                    startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE),
                    endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE));
            timeField.setText(time);
            // обработка нажатия на пункт
            mContainer.setOnClickListener(v -> mListener.onClickListener(getBindingAdapterPosition(), item));

            daysField.setVisibility(showAllDays ? View.VISIBLE : View.GONE);
            daysField.setText(getHumanReadableDays(item));
        }

        /**
         * Получение дней недели пункта в читаемом виде.
         *
         * @param item данные графика
         * @return дни недели текстом
         */
        private String getHumanReadableDays(SchedulerItem item) {
            List<String> days = new ArrayList<>();
            // Codes 1 to 7 map to Monday through Sunday, in the order getDays returns them; any
            // other code is skipped.
            for (int day : item.getDays()) {
                switch (day) {
                    case 1:
                        days.add(SYTATORApplication.getAppContext().getString(R.string.monday));
                        break;
                    case 2:
                        days.add(SYTATORApplication.getAppContext().getString(R.string.tuesday));
                        break;
                    case 3:
                        days.add(SYTATORApplication.getAppContext().getString(R.string.wednesday));
                        break;
                    case 4:
                        days.add(SYTATORApplication.getAppContext().getString(R.string.thursday));
                        break;
                    case 5:
                        days.add(SYTATORApplication.getAppContext().getString(R.string.friday));
                        break;
                    case 6:
                        days.add(SYTATORApplication.getAppContext().getString(R.string.saturday));
                        break;
                    case 7:
                        days.add(SYTATORApplication.getAppContext().getString(R.string.sunday));
                        break;
                }
            }
            // отрабатывает логика надписи "Каждый день"
            if (days.size() == 7) {
                return SYTATORApplication.getAppContext().getString(R.string.all_week_text);
            } else {
                return TextUtils.join(", ", days);
            }
        }

    }

}
