/*
 * Lists cameras with one switch per row controlling whether each camera is visible on TV, and
 * sends every user toggle to the server through MobileRetrofitService. The list given to the
 * constructor is read directly, with visibility held as the strings "1" and "0". The adapter never
 * writes to that list, so a rebind shows the stored value, not the last toggle.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.sytator.mobile.sytator.R;
import ru.sytator.mobile.sytator.api.MobileRetrofitService;
import ru.sytator.mobile.sytator.api.pojo.DevGetTvVisibleResponse;
import ru.sytator.mobile.sytator.custom.SYTATORApplication;

public class TvTranslationSettingsAdapter extends RecyclerView.Adapter<TvTranslationSettingsAdapter.ViewHolder> {

    private final Context context;
    private final List<DevGetTvVisibleResponse.FinalMessageItem> cameras;

    public TvTranslationSettingsAdapter(Context context, List<DevGetTvVisibleResponse.FinalMessageItem> cameras) {
        this.context = context;
        this.cameras = cameras;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_tv_translation, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title.setText(cameras.get(position).name);
        // The old listener is removed before setChecked, so a recycled holder's state change is
        // not sent as a request for the camera it showed before.
        holder.switchButton.setOnCheckedChangeListener(null);
        holder.switchButton.setChecked(cameras.get(position).tvVisible.equals("1"));
        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                String tvVisiblity = b ? "1" : "0";
                // The camera is looked up by the holder's position at toggle time, so the id
                // matches the row currently shown even after earlier rows moved.
                MobileRetrofitService.getInstance().editTvVisible(cameras.get(holder.getAdapterPosition()).id,
                        tvVisiblity, new MobileRetrofitService.OnMobileRestHandler.OnSendTvVisibleResponseCallback() {
                            @Override
                            public void onError(String error) {
                                // A failed request only shows a toast; the switch keeps the user's
                                // new position.
                                Toast.makeText(SYTATORApplication.getAppContext(), "Не удалось выполнить операцию",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(String message) {

                            }
                        });
            }
        });
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final SwitchCompat switchButton;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_translation_settings_title);
            switchButton = view.findViewById(R.id.tv_translation_settings_switch);
        }
    }
}
