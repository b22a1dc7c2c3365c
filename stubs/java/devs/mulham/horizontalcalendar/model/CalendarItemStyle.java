// Stand-in for HorizontalCalendar (devs.mulham.horizontalcalendar, a day strip widget, not served;
// the app calls a modified copy's API): how a day cell looks, here the style of disabled days.
package devs.mulham.horizontalcalendar.model;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

public class CalendarItemStyle {
    @ColorInt
    private final int textColor;
    @Nullable
    private final Drawable background;

    /** textColor: the cell's text colour; background: the cell's background, null for none. */
    public CalendarItemStyle(@ColorInt int textColor, @Nullable Drawable background) {
        this.textColor = textColor;
        this.background = background;
    }

    @ColorInt
    public int getTextColor() {
        return textColor;
    }

    @Nullable
    public Drawable getBackground() {
        return background;
    }
}
