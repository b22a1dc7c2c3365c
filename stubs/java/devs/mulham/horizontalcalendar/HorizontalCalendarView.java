// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar, a day strip widget, not served):
// the view a layout declares for the strip; HorizontalCalendar.Builder finds it by id and fills it.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalCalendarView extends RecyclerView {
    public HorizontalCalendarView(@NonNull Context context) {
        super(context);
    }

    public HorizontalCalendarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
