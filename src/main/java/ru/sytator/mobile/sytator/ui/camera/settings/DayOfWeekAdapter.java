/*
 * Supplies seven fixed day labels to a RecyclerView and highlights the single item whose index
 * matches mSelectedIndex. Taps are reported to the owner's OnClick with the adapter position. The
 * adapter never changes the selection on a tap; the owner must call setSelected to move the
 * highlight.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class DayOfWeekAdapter extends RecyclerView.Adapter<DayOfWeekAdapter.ViewHolder> {

    public interface OnClick {
        void onClickListener(int pos);
    }

    private OnClick mListener;
    private List<String> mWeekNames = new ArrayList<>();

    /**
     * Defaults to 0, so the first label is highlighted until setSelected is called.
     */
    private int mSelectedIndex;

    public DayOfWeekAdapter(OnClick onClick) {
        mWeekNames.add("Пн");
        mWeekNames.add("Вт");
        mWeekNames.add("Ср");
        mWeekNames.add("Чт");
        mWeekNames.add("Пт");
        mWeekNames.add("Сб");
        mWeekNames.add("Вс");
        mListener = onClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.one_item_week, parent, false);
        return new ViewHolder(v,mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mWeekNames.get(position), position == mSelectedIndex);
    }

    @Override
    public int getItemCount() {
        return mWeekNames.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout mContainer;
        TextView mName;
        OnClick mListener;

        public ViewHolder(View itemView, OnClick onClick) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.week_container);
            mName = itemView.findViewById(R.id.week_name);
            // With a null listener the container gets no click handler at all.
            if (onClick != null) {
                mListener = onClick;
                // getBindingAdapterPosition returns RecyclerView.NO_POSITION, which is -1, if the
                // holder is tapped while not bound, so the listener can receive -1.
                mContainer.setOnClickListener(v -> mListener.onClickListener(getBindingAdapterPosition()));
            }
        }

        public void bind(String name, boolean isSelected) {
            // A selected item gets the yellow background and white text; any other item gets the
            // gray stroke and dark gray text. All of these are resolved from the application
            // context.
            mContainer.setBackground(isSelected ? ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_yellow_selected) : ContextCompat.getDrawable(SYTATORApplication.getAppContext(), R.drawable.button_gray_stroke));
            mName.setText(name);
            mName.setTextColor(isSelected ? ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.white) : ContextCompat.getColor(SYTATORApplication.getAppContext(), R.color.dark_gray));
        }

    }

    /**
     * Any int is stored without a range check, and a value outside 0 to 6 leaves no item
     * highlighted. notifyDataSetChanged rebinds all seven items, which clears the old highlight.
     */
    public void setSelected(int i) {
        mSelectedIndex = i;
        notifyDataSetChanged();
    }

    /**
     * Returns the stored list index, from 0 to 6 for a valid day; it is not a calendar day
     * constant.
     */
    public int getCurrentDay(){
        return mSelectedIndex;
    }

}
