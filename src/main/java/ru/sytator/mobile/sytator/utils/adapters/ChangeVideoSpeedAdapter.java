/*
 * Lists fixed playback speeds as checkbox rows and tracks one selected index, starting at the
 * first speed. Tapping a row reports its position to the ChangeSpeedListener, makes it the
 * selection and redraws every row so only that row is highlighted; setDefaultSelectItem moves the
 * selection back to the first row.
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

public class ChangeVideoSpeedAdapter extends RecyclerView.Adapter<ChangeVideoSpeedAdapter.ViewHolder> {
    private int selectedItem = 0;
    private final ChangeSpeedListener changeSpeedListener;

    /**
     * Multipliers used for the row labels; the listener receives the row index, not the
     * multiplier, so index 3, for example, is the x6 row.
     */
    private static final int[] PLAYBACK_SPEEDS = new int[]{1, 2, 4, 6, 8, 10, 14, 18, 22};

    public ChangeVideoSpeedAdapter(ChangeSpeedListener changeSpeedListener){
        this.changeSpeedListener = changeSpeedListener;
    }

    public void setDefaultSelectItem(){
        this.selectedItem = 0;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout oneItemContainer;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            oneItemContainer = itemView.findViewById(R.id.change_video_speed_one_item_container);
            checkBox = itemView.findViewById(R.id.speed_video_checkbox);
        }
    }

    @Override
    public int getItemCount(){
        return PLAYBACK_SPEEDS.length;
    }

    @Override
    public ChangeVideoSpeedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.one_video_speed_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChangeVideoSpeedAdapter.ViewHolder holder, int position){
        // The handler captures the position at bind time and calls the listener before changing
        // the selection; the full redraw rebinds all rows so the old and new selection both get
        // their colours refreshed.
        holder.oneItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSpeedListener.onClick(position);
                selectedItem = position;
                notifyDataSetChanged();
            }
        });

        int selectedColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.main_yellow);
        int selectedTxtColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);

        int defaultColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white);
        int defaultTxtColor = ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.dark_gray);

        // Both branches set background, check state, text and text colour so a recycled row never
        // keeps the other state.
        if(selectedItem == position){
            holder.oneItemContainer.setBackgroundColor(selectedColor);
            String speedText = "Скорость x" + PLAYBACK_SPEEDS[position];
            holder.checkBox.setChecked(true);
            holder.checkBox.setText(speedText);
            holder.checkBox.setTextColor(selectedTxtColor);
        } else{
            holder.oneItemContainer.setBackgroundColor(defaultColor);
            String speedText = "Скорость x" + PLAYBACK_SPEEDS[position];
            holder.checkBox.setChecked(false);
            holder.checkBox.setText(speedText);
            holder.checkBox.setTextColor(defaultTxtColor);
        }
    }

    public interface ChangeSpeedListener{
        void onClick(int position);
    }
}
