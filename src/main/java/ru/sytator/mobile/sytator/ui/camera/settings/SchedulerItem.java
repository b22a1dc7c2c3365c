/*
 * Holds one schedule entry as a mutable start, end and day list and carries it between screens as
 * a Parcelable. The item owns its day list: both constructors build their own ArrayList, and
 * addDay keeps a list built through it ascending and free of duplicates.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One notification-schedule entry: a time span in seconds from midnight (start, end) and the
 * week days it applies to, 1 (Monday) to 7 (Sunday). Sent to the server as [start, end, [days]].
 * Adding a day already present and removing one that is absent change nothing, because the
 * TimeTableActivity checkbox listeners repeat these calls.
 */
public class SchedulerItem implements Parcelable {
    private int startTime;
    private int endTime;
    private final List<Integer> days;

    public SchedulerItem(int startTime, int endTime, List<Integer> days) {
        this.startTime = startTime;
        this.endTime = endTime;
        // Copies the given list, so later changes to the caller's list do not reach the item; the
        // copy is not sorted, and addDay expects ascending order.
        this.days = days != null ? new ArrayList<>(days) : new ArrayList<>();
    }

    protected SchedulerItem(Parcel in) {
        startTime = in.readInt();
        endTime = in.readInt();
        days = new ArrayList<>();
        // Read in the same order writeToParcel writes: start, end, count, then each day.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            days.add(in.readInt());
        }
    }

    public static final Creator<SchedulerItem> CREATOR = new Creator<SchedulerItem>() {
        @Override
        public SchedulerItem createFromParcel(Parcel in) {
            return new SchedulerItem(in);
        }

        @Override
        public SchedulerItem[] newArray(int size) {
            return new SchedulerItem[size];
        }
    };

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the live list; changes made through it skip the ordering and duplicate checks of
     * addDay.
     */
    public List<Integer> getDays() {
        return days;
    }

    public boolean contains(int day) {
        return days.contains(day);
    }

    /**
     * Keeps the days in week order, so labels read Monday first. A day already present is not
     * added again.
     */
    public void addDay(int day) {
        if (days.contains(day)) {
            return;
        }
        int index = 0;
        // Stops at the first larger day: adding 4 to [1, 3, 5] stops at index 2 and gives [1, 3,
        // 4, 5].
        while (index < days.size() && days.get(index) < day) {
            index++;
        }
        days.add(index, day);
    }

    /**
     * Removes the day by value (every copy of it); an absent day changes nothing.
     */
    public void removeDay(int day) {
        // days.remove(day) would pick remove(int index) for an int, so a singleton collection is
        // used to remove by value.
        days.removeAll(Collections.singleton(day));
    }

    public void addAllDays() {
        // Days already present stay once; the result is 1 to 7 in order when the list was ordered
        // before.
        for (int day = 1; day <= 7; day++) {
            addDay(day);
        }
    }

    public void removeAllDays() {
        days.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(days.size());
        for (Integer day : days) {
            dest.writeInt(day);
        }
    }
}
