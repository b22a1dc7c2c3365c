/*
 * Keeps the chosen index in selectedItem and redraws the whole list whenever it changes. It
 * changes either through selectItem, called by the owner, or through a row tap, which also passes
 * the index to the listener. The row count and labels come from the string array loaded once in
 * the constructor from the application context. onBindViewHolder paints the selected row yellow
 * with white text and every other row white with dark gray text.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

/**
 * Single-choice list of time-ruler scales, one row per value of R.array.scale_resolutions
 * (seconds per ruler division), labelled by the parallel R.array.scale_resolutions_strings. The
 * listener receives an index into those arrays, not the value.
 */
public class ChangeTimeRulerScaleAdapter extends RecyclerView.Adapter<ChangeTimeRulerScaleAdapter.ViewHolder> {
    /**
     * Starts at 0, so the first scale shows as chosen until selectItem says otherwise; no index is
     * range-checked.
     */
    private int selectedItem = 0;
    private final ScaleResolutionListener scaleResolutionListener;
    private final String[] scaleResolutionsStrings;

    public ChangeTimeRulerScaleAdapter(ScaleResolutionListener scaleResolutionListener) {
        this.scaleResolutionListener = scaleResolutionListener;
        // Loaded once, so getItemCount and the labels always use this same array.
        this.scaleResolutionsStrings = SYTATORApplication.getAppContext().getResources().getStringArray(R.array.scale_resolutions_strings);
    }

    /**
     * Does not call the listener, so the owner can show a scale it has already applied without
     * having the choice reported back to it.
     */
    public void selectItem(int position) {
        this.selectedItem = position;
        // The previously selected row has to lose its highlight too.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout oneItemContainer;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            oneItemContainer = itemView.findViewById(R.id.change_time_ruler_scale_one_item_container);
            checkBox = itemView.findViewById(R.id.time_ruler_scale_checkbox);
        }
    }

    @Override
    public int getItemCount() {
        return scaleResolutionsStrings.length;
    }

    @Override
    public ChangeTimeRulerScaleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_time_ruler_scale_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChangeTimeRulerScaleAdapter.ViewHolder holder, int position) {
        // The click listener is set again on every bind and captures the position of that bind.
        holder.oneItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears the tap before the highlight moves; a tap on the row that is
                // already selected is still reported.
                scaleResolutionListener.onClick(position);
                selectedItem = position;
                notifyDataSetChanged();
            }
        });

        // The colours are resolved from the application context on every bind.
        int selectedColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow);
        int selectedTxtColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);

        int defaultColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);
        int defaultTxtColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.dark_gray);

        holder.checkBox.setText(scaleResolutionsStrings[position]);
        // Both branches set the background, the check state and the text colour, because rows are
        // recycled: a view last bound as the selected row would otherwise keep its yellow look.
        if (selectedItem == position) {
            holder.oneItemContainer.setBackgroundColor(selectedColor);
            holder.checkBox.setChecked(true);
            holder.checkBox.setTextColor(selectedTxtColor);
        } else {
            holder.oneItemContainer.setBackgroundColor(defaultColor);
            holder.checkBox.setChecked(false);
            holder.checkBox.setTextColor(defaultTxtColor);
        }
    }

    public interface ScaleResolutionListener {
        void onClick(int position);
    }
}
